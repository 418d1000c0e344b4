/*
 * Shows the signed-in client's archived parcels as a vertical list of cards. When the view is
 * created, a Client carrying the ID and token from MainActivity.auth is built, an empty list is
 * wrapped by ParcelsAdapter, and a Load task fetches page 1 in the background behind a loading
 * dialog. Load's post-execute step turns each top-level entry of the response into a Parcel and
 * appends it through the adapter, which holds the same list object as the fragment. Each bound
 * card opens ShowParcel on tap, and its menu button opens a popup leading to ShowParcel or a
 * read-only ShowDeclaration; Parcel turns the server's status and warehouse codes into display
 * strings.
 */
package com.velvotro.express.nickon.Fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velvotro.express.nickon.Activities.Declaration.ShowDeclaration;
import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Activities.Parcels.ShowParcel;
import com.velvotro.express.nickon.Classes.Client;
import com.velvotro.express.nickon.Classes.Dialog;
import com.velvotro.express.nickon.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment screen that owns the list, the loader and the row adapter; Parcel and ParcelsAdapter
 * are inner classes so they can call getString and startActivity on it.
 */
public class Archive extends Fragment{

    private View view;
    /**
     * Created anew in onCreateView and handed to the adapter, so adding through the adapter also
     * fills this list.
     */
    private ArrayList<Parcel> parcels;

    private RecyclerView parcelsList;
    private ParcelsAdapter adapter;
    /**
     * Overwritten by every onBindViewHolder call, so it only ever holds the row most recently
     * bound, not the row a user tapped.
     */
    private Parcel parcel;
    private Dialog dialog;
    private TextView empty_message;

    /**
     * Used only as the starting capacity of Load's per-response buffer.
     */
    private int limit = 10;
    private Load load;
    /**
     * Page number sent to the server; onCreateView resets it to 1 and fetches that page.
     */
    private int page;
    /**
     * Set from the response's Finished flag ("YES" gives true), so it reflects the last page
     * loaded.
     */
    private boolean finished = false;

    private Client client;
    /**
     * Written by a row's menu button just before its popup opens, then read by the popup's item
     * handler, so the chosen screen gets that row's ID.
     */
    private String ParcelID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the host includes this fragment when building the
        // options menu; onCreateOptionsMenu below adds no items of its own.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Must run before any Load starts, because Load reads both client and dialog; onCreateView
     * calls it first for that reason.
     */
    public void init(View view){

        this.client = new Client();
        // Copies the current session's ID and token, so requests made by this fragment use the
        // credentials present at view creation.
        this.client
                .setID(MainActivity.auth.getID())
                .setToken(MainActivity.auth.getToken());

        this.dialog = new Dialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the framework attaches the returned view to container
        // itself.
        this.view = inflater.inflate(R.layout.fragment_archive, container, false);

        init(this.view);

        this.empty_message = (TextView) this.view.findViewById(R.id.empty_message);
        // Hidden until a response says the archive is empty.
        this.empty_message.setVisibility(View.GONE);

        parcelsList = (RecyclerView) this.view.findViewById(R.id.parcels_list);
        parcelsList.removeAllViews();
        parcelsList.removeAllViewsInLayout();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        parcelsList.setLayoutManager(layoutManager);

        // Each new view starts from an empty list, so returning to this screen reloads page 1
        // instead of showing stale rows.
        parcels = new ArrayList<Parcel>();
        adapter = new ParcelsAdapter(parcels);
        parcelsList.setAdapter(adapter);
        parcelsList.setItemAnimator(new DefaultItemAnimator());
        // Fixed size lets the RecyclerView skip relayout of itself when rows change, since its
        // bounds do not depend on the item count.
        parcelsList.setHasFixedSize(true);
        parcelsList.scrollToPosition(0);

        this.page = 1;
        this.finished = false;
        this.load = new Load();
        this.load.execute(this.page);

        return this.view;
    }

