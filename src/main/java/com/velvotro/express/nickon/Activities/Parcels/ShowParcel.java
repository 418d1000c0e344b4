/*
 * Shows one parcel's details, fetched from the server by the ParcelID passed in the launching
 * Intent. init binds the views and hides every card, then starts GetParcelTask. The task shows a
 * loading dialog, calls the client on a background thread, and on the UI thread either shows an
 * error alert or fills up to three label/value tables and a list of child parcels. A card becomes
 * visible only when at least one row was added to it. Tapping a child opens a new instance of this
 * same activity for that child's ID, which the adapter stores as the row view's id.
 */
package com.velvotro.express.nickon.Activities.Parcels;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Classes.Client;
import com.velvotro.express.nickon.Classes.Dialog;
import com.velvotro.express.nickon.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single parcel. Every view field is assigned in init, so nothing here can be used
 * before onCreate has called init.
 */
public class ShowParcel extends ActionBarActivity {

    /**
     * Built in init with the ID and token from MainActivity.auth. GetParcelTask uses it from its
     * background thread to fetch the parcel.
     */
    private Client client;
    private Dialog dialog;
    /**
     * Kept as a String because it arrives as an Intent extra. It is only turned into an int when
     * the fetch task starts.
     */
    private String ParcelID;

    private TableLayout generalTable;
    private CardView generalCard;

    private TableLayout deliveryTable;
    private CardView deliveryCard;

    private TableLayout deliveryDetailsTable;
    private CardView deliveryDetailsCard;

    private CardView photoCard;

    private CardView childCard;
    private ListView childList;
    private ChildAdapter adapter;
    /**
     * Backing list shared with adapter. The adapter receives this same list, so adapter.add in
     * onPostExecute appends here, and getView reads from here by position.
     */
    private ArrayList<Parcel> child = new ArrayList<>();

    /**
     * Called from onCreate after setContentView. Every findViewById lookup here depends on that
     * layout already being inflated. The method ends by starting the network fetch, so all views
     * must be bound before then.
     */
    public void init(){
        // Falls back to "0" when the extra is missing. getExtras() itself must be non-null, so
        // this screen always needs an Intent that carries extras.
        ParcelID = this.getIntent().getExtras().getString("ParcelID", "0");
        client = new Client();
        // setID returns the client, which lets setToken be chained. Both values are read from
        // MainActivity.auth at the moment init runs.
        client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());
        dialog = new Dialog(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_show_parcel);

        generalTable = (TableLayout)findViewById(R.id.general_table);
        generalCard = (CardView)findViewById(R.id.general_card);
        // Every column stretches to fill the card width. Column 1, the value column, may also
        // shrink so that long values wrap onto new lines instead of pushing the row wider.
        generalTable.setStretchAllColumns(true);
        generalTable.setColumnShrinkable(1, true);
        // Each card starts hidden. onPostExecute shows a card only after it has added at least one
        // row to that card, so a section with no data never appears as an empty box.
        generalCard.setVisibility(View.GONE);

        deliveryTable = (TableLayout)findViewById(R.id.delivery_table);
        deliveryCard = (CardView)findViewById(R.id.delivery_card);
        deliveryTable.setStretchAllColumns(true);
        deliveryCard.setVisibility(View.GONE);

        deliveryDetailsTable = (TableLayout)findViewById(R.id.delivery_details_table);
        deliveryDetailsCard = (CardView)findViewById(R.id.delivery_details_card);
        deliveryDetailsTable.setStretchAllColumns(true);
        deliveryDetailsCard.setVisibility(View.GONE);

        photoCard = (CardView)findViewById(R.id.photo_card);
        photoCard.setVisibility(View.GONE);

        childCard = (CardView)findViewById(R.id.child_card);
        childCard.setVisibility(View.GONE);

