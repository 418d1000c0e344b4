/*
 * Runs an address form that either creates a new address or edits an existing one, chosen by the
 * "Action" extra of the launching intent. Country, region and city are chained dropdowns: picking
 * one clears the IDs below it and starts an AsyncTask that fetches the next level and refills that
 * level's list and adapter on the main thread. The chosen IDs live in string fields that the add
 * and edit tasks read when they post the form. In edit mode one request fills every field and all
 * three lists at once, while create mode starts from the country list alone. Submitting needs a
 * live connection and a passing form check, and a reply carrying a Result closes the screen.
 */
package com.velvotro.express.nickon.Activities.Address;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Classes.Client;
import com.velvotro.express.nickon.Classes.Connection;
import com.velvotro.express.nickon.Classes.Dialog;
import com.velvotro.express.nickon.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form views, the three dropdown lists with their IDs, and the inner AsyncTasks that
 * load and save data; every task posts its results back through these shared fields.
 */
public class AddAddress extends ActionBarActivity {
    @NotEmpty(order = 1, messageId = R.string.error_address_second_name)
    private MaterialEditText second_name;

    @NotEmpty(order = 2, messageId = R.string.error_address_first_name)
    private MaterialEditText first_name;

    @NotEmpty(order = 3, messageId = R.string.error_address_third_name)
    private MaterialEditText third_name;

    @NotEmpty(order = 4, messageId = R.string.error_address_street)
    private MaterialEditText street;

    @NotEmpty(order = 5, messageId = R.string.error_address_house)
    private MaterialEditText house;

    @NotEmpty(order = 6, messageId = R.string.error_address_zip)
    private MaterialEditText zip;

    @NotEmpty(order = 7, messageId = R.string.error_address_phone)
    private MaterialEditText phone;

    private MaterialEditText corp;

    private MaterialEditText flat;

    private MaterialEditText pass_series;

    private MaterialEditText pass_number;

    private MaterialEditText pass_date;

    private MaterialEditText pass_place;

    /**
     * The three spinners are also required, so a form whose dropdowns still show no text fails
     * validation.
     */
    @NotEmpty(order = 8, messageId = R.string.error_address_country)
    private MaterialBetterSpinner country;

    @NotEmpty(order = 9, messageId = R.string.error_address_region)
    private MaterialBetterSpinner region;

    @NotEmpty(order = 10, messageId = R.string.error_address_city)
    private MaterialBetterSpinner city;

    private BootstrapButton btn_submit;

    /**
     * Each adapter holds only display titles, and the matching Hub list holds the ID-carrying
     * objects in the same order. Click handlers turn an adapter position into a Hub index, so the
     * two must always be cleared and filled together or positions would point at the wrong ID.
     */
    private ArrayAdapter<String> countryAdapter;
    private ArrayList<Country> countryHub;

    private ArrayAdapter<String> regionAdapter;
    private ArrayList<Region> regionHub;

    private ArrayAdapter<String> cityAdapter;
    private ArrayList<City> cityHub;

    /**
     * The selected IDs are kept as strings exactly as the server sent them, and the add and edit
     * tasks post them unchanged.
     */
    private String CountryID;
    private String CountryName;
    private String RegionID;
    private String RegionName;
    private String CityID;
    private String CityName;

    /**
     * Set only in edit mode from the "AddressID" extra, so it stays 0 when creating.
     */
    private int AddressID;

    private Dialog dialog;
    private Client client;

    /**
     * Fixed once in init and read by the submit handler and the load branch to pick between the
     * create and edit paths.
     */
    private boolean edit = false;