    /**
     * Fetches one page of the archive off the UI thread: params[0] is the page number,
     * doInBackground only does the network call, and onPostExecute updates the views on the UI
     * thread.
     */
    public class Load extends AsyncTask<Integer, Void, Void> {

        JSONObject response;
        JSONObject result;

        protected void onPreExecute(){
            // Runs on the UI thread before the request, so the loading dialog is up while the page
            // downloads.
            Archive.this.dialog.startLoading(getString(R.string.modal_loading));
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Integer... params) {

            // Blocking request, e.g. page 1 asks for "Archive/get?Page=1"; it runs here because
            // doInBackground is off the UI thread.
            this.response = Archive.this.client.getJSON("Archive/get?Page="+params[0]);
            try {

                // Only a successful answer carries Result; an error answer is handled later in
                // onPostExecute, so a missing key is not treated as a failure here.
                if(this.response.has("Result")){
                    this.result = this.response.getJSONObject("Result");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void data) {
            // The dialog is stopped before the attached check so it never stays open when the
            // fragment is gone.
            Archive.this.dialog.stopLoading();
            super.onPostExecute(data);
            // A screen left before the answer came has nothing to show it on.
            if (!Archive.this.isAdded()) return;

            try {

                // An Error response leaves the list and the empty message as they are, and shows
                // its message.
                if(this.response.has("Error")){

                    Archive.this.dialog.alertError(this.response);

                }else{

                    // Sized from limit, one page's worth of rows.
                    List<Parcel> buffer = new ArrayList<>(Archive.this.limit);
                    JSONObject result = this.response.getJSONObject("Result");
                    JSONArray parcels = result.getJSONArray("Archive");

                    // Empty and Finished are compared to the literal "YES"; any other value,
                    // including "NO", takes the other branch.
                    if(result.getString("Empty").equals("YES")){
                        Archive.this.empty_message.setVisibility(View.VISIBLE);
                    }else{

                        Archive.this.finished = result.getString("Finished").equals("YES");
                        Archive.this.empty_message.setVisibility(View.GONE);

                        // A JSONException raised on any entry (for example one missing
                        // Declaration) jumps to the catch below, so rows appended before it stay
                        // in the list and later rows are skipped.
                        for (int i = 0; i < parcels.length(); i++) {

                            JSONObject item = parcels.getJSONObject(i);
                            System.out.println(item);
                            // Keeps only entries that have an Id and whose RootID is "0"; entries
                            // with any other RootID are not shown at the top level of this list.
                            if(item.has("Id") && item.getString("RootID").equals("0")){

                                JSONObject declaration = item.getJSONObject("Declaration");

                                Parcel parcel = new Parcel();
                                // Every field is read with getString, so a missing key throws
                                // JSONException and numbers arrive as their text, e.g. Weight 1.2
                                // becomes "1.2".
                                parcel
                                        .setID(item.getString("Id"))
                                        .setRootID(item.getString("RootID"))
                                        .setTitle(item.getString("Name"))
                                        .setShop(item.getString("Shop"))
                                        .setIncomingTrack(item.getString("IncomingTrack"))
                                        .setOutgoingTrack(item.getString("OutgoingTrack"))
                                        .setWarehouseID(item.getString("WarehouseID"))
                                        .setWeight(item.getString("Weight"))
                                        .setVolumeWeight(item.getString("VolumeWeight"))
                                        .setStatus(item.getString("Status"))
                                        .setParcelType(item.getString("ParcelType"))
                                        .setDeclarationPrice(declaration.getString("Price"))
                                        .setDeclarationWeight(declaration.getString("Weight"))
                                        .setDeclarationQuantity(declaration.getString("Quantity"));

                                buffer.add(0, parcel);

                                // Appends at the end. adapter.Parcels is the same list object as
                                // Archive.parcels.
                                Archive.this.adapter.add(parcel, Archive.this.adapter.Parcels.size());

                            }

                            // Runs once per array entry, including skipped ones, so the list is
                            // redrawn after each pass of the loop.
                            Archive.this.adapter.notifyDataSetChanged();
                        }

                    }

                }

            } catch (JSONException e) {
                // Parse errors are only logged; the user sees whatever rows were added before the
                // failure.
                System.out.println("JSON error: " + e.getMessage());
                e.printStackTrace();
            }

        }
    }

    /**
     * Binds Parcel objects to fragment_parcels_one cards; Parcels is the list given to the
     * constructor, the same object as Archive.parcels until updateList replaces it.
     */
    public class ParcelsAdapter extends RecyclerView.Adapter<ParcelsAdapter.ViewHolder> {

        public List<Parcel> Parcels;

        public ParcelsAdapter(List<Parcel> data) {
            this.Parcels = data;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.fragment_parcels_one, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            // Stores the bound row in the fragment's shared field, which every line below then
            // reads.
            Archive.this.parcel = Parcels.get(position);

            holder.Card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The card's view ID is set to the parcel ID at the end of this bind, so a
                    // card for parcel "1532" has ID 1532 and sends "1532" to ShowParcel.
                    String ParcelID = Integer.toString(v.getId());

                    Intent intent = new Intent(getActivity(), ShowParcel.class);

                    intent.putExtra("ParcelID", ParcelID);
                    startActivity(intent);

                }
            });

