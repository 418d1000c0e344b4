/*
 * Lets the user pick a delivery address and a rate for one parcel, tick packing and trash options,
 * and send the parcel. onCreate reads ParcelID, wires both drop-downs and starts GetAddressTask,
 * which fills addressHub and addressAdapter in the same order. Picking an address clears RateID
 * and runs GetRatesList for that address and parcel, which refills rateHub and rateAdapter and
 * reveals the rate field; picking a rate sets RateID. Submit validates both fields, asks for
 * confirmation and runs SendParcelTask, which posts the IDs and flags and closes the screen when
 * the answer has no Error. All three tasks share client and dialog and run their UI steps in
 * onPreExecute and onPostExecute.
 */
package com.velvotro.express.nickon.Activities.Parcels;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Classes.Client;
import com.velvotro.express.nickon.Classes.Dialog;
import com.velvotro.express.nickon.R;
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
 * Each list is kept as a pair: a Hub of parsed objects and an adapter of display strings. An
 * item's index is the same in both, which is how a click position becomes an ID.
 */
public class SendActivity extends ActionBarActivity {

    BootstrapButton submit;

    /**
     * Read by SendParcelTask and sent as RemoveTrash, with YES when checked and NO otherwise.
     */
    CheckBox removeTrash;

    /**
     * Sent as the AddPackage field, not under its own name.
     */
    CheckBox externalPack;

    /**
     * Sent as the InternalPackage field.
     */
    CheckBox internalPack;

    /**
     * FormValidator checks this field first (order 1), then the rate field (order 2), and fails
     * with the given message while its text is empty.
     */
    @NotEmpty(messageId = R.string.error_send_address_empty, order = 1)
    private MaterialBetterSpinner addressSelect;
    /**
     * Holds the Address whose display string is at the same index in addressAdapter, so both must
     * be cleared and filled together.
     */
    private ArrayList<Address> addressHub;
    private ArrayAdapter<String> addressAdapter;
    /**
     * Stays "0" until an address is clicked, and is posted as-is by SendParcelTask.
     */
    private String AddressID = "0";

    @NotEmpty(messageId = R.string.error_send_rate_empty, order = 2)
    private MaterialBetterSpinner rateSelect;
    private ArrayList<Rate> rateHub;
    private ArrayAdapter<String> rateAdapter;
    /**
     * Reset to "0" on every address change, so a rate from an earlier address is never sent.
     */
    private String RateID = "0";

    private Dialog dialog;

    private Client client;