        childList = (ListView)findViewById(R.id.child_list);
        // Both the adapter and the activity hold the same child list. Items added later through
        // the adapter become visible once notifyDataSetChanged runs.
        adapter = new ChildAdapter(getApplicationContext(), child);
        childList.setAdapter(adapter);
        // The clicked row's view id is the child parcel's numeric ID, set in ChildAdapter.getView.
        // Turning it back into a string and passing it as the "ParcelID" extra starts a fresh
        // ShowParcel for that child. For example, a child with Id "57" opens a screen that fetches
        // ParcelID 57.
        childList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("ITEM CLICK ------ " + view.getId());
                Intent showChild = new Intent(ShowParcel.this, ShowParcel.class);
                showChild.putExtra("ParcelID", Integer.toString(view.getId()));
                startActivity(showChild);
            }
        });

        // The ID is parsed here, so a ParcelID extra that is not a number throws
        // NumberFormatException before any request is sent.
        GetParcelTask getParcelTask = new GetParcelTask();
        getParcelTask.execute(Integer.parseInt(ParcelID));
    }

    /**
     * Builds one table cell for either a label or a value. Text size is 12, with 5 px padding
     * above and below and 15 px on the right so that the two columns stay apart. Multi-line is
     * enabled, so long values such as the two-line address wrap within the cell.
     */
    public TextView getCell(String Title){
        TextView cell = new TextView(this);
        cell.setText(Title);
        cell.setTextSize(12);
        cell.setPadding(0, 5, 15, 5);
        cell.setSingleLine(false);
        return cell;
    }

    /**
     * The layout is set before init because init looks up every view by id from this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_parcel);
        this.init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_show_parcel, menu);
        return true;
    }

    /**
     * For the toolbar's up arrow, which init enabled, the activity is closed. The case has no
     * break, but it is the only case, so control simply reaches the super call, which also
     * receives the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner, non-static task, so it can reach the activity's client, dialog, tables, cards and
     * adapter directly. It keeps the server reply in its own fields between the background step
     * and the UI step.
     */
    class GetParcelTask extends AsyncTask<Integer, Void, Void> {

        /**
         * response holds the whole reply and result holds its "Result" object. Both are written in
         * doInBackground and read in onPostExecute. result stays null when the reply has no
         * "Result" key.
         */
        private JSONObject response, result;

        @Override
        protected Void doInBackground(Integer... params) {

            try {
                // The parcel ID is appended as a query parameter to the "Parcels/getOne" path
                // given to the client. With ID 42 the path is "Parcels/getOne?ParcelID=42".
                response = client.getJSON("Parcels/getOne?ParcelID=" + params[0]);
                if(response.has("Result")) {
                    result = response.getJSONObject("Result");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected void onPostExecute(Void data){
            dialog.stopLoading();
            try {

                // When the reply has an "Error" key, nothing is built and the tables and cards
                // stay in the hidden state that init left them in.
                if (response.has("Error")) {

                    JSONObject err = response.getJSONObject("Error");
                    String error;

                    // The server sends the error number as a string, so it is parsed first.
                    // Numbers 1 and 2 map to localized texts for an empty and an unknown parcel
                    // ID. Any other number shows the server's own "Message" text unchanged.
                    switch (Integer.parseInt(err.getString("Number"))) {
                        case 1:
                            error = getString(R.string.error_parcel_id_empty);
                            break;
                        case 2:
                            error = getString(R.string.error_parcel_not_found);
                            break;
                        default:
                            error = err.getString("Message");
                            break;
                    }

                    dialog.alert("Ошибка", error);

                } else {

                    // Reached only when the reply has no "Error" key. The parcel data is read from
                    // result, the "Result" object stored by doInBackground.
                    JSONObject parcel = result.getJSONObject("Parcel");
                    int rows, i, size;
                    rows = 0;

                    // Maps a row number to its label text. The switch below uses the same number
                    // to pick the JSON field for that label. Rows are added in the order the
                    // HashMap yields its entries.
                    HashMap<Integer, String> map = new HashMap<Integer, String>();
                    map.put(1, getString(R.string.label_parcel_name));
                    map.put(2, getString(R.string.label_parcel_shop));
                    map.put(3, getString(R.string.label_parcel_id));
                    map.put(4, getString(R.string.label_parcel_type));
                    map.put(5, getString(R.string.label_parcel_reg));
                    map.put(6, getString(R.string.label_parcel_change));
                    map.put(7, getString(R.string.label_parcel_income_track));

                    TableRow row;
                    // Each label gets its value from the parcel, and the value stays "" when the
                    // key is absent. The row counter lets the card be shown only if something was
                    // added.
                    for(Map.Entry<Integer, String> entry: map.entrySet()){
                        Integer key = entry.getKey();
                        String name = entry.getValue(), value = "";
                        switch (key){
                            case 1:
                                if(parcel.has("Name")){
                                    value = parcel.getString("Name");
                                }
                                break;
                            case 2:
                                if(parcel.has("Shop")){
                                    value = parcel.getString("Shop");
                                }
                                break;
                            case 3:
                                if(parcel.has("Id")){
                                    value = parcel.getString("Id");
                                }
                                break;
                            case 4:
                                // Any type string other than "MF" is shown with the simple-parcel
                                // label. Only the exact string "MF" selects the other label.
                                if(parcel.has("ParcelType")){
                                    if(parcel.getString("ParcelType").equals("MF")){
                                        value = getString(R.string.label_mf_parcel);
                                    }else{
                                        value = getString(R.string.label_simple_parcel);
                                    }
                                }
                                break;
                            case 5:
                                if(parcel.has("CreateDate")){
                                    value = parcel.getString("CreateDate");
                                }
                                break;
                            case 6:
                                if(parcel.has("ChangeDate")){
                                    value = parcel.getString("ChangeDate");
                                }
                                break;
                            case 7:
                                if(parcel.has("IncomingTrack")){
                                    value = parcel.getString("IncomingTrack");
                                }
                                break;
                        }

                        // Empty values are skipped, so a missing key or a field whose value is ""
                        // produces no row and no bare label.
                        if(!value.equals("")) {
                            rows++;
                            row = new TableRow(ShowParcel.this);
                            row.setLayoutParams(new TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.WRAP_CONTENT));
                            row.addView(getCell(name));
                            row.addView(getCell(value));
                            generalTable.addView(row);
                        }
                    }

                    // The counter is checked here and then reset to 0 before the next section, so
                    // each card's visibility depends only on its own rows.
                    if(rows != 0) {
                        generalCard.setVisibility(View.VISIBLE);
                    }

                    rows = 0;
                    // The whole delivery section depends on "Address". When it is present,
                    // "Declaration" is read as well, and if that is missing getJSONObject throws.
                    // The catch at the end then skips the price and child sections too.
                    if(parcel.has("Address")) {

                        map = new HashMap<Integer, String>();
                        map.put(1, getString(R.string.label_parcel_receiver));
                        map.put(2, getString(R.string.label_parcel_address));
                        map.put(3, getString(R.string.label_parcel_phone));
                        map.put(4, getString(R.string.label_parcel_dec_price));
                        map.put(5, getString(R.string.label_parcel_dec_weight));
                        map.put(6, getString(R.string.label_parcel_dec_quantity));
                        map.put(7, getString(R.string.label_parcel_weight));
                        map.put(8, getString(R.string.label_parcel_volume_weight));
                        map.put(9, getString(R.string.label_parcel_rate));
                        map.put(10, getString(R.string.label_parcel_outgoing_track));

                        JSONObject declaration = parcel.getJSONObject("Declaration");
                        JSONObject address = parcel.getJSONObject("Address");
                        for (Map.Entry<Integer, String> entry : map.entrySet()) {
                            Integer key = entry.getKey();
                            String name = entry.getValue();
                            String value = "";
                            switch (key) {
                                case 1:
                                    if (address.has("Receiver")) {
                                        value = address.getString("Receiver");
                                    }
                                    break;

                                // Builds a two-line address from the non-empty parts. With country
                                // "A", region "B", city "C", zip "1", street "S", house "5", corp
                                // "2" and flat "7", the result is "A, B, C\n1, S 5-2-7".
                                case 2:

                                    if (address.has("CountryName") && !address.getString("CountryName").equals("")) {
                                        value += address.getString("CountryName");
                                    }
                                    if (address.has("RegionName") && !address.getString("RegionName").equals("")) {
                                        value += ", " + address.getString("RegionName");
                                    }
                                    if (address.has("CityName") && !address.getString("CityName").equals("")) {
                                        value += ", " + address.getString("CityName");
                                    }
                                    // The line break is added only when the first line has some
                                    // text. If country, region and city are all empty, the address
                                    // starts straight at the zip code.
                                    if (!value.equals("")) {
                                        value += "\n";
                                    }
                                    if (address.has("Zip") && !address.getString("Zip").equals("")) {
                                        value += address.getString("Zip");
                                    }
                                    if (address.has("Street") && !address.getString("Street").equals("")) {
                                        value += ", " + address.getString("Street");
                                    }
                                    if (address.has("House") && !address.getString("House").equals("")) {
                                        value += " " + address.getString("House");
                                    }
                                    if (address.has("Corp") && !address.getString("Corp").equals("")) {
                                        value += "-" + address.getString("Corp");
                                    }
                                    if (address.has("Flat") && !address.getString("Flat").equals("")) {
                                        value += "-" + address.getString("Flat");
                                    }
                                    break;

                                case 3:
                                    if (address.has("Phone") && !address.getString("Phone").equals("")) {
                                        value += address.getString("Phone");
                                    }
                                    break;

                                case 4:
                                    // Declaration price, weight and quantity are hidden when they
                                    // equal the exact string "0". Any other form of zero, such as
                                    // "0.0", would still produce a row. Price gets " $" appended
                                    // and weights get the localized kilogram label.
                                    if (declaration.has("Price") && !declaration.getString("Price").equals("0")) {
                                        value += declaration.getString("Price") + " $";
                                    }
                                    break;

                                case 5:
                                    if (declaration.has("Weight") && !declaration.getString("Weight").equals("0")) {
                                        value += declaration.getString("Weight") + " " + ShowParcel.this.getString(R.string.declaration_kg);
                                    }
                                    break;

                                case 6:
                                    if (declaration.has("Quantity") && !declaration.getString("Quantity").equals("0")) {
                                        value += declaration.getString("Quantity");
                                    }
                                    break;

                                case 7:
                                    if (parcel.has("Weight") && !parcel.getString("Weight").equals("0")) {
                                        value += parcel.getString("Weight") + " " + ShowParcel.this.getString(R.string.declaration_kg);
                                    }
                                    break;

                                case 8:
                                    if (parcel.has("VolumeWeight") && !parcel.getString("VolumeWeight").equals("0")) {
                                        value += parcel.getString("VolumeWeight") + " " + ShowParcel.this.getString(R.string.declaration_kg);
                                    }
                                    break;

                                case 9:
                                    if (address.has("RateTitle") && !address.getString("RateTitle").equals("")) {
                                        value += address.getString("RateTitle");
                                    }
                                    break;

                                case 10:
                                    // The outgoing track is the only delivery value with no check
                                    // for "" or "0". Its row is still skipped by the emptiness
                                    // test below when the key is absent or the track is empty.
                                    value += parcel.has("OutgoingTrack") ? parcel.getString("OutgoingTrack") : "";
                                    break;

                            }

                            if (!value.equals("")) {
                                rows++;
                                row = new TableRow(ShowParcel.this);
                                row.setLayoutParams(new TableRow.LayoutParams(
                                        TableRow.LayoutParams.MATCH_PARENT,
                                        TableRow.LayoutParams.WRAP_CONTENT));
                                row.addView(getCell(name));

                                TextView cell = getCell(value);
                                // Row 10, the outgoing track, is drawn underlined across its full
                                // length and made clickable. No other delivery value gets this
                                // treatment.
                                if(key == 10){

                                    SpannableString content = new SpannableString(value);
                                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                                    cell.setText(content);

                                    // Copied into a final local so that the anonymous click
                                    // listener can capture it. The loop variable value is
                                    // reassigned on every iteration.
                                    final String val = value;
                                    cell.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Opens the track in the device browser by building an
                                            // ACTION_VIEW intent whose URI path ends with the
                                            // track value and a slash.
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://the-tracking.com/" + val + "/"));
                                            startActivity(browserIntent);
                                        }
                                    });
                                }
                                row.addView(cell);
                                deliveryTable.addView(row);
                            }
                        }
                    }

                    if(rows != 0){
                        deliveryCard.setVisibility(View.VISIBLE);
                    }

                    rows = 0;
                    // Builds the price breakdown only when the parcel has a "Price" object. Each
                    // cost is shown with " $" and is skipped when it is absent or exactly "0".
                    if(parcel.has("Price")) {
                        map = new HashMap<Integer, String>();
                        map.put(1, getString(R.string.label_parcel_incoming_price));
                        map.put(2, getString(R.string.label_parcel_reg_price));
                        map.put(3, getString(R.string.label_parcel_photo_price));
                        map.put(4, getString(R.string.label_parcel_insurance_price));
                        map.put(5, getString(R.string.label_parcel_delivery_price));
                        map.put(6, getString(R.string.label_parcel_discount));
                        map.put(7, getString(R.string.label_parcel_bank_commission));
                        map.put(8, getString(R.string.label_parcel_storage_price));
                        map.put(9, getString(R.string.label_parcel_delivery_total));
                        JSONObject price = parcel.getJSONObject("Price");
                        for (Map.Entry<Integer, String> entry : map.entrySet()) {
                            Integer key = entry.getKey();
                            String name = entry.getValue();
                            String value = "";

                            // Labels 1 and 6 have no case in this switch, so their value always
                            // stays "" and the row check never adds them.
                            switch (key) {
                                case 2:
                                    if (price.has("RegisterCost") && !price.getString("RegisterCost").equals("0")) {
                                        value += price.getString("RegisterCost") + " $";
                                    }
                                    break;

                                case 3:
                                    if (price.has("PhotoCost") && !price.getString("PhotoCost").equals("0")) {
                                        value += price.getString("PhotoCost") + " $";
                                    }
                                    break;

                                case 4:
                                    if (price.has("InsuranceCost") && !price.getString("InsuranceCost").equals("0")) {
                                        value += price.getString("InsuranceCost") + " $";
                                    }
                                    break;

                                case 5:
                                    if (price.has("DeliveryCost") && !price.getString("DeliveryCost").equals("0")) {
                                        value += price.getString("DeliveryCost") + " $";
                                    }
                                    break;

                                case 7:
                                    if (price.has("BankCommissionCost") && !price.getString("BankCommissionCost").equals("0")) {
                                        value += price.getString("BankCommissionCost") + " $";
                                    }
                                    break;

                                case 8:
                                    if (price.has("StorageCost") && !price.getString("StorageCost").equals("0")) {
                                        value += price.getString("StorageCost") + " $";
                                    }
                                    break;

                                case 9:
                                    if (price.has("TotalCost") && !price.getString("TotalCost").equals("0")) {
                                        value += price.getString("TotalCost") + " $";
                                    }
                                    break;

                            }


                            if (!value.equals("")) {
                                rows++;
                                row = new TableRow(ShowParcel.this);
                                row.setLayoutParams(new TableRow.LayoutParams(
                                        TableRow.LayoutParams.MATCH_PARENT,
                                        TableRow.LayoutParams.WRAP_CONTENT));
                                row.addView(getCell(name));
                                row.addView(getCell(value));
                                deliveryDetailsTable.addView(row);
                            }
                        }
                    }

                    if(rows != 0){
                        deliveryDetailsCard.setVisibility(View.VISIBLE);
                    }

                    // The child card is shown whenever the parcel has a "Child" key. When the
                    // array is empty, the card still appears, holding an empty list.
                    if(parcel.has("Child")){
                        JSONArray child = parcel.getJSONArray("Child");
                        // Every child is appended through the adapter and the list is refreshed
                        // once at the end. Each item must have all eleven keys read below, because
                        // getString throws JSONException on a missing key, which ends
                        // onPostExecute.
                        if(child.length() != 0){
                            for(i = 0, size = child.length(); i < size; i++){
                                JSONObject item = child.getJSONObject(i);
                                adapter.add(
                                        new Parcel().setID(item.getString("Id"))
                                                .setRootID(item.getString("RootID"))
                                                .setTitle(item.getString("Name"))
                                                .setIncomingTrack(item.getString("IncomingTrack"))
                                                .setOutgoingTrack(item.getString("OutgoingTrack"))
                                                .setShop(item.getString("Shop"))
                                                .setWeight(item.getString("Weight"))
                                                .setVolumeWeight(item.getString("VolumeWeight"))
                                                .setStatus(item.getString("Status"))
                                                .setWarehouseID(item.getString("WarehouseID"))
                                                .setParcelType(item.getString("ParcelType"))
                                );
                            }

                            adapter.notifyDataSetChanged();
                        }

                        childCard.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain holder for one child parcel, filled through chained setters that each return this.
     * Being an inner class, its getStatus and getWarehouse can call the activity's getString to
     * produce localized text.
     */
    public class Parcel{
        /**
         * Only Child has an initializer ("0"). Every other field stays null until its setter runs,
         * and onPostExecute never calls the Declaration setters or setChild.
         */
        public String ID, IncomingTrack, OutgoingTrack, Shop, Status, Weight,
                VolumeWeight, WarehouseID, RootID, Title, ParcelType, DeclarationPrice,
                DeclarationWeight, DeclarationQuantity, Child = "0";

        public Parcel setID(String ID){
            this.ID = ID;
            return this;
        }

        public Parcel setRootID(String ID){
            this.RootID = ID;
            return this;
        }

        public Parcel setWarehouseID(String WarehouseID){
            this.WarehouseID = WarehouseID;
            return this;
        }

        public Parcel setIncomingTrack(String Track){
            this.IncomingTrack = Track;
            return this;
        }

        public Parcel setOutgoingTrack(String Track){
            this.OutgoingTrack = Track;
            return this;
        }

        public Parcel setTitle(String Title){
            this.Title = Title;
            return this;
        }

        public Parcel setShop(String Shop){
            this.Shop = Shop;
            return this;
        }

        public Parcel setWeight(String Weight){
            this.Weight = Weight;
            return this;
        }

        public Parcel setVolumeWeight(String VolumeWeight){
            this.VolumeWeight = VolumeWeight;
            return this;
        }

        public Parcel setStatus(String Status){
            this.Status = Status;
            return this;
        }

        public Parcel setParcelType(String ParcelType){
            this.ParcelType = ParcelType;
            return this;
        }

        public Parcel setDeclarationPrice(String Price){
            this.DeclarationPrice = Price;
            return this;
        }

        public Parcel setDeclarationWeight(String Weight){
            this.DeclarationWeight = Weight;
            return this;
        }

        public Parcel setDeclarationQuantity(String Quantity){
            this.DeclarationQuantity = Quantity;
            return this;
        }

        /**
         * Turns the status code into display text. The two warehouse statuses append the localized
         * "in" word and the warehouse name. For example, status "ON_WAREHOUSE" with WarehouseID
         * "2" gives the on-warehouse label, then the "in" label, then the label for warehouse "2",
         * separated by spaces. Unknown codes give "".
         */
        public String getStatus(){
            String status;
            switch (this.Status){
                case "WAITING":
                    status = getString(R.string.label_parcel_waiting_status) + " " + getString(R.string.label_parcel_in) + " " + getWarehouse();
                    break;

                case "ON_WAREHOUSE":
                    status = getString(R.string.label_parcel_on_warehouse_status) + " " + getString(R.string.label_parcel_in) + " " + getWarehouse();
                    break;

                case "READY_TO_SEND":
                    status = getString(R.string.label_parcel_ready_to_send);
                    break;

                case "ON_PACKAGING":
                    status = getString(R.string.label_parcel_on_packaging);
                    break;

                case "PACKED":
                    status = getString(R.string.label_parcel_packed);
                    break;

                case "WAITING_FOR_DELIVERY_PAY":
                    status = getString(R.string.label_parcel_waiting_for_delivery_pay);
                    break;

                case "PARCEL_PAID":
                    status = getString(R.string.label_parcel_paid);
                    break;

                case "SENT":
                    status = getString(R.string.label_parcel_sent);
                    break;

                case "DELIVERED":
                    status = getString(R.string.label_parcel_delivered);
                    break;

                default:
                    status = "";
            }
            return status;
        }

        public String getStatusCode(){
            return this.Status;
        }

        /**
         * Maps WarehouseID "1" to "4" to four localized labels. Any other ID gives "", so
         * getStatus then ends with a trailing space.
         */
        public String getWarehouse(){
            String warehouse;
            switch (this.WarehouseID){
                case "1":
                    warehouse = getString(R.string.label_parcel_usa_nj);
                    break;

                case "2":
                    warehouse = getString(R.string.label_parcel_usa_de);
                    break;

                case "3":
                    warehouse = getString(R.string.label_parcel_ca);
                    break;

                case "4":
                    warehouse = getString(R.string.label_parcel_de);
                    break;

                default:
                    warehouse = "";
            }
            return warehouse;
        }

        /**
         * Prefixes the raw ID with "#" for display, so ID "57" becomes "#57". The ID field itself
         * stays digits-only, because getView parses it as an int.
         */
        public String getID(){
            return "#" + ID;
        }

        /**
         * Picks which track to show by stage. The first four statuses use the incoming track and
         * the last five use the outgoing one. An unknown status gives "".
         */
        public String getTrack(){
            String track;
            switch (this.Status){
                case "WAITING":
                case "ON_WAREHOUSE":
                case "READY_TO_SEND":
                case "ON_PACKAGING":
                    track = this.IncomingTrack;
                    break;

                case "PACKED":
                case "WAITING_FOR_DELIVERY_PAY":
                case "PARCEL_PAID":
                case "SENT":
                case "DELIVERED":
                    track = this.OutgoingTrack;
                    break;

                default:
                    track = "";
            }
            return track;
        }

        /**
         * Combines the two declaration fields into one line. Weight "2.5" and price "40" give "2.5
         * kg / 40 $". Unset fields appear as "null".
         */
        public String getDeclarationInfo(){
            return this.DeclarationWeight + " kg / " + DeclarationPrice + " $";
        }

        /**
         * A child value other than the initial "0" counts as having children.
         */
        public boolean hasChild(){
            return !this.Child.equals("0");
        }

        public String getChild(){
            return this.Child;
        }

        public Parcel setChild(String Child){
            this.Child = Child;
            return this;
        }
    }

    /**
     * Draws each child parcel as one row in the child list. It reads from the same ArrayList that
     * the activity holds.
     */
    public class ChildAdapter extends ArrayAdapter<Parcel> {

        private  Context context;
        private  ArrayList<Parcel> child;

        /**
         * The layout id given to super is the one getView inflates itself. The list is kept
         * locally so that getView can index into it directly.
         */
        public ChildAdapter(Context context, ArrayList<Parcel> child) {
            super(context, R.layout.activity_show_parcel_child_list, child);
            this.context = context;
            this.child = child;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // The inflater comes from the activity's getSystemService, since this is an inner
            // class. Inflating with a null parent means the ListView applies its own layout
            // params.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.activity_show_parcel_child_list, null);
            }

            // On a recycled row, the title, track and id are all set again, so nothing from the
            // earlier parcel stays visible when the item is non-null.
            Parcel parcel = child.get(position);
            if (parcel != null) {

                TextView Title = (TextView) view.findViewById(R.id.name);
                Title.setText(parcel.Title);

                TextView Track = (TextView) view.findViewById(R.id.track);
                Track.setText(parcel.IncomingTrack);

                // the parcel id is kept as the view id so the click listener can open it
                view.setId(Integer.parseInt(parcel.ID));
            }
            return view;
        }

    }

}