            // Reset first because holders are recycled and a reused checkbox would otherwise keep
            // its old state.
            holder.Merge.setChecked(false);

            // Integer.parseInt requires a numeric ID; a value such as "A12" would throw
            // NumberFormatException during binding.
            holder.MenuButton.setId(Integer.parseInt(Archive.this.parcel.ID));
            holder.MenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Read from the button's own ID rather than Archive.this.parcel, because that
                    // field may have moved on to another row by the time of the click.
                    Archive.this.ParcelID = Integer.toString(v.getId());

                    PopupMenu popup = new PopupMenu(getActivity(), holder.MenuButton);
                    // Item IDs 1 and 2 here must match the case labels in the switch below.
                    popup.getMenu().add(0, 1, 0, getActivity().getString(R.string.menu_parcel_info));
                    popup.getMenu().add(0, 2, 0, getActivity().getString(R.string.menu_parcel_declaration));
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case 1:
                                    Intent parcelIntent = new Intent(getActivity(), ShowParcel.class);
                                    parcelIntent.putExtra("ParcelID", Archive.this.ParcelID);
                                    startActivity(parcelIntent);
                                    break;
                                case 2:
                                    Intent declarationIntent = new Intent(getActivity(), ShowDeclaration.class);
                                    declarationIntent.putExtra("ParcelID", Archive.this.ParcelID);
                                    // "NO" is passed so the declaration screen opens for viewing
                                    // only.
                                    declarationIntent.putExtra("Edit", "NO");
                                    startActivity(declarationIntent);
                                    break;
                            }

