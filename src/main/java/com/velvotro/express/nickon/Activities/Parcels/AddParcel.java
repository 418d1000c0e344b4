/*
 * Runs a form that either registers a new parcel or edits an existing one, depending on the "Edit"
 * intent extra, and talks to the server through Client in AsyncTask subclasses. In edit mode
 * GetParcelTask loads the parcel, fills every field and list, and then sets preloaded; in add mode
 * preloaded is set at once. Ticking send_as_is shows the address block and runs GetAddressTask.
 * Picking an address runs GetRatesList with the current WarehouseID, and picking a rate stores
 * RateID. The submit button validates the annotated fields, then posts this shared state through
 * RegParcelTask or SaveParcelTask.
 */
package com.velvotro.express.nickon.Activities.Parcels;

import android.content.Intent;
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
import android.widget.CompoundButton;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.velvotro.express.nickon.Activities.Declaration.ShowDeclaration;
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
 * The nested tasks are inner classes, so they read and write this activity's fields directly.
 * Their onPreExecute and onPostExecute run on the main thread, and that is where they change
 * dialogs, lists and visibility.
 */
public class AddParcel extends ActionBarActivity {

    /**
     * send_as_is and the two service boxes exclude each other. Its listener clears and disables
     * make_photo and check_invoice, and checkSendAsIs clears and disables send_as_is while either
     * of them is ticked.
     */
    private CheckBox send_as_is;
    private CheckBox make_photo;
    private CheckBox check_invoice;
    /**
     * The order values make FormValidator check warehouseSelect first, then parcel_name,
     * incoming_track and shop. Only fields marked NotEmpty are checked, so comment may be left
     * blank.
     */
    @NotEmpty(messageId = R.string.error_shop_empty, order = 4)
    private MaterialEditText shop;
    @NotEmpty(messageId = R.string.error_parcel_name_empty, order = 2)
    private MaterialEditText parcel_name;
    @NotEmpty(messageId = R.string.error_incoming_track_empty, order = 3)
    private MaterialEditText incoming_track;
    private MaterialEditText comment;
    private BootstrapButton reg_button;
    
    /**
     * Shared by every task: each one starts the loading indicator in onPreExecute and stops it in
     * onPostExecute, and errors are shown through its alerts.
     */
    private Dialog dialog;
    /**
     * Holds the user ID and token copied from MainActivity.auth in init, and sends every request.
     */
    private Client client;
    
    /**
     * The validator reads this field's text, so a title written by GetParcelTask also passes
     * validation.
     */
    @NotEmpty(messageId = R.string.error_warehouse_empty, order = 1)
    private MaterialBetterSpinner warehouseSelect;
    private MaterialBetterSpinner addressSelect;
    private MaterialBetterSpinner rateSelect;
    
    private ArrayAdapter<String> warehouseAdapter;
    private ArrayAdapter<String> addressAdapter;
    private ArrayAdapter<String> rateAdapter;

    /**
     * Each hub list holds the objects behind its adapter's rows in the same order, so a click
     * position indexes both. Code that fills one fills the other in the same loop and clears both
     * together.
     */
    private ArrayList<Warehouse> warehouseHub;
    private ArrayList<Address> addressHub;
    private ArrayList<Rate> rateHub;

    /**
     * Warehouse ID as text, taken from the picked Warehouse or from the loaded parcel. It stays
     * null until one of those happens, and it is sent to Rates/get and to both save calls.
     */
    private String WarehouseID;
    /**
     * "0" and "" both mean nothing is chosen. The submit check rejects either one when send_as_is
     * is ticked.
     */
    private String AddressID = "0";
    private String RateID = "0";
    /**
     * Overwritten in init from the "ParcelID" extra, which defaults to 0 when absent. Only
     * GetParcelTask and SaveParcelTask use it.
     */
    private int ParcelID = 0;
    /**
     * Stays false in edit mode until GetParcelTask has filled the form, and keeps the send_as_is
     * listener from starting GetAddressTask.
     */
    private boolean preloaded = false;
    
    /**
     * True only when the "Edit" extra is exactly "YES". It picks the title, the button text, the
     * initial load and the endpoint used on submit.
     */
    private boolean CanEdit;