    /**
     * Must run after setContentView, because every view lookup below depends on the inflated
     * layout. It needs the intent extras to hold an "Action" string, or the equals call below has
     * nothing to compare.
     */
    public void init() {
        this.dialog = new Dialog(this);
        this.client = new Client();

        // Only the exact value "edit" selects edit mode; any other Action string means create.
        edit = this.getIntent().getExtras().getString("Action").equals("edit");

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btn_submit = (BootstrapButton) findViewById(R.id.btn_submit);

        // Only the toolbar title and the button label differ between the two modes; the form
        // itself is the same.
        if(edit) {
            getSupportActionBar().setTitle(R.string.title_activity_edit_address);
            btn_submit.setText(R.string.btn_edit);
        } else {
            getSupportActionBar().setTitle(R.string.title_activity_add_address);
            btn_submit.setText(R.string.btn_create);
        }

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both connected() and isOnline() must return true. Otherwise no validation runs
                // and a connection alert is shown instead.
                Connection network = new Connection(getApplicationContext());
                if(network.connected() && network.isOnline()) {
                    // When a field fails, SimpleErrorPopupCallback shows its message and no task
                    // starts, so nothing is sent.
                    if(FormValidator.validate(AddAddress.this, new SimpleErrorPopupCallback(AddAddress.this))) {
                        if(edit) {
                            EditAddressTask editAddressTask = new EditAddressTask();
                            // The edit task receives AddressID as its parameter, and it also reads
                            // the same value from the field when it builds the post.
                            editAddressTask.execute(AddressID);
                        } else {
                            AddAddressTask addAddressTask = new AddAddressTask();
                            addAddressTask.execute();
                        }
                    }
                } else {
                    dialog.alert(getString(R.string.error_connection_title), getString(R.string.error_connection_message));
                }
            }
        });

        country = (MaterialBetterSpinner) findViewById(R.id.country);
        region = (MaterialBetterSpinner) findViewById(R.id.region);
        city = (MaterialBetterSpinner) findViewById(R.id.city);

        second_name = (MaterialEditText) findViewById(R.id.second_name);
        first_name = (MaterialEditText) findViewById(R.id.first_name);
        third_name = (MaterialEditText) findViewById(R.id.third_name);
        street = (MaterialEditText) findViewById(R.id.street);
        house = (MaterialEditText) findViewById(R.id.house);
        corp = (MaterialEditText) findViewById(R.id.corp);
        flat = (MaterialEditText) findViewById(R.id.flat);
        zip = (MaterialEditText) findViewById(R.id.zip);
        phone = (MaterialEditText) findViewById(R.id.phone);
        pass_series = (MaterialEditText) findViewById(R.id.pass_series);
        pass_number = (MaterialEditText) findViewById(R.id.pass_number);
        pass_date = (MaterialEditText) findViewById(R.id.pass_date);
        pass_place = (MaterialEditText) findViewById(R.id.pass_place);

        // The spinners stay hidden until their lists arrive, and each loading task makes its own
        // spinner visible when it finishes.
        country.setVisibility(View.GONE);
        region.setVisibility(View.GONE);
        city.setVisibility(View.GONE);

        countryHub = new ArrayList<>();
        regionHub = new ArrayList<>();
        cityHub = new ArrayList<>();

        // The adapter starts empty; GetCountriesTask or GetAddressTask fills it later.
        countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        country.setAdapter(countryAdapter);

        country.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes countryHub directly, which holds only because the loaders add
                // to the hub and the adapter in the same loop.
                Country item = countryHub.get(position);

                CountryID = item.getID();

                // A new country invalidates both lower choices. GetRegionsTask then also empties
                // the city lists when it refills the regions.
                RegionID = "";
                CityID = "";

                // A null, empty or "0" ID skips the fetch. Otherwise it must parse as an int: "12"
                // starts GetRegionsTask(12), while a non-numeric ID would throw
                // NumberFormatException.
                if(CountryID != null && !CountryID.equals("") && !CountryID.equals("0")) {
                    GetRegionsTask getRegionsTask = new GetRegionsTask();
                    getRegionsTask.execute(Integer.parseInt(CountryID));
                }
            }
        });

        regionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        region.setAdapter(regionAdapter);

        region.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Region item = regionHub.get(position);

                RegionID = item.getID();

                // A new region invalidates any city chosen under the old one. The city ID stays
                // empty until a city is clicked again.
                CityID = "";

                // Cities are fetched only when both the country and the region IDs are usable,
                // because GetCityTask puts the CountryID field into its URL alongside the region
                // it is given.
                if(CountryID != null && !CountryID.equals("") && !CountryID.equals("0")) {
                    if(RegionID != null && !RegionID.equals("") && !RegionID.equals("0")) {
                        GetCityTask getCityTask = new GetCityTask();
                        getCityTask.execute(Integer.parseInt(RegionID));
                    }
                }
            }
        });

        cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        city.setAdapter(cityAdapter);

        city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                City item = cityHub.get(position);

                CityID = item.getID();
            }
        });

        // Create mode loads only the country list. Edit mode loads the stored address, whose reply
        // already carries all three lists.
        if(!edit) {
            GetCountriesTask getCountriesTask = new GetCountriesTask();
            getCountriesTask.execute();
        } else {
            // Bundle.getInt returns 0 when the key is absent, and that 0 would then be sent as the
            // ID.
            AddressID = this.getIntent().getExtras().getInt("AddressID");

            GetAddressTask getAddressTask = new GetAddressTask();
            getAddressTask.execute(AddressID);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);

        // init comes after setContentView so that findViewById can find the layout's views.
        init();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's up arrow closes the screen without saving; super still receives the
            // item afterwards.
            case android.R.id.home:
                this.finish();

                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_address, menu);
        return true;
    }

    /**
     * Loads one stored address and fills the form, the three lists, their visible texts and the
     * three IDs from a single reply.
     */
    class GetAddressTask extends AsyncTask<Integer, Void, Void> {

        private JSONObject response;
        private JSONObject result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The activity's shared client gets the current login ID and token from
            // MainActivity.auth before every request.
            client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());

            // result stays null when the reply lacks a "Result" key, and onPostExecute then leaves
            // the form empty.
            response = client.getJSON("Address/getOne?AddressID=" + params[0]);

            try {
                if(response.has("Result")) {
                    result = response.getJSONObject("Result");
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            super.onPostExecute(data);

            dialog.stopLoading();

            // An answer without a Result (an error) leaves the form empty.
            if(result != null && result.has("Address")) {
                try {
                    // Each getString throws JSONException when its key is missing, and the catch
                    // below then skips every later step. For example, a missing "corp" leaves corp
                    // onward blank and all three spinners hidden.
                    JSONObject address = result.getJSONObject("Address");

                    first_name.setText(address.getString("first_name"));
                    second_name.setText(address.getString("second_name"));
                    third_name.setText(address.getString("third_name"));
                    street.setText(address.getString("street"));
                    house.setText(address.getString("house"));
                    corp.setText(address.getString("corp"));
                    flat.setText(address.getString("flat"));
                    zip.setText(address.getString("zip"));
                    phone.setText(address.getString("phone"));
                    pass_series.setText(address.getString("pass_series"));
                    pass_number.setText(address.getString("pass_number"));
                    pass_date.setText(address.getString("pass_date"));
                    pass_place.setText(address.getString("pass_place"));

                    JSONArray buffer;
                    JSONObject item;

                    // Inside this loop, the local named country hides the spinner field. After the
                    // loop the name refers to the spinner again.
                    buffer = result.getJSONArray("Countries");

                    countryHub.clear();
                    countryAdapter.clear();

                    for(int i=0; i<buffer.length(); i++) {
                        item = buffer.getJSONObject(i);

                        Country country = new Country(item.getString("country_id"), item.getString("title_ru"));

                        countryHub.add(country);
                        countryAdapter.add(item.getString("title_ru"));
                    }

                    countryAdapter.notifyDataSetChanged();

                    // setText only shows the saved name and fires no item click, so CountryID is
                    // copied from the address directly instead.
                    country.setText(address.getString("country_name"));
                    country.setVisibility(View.VISIBLE);

                    CountryID = address.getString("country_id");

                    // Regions of the saved country are loaded up front, so the user can pick
                    // another region without choosing the country again.
                    buffer = result.getJSONArray("Regions");

                    regionHub.clear();
                    regionAdapter.clear();

                    for(int i=0; i<buffer.length(); i++) {
                        item = buffer.getJSONObject(i);

                        Region region = new Region(item.getString("region_id"), item.getString("title_ru"));

                        regionHub.add(region);
                        regionAdapter.add(item.getString("title_ru"));
                    }

                    regionAdapter.notifyDataSetChanged();

                    region.setText(address.getString("region_name"));
                    region.setVisibility(View.VISIBLE);

                    RegionID = address.getString("region_id");

                    // The same pattern fills the city list for the saved region and sets CityID
                    // from the address.
                    buffer = result.getJSONArray("Cities");

                    cityHub.clear();
                    cityAdapter.clear();

                    for(int i=0; i<buffer.length(); i++) {
                        item = buffer.getJSONObject(i);

                        City city = new City(item.getString("city_id"), item.getString("title_ru"));

                        cityHub.add(city);
                        cityAdapter.add(item.getString("title_ru"));
                    }

                    cityAdapter.notifyDataSetChanged();

                    city.setText(address.getString("city_name"));
                    city.setVisibility(View.VISIBLE);

                    CityID = address.getString("city_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a new address from the form. Unlike the other tasks, it builds its own Client
     * instead of using the activity's shared one.
     */
    class AddAddressTask extends AsyncTask<Void, Void, Void> {

        private JSONObject response;
        private JSONObject result;

        private Client client;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This private Client hides the activity's client field within this task.
            this.client = new Client();
            this.client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());

            // Optional fields are sent as empty strings when left blank. The three geo IDs are
            // sent as stored, empty once a new country or region cleared them.
            HashMap<String,String> post = new HashMap<String, String>();

            post.put("FirstName", first_name.getText().toString());
            post.put("SecondName", second_name.getText().toString());
            post.put("ThirdName", third_name.getText().toString());
            post.put("CountryID", CountryID);
            post.put("RegionID", RegionID);
            post.put("CityID", CityID);
            post.put("Street", street.getText().toString());
            post.put("House", house.getText().toString());
            post.put("Zip", zip.getText().toString());
            post.put("Phone", phone.getText().toString());
            post.put("Corp", corp.getText().toString());
            post.put("Flat", flat.getText().toString());
            post.put("PassSeries", pass_series.getText().toString());
            post.put("PassNumber", pass_number.getText().toString());
            post.put("PassDate", pass_date.getText().toString());
            post.put("PassPlace", pass_place.getText().toString());

            try {
                // getJSONObject throws when "Result" is absent; the catch then leaves result null,
                // which closeIfSaved treats as a failure.
                response = this.client.postJSON("Address/add", post);

                // A malformed answer gives no response; result then stays null.
                if (response != null) result = response.getJSONObject("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            super.onPostExecute(data);

            dialog.stopLoading();

            // Stops the loading dialog first, then either closes the screen or shows the error.
            closeIfSaved(response, result);
        }
    }

    /**
     * Sends the same fields as the add task plus AddressID, through the shared client, to the edit
     * endpoint.
     */
    class EditAddressTask extends AsyncTask<Integer, Void, Void> {

        private JSONObject response;
        private JSONObject result;
        private String error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected Void doInBackground(Integer... params) {
            client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());

            HashMap<String,String> post = new HashMap<String, String>();

            // The field is read here; params[0] holds the same value handed over by the submit
            // handler.
            post.put("AddressID", Integer.toString(AddressID));
            post.put("FirstName", first_name.getText().toString());
            post.put("SecondName", second_name.getText().toString());
            post.put("ThirdName", third_name.getText().toString());
            post.put("CountryID", CountryID);
            post.put("RegionID", RegionID);
            post.put("CityID", CityID);
            post.put("Street", street.getText().toString());
            post.put("House", house.getText().toString());
            post.put("Zip", zip.getText().toString());
            post.put("Phone", phone.getText().toString());
            post.put("Corp", corp.getText().toString());
            post.put("Flat", flat.getText().toString());
            post.put("PassSeries", pass_series.getText().toString());
            post.put("PassNumber", pass_number.getText().toString());
            post.put("PassDate", pass_date.getText().toString());
            post.put("PassPlace", pass_place.getText().toString());

            // This call sits outside the try, and only reading "Result" is guarded.
            response = client.postJSON("Address/edit", post);

            try {
                if (response != null) result = response.getJSONObject("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            super.onPostExecute(data);

            dialog.stopLoading();

            closeIfSaved(response, result);
        }
    }

    /**
     * An add or edit answer without a Result saved nothing: its message is shown and the form
     * stays open. Otherwise the screen closes.
     */
    private void closeIfSaved(JSONObject response, JSONObject result) {
        // A non-null result is treated as success whatever else the reply holds; finish returns to
        // the previous screen.
        if (result != null) {
            finish();
            return;
        }
        // Dialog.alertError receives the whole reply and decides what message to show from it.
        dialog.alertError(response);
    }

    /**
     * Fetches the regions of one country ID and replaces the region list. It also empties the city
     * list, whose entries belonged to the previous region.
     */
    class GetRegionsTask extends AsyncTask<Integer, Void, Void> {

        private JSONObject response;
        private JSONObject result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected Void doInBackground(Integer... params) {
            client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());

            // The country ID is added to the query string as a plain int, e.g.
            // "Geo/regions?CountryID=12".
            response = client.getJSON("Geo/regions?CountryID=" + params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            super.onPostExecute(data);

            dialog.stopLoading();

            // The lists are replaced here on the main thread, which owns the spinners' adapters.
            if(response.has("Result")) {
                try {
                    result = response.getJSONObject("Result");

                    // A reply without "Regions" leaves both the old region and city lists
                    // untouched.
                    if(result.has("Regions")) {
                        JSONArray regions = result.getJSONArray("Regions");

                        regionHub.clear();
                        regionAdapter.clear();

                        cityHub.clear();
                        cityAdapter.clear();

                        for(int i=0; i<regions.length(); i++) {
                            JSONObject region = regions.getJSONObject(i);

                            regionHub.add(new Region(region.getString("region_id"), region.getString("title_ru")));
                            regionAdapter.add(region.getString("title_ru"));
                        }

                        regionAdapter.notifyDataSetChanged();
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }

            // The adapter is set again and the spinner shown whether or not new regions arrived,
            // so the spinner may appear with an empty list.
            region.setAdapter(regionAdapter);
            region.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the cities of the given region within the currently stored CountryID and replaces
     * the city list.
     */
    class GetCityTask extends AsyncTask<Integer, Void, Void> {

        private JSONObject response;
        private JSONObject result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected Void doInBackground(Integer... params) {
            client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());

            // With CountryID "12" and region 5, the path becomes
            // "Geo/cities?CountryID=12&RegionID=5".
            response = client.getJSON("Geo/cities?CountryID=" + CountryID + "&RegionID=" + params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            super.onPostExecute(data);

            dialog.stopLoading();

            // As with regions, the city list is replaced on the main thread.
            if(response.has("Result")) {
                try {
                    result = response.getJSONObject("Result");

                    if(result.has("Cities")) {
                        JSONArray cities = result.getJSONArray("Cities");

                        cityHub.clear();
                        cityAdapter.clear();

                        for(int i=0; i<cities.length(); i++) {
                            JSONObject city = cities.getJSONObject(i);

                            cityHub.add(new City(city.getString("city_id"), city.getString("title_ru")));
                            cityAdapter.add(city.getString("title_ru"));
                        }

                        cityAdapter.notifyDataSetChanged();
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }

            // As with regions, the spinner is shown even when the reply had no cities.
            city.setAdapter(cityAdapter);
            city.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the country list that starts the chain in create mode, and resets all three levels
     * when it succeeds.
     */
    class GetCountriesTask extends AsyncTask<Void, Void, Void> {

        private JSONObject response;
        private JSONObject result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.startLoading(getString(R.string.modal_loading));

            // Hides the city spinner while the countries load; region and city become visible
            // again only when their own tasks finish.
            city.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());

            response = client.getJSON("Geo/countries");

            try {
                if(response.has("Result")) {
                    result = response.getJSONObject("Result");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            super.onPostExecute(data);

            dialog.stopLoading();

            try {
                if(result != null && result.has("Countries")) {
                    // All three levels are emptied, because every earlier region and city depended
                    // on a country choice that is now gone.
                    countryHub.clear();
                    countryAdapter.clear();

                    regionHub.clear();
                    regionAdapter.clear();

                    cityHub.clear();
                    cityAdapter.clear();

                    JSONArray countries = result.getJSONArray("Countries");

                    for(int i=0; i<countries.length(); i++) {
                        JSONObject item = countries.getJSONObject(i);

                        Country country = new Country(item.getString("country_id"), item.getString("title_ru"));

                        countryHub.add(country);
                        countryAdapter.add(item.getString("title_ru"));
                    }

                    countryAdapter.notifyDataSetChanged();
                    country.setAdapter(countryAdapter);
                    country.setVisibility(View.VISIBLE);

                    // Writes the number of loaded countries to standard output.
                    System.out.println("COUNT: " + countryAdapter.getCount());

                    if(edit && !countryAdapter.isEmpty()) {
                        country.post(new Runnable() {
                            @Override
                            public void run() {
                                int position = countryAdapter.getPosition(CountryName);

                                country.setSelection(position);
                            }
                        });
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds one ID and display title pair from the server. Its setters return this, so calls can
     * be chained.
     */
    class Country {
        public String ID;
        public String Title;

        public Country(String ID, String Title) {
            this.ID = ID;
            this.Title = Title;
        }

        public Country setID(String ID) {
            this.ID = ID;

            return this;
        }

        public Country setTitle(String Title) {
            this.Title = Title;

            return this;
        }

        public String getID() {
            return ID;
        }

        public String getTitle() {
            return Title;
        }
    }

    /**
     * Region and City add nothing to Country and exist as separate types only so their lists are
     * typed by level.
     */
    class Region extends Country {
        public Region(String ID, String Title) {
            super(ID, Title);
        }
    }

    class City extends Country {
        public City(String ID, String Title) {
            super(ID, Title);
        }
    }
}