                            // Returning true marks every click as handled, including IDs that
                            // match no case.
                            return true;
                        }
                    });

                    popup.show();

                }
            });

            holder.Merge.setVisibility(View.GONE);
            // Padding is in pixels, not dp, so the actual indent changes with screen density; it
            // stands in for the space the hidden checkbox would take.
            holder.Title.setPadding(20, 0, 0, 0);

            // An empty title shows the placeholder label; a null Title would throw
            // NullPointerException here.
            String Title = (Archive.this.parcel.Title.equals("")) ? getString(R.string.label_parcel_title_empty) : Archive.this.parcel.Title;

            holder.Title.setText(Title);
            holder.Status.setText(Archive.this.parcel.getParcelStatus());

            // getTrack picks the incoming or outgoing number by status and returns "" for unknown
            // statuses, which then shows the placeholder too.
            String Track = (Archive.this.parcel.getTrack().equals("")) ? getString(R.string.label_parcel_track_empty) : Archive.this.parcel.getTrack();

            holder.Track.setText(Track);
            // Displays the ID with a leading "#", e.g. "#1532".
            holder.ID.setText(Archive.this.parcel.getID());
            // Built here as price first, e.g. "25 $ / 1.2 kg", which is the reverse order of
            // Parcel.getDeclarationInfo.
            holder.DeclarationInfo.setText(Archive.this.parcel.DeclarationPrice+" $ / "+Archive.this.parcel.DeclarationWeight+" kg");
            // Both the row and the card carry the parcel ID as their view ID; the card's click
            // listener reads it back.
            holder.itemView.setId(Integer.parseInt(Archive.this.parcel.ID));
            holder.Card.setId(Integer.parseInt(Archive.this.parcel.ID));

        }

        @Override
        public int getItemCount() {
            return this.Parcels.size();
        }

        /**
         * Inserts at the given index and animates only that row; Load passes the current size,
         * which appends.
         */
        public void add(Parcel data, int position) {
            this.Parcels.add(position, data);
            notifyItemInserted(position);
        }

        /**
         * indexOf uses equals, which Parcel does not override, so only the same object is found;
         * on the ArrayList used here a parcel that is not present gives index -1 and remove throws
         * IndexOutOfBoundsException.
         */
        public void remove(Parcel parcel) {
            int position = Parcels.indexOf(parcel);
            Parcels.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Replaces the reference, after which Archive.parcels and this adapter no longer share a
         * list.
         */
        public void updateList(List<Parcel> data) {
            Parcels = data;
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder{

            public TextView Title;
            public TextView Status;
            public TextView Track;
            public TextView ID;
            public TextView DeclarationInfo;
            public CardView Card;
            public ImageButton MenuButton;

            public CheckBox Merge;

            /**
             * Looks up each child view once per holder so binding does not search the layout
             * again; the IDs must exist in fragment_parcels_one.
             */
            public ViewHolder(View item){
                super(item);
                item.setClickable(true);

                this.Title = (TextView) item.findViewById(R.id.title);
                this.Status = (TextView) item.findViewById(R.id.status);
                this.Track = (TextView) item.findViewById(R.id.track);
                this.ID = (TextView) item.findViewById(R.id.id);
                this.DeclarationInfo = (TextView) item.findViewById(R.id.declaration);
                this.Card = (CardView) item.findViewById(R.id.parcel_card);
                this.MenuButton = (ImageButton) item.findViewById(R.id.menu_button);
                this.Merge = (CheckBox) item.findViewById(R.id.merge);

            }

        }

    }

    /**
     * Inner (non-static) class, so its label methods call the fragment's getString; they need the
     * fragment attached to an activity or getString throws IllegalStateException.
     */
    public class Parcel{

        public String ID;
        public String RootID;
        public String WarehouseID;
        public String Title;
        public String Shop;
        public String IncomingTrack;
        public String OutgoingTrack;
        public String Weight;
        public String VolumeWeight;
        public String Status;
        public String ParcelType;
        public String DeclarationPrice;
        public String DeclarationWeight;
        public String DeclarationQuantity;
        /**
         * "0" means no child; hasChild compares against this exact text.
         */
        public String Child = "0";

        public Parcel(){

        }

        /**
         * Every setter returns this so Load can set all fields in one chain.
         */
        public Parcel setID(String ID) {
            this.ID = ID;
            return this;
        }
        public Parcel setRootID(String ID) {
            this.RootID = ID;
            return this;
        }
        public Parcel setWarehouseID(String WarehouseID) {
            this.WarehouseID = WarehouseID;
            return this;
        }
        public Parcel setIncomingTrack(String Track) {
            this.IncomingTrack = Track;
            return this;
        }
        public Parcel setOutgoingTrack(String Track) {
            this.OutgoingTrack = Track;
            return this;
        }
        public Parcel setTitle(String Title) {
            this.Title = Title;
            return this;
        }
        public Parcel setShop(String Shop) {
            this.Shop = Shop;
            return this;
        }
        public Parcel setWeight(String Weight) {
            this.Weight = Weight;
            return this;
        }
        public Parcel setVolumeWeight(String VolumeWeight) {
            this.VolumeWeight = VolumeWeight;
            return this;
        }
        public Parcel setStatus(String Status) {
            this.Status = Status;
            return this;
        }
        public Parcel setParcelType(String ParcelType) {
            this.ParcelType = ParcelType;
            return this;
        }
        public Parcel setDeclarationPrice(String Price) {
            this.DeclarationPrice = Price;
            return this;
        }
        public Parcel setDeclarationWeight(String Weight) {
            this.DeclarationWeight = Weight;
            return this;
        }
        public Parcel setDeclarationQuantity(String Quantity) {
            this.DeclarationQuantity = Quantity;
            return this;
        }
        /**
         * Maps the server status code to a label; WAITING and ON_WAREHOUSE also append the
         * warehouse, e.g. WAITING with WarehouseID "2" gives the waiting label, the "in" label and
         * the label_parcel_usa_de text joined by spaces.
         */
        public String getParcelStatus(){

            String Status = "";

            // Switching on a null Status throws NullPointerException; any status not listed yields
            // "".
            switch(this.Status){
                case "WAITING":
                    Status = getString(R.string.label_parcel_waiting_status)+" "+getString(R.string.label_parcel_in)+" "+this.getWarehouse();
                    break;
                case "ON_WAREHOUSE":
                    Status = getString(R.string.label_parcel_on_warehouse_status)+" "+getString(R.string.label_parcel_in)+" "+this.getWarehouse();
                    break;
                case "READY_TO_SEND":
                    Status = getString(R.string.label_parcel_ready_to_send);
                    break;
                case "ON_PACKAGING":
                    Status = getString(R.string.label_parcel_on_packaging);
                    break;
                case "PACKED":
                    Status = getString(R.string.label_parcel_packed);
                    break;
                case "WAITING_FOR_DELIVERY_PAY":
                    Status = getString(R.string.label_parcel_waiting_for_delivery_pay);
                    break;
                case "PARCEL_PAID":
                    Status = getString(R.string.label_parcel_paid);
                    break;
                case "SENT":
                    Status = getString(R.string.label_parcel_sent);
                    break;
                case "DELIVERED":
                    Status = getString(R.string.label_parcel_delivered);
                    break;
            }

            return Status;

        }
        public String getStatusCode(){
            return this.Status;
        }
        public String getWarehouse(){

            String Warehouse = "";

            // WarehouseIDs "1" to "4" map to labels; any other value gives "", leaving the status
            // ending in a trailing space.
            switch(this.WarehouseID){
                case "1":
                    Warehouse = getString(R.string.label_parcel_usa_nj);
                    break;
                case "2":
                    Warehouse = getString(R.string.label_parcel_usa_de);
                    break;
                case "3":
                    Warehouse = getString(R.string.label_parcel_ca);
                    break;
                case "4":
                    Warehouse = getString(R.string.label_parcel_de);
                    break;
            }

            return Warehouse;

        }
        public String getID(){
            return "#"+this.ID;
        }
        /**
         * The first four statuses return IncomingTrack and the later five return OutgoingTrack;
         * any other status returns "".
         */
        public String getTrack(){

            String Track = "";

            switch(this.Status){
                case "WAITING":
                case "ON_WAREHOUSE":
                case "READY_TO_SEND":
                case "ON_PACKAGING":
                    Track = this.IncomingTrack;
                break;
                case "PACKED":
                case "WAITING_FOR_DELIVERY_PAY":
                case "PARCEL_PAID":
                case "SENT":
                case "DELIVERED":
                    Track = this.OutgoingTrack;
                    break;
            }

            return Track;
        }
        /**
         * Weight first, e.g. "1.2 kg / 25 $".
         */
        public String getDeclarationInfo(){
            return this.DeclarationWeight+" kg / "+this.DeclarationPrice+" $";
        }
        /**
         * True for any Child value other than exactly "0", including "" or "00"; a null Child
         * would throw NullPointerException.
         */
        public boolean hasChild(){
            return !this.Child.equals("0");
        }
        public String getChild(){
            return this.Child;
        }
        public Parcel setChild(String Child) {
            this.Child = Child;
            return this;
        }

    }

}