    /**
     * Pairs a numeric warehouse ID with its display title. init builds three of these, and
     * GetParcelTask searches them by ID.
     */
    public class Warehouse {
        int ID;
        String Title;

        public Warehouse setID(int ID) {
            this.ID = ID;
            return this;
        }

        public Warehouse setTitle(String Title) {
            this.Title = Title;
            return this;
        }
    }

    /**
     * One delivery address as it comes from the server JSON, with every part kept as a string. The
     * setters return this, so a JSON record maps in a single chain.
     */
    public class Address {
        
        public String ID;
        public String FirstName;
        public String LastName;
        public String ThirdName;
        public String CountryName;
        public String RegionName;
        public String CityName;
        public String Phone;
        public String Zip;
        public String Street;
        public String House;
        public String Corp;
        public String Flat;

        public Address() {
            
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
         * Joins last, first and third names with single spaces. An empty part still keeps its
         * separators, so a record with no third name gives text that ends in a space.
         */
        public String getName() {
            return this.LastName + " " + this.FirstName + " " + this.ThirdName;
        }

        /**
         * Example: CountryName "A", CityName "B", Street "C", House "5", Corp "", Flat "12" gives
         * "A, B C-5-12"; the empty Corp adds no dash. House, Corp and Flat must be non-null
         * because equals is called on them. Region, zip and phone are not shown.
         */
        public String getAddress() {
            String address = this.CountryName + ", " + this.CityName + " " + this.Street;
            if (!this.House.equals("")) {
                address += "-" + this.House;
            }
            if (!this.Corp.equals("")) {
                address += "-" + this.Corp;
            }
            if (!this.Flat.equals("")) {
                address += "-" + this.Flat;
            }
            return address;
        }
        
        public String getID() {
             return this.ID;
        }
    }

    /**
     * One tariff option for an address and warehouse pair. The lists show only Name, and only ID
     * is read back, when a rate is picked.
     */
    public class Rate {
        public String ID;
        public String Name;
        public String Code;
        public String Description;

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
        
        public String getID() {
            return this.ID;
        }
    }

    /**
     * The layout must be set before init, because init looks up every view by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_parcel);
        init();

    }

    /**
     * Example: ticking make_photo unchecks and disables send_as_is. Unticking both service boxes
     * enables it again but leaves it unchecked.
     */
    private void checkSendAsIs() {
        if (make_photo.isChecked() || check_invoice.isChecked()) {
            send_as_is.setChecked(false);
            send_as_is.setEnabled(false);
        } else {
            send_as_is.setEnabled(true);
        }
    }

    /**
     * Builds the client and the views, wires the listeners, fills the warehouse list and then
     * picks a mode. The checkbox and spinner listeners use lists that are created further down, so
     * they depend on no box or item changing before init returns.
     */
    private void init() {
        client = new Client();
        // MainActivity.auth must already hold a user ID and token when this activity starts.
        client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());
        
        dialog = new Dialog(AddParcel.this);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        reg_button = (BootstrapButton) findViewById(R.id.reg_button);
        