    /**
     * Used as a query parameter for rates and as a POST field for the send request.
     */
    private String ParcelID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);
        // getExtras() must not be null, so the starting intent has to carry extras; a missing
        // ParcelID key yields "0".
        ParcelID = getIntent().getExtras().getString("ParcelID", "0");

        removeTrash = (CheckBox) findViewById(R.id.remove_trash);

        externalPack = (CheckBox) findViewById(R.id.external_pack);

        internalPack = (CheckBox) findViewById(R.id.internal_pack);

        addressSelect = (MaterialBetterSpinner) findViewById(R.id.address);
        addressHub = new ArrayList<>();
        // Starts empty; GetAddressTask fills it once the server answers.
        addressAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        addressSelect.setAdapter(addressAdapter);
        addressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // With this set, each add and clear refreshes the drop-down at once.
        addressAdapter.setNotifyOnChange(true);
        addressSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes addressHub because its items were added in the same order as
                // the adapter's strings.
                Address item = addressHub.get(position);
                AddressID = item.getID();
                // The rate chosen for the previous address is dropped; one is picked again from
                // the rates of this address.
                RateID = "0";
                rateSelect.setText("");
                // A new task is made on each click because an AsyncTask instance can be executed
                // only once.
                GetRatesList getRatesList = new GetRatesList();
                getRatesList.execute(AddressID);
            }
        });

        rateSelect = (MaterialBetterSpinner) findViewById(R.id.rate);
        // Hidden until GetRatesList has loaded a rate list.
        rateSelect.setVisibility(View.GONE);
        rateHub = new ArrayList<>();
        rateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        rateSelect.setAdapter(rateAdapter);
        rateSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same index mapping as for addresses: rateHub and rateAdapter are filled in the
                // same order.
                Rate item = rateHub.get(position);
                RateID = item.getID();
            }
        });

        // The one client used by all three tasks, carrying the ID and token from
        // MainActivity.auth.
        client = new Client();
        client.setID(MainActivity.auth.getID())
                .setToken(MainActivity.auth.getToken());

        // Shows the loading indicator between each task's pre- and post-execute steps, and shows
        // error alerts.
        dialog = new Dialog(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_send_parcel);
        submit = (BootstrapButton) findViewById(R.id.btn_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A popup marks the first empty field when validation fails, and the confirmation
                // dialog appears only when both fields have text.
                if (FormValidator.validate(SendActivity.this, new SimpleErrorPopupCallback(SendActivity.this))) {
                    new MaterialDialog.Builder(SendActivity.this)
                            .title(R.string.modal_confirm_send_title)
                            .content(R.string.modal_confirm_send_message)
                            .positiveText(R.string.btn_yes)
                            .negativeText(R.string.btn_no)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    SendParcelTask sendParcelTask = new SendParcelTask();
                                    // Only the Yes button starts the send; No just closes the
                                    // dialog.
                                    sendParcelTask.execute(Integer.parseInt(ParcelID));
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                }
                            })
                            .show();
                }
            }
        });

        // Runs last, after client, dialog and the adapters exist, since the task uses all of them.
        GetAddressTask getAddressTask = new GetAddressTask();
        getAddressTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the action bar shows no menu entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The up arrow closes this screen.
                this.finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * One rate parsed from the server's Rates array; only ID is read back, while the name shown
     * comes from the JSON directly.
     */
    public class Rate {
        public String ID;
        public String Name;
        public String Code;
        public String Description;
        public String getID() {
            return ID;
        }

        public Rate setID(String ID) {
            this.ID = ID;
            return this;
        }

        public Rate setName(String Name) {
            this.Name = Name;
            return this;
        }

        public Rate setCode(String Code) {
            this.Code = Code;
            return this;
        }

        public Rate setDescription(String Description) {
            this.Description = Description;
            return this;
        }
    }

    /**
     * Takes the address ID as its only parameter and reads ParcelID from the activity.
     */
    public class GetRatesList extends AsyncTask<String, Void, Void> {

                private JSONObject response;
                private JSONObject result;
                private String error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                String AddressID = params[0];
                // Runs off the main thread; onPostExecute reads the response field later.
                response = client.getJSON("Rates/get?AddressID=" + AddressID + "&ParcelID=" + ParcelID);
                // onPostExecute parses Result again from response, so this early copy is not what
                // fills the list.
                if (response.has("Result"))
                    result = response.getJSONObject("Result");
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
                        // An Error in the answer wins over a Result, so no rates are loaded when
                        // both are present.
                        if (response.has("Error")) {
                            JSONObject error = response.getJSONObject("Error");
                            String code = error.getString("Code");
                            String err;

                            // Codes 1 to 4 map to local strings; any other code shows the server's
                            // Message. For example, "3" shows error_rates_address_not_found.
                            switch (code) {
                                case "1" : err = getString(R.string.error_rates_address_empty);
                                    break;
                                case "2" : err = getString(R.string.error_rates_warehouse_empty);
                                    break;
                                case "3" : err = getString(R.string.error_rates_address_not_found);
                                    break;
                                case "4" : err = getString(R.string.error_rates_address_invalid);
                                    break;
                                default:   err = error.getString("Message");
                            }

                            dialog.alert("Ошибка", err);
                        } else if (response.has("Result")) {
                            // Clearing both lists first drops the previous address's rates and
                            // keeps the indexes of the two lists aligned.
                            rateHub.clear();
                            rateAdapter.clear();
                            result = response.getJSONObject("Result");
                            JSONArray rates = result.getJSONArray("Rates");
                            // getString throws when an item lacks a key; the catch then stops the
                            // loop, keeps the rates added so far and skips setVisibility.
                            for (int i = 0; i < rates.length(); i++) {
                                JSONObject item = rates.getJSONObject(i);
                                Rate rate = new Rate();
                                rate
                                        .setID(item.getString("id"))
                                        .setName(item.getString("name"))
                                        .setCode(item.getString("code"))
                                        .setDescription(item.getString("description"));

                                rateHub.add(rate);
                                rateAdapter.add(item.getString("name"));
                            }
                            // Clearing the rate field filtered the list that it had then, so the
                            // drop-down shows it anew with every rate of this address.
                            rateAdapter.getFilter().filter(null);
                            // Shown only after a Result was fully parsed.
                            rateSelect.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

    /**
     * Posts the chosen IDs and option flags for the parcel; it takes an Integer parameter, but the
     * request is built from fields.
     */
    class SendParcelTask extends AsyncTask<Integer, Void, Void> {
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
                    try {
                        // Field values are read when the task runs, so they reflect the last
                        // choices made before confirming.
                        HashMap<String, String> post = new HashMap<>();
                        post.put("ParcelID", ParcelID);
                        post.put("AddressID", AddressID);
                        post.put("RateID", RateID);
                        post.put("RemoveTrash", removeTrash.isChecked() ? "YES" : "NO");
                        post.put("AddPackage", externalPack.isChecked() ? "YES" : "NO");
                        post.put("InternalPackage", internalPack.isChecked() ? "YES" : "NO");
                        // Any Result in the answer is kept in result, but onPostExecute does not
                        // read it.
                        response = client.postJSON("Parcels/send", post);
                        if (response.has("Result"))
                            result = response.getJSONObject("Result");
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
                        // The Error object here carries a Number key, unlike the Code key in the
                        // rates answer.
                        if (response.has("Error")) {
                            JSONObject err = response.getJSONObject("Error");
                            String error;
                            // Number is parsed as an int and mapped to local strings for 1 to 7;
                            // any other number shows the server's Message. For example, 6 shows
                            // error_send_rate_invalid.
                            switch (Integer.parseInt(err.getString("Number"))) {
                                case 1: error = getString(R.string.error_send_no_parcel_id);
                                    break;
                                case 2: error = getString(R.string.error_send_no_parcel_found);
                                    break;
                                case 3: error = getString(R.string.error_send_parcel_status);
                                    break;
                                case 4: error = getString(R.string.error_send_address_empty);
                                    break;
                                case 5: error = getString(R.string.error_send_address_invalid);
                                    break;
                                case 6: error = getString(R.string.error_send_rate_invalid);
                                    break;
                                case 7: error = getString(R.string.error_send_declaration_empty);
                                    break;
                                default: error = err.getString("Message");
                            }
                            dialog.alert(getString(R.string.error_send_title), error);
                        } else {
                            // Any answer without an Error closes the screen, whether or not it has
                            // a Result.
                            SendActivity.this.finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }



    /**
     * Loads the user's addresses once, when the screen is created.
     */
    class GetAddressTask extends AsyncTask<Void, Void, Void> {

        private JSONObject response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Credentials are copied from MainActivity.auth again right before the request, so the
            // current values are used.
            client.setID(MainActivity.auth.getID())
                    .setToken(MainActivity.auth.getToken());
            response = client.getJSON("Address/get?NoLimit=YES");
            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            super.onPostExecute(data);
            dialog.stopLoading();

            // The list is filled here on the main thread, which owns the spinner's adapter.
            try {
                JSONObject result;
                // getJSONObject throws JSONException when Result is absent. The catch below then
                // leaves the address list as it was and shows the answer's message.
                result = response.getJSONObject("Result");
                JSONArray addresses = result.getJSONArray("Addresses");
                addressHub.clear();
                addressAdapter.clear();
                for (int i = 0; i < addresses.length(); i++) {
                    JSONObject item = addresses.getJSONObject(i);
                    Address address = new Address();
                    address
                            .setID(item.getString("address_id"))
                            .setFirstName(item.getString("first_name"))
                            .setLastName(item.getString("second_name"))
                            .setThirdName(item.getString("third_name"))
                            .setCountryName(item.getString("country_name"))
                            .setCityName(item.getString("city_name"))
                            .setRegionName(item.getString("region_name"))
                            .setZip(item.getString("zip"))
                            .setPhone(item.getString("phone"))
                            .setStreet(item.getString("street"))
                            .setHouse(item.getString("house"))
                            .setCorp(item.getString("corp"))
                            .setFlat(item.getString("flat"));
                    // The Address is added to addressHub right before its display string goes into
                    // the adapter, so the two indexes stay equal.
                    addressHub.add(address);
                    // The entry has two lines: the name from getName, then the address from
                    // getAddress.
                    addressAdapter.add(address.getName() + "\n" + address.getAddress());
                }
                // The field filters its list when it takes the focus, as it may do before the list
                // arrives, so the drop-down shows it anew with every address.
                addressAdapter.getFilter().filter(null);
            } catch (JSONException e) {
                e.printStackTrace();
                // Shows an error based on the raw response, and the address list keeps whatever it
                // held before.
                dialog.alertError(response);
            }
        }
    }

    /**
     * One address parsed from the server's Addresses array; the fields are public and set through
     * chained setters.
     */
    public class Address {
        public String ID;
        public String FirstName;
        public String LastName;
        public String ThirdName;
        public String CountryName;
        public String RegionName;
        public String CityName;
        public String Zip;
        public String Phone;
        public String Street;
        public String House;
        public String Corp;
        public String Flat;

        public String getID() {
            return ID;
        }

        public Address setID(String ID) {
            this.ID = ID;
            return this;
        }

        public Address setFirstName(String FirstName) {
            this.FirstName = FirstName;
            return this;
        }

        public Address setLastName(String LastName) {
            this.LastName = LastName;
            return this;
        }

        public Address setThirdName(String ThirdName) {
            this.ThirdName = ThirdName;
            return this;
        }

        public Address setCountryName(String CountryName) {
            this.CountryName = CountryName;
            return this;
        }

        public Address setRegionName(String RegionName) {
            this.RegionName = RegionName;
            return this;
        }

        public Address setCityName(String CityName) {
            this.CityName = CityName;
            return this;
        }

        public Address setPhone(String Phone) {
            this.Phone = Phone;
            return this;
        }

        public Address setZip(String Zip) {
            this.Zip = Zip;
            return this;
        }

        public Address setStreet(String Street) {
            this.Street = Street;
            return this;
        }

        public Address setHouse(String House) {
            this.House = House;
            return this;
        }

        public Address setCorp(String Corp) {
            this.Corp = Corp;
            return this;
        }

        public Address setFlat(String Flat) {
            this.Flat = Flat;
            return this;
        }

        /**
         * Builds the name as last, first, then third, joined by single spaces, with no check for
         * empty parts.
         */
        public String getName() {
            return LastName + " " + FirstName + " " + ThirdName;
        }

        public String getAddress() {
            // House, Corp and Flat must be non-null here, since equals is called on each of them.
            String address = CountryName + ", " + CityName + " " + Street;
            // Empty parts are skipped so no double dash appears. For example, country X, city C,
            // street S, house 5, corp empty and flat 12 give "X, C S-5-12".
            if (!House.equals(""))
                address += "-" + House;
            if (!Corp.equals(""))
                address += "-" + Corp;
            if (!Flat.equals(""))
                address += "-" + Flat;
            return address;
        }
    }
}