        // Each click runs the checks in turn: connectivity, then field validation, then address
        // and rate for send-as-is only. A failing check shows an alert and returns without sending
        // a request.
        reg_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Connection connection = new Connection(getApplicationContext());
                if (connection.connected() && connection.isOnline()) {
                    // On failure the callback shows a popup for the first failing field, in the
                    // order given by the annotations.
                    if (FormValidator.validate(AddParcel.this, new SimpleErrorPopupCallback(AddParcel.this))) {
                        if (send_as_is.isChecked()) {
                            if (AddressID.equals("") || AddressID.equals("0")) {
                                dialog.alert(
                                        getString(R.string.error_reg_parcel_title),
                                        getString(R.string.error_address_empty)
                                        );
                                return;
                            }
                            // RateID becomes "" whenever the warehouse changes, so a new rate has
                            // to be picked after that.
                            if (RateID.equals("") || RateID.equals("0")) {
                                dialog.alert(
                                        getString(R.string.error_reg_parcel_title),
                                        getString(R.string.error_rate_empty)
                                        );
                                return;
                            }
                        }
                        // A new task object is built on each click, because an AsyncTask instance
                        // can be executed only once.
                        if(CanEdit){
                            SaveParcelTask saveParcelTask = new SaveParcelTask();
                            saveParcelTask.execute();                            
                        }else{
                            RegParcelTask regParcelTask = new RegParcelTask();
                            regParcelTask.execute();
                        }
                    }
                } else {
                    dialog.alert(
                            getString(R.string.error_connection_title),
                            getString(R.string.error_connection_message)
                            );
                }
            }
        });

        parcel_name = (MaterialEditText) findViewById(R.id.parcel_name);
        incoming_track = (MaterialEditText) findViewById(R.id.incoming_track);
        shop = (MaterialEditText) findViewById(R.id.shop);
        comment = (MaterialEditText) findViewById(R.id.comment);
        make_photo = (CheckBox) findViewById(R.id.make_photo);
        check_invoice = (CheckBox) findViewById(R.id.check_invoice);
        send_as_is = (CheckBox) findViewById(R.id.send_as_is);
        // The block is shown only by the send_as_is listener or by GetParcelTask.
        findViewById(R.id.address_block).setVisibility(View.GONE);
        
        // The "Edit" extra must be present, since equals is called on its value.
        CanEdit = getIntent().getExtras().getString("Edit").equals("YES");
        // When present, the extra must be integer text, or parseInt throws NumberFormatException.
        ParcelID = Integer.parseInt(getIntent().getExtras().getString("ParcelID", "0"));

        send_as_is.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Every toggle drops the address list. Turning the box on also drops and hides the
                // rates, because rates depend on the chosen address.
                findViewById(R.id.address_block).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                
                addressHub.clear();
                addressAdapter.clear();
                if (isChecked) {
                    rateAdapter.clear();
                    rateHub.clear();
                    rateSelect.setVisibility(View.GONE);
                    // Addresses are only fetched once the initial form state is loaded
                    if (preloaded){
                        GetAddressTask getAddressTask = new GetAddressTask();
                        getAddressTask.execute();                        
                    }
                }

                // Both service boxes are unticked on every toggle. When send_as_is turns off they
                // are enabled again, and their listeners then call checkSendAsIs.
                make_photo.setChecked(false);
                make_photo.setEnabled(!isChecked);
                
                check_invoice.setChecked(false);
                check_invoice.setEnabled(!isChecked);

            }
        });
        
        make_photo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                checkSendAsIs();
            }
        });
        
        check_invoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                checkSendAsIs();
            }
        });
        
        warehouseHub = new ArrayList<>();
        warehouseSelect = (MaterialBetterSpinner) findViewById(R.id.warehouse);
        warehouseAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
        warehouseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        warehouseAdapter.setNotifyOnChange(true);

        // Rows and warehouseHub entries are added in matching order, so rows 0, 1 and 2 map to IDs
        // 1, 3 and 4. Example: picking position 1 sets WarehouseID to "3".
        warehouseAdapter.add(getString(R.string.spinner_warehouse_usa));
        warehouseAdapter.add(getString(R.string.spinner_warehouse_ca));
        warehouseAdapter.add(getString(R.string.spinner_warehouse_de));

        warehouseHub.add(new Warehouse().setID(1).setTitle(getString(R.string.spinner_warehouse_usa)));
        warehouseHub.add(new Warehouse().setID(3).setTitle(getString(R.string.spinner_warehouse_ca)));
        warehouseHub.add(new Warehouse().setID(4).setTitle(getString(R.string.spinner_warehouse_de)));

        // With setNotifyOnChange(true), later add and clear calls refresh the list without further
        // notify calls.
        warehouseSelect.setAdapter(warehouseAdapter);
        warehouseAdapter.notifyDataSetChanged();
        warehouseSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Warehouse warehouse = warehouseHub.get(position);
                // A new warehouse makes the loaded rates stale, so they are dropped and hidden.
                // Rates load again only when an address is picked again.
                WarehouseID = Integer.toString(warehouse.ID);  
                rateHub.clear();
                rateAdapter.clear();                
                rateSelect.setVisibility(View.GONE);
                RateID = "";
            }
        });

        addressHub = new ArrayList<>();
        addressSelect = (MaterialBetterSpinner) findViewById(R.id.address);
        // Address rows hold two lines, name and address, built the same way in GetAddressTask and
        // GetParcelTask.
        addressAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        addressSelect.setAdapter(addressAdapter);
        addressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        addressAdapter.setNotifyOnChange(true);
        addressSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rates are fetched for this address together with whichever WarehouseID is set at
                // this moment.
                Address item = addressHub.get(position);
                AddressID = item.getID();
                GetRatesList getRateList = new GetRatesList();
                getRateList.execute(AddressID);
            }

        });
        
        rateHub = new ArrayList<>();
        rateSelect = (MaterialBetterSpinner) findViewById(R.id.rate);
        // Hidden until GetRatesList or GetParcelTask fills it.
        rateSelect.setVisibility(View.GONE);
        rateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        rateSelect.setAdapter(rateAdapter);
        rateSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Rate item = rateHub.get(position);
                RateID = item.getID();
            }
        });
        
        
        // In edit mode preloaded stays false until GetParcelTask succeeds, so the form's own
        // send_as_is change during loading does not start an address fetch.
        if (CanEdit){
            getSupportActionBar().setTitle(R.string.title_activity_edit_parcel);
            reg_button.setText(R.string.btn_edit_parcel);  
            GetParcelTask getParcelTask =  new GetParcelTask();
            getParcelTask.execute(ParcelID);
        }else{
            getSupportActionBar().setTitle(R.string.title_activity_add_parcel);
            reg_button.setText(R.string.btn_reg_parcel);  
            // A new parcel has nothing to load, so address fetching is allowed at once.
            preloaded = true;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_parcel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Home closes the form. super is still called, and its result is returned.
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Fetches the user's addresses and rebuilds the address list, dropping any loaded rates.
     */
    public class GetAddressTask extends AsyncTask<Void, Void, Void> {
    
        private JSONObject response;
        private JSONObject result;
        private String error;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Credentials are read again from MainActivity.auth on every run, while the other
            // tasks use the values set in init.
            client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());
            response = client.getJSON("Address/get?NoLimit=YES");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.stopLoading();

            // The lists are filled here on the main thread, which owns the spinners' adapters.
            try {
                // The lists are cleared only after Result and Addresses are found, so a response
                // without them keeps the old entries and shows alertError with the whole response.
                // Rows added before a malformed entry stay in the list.
                this.result = response.getJSONObject("Result");
                JSONArray addresses = this.result.getJSONArray("Addresses");

                addressHub.clear();
                addressAdapter.clear();                
                rateAdapter.clear();
                rateHub.clear();
                
                for (int i = 0; i < addresses.length(); i++) {
                    JSONObject item = addresses.getJSONObject(i);

                    Address address = new Address();
                    // The server's second_name fills LastName, which getName puts first.
                    address.setID(item.getString("address_id"))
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

                    addressHub.add(address);
                    // This row format matches the text GetParcelTask builds for the saved address,
                    // so the text it shows equals one of the list rows.
                    addressAdapter.add(address.getName() + "\n" + address.getAddress());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                dialog.alertError(response);
            }
        }
    }
    
    /**
     * Takes one argument, the address ID, and shows the rates for it together with the current
     * warehouse.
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

                // The result depends on both the address passed in and the WarehouseID field at
                // the moment the request is built.
                response = client.getJSON("Rates/get?AddressID=" + AddressID + "&WarehouseID=" + WarehouseID);

                // The parsed Result is kept here, but onPostExecute parses the response again.
                if (response.has("Result")) {
                    result = response.getJSONObject("Result");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Outside the try block, AddressID refers to the activity field, not the local copy
            // above.
            System.out.println("AddressID = " + AddressID + " WarehouseID = " + WarehouseID);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            dialog.stopLoading();

            try {
                // Server codes "1" to "4" select a local message; any other code falls through to
                // the default case.
                String err = "";
                // Error is checked before Result, so a response with both shows only the error. A
                // response with neither changes nothing, and the rate list stays as it was.
                if (response.has("Error")) {
                    JSONObject error = response.getJSONObject("Error");
                    String code = error.getString("Code");
                    switch (code) {
                        case ("1"):
                            err = getString(R.string.error_rates_address_empty);
                            break;
                        case ("2"):
                            err = getString(R.string.error_rates_warehouse_empty);
                            break;
                        case ("3"):
                            err = getString(R.string.error_rates_address_not_found);
                            break;
                        case ("4"):
                            err = getString(R.string.error_rates_address_invalid);
                            break;
                        default:
                            err = error.getString("Message");
                            break;
                    }
                    dialog.alert("Ошибка" , err); 
                } else if(response.has("Result")) {
                    // Rows go into rateHub and the adapter in the same order. The list is shown
                    // even when Rates is an empty array.
                    rateHub.clear();
                    rateAdapter.clear();                
                    this.result = response.getJSONObject("Result");
                        JSONArray rates = this.result.getJSONArray("Rates");
                        for (int i = 0; i < rates.length(); i++) {
                            JSONObject item = rates.getJSONObject(i);
                            Rate rate = new Rate();
                            rate.setID(item.getString("id"))
                                    .setName(item.getString("name"))
                                    .setCode(item.getString("code"))
                                    .setDescription(item.getString("description"));
                            rateHub.add(rate);
                            rateAdapter.add(item.getString("name"));
                        }
                        rateSelect.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Posts the form to Parcels/add. On success it opens ShowDeclaration for the new parcel and
     * closes this form.
     */
    public class RegParcelTask extends AsyncTask<Void, Void, Void> {
        private JSONObject response;
        private JSONObject result;
        private String error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected Void doInBackground(Void... unused) {

            HashMap<String, String> post = new HashMap<>();

            // AddressID and RateID are sent for every parcel, holding "0" or the last picked
            // values when send_as_is is off. The three service flags are sent as "YES" or "NO".
            post.put("WarehouseID", WarehouseID);
            post.put("AddressID", AddressID);
            post.put("RateID", RateID);
            post.put("Name", parcel_name.getText().toString());
            post.put("Shop", shop.getText().toString());
            post.put("Track", incoming_track.getText().toString());
            post.put("Comment", comment.getText().toString());
            post.put("SendAsIs", send_as_is.isChecked() ? "YES" : "NO");
            post.put("MakePhoto", make_photo.isChecked() ? "YES" : "NO");
            post.put("CheckInvoice", check_invoice.isChecked() ? "YES" : "NO");

            response = client.postJSON("Parcels/add", post);

            // result is set only when Result exists. The success branch below reads it whenever
            // Error is absent.
            if (response.has("Result")) {
                try {
                    result = response.getJSONObject("Result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            dialog.stopLoading();
            super.onPostExecute(unused);

            if (response.has("Error")) {
                try {
                    JSONObject err = response.getJSONObject("Error");
                    String error = "";

                    // Error codes here are read from "Number", while GetRatesList and
                    // GetParcelTask read "Code". Codes 1 to 9 map to local messages and any other
                    // uses the server's Message.
                    switch (err.getString("Number")) {
                        case ("1"):
                            error = getString(R.string.error_warehouse_empty);
                            break;
                        case ("2"):
                            error = getString(R.string.error_parcel_name_empty);
                            break;
                        case ("3"):
                            error = getString(R.string.error_shop_empty);
                            break;                            
                        case ("4"):
                            error = getString(R.string.error_incoming_track_empty);
                            break;
                        case ("5"):
                            error = getString(R.string.error_warehouse_invalid);
                            break;
                        case ("6"):
                            error = getString(R.string.error_rate_invalid);
                            break;
                        case ("7"):
                            error = getString(R.string.error_address_invalid);
                            break;
                        case ("8"):
                            error = getString(R.string.error_rate_country_invalid);
                            break;
                        case ("9"):
                            error = getString(R.string.error_parcel_exists);
                            break;
                        default:
                            error = err.getString("Message");
                            break;
                    }

                    dialog.alert(getString(R.string.error_reg_parcel_title), error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // The next screen gets the new parcel's ID from Result.ParcelID, with Edit set
                    // to "YES". finish removes this form from the back stack, so Back does not
                    // return to the submitted form.
                    Intent intent = new Intent(AddParcel.this, ShowDeclaration.class);

                    intent.putExtra("ParcelID", result.getString("ParcelID"));
                    intent.putExtra("Edit", "YES");
                    AddParcel.this.startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }
    
    /**
     * Run with no arguments, so the parcel ID comes from the ParcelID field. It posts the same
     * keys as RegParcelTask plus ParcelID, to Parcels/edit.
     */
    public class SaveParcelTask extends AsyncTask<Integer, Void, Void> {
        private JSONObject response;
        private JSONObject result;

        @Override
        protected Void doInBackground(Integer... vars) {

            HashMap<String, String> post = new HashMap<>();
            post.put("WarehouseID", WarehouseID);
            post.put("ParcelID", Integer.toString(ParcelID));
            post.put("AddressID", AddressID);
            post.put("RateID", RateID);
            post.put("Name", parcel_name.getText().toString());
            post.put("Shop", shop.getText().toString());
            post.put("Track", incoming_track.getText().toString());
            post.put("Comment", comment.getText().toString());
            post.put("SendAsIs", send_as_is.isChecked() ? "YES" : "NO");
            post.put("MakePhoto", make_photo.isChecked() ? "YES" : "NO");
            post.put("CheckInvoice", check_invoice.isChecked() ? "YES" : "NO");

            response = client.postJSON("Parcels/edit", post);

            if (response.has("Result")) {
                try {
                    result = response.getJSONObject("Result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected void onPostExecute(Void unused) {
            // On success it only closes the form. Errors are shown under the same title used for
            // registration.
            dialog.stopLoading();
            if (response.has("Error")) {
                try {
                    JSONObject err = response.getJSONObject("Error");
                    String error = "";
                    String ErrNumber = err.getString("Number");
                    // Numbers here do not match the add endpoint. Example: "2" means an empty
                    // warehouse here but an empty parcel name in RegParcelTask, and 1 to 11 get
                    // local messages.
                    switch (ErrNumber) {
                        case ("1"):
                            error = getString(R.string.error_parcel_id_empty);
                            break;
                        case ("2"):
                            error = getString(R.string.error_warehouse_empty);
                            break;
                        case ("3"):
                            error = getString(R.string.error_parcel_name_empty);
                            break;
                        case ("4"):
                            error = getString(R.string.error_shop_empty);
                            break;
                        case ("5"):
                            error = getString(R.string.error_incoming_track_empty);
                            break;
                        case ("6"):
                            error = getString(R.string.error_parcel_not_found);
                            break;
                        case ("7"):
                            error = getString(R.string.error_invalid_status);
                            break;
                        case ("8"):
                            error = getString(R.string.error_warehouse_invalid);
                            break;
                        case ("9"):
                            error = getString(R.string.error_rate_invalid);
                            break;
                        case ("10"):
                            error = getString(R.string.error_address_invalid);
                            break;
                        case ("11"):
                            error = getString(R.string.error_rate_country_invalid);
                            break;
                        default:
                            error = err.getString("Message");
                            break;
                    }

                    dialog.alert(getString(R.string.error_reg_parcel_title), error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                finish();
            }
        }
    }
    
    /**
     * Loads one parcel, with the ID passed as its only argument, and fills the whole form with it,
     * including the address and rate lists.
     */
    public class GetParcelTask extends AsyncTask<Integer , Void, Void> {

        JSONObject response;
        JSONObject result;
        @Override
        protected void onPreExecute() {
            super.onPreExecute(); 
            dialog.startLoading(getString(R.string.modal_loading));               
        }

        @Override
        protected Void doInBackground(Integer... id) {
            // This local copy shadows the field. It holds the same value because init passes the
            // field in.
            int ParcelID = id[0];
            System.out.println("DO BACK PARCEL = " + ParcelID);
            try {
                response = client.getJSON("Parcels/getOne?ParcelID=" + ParcelID);
                if(response.has("Result")){
                    result = response.getJSONObject("Result");
                } 
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            dialog.stopLoading();
            // Codes "1" and "2" get local messages. Any other code shows the server's Message.
            if (response.has("Error")){
                try {
                    JSONObject error = response.getJSONObject("Error");
                    String code = error.getString("Code");
                    String err = "";
                    switch(code){
                        case("1"):
                            err = getString(R.string.error_parcel_id_empty);
                            break;
                        case("2"):
                            err = getString(R.string.error_parcel_not_found);
                            break;
                        default:
                            err = error.getString("Message");
                    }
                    dialog.alert("Ошибка" , err);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    // Result must hold a Parcel object. A missing key throws JSONException, which
                    // is only printed, so the form is left partly filled and preloaded stays
                    // false.
                    JSONObject parcel = result.getJSONObject("Parcel");
                    
                    // The text ID is compared with each Warehouse ID through Integer.toString, so
                    // "3" matches the entry with ID 3. If nothing matches, the title stays "".
                    WarehouseID = parcel.getString("WarehouseID");
                    String warehouseTitle = "";
                    for (int i = 0; i < warehouseHub.size(); i++) {
                        Warehouse item = warehouseHub.get(i);
                        if (WarehouseID.equals(Integer.toString(item.ID))) {
                            warehouseTitle = item.Title;
                            break;
                        }
                    }

                    // Shows the warehouse title, or an empty field when no ID matched. The list is
                    // not filtered by it, so the field, which holds the focus, still lists all.
                    warehouseSelect.setText(warehouseTitle, false);
                    parcel_name.setText(parcel.getString("Name"));
                    shop.setText(parcel.getString("Shop"));
                    incoming_track.setText(parcel.getString("IncomingTrack"));
                    comment.setText(parcel.getString("Comment"));

                    
                    JSONObject service = parcel.getJSONObject("Service");

                    // Order matters here. The service boxes are set first, and then send_as_is;
                    // when send_as_is turns on, its listener unticks and disables both boxes, so a
                    // parcel with ParcelType "MF" ends with both unticked.
                    make_photo.setChecked(service.getString("MakePhoto").equals("YES"));
                    check_invoice.setChecked(service.getString("CheckInvoice").equals("YES"));

                    send_as_is.setChecked(parcel.getString("ParcelType").equals("MF"));
                    // The listener runs only when the checked state changes, so visibility is also
                    // set here for the case where the box stays unchanged.
                    findViewById(R.id.address_block).setVisibility(send_as_is.isChecked() ? View.VISIBLE : View.GONE);
                    if(send_as_is.isChecked()){
                        // Parcel.Address holds the saved IDs, while the address choices come from
                        // Result.Address and the rates from Result.Rates, so no further requests
                        // are needed.
                        JSONObject parcel_address = parcel.getJSONObject("Address");
                        
                        AddressID = parcel_address.getString("AddressID");
                        RateID = parcel_address.getString("RateID");
                        
                        JSONArray buffer = result.getJSONArray("Address");

                        // The send_as_is listener has already cleared these lists when it turned
                        // on. Clearing them again covers the case where the box did not change.
                        addressHub.clear();
                        addressAdapter.clear();

                        String addressTitle = "";
                        for (int i = 0; i < buffer.length(); i++) {
                            JSONObject item = buffer.getJSONObject(i);
                            Address address = new Address();
                            address.setID(item.getString("address_id"))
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

                            addressHub.add(address);

                            addressAdapter.add(address.getName() + "\n" + address.getAddress());
                            // addressTitle stays "" when no row matches the saved AddressID.
                            if (AddressID.equals(item.getString("address_id"))){
                                addressTitle = address.getName() + "\n" + address.getAddress();
                            }
                        }
                        addressAdapter.notifyDataSetChanged();
                        addressSelect.setText(addressTitle);                        
                        
                        rateHub.clear();
                        rateAdapter.clear();
                        // It is shown here because the send_as_is listener hid it when the box
                        // turned on.
                        rateSelect.setVisibility(View.VISIBLE);

                        String rateTitle = "";                        
                        buffer = result.getJSONArray("Rates");
                        for (int i = 0; i < buffer.length(); i++) {
                            JSONObject item = buffer.getJSONObject(i);
                            Rate rate = new Rate();
                            rate.setID(item.getString("id"))
                                    .setName(item.getString("name"))
                                    .setCode(item.getString("code"))
                                    .setDescription(item.getString("description"));
                            rateHub.add(rate);
                            rateAdapter.add(item.getString("name"));
                            // rateTitle stays "" when no rate matches the saved RateID. RateID
                            // itself still keeps the saved value.
                            if(RateID.equals(item.getString("id"))){
                                rateTitle = item.getString("name");
                            }
                        }                        
                        rateAdapter.notifyDataSetChanged();                        
                        rateSelect.setText(rateTitle);              
                    }

                    // preloaded becomes true only after the edit form is filled. While it is
                    // false, the send_as_is change above does not start GetAddressTask, which
                    // would replace the address and rate lists loaded here. If loading fails,
                    // preloaded stays false, and later toggles of send_as_is fetch no addresses.
                    preloaded = true;
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }
}
