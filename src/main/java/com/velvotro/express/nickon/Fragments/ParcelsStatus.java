/*
 * Shows one tab of the parcel list. The tab index picks a server status code, and rows are fetched
 * from Parcels/get one page at a time as the user scrolls. onResume calls update(), which empties
 * the shared parcel list and the merge selection and starts a Load for page 1; each Load appends
 * its page and allows further scroll loads only when rows arrived. ParcelsAdapter binds the rows;
 * its popup menu stores the chosen id in the ParcelID field and then starts the archive, confirm,
 * pay or delete task, which reloads the tab. Check boxes on ON_WAREHOUSE rows collect ids in
 * mergeHub, which drives the merge/divide panel and its two tasks; all views and lists are built
 * in onCreateView, so update() needs that to have run first.
 */
package com.velvotro.express.nickon.Fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andexert.library.RippleView;
import com.github.clans.fab.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.octicons_typeface_library.Octicons;
import com.velvotro.express.nickon.Activities.Declaration.ShowDeclaration;
import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Activities.Parcels.AddParcel;
import com.velvotro.express.nickon.Activities.Parcels.SendActivity;
import com.velvotro.express.nickon.Activities.Parcels.ShowParcel;
import com.velvotro.express.nickon.Classes.Client;
import com.velvotro.express.nickon.Classes.Dialog;
import com.velvotro.express.nickon.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The argument stored under "page" is the tab index into statusCodes, while the page field counts
 * result pages from 1; the two are separate numbers.
 */
public class ParcelsStatus extends Fragment {
    private View view;
    /**
     * Tab index, copied from the arguments in onCreate.
     */
    private int position;
    /**
     * Result page last requested; update() resets it to 1 and each scroll load adds 1.
     */
    private int page;
    private Client client;
    private Dialog dialog;
    private Load load;
    /**
     * Id of the parcel whose menu button was tapped last, as a decimal string; the single-parcel
     * tasks post this field, not their execute argument.
     */
    private String ParcelID;
    /**
     * Set for each row in onBindViewHolder and read there as that row's parcel.
     */
    private Parcel parcel;
    /**
     * The adapter holds this same list object, so filling or clearing either one changes both,
     * until updateList gives the adapter another list.
     */
    private ArrayList<Parcel> parcels;
    private TextView empty_message;
    private ParcelsAdapter adapter;
    private RecyclerView parcelsList;
    /**
     * Ids of the checked ON_WAREHOUSE parcels, in the order they were checked; merge posts all of
     * them, divide posts the first.
     */
    private ArrayList<Integer> mergeHub;
    private ArrayList<Integer> divideHub;
    private RelativeLayout mergePanel;
    private RippleView mergeButton;
    private TextView mergeLabel;
    private RippleView divideButton;
    private TextView divideLabel;

    /**
     * Indexed by the tab position, so the "page" argument must be 0 to 8; for example tab 2 asks
     * the server for READY_TO_SEND parcels.
     */
    private final String[] statusCodes = {
                                    "WAITING",
                                    "ON_WAREHOUSE",
                                    "READY_TO_SEND",
                                    "ON_PACKAGING",
                                    "PACKED",
                                    "WAITING_FOR_DELIVERY_PAY",
                                    "PARCEL_PAID",
                                    "SENT",
                                    "DELIVERED"
                               };

    /**
     * Only the starting capacity of each page's list; the server decides how many rows a page has.
     */
    private int limit = 10;
    /**
     * Becomes true when the server answers Finished "YES" or a load fails; scrolling then requests
     * nothing more until update() resets it.
     */
    private boolean finished = false;
    /**
     * Cleared when a Load starts and set again only after a page with rows, so a burst of scroll
     * events cannot start several loads at once.
     */
    private boolean canLoad = true;

    /**
     * Request codes passed to startActivityForResult for the add and edit screens.
     */
    private final int ACTIVITY_ADD_CODE = 1;
    private final int ACTIVITY_EDIT_CODE = 2;

    /**
     * Stores the tab index under "page"; getPosition and onCreate read it back, so a fragment
     * created without these arguments fails there.
     */
    static ParcelsStatus newInstance(int page){
        ParcelsStatus parcelsStatus = new ParcelsStatus();
        Bundle arg = new Bundle();
        arg.putInt("page", page);
        parcelsStatus.setArguments(arg);
        return parcelsStatus;
    }

    /**
     * Reads the arguments on every call rather than the cached position field.
     */
    public int getPosition(){
        return getArguments().getInt("page");
    }

    /**
     * Maps the tab index to a status code, e.g. 0 gives WAITING; this tab status, not each row's
     * own Status, decides which button and menu entries appear.
     */
    public String getParcelStatus(){
        int position = getPosition();
        return statusCodes[position];
    }

    public int getPage(){
        return page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once; the getters below read the arguments again themselves.
        position = getPosition();
        Log.d("ParcelsStatus", "onCreate");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ParcelsStatus", "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ParcelsStatus", "onResume");
        // Each time the tab comes to the front, after its view is made or when its screen
        // returns, it loads the current list from page 1.
        update();
    }

    /**
     * Builds the HTTP client with the signed-in id and token from MainActivity.auth, plus the
     * loading and alert dialog; every task uses both, so this must run before any of them starts.
     */
    public void init(){
        client = new Client();
        client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());
        dialog = new Dialog(getActivity());
    }

    /**
     * Resets the tab and loads page 1 again; called from onResume and after server actions. It
     * needs the lists, adapter and panel made in onCreateView.
     */
    public void update(){
        // parcels and adapter.Parcels are normally one list, so this line and the adapter clear
        // below empty the same data.
        parcels.clear();
        parcelsList.removeAllViews();
        parcelsList.removeAllViewsInLayout();
        adapter.Parcels.clear();
        // Every row comes back unchecked, so nothing stays chosen for merge or divide.
        mergeHub.clear();
        // No parcel is picked any more, so the merge/divide panel is hidden.
        mergePanel.setVisibility(View.GONE);

        // Pagination starts over, so the scroll listener can ask for page 2 onward again after
        // this load.
        page = 1;
        finished = false;
        canLoad = true;

        // A new task object each time, because an AsyncTask can be executed only once.
        load = new Load();
        load.execute(new LoadParams(getParcelStatus(), getPage()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_parcels_status, container, false);

        // Runs first because the tasks and Load started later rely on client and dialog.
        init();

        empty_message = (TextView) view.findViewById(R.id.empty_message);
        empty_message.setVisibility(View.GONE);

        // Parcels (start)
        parcelsList = (RecyclerView) view.findViewById(R.id.parcels_list);
        parcelsList.removeAllViews();
        parcelsList.removeAllViewsInLayout();
        // Final so the scroll listener below can read its positions.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        parcelsList.setLayoutManager(layoutManager);

        // Created here, before onResume's first update() clears them.
        parcels = new ArrayList<Parcel>();
        mergeHub = new ArrayList<Integer>();
        divideHub = new ArrayList<Integer>();

        // The adapter keeps this exact list, so Load's adapter.add calls also fill parcels, which
        // the check box listener searches.
        adapter = new ParcelsAdapter(parcels);
        parcelsList.setAdapter(adapter);
        parcelsList.setHasFixedSize(false);
        parcelsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Both flags must allow a load: finished stops after the last page, and canLoad
                // blocks a second request while one is running.
                if(!finished && canLoad) {
                    // Attached rows plus the first visible index; e.g. with 10 rows, first visible
                    // at 6 and 4 attached, this gives 10, which reaches the item count and
                    // triggers the next page.
                    int lastItem = layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition();
                    if(lastItem >= layoutManager.getItemCount()) {
                        // page advances before the request, and Load's onPreExecute clears canLoad
                        // right away, so further scroll events wait for the result.
                        page += 1;
                        load = new Load();
                        load.execute(new LoadParams(getParcelStatus(), getPage()));
                    }
                }
            }
        });

        // Adding a parcel is offered only on the WAITING tab, and the screen opens in add mode
        // with "Edit" set to "NO".
        FloatingActionButton addParcelButton = (FloatingActionButton) view.findViewById(R.id.add_parcel);
        addParcelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent activity = new Intent(getActivity(), AddParcel.class);
                activity.putExtra("Edit", "NO");
                startActivityForResult(activity, ACTIVITY_ADD_CODE);
            }
        });
        addParcelButton.setImageDrawable(new IconicsDrawable(getActivity(), Octicons.Icon.oct_plus).color(Color.WHITE).sizeDp(18));
        addParcelButton.setVisibility(getParcelStatus().equals("WAITING") ? View.VISIBLE : View.GONE);

        // The panel stays hidden until check boxes pick parcels; the listener in onBindViewHolder
        // shows it with either the merge button or the divide button.
        mergePanel = (RelativeLayout) view.findViewById(R.id.mergePanel);
        mergePanel.setVisibility(View.GONE);
        mergeButton = (RippleView) view.findViewById(R.id.mergeButton);
        divideButton = (RippleView) view.findViewById(R.id.divideButton);
        Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
        mergeLabel = (TextView) view.findViewById(R.id.mergeLabel);
        divideLabel = (TextView) view.findViewById(R.id.divideLabel);

        // Merges every id in mergeHub; this button is shown only when at least two boxes are
        // checked.
        mergeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                MergeParcelTask mergeParcelTask = new MergeParcelTask();
                mergeParcelTask.execute();
            }
        });

        // Divides the one checked parcel; this button is shown only when exactly one checked
        // parcel has children.
        divideButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                DivideParcelTask divideParcelTask = new DivideParcelTask();
                divideParcelTask.execute();
            }
        });
        // Parcels (end)

        return view;
    }

    /**
     * Posts the ParcelID field to Archive/add behind a loading dialog; the Integer argument is not
     * read. A reply with "Error" becomes an alert, and any other reply reloads the tab.
     */
    class ArchiveParcelTask extends AsyncTask<Integer, Void, Void> {
        private JSONObject response;
        private JSONObject result;

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                HashMap<String, String> post = new HashMap<String, String>();
                post.put("ParcelID", ParcelID);
                response = client.postJSON("Archive/add", post);
                if(response.has("Result")) result = response.getJSONObject("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected void onPostExecute(Void data){
            dialog.stopLoading();
            try {
                // Error numbers 1 to 3 have local messages; any other number shows the server's
                // own Message text.
                if(response.has("Error")) {
                    JSONObject err = response.getJSONObject("Error");
                    String error;
                    switch(Integer.parseInt(err.getString("Number"))){
                        case 1: error = getString(R.string.error_archive_no_parcel_id); break;
                        case 2: error = getString(R.string.error_archive_no_parcel_found); break;
                        case 3: error = getString(R.string.error_archive_parcel_status); break;
                        default: error = err.getString("Message"); break;
                    }
                    dialog.alert(getString(R.string.error_archive_title), error);
                } else {
                    update();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as ArchiveParcelTask, posting to Parcels/confirm; it is offered from the SENT tab
     * menu.
     */
    class ConfirmParcelTask extends AsyncTask<Integer, Void, Void> {
        private JSONObject response;
        private JSONObject result;

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                HashMap<String, String> post = new HashMap<String, String>();
                post.put("ParcelID", ParcelID);
                response = client.postJSON("Parcels/confirm", post);
                if(response.has("Result")) result = response.getJSONObject("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected void onPostExecute(Void data){
            dialog.stopLoading();
            try {
                if(response.has("Error")) {
                    JSONObject err = response.getJSONObject("Error");
                    String error;
                    switch(Integer.parseInt(err.getString("Number"))){
                        case 1: error = getString(R.string.error_confirm_no_parcel_id); break;
                        case 2: error = getString(R.string.error_confirm_no_parcel_found); break;
                        case 3: error = getString(R.string.error_confirm_parcel_status); break;
                        default: error = err.getString("Message"); break;
                    }
                    dialog.alert(getString(R.string.error_confirm_title), error);
                } else {
                    update();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow, posting to Parcels/pay from the WAITING_FOR_DELIVERY_PAY tab, with more known
     * error numbers.
     */
    class PayParcelTask extends AsyncTask<Integer, Void, Void> {
        private JSONObject response;
        private JSONObject result;

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                HashMap<String, String> post = new HashMap<String, String>();
                post.put("ParcelID", ParcelID);
                response = client.postJSON("Parcels/pay", post);
                if(response.has("Result")) result = response.getJSONObject("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected void onPostExecute(Void data){
            dialog.stopLoading();
            try {
                if(response.has("Error")) {
                    JSONObject err = response.getJSONObject("Error");
                    String error;
                    // Numbers 1 to 7 map to local messages, covering a missing id or price, a
                    // wrong status, an already paid parcel, balance and payment failures; other
                    // numbers fall back to the server Message.
                    switch(Integer.parseInt(err.getString("Number"))){
                        case 1: error = getString(R.string.error_pay_no_parcel_id); break;
                        case 2: error = getString(R.string.error_pay_no_parcel_found); break;
                        case 3: error = getString(R.string.error_pay_parcel_status); break;
                        case 4: error = getString(R.string.error_pay_price_empty); break;
                        case 5: error = getString(R.string.error_pay_already_paid); break;
                        case 6: error = getString(R.string.error_pay_balance); break;
                        case 7: error = getString(R.string.error_pay_payment); break;
                        default: error = err.getString("Message"); break;
                    }
                    dialog.alert(getString(R.string.error_send_title), error);
                } else {
                    update();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the ParcelID field to Parcels/delete once the user confirms from the WAITING tab menu.
     */
    class DeleteParcelTask extends AsyncTask<Integer, Void, Void> {
        private JSONObject response;
        private JSONObject result;

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                HashMap<String, String> post = new HashMap<String, String>();
                post.put("ParcelID", ParcelID);
                System.out.println("POST: " + post);
                response = client.postJSON("Parcels/delete", post);
                if(response.has("Result")) result = response.getJSONObject("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected void onPostExecute(Void data){
            dialog.stopLoading();
            // Reloads whatever the server answered, after showing its error if it refused.
            if (response != null && response.has("Error")) dialog.alertError(response);
            update();
        }
    }

    /**
     * Posts the first id in mergeHub to Parcels/divide; the divide button appears only when
     * mergeHub holds exactly one id, so get(0) has an element when started from there.
     */
    class DivideParcelTask extends AsyncTask<Void, Void, Void> {
        private JSONObject response;
        private JSONObject result;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                int ParcelID = mergeHub.get(0);
                HashMap<String, String> post = new HashMap<String, String>();
                post.put("ParcelID", Integer.toString(ParcelID));
                response = client.postJSON("Parcels/divide", post);
                if(response.has("Result")) result = response.getJSONObject("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected void onPostExecute(Void data){
            dialog.stopLoading();
            // Hides the panel and reloads whatever the server answered; update() also empties
            // mergeHub.
            mergePanel.setVisibility(View.GONE);
            update();
        }
    }

    /**
     * Posts the checked ids as form fields to Parcels/merge, then reloads the tab whatever the
     * reply.
     */
    class MergeParcelTask extends AsyncTask<Void, Void, Void> {
        private JSONObject response;
        private JSONObject result;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HashMap<String, String> post = new HashMap<String, String>();
                for(int i = 0; i < mergeHub.size(); i++) {
                    int id = mergeHub.get(i);
                    // e.g. mergeHub [12, 40] becomes PID[0]=12 and PID[1]=40, in the order the
                    // boxes were checked.
                    post.put("PID["+ i +"]", Integer.toString(id));
                }
                response = client.postJSON("Parcels/merge", post);
                if(response.has("Result")) result = response.getJSONObject("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected void onPostExecute(Void data){
            dialog.stopLoading();
            update();
        }
    }

    // Parcel data structure
    public class Parcel {
        /**
         * Parcel holds one row as strings from the server; as a non-static inner class its label
         * methods can call the fragment's getString, and its setters return this so Load can chain
         * them.
         */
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
        public String DeclarationWeight;
        public String DeclarationPrice;
        public String DeclarationQuantity;
        /**
         * "0" means no children; Load overwrites it with the server's Child value, and hasChild
         * compares against it.
         */
        public String Child = "0";

        public Parcel setID(String ID){
            this.ID =  ID;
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
         * Localised label for Status. The two warehouse stages add the "in" label and the
         * warehouse name; an unknown status gives an empty string.
         */
        public String getParcelStatus(){
            String status = "";
            switch(Status){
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
            }
            return status;
        }

        public String getStatusCode(){
            return Status;
        }

        /**
         * Maps WarehouseID "1" to "4" to a warehouse label; any other value gives "", so the
         * status label then ends with a space.
         */
        public String getWarehouse(){
            String stringWarehouse = "";
            switch(WarehouseID){
                case "1":
                    stringWarehouse = getString(R.string.label_parcel_usa_nj);
                    break;
                case "2":
                    stringWarehouse = getString(R.string.label_parcel_usa_de);
                    break;
                case "3":
                    stringWarehouse = getString(R.string.label_parcel_ca);
                    break;
                case "4":
                    stringWarehouse = getString(R.string.label_parcel_de);
                    break;
            }
            return stringWarehouse;
        }

        /**
         * e.g. ID "105" is shown as "#105".
         */
        public String getID(){
            String id = "#" + ID;
            return id;
        }

        /**
         * Stages up to ON_PACKAGING show the incoming track, and stages from PACKED on show the
         * outgoing one; an unknown status gives "", which the row shows as a placeholder.
         */
        public String getTrack(){
            String track = "";
            switch (Status){
                case "WAITING":
                case "ON_WAREHOUSE":
                case "READY_TO_SEND":
                case "ON_PACKAGING":
                    track = IncomingTrack; break;
                case "PACKED":
                case "WAITING_FOR_DELIVERY_PAY":
                case "PARCEL_PAID":
                case "SENT":
                case "DELIVERED":
                    track = OutgoingTrack; break;
            }
            return track;
        }

        /**
         * Weight first, then price, e.g. "2.5 kg / 40 $"; the row binding builds its own text with
         * the price first.
         */
        public String getDeclarationInfo(){
            return DeclarationWeight + " kg / " + DeclarationPrice + " $";
        }


        /**
         * True for any Child value other than "0"; the merge listener uses it to decide whether to
         * offer divide.
         */
        public boolean hasChild(){
            return !Child.equals("0");
        }

        public String getChild(){
            return Child;
        }

        public Parcel setChild(String Child){
            this.Child = Child;
            return this;
        }

    }


    // Parcel adapter & holder
    public class ParcelsAdapter extends RecyclerView.Adapter<ParcelsAdapter.ViewHolder> {
        /**
         * Public and replaceable through updateList; Load appends to it through add.
         */
        public List<Parcel> Parcels;

        public ParcelsAdapter(List<Parcel> data){
            this.Parcels = data;
        }

        /**
         * Inflates one row layout per holder; RecyclerView then reuses holders for other parcels.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_parcels_one, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Stores the row's parcel in the shared field, and every step below reads it from
            // there.
            parcel = Parcels.get(position);

            // Reads the parcel id from the card's view id, which is set at the end of this method,
            // so the listener needs no captured parcel.
            holder.Card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String ParcelID = Integer.toString(v.getId());

                    Intent activity = new Intent(getActivity(), ShowParcel.class);
                    activity.putExtra("ParcelID", ParcelID);
                    startActivity(activity);
                }
            });

            // Menu button
            holder.MenuButton.setId(Integer.parseInt(parcel.ID));
            // The menu button carries the parcel id as its view id, and the click copies it into
            // the ParcelID field that the menu actions and tasks read.
            holder.MenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ParcelID = Integer.toString(v.getId());
                    // Items 1 and 2 are always added; the rest depend on the tab status: 3 and 4
                    // on WAITING, 5 on ON_WAREHOUSE, 6 on WAITING_FOR_DELIVERY_PAY, 7 on SENT, 8
                    // on DELIVERED.
                    final PopupMenu popup = new PopupMenu(getActivity(), holder.MenuButton);

                    popup.getMenu().add(0, 1, 0, getActivity().getString(R.string.menu_parcel_info));
                    popup.getMenu().add(0, 2, 0, getActivity().getString(R.string.menu_parcel_declaration));
                    if(getParcelStatus().equals("WAITING")) {
                        popup.getMenu().add(0, 3, 0, getActivity().getString(R.string.menu_edit));
                        popup.getMenu().add(0, 4, 0, getActivity().getString(R.string.menu_delete));
                    } else {
                        if(getParcelStatus().equals("ON_WAREHOUSE")) {
                            popup.getMenu().add(0, 5, 0, getActivity().getString(R.string.menu_parcel_send));
                        } else if(getParcelStatus().equals("WAITING_FOR_DELIVERY_PAY")) {
                            popup.getMenu().add(0, 6, 0, getActivity().getString(R.string.menu_parcel_pay));
                        } else if(getParcelStatus().equals("SENT")){
                            popup.getMenu().add(0, 7, 0, getActivity().getString(R.string.menu_parcel_delivery));
                        } else if(getParcelStatus().equals("DELIVERED")){
                            popup.getMenu().add(0, 8, 0, getActivity().getString(R.string.menu_parcel_archive));
                        }
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Each case matches an item id added above.
                            switch (item.getItemId()) {
                                case 1:
                                    Intent activity = new Intent(getActivity(), ShowParcel.class);
                                    activity.putExtra("ParcelID", ParcelID);
                                    startActivity(activity);
                                    break;
                                case 2:
                                    Intent declarationShow = new Intent(getActivity(), ShowDeclaration.class);
                                    declarationShow.putExtra("ParcelID", ParcelID);
                                    // The declaration opens as editable only on the WAITING and
                                    // ON_WAREHOUSE tabs.
                                    declarationShow.putExtra("Edit", getParcelStatus().equals("WAITING") || getParcelStatus().equals("ON_WAREHOUSE") ? "YES" : "NO");
                                    startActivity(declarationShow);
                                    break;
                                // Opens AddParcel in edit mode; when it closes, onResume reloads
                                // the tab.
                                case 3:
                                    if(getParcelStatus().equals("WAITING")) {
                                        Intent editParcel = new Intent(getActivity(), AddParcel.class);
                                        editParcel.putExtra("Edit", getParcelStatus().equals("WAITING") ? "YES" : "NO");
                                        editParcel.putExtra("ParcelID", ParcelID);
                                        startActivityForResult(editParcel, ACTIVITY_EDIT_CODE);
                                    }
                                    break;
                                // The delete request is sent only after the user taps yes; the
                                // execute argument is parsed from ParcelID, but the task reads the
                                // ParcelID field itself.
                                case 4:
                                    new MaterialDialog.Builder(getActivity())
                                            .title(R.string.modal_delete_title)
                                            .content(R.string.modal_delete_message)
                                            .positiveText(R.string.btn_yes)
                                            .negativeText(R.string.btn_no)
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    DeleteParcelTask deleteParcelTask = new DeleteParcelTask();
                                                    deleteParcelTask.execute(Integer.parseInt(ParcelID));
                                                }

                                                @Override
                                                public void onNegative(MaterialDialog dialog) {
                                                    // cancelled
                                                }
                                            }).show();
                                    break;
                                // Opens the send screen for the parcel picked from the menu.
                                case 5:
                                    Intent sendActivity = new Intent(getActivity(), SendActivity.class);
                                    sendActivity.putExtra("ParcelID", ParcelID);
                                    // The tab reloads when SendActivity returns.
                                    startActivity(sendActivity);
                                    break;
                                // Same confirm-then-task pattern as case 4, here for paying
                                // delivery.
                                case 6:
                                    new MaterialDialog.Builder(getActivity())
                                            .title(R.string.modal_pay_title)
                                            .content(R.string.modal_pay_message)
                                            .positiveText(R.string.btn_yes)
                                            .negativeText(R.string.btn_no)
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    PayParcelTask payParcelTask = new PayParcelTask();
                                                    payParcelTask.execute(Integer.parseInt(ParcelID));
                                                }

                                                @Override
                                                public void onNegative(MaterialDialog dialog) {
                                                    // cancelled
                                                }
                                            }).show();
                                    break;
                                // Same pattern, confirming delivery of a sent parcel.
                                case 7:
                                    new MaterialDialog.Builder(getActivity())
                                            .title(R.string.modal_confirm_title)
                                            .content(R.string.modal_confirm_message)
                                            .positiveText(R.string.btn_yes)
                                            .negativeText(R.string.btn_no)
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    ConfirmParcelTask confirmParcelTask = new ConfirmParcelTask();
                                                    confirmParcelTask.execute(Integer.parseInt(ParcelID));
                                                }

                                                @Override
                                                public void onNegative(MaterialDialog dialog) {
                                                    // cancelled
                                                }
                                            }).show();
                                    break;
                                // Same pattern, archiving a delivered parcel.
                                case 8:
                                    new MaterialDialog.Builder(getActivity())
                                            .title(R.string.modal_archive_title)
                                            .content(R.string.modal_archive_message)
                                            .positiveText(R.string.btn_yes)
                                            .negativeText(R.string.btn_no)
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    ArchiveParcelTask archiveParcelTask = new ArchiveParcelTask();
                                                    archiveParcelTask.execute(Integer.parseInt(ParcelID));
                                                }

                                                @Override
                                                public void onNegative(MaterialDialog dialog) {
                                                    // cancelled
                                                }
                                            }).show();
                                    break;
                            }
                            return true;
                        }
                    });

                    popup.show();
                }
            });

            // Every bound row starts unchecked, whatever the recycled view showed before. This runs
            // while the box still has the id of the parcel it showed, so that parcel leaves
            // mergeHub.
            holder.Merge.setChecked(false);

            // The box carries the parcel id, so its listener can find the parcel and its place in
            // mergeHub.
            holder.Merge.setId(Integer.parseInt(parcel.ID));
            // Only rows whose own status is ON_WAREHOUSE can be picked for merge or divide.
            if(parcel.getStatusCode().equals("ON_WAREHOUSE")) {
                holder.Merge.setVisibility(View.VISIBLE);
                holder.Merge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Gives -1 when this parcel is not picked yet.
                        int index = mergeHub.indexOf(buttonView.getId());

                        // Starts from an empty Parcel whose Child is "0", so an id not found in
                        // the list counts as having no children.
                        Parcel parcel = new Parcel();
                        for(int i = 0; i < parcels.size(); i++) {
                            Parcel item = parcels.get(i);
                            if(item.ID.equals(Integer.toString(buttonView.getId()))){
                                parcel = item;
                                break;
                            }
                        }

                        // if checked and was not already in the hub
                        if(isChecked && index == -1) {
                            // Adds the id only once, even if the box reports checked again.
                            mergeHub.add(buttonView.getId());
                        } else {
                            // Unchecking, or a repeated checked event, removes the id only when it
                            // is present.
                            if(index != -1) {
                                mergeHub.remove(index);
                            }
                        }

                        System.out.println("MERGE_HUB: " + String.valueOf(mergeHub));

                        // Two or more picks show merge with the count, e.g. 3 picks turn "{num}"
                        // in the label into "3". One pick whose changed parcel has children shows
                        // divide, and anything else hides the panel.
                        if(mergeHub.size() >= 2) {
                            mergePanel.setVisibility(View.VISIBLE);
                            mergeButton.setVisibility(View.VISIBLE);
                            divideButton.setVisibility(View.GONE);

                            String label = getString(R.string.button_merge);
                            label = label.replace("{num}", Integer.toString(mergeHub.size()));
                            mergeLabel.setText(label);
                        } else if(mergeHub.size() == 1 && parcel.hasChild()){
                            mergePanel.setVisibility(View.VISIBLE);
                            mergeButton.setVisibility(View.GONE);
                            divideButton.setVisibility(View.VISIBLE);
                        } else {
                            mergePanel.setVisibility(View.GONE);
                        }
                    }
                });
                // Extra left padding makes room for the visible check box; rows without it get 20.
                holder.Title.setPadding(65, 0,0,0);
            } else {
                holder.Merge.setVisibility(View.GONE);
                holder.Title.setPadding(20, 0,0,0);
            }

            String Title;
            // An empty name shows a placeholder label instead of a blank title.
            if(parcel.Title.equals("")){
                Title = getString(R.string.label_parcel_title_empty);
            } else {
                Title = parcel.Title;
            }
            holder.Title.setText(Title);

            holder.Status.setText(parcel.getParcelStatus());

            // An empty track from getTrack shows a placeholder label.
            String Track;
            if(parcel.getTrack().equals("")){
                Track = getString(R.string.label_parcel_track_empty);
            } else {
                Track = parcel.getTrack();
            }
            holder.Track.setText(Track);

            holder.ID.setText(parcel.getID());
            // Built here with the price first, e.g. "40 $ / 2.5 kg".
            holder.DeclarationInfo.setText(parcel.DeclarationPrice + " $ / " + parcel.DeclarationWeight + " kg");
            // Both ids must parse as integers; the card click reads its id back as the parcel id.
            holder.itemView.setId(Integer.parseInt(parcel.ID));
            holder.Card.setId(Integer.parseInt(parcel.ID));
        }

        @Override
        public int getItemCount() {
            return Parcels.size();
        }

        /**
         * Inserts at the given index; Load passes the current size, which appends.
         */
        public void add(Parcel data, int position){
            Parcels.add(position, data);
            notifyItemInserted(position);
        }

        /**
         * The parcel must be in the list, because its index is used directly.
         */
        public void remove(Parcel parcel) {
            int position = Parcels.indexOf(parcel);
            Parcels.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Puts in a different list; after that the fragment's parcels field no longer refers to
         * what the adapter shows.
         */
        public void updateList(List<Parcel> data){
            Parcels = data;
            notifyDataSetChanged();
        }

        /**
         * Holds one row's views. Its own click and context menu handlers do nothing; row actions
         * come from the listeners set in onBindViewHolder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            public TextView Title;
            public TextView Status;
            public TextView Track;
            public TextView ID;
            public TextView DeclarationInfo;
            public CardView Card;
            public ImageButton MenuButton;
            public CheckBox Merge;

            public ViewHolder(View item) {
                super(item);
                item.setClickable(true);
                item.setOnClickListener(this);
                item.setOnCreateContextMenuListener(this);

                Title = (TextView) item.findViewById(R.id.title);
                Status = (TextView) item.findViewById(R.id.status);
                Track = (TextView) item.findViewById(R.id.track);
                ID = (TextView) item.findViewById(R.id.id);
                DeclarationInfo = (TextView) item.findViewById(R.id.declaration);
                Card = (CardView) item.findViewById(R.id.parcel_card);
                MenuButton = (ImageButton) item.findViewById(R.id.menu_button);
                Merge = (CheckBox) item.findViewById(R.id.merge);
            }

            @Override
            public void onClick(View v) {

            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            }
        }
    }

    // parcels load
    public class Load extends AsyncTask<LoadParams, Void, List<Parcel>> {
        /**
         * Load fetches one page for a status, keeps top-level parcels and appends them on the UI
         * thread. An empty error string means success.
         */
        private JSONObject response;
        private JSONObject result;
        private String error = "";

        @Override
        protected void onPreExecute() {
            // Cleared before the request goes out, so the scroll listener cannot start another
            // page meanwhile.
            canLoad = false;
            empty_message.setVisibility(View.GONE);
            dialog.startLoading(getString(R.string.modal_loading));
            super.onPreExecute();
        }

        @Override
        protected List<Parcel> doInBackground(LoadParams... params) {
            try {
                // Status code and page go in the query string, e.g.
                // Parcels/get?Status=SENT&Page=2.
                response = client.getJSON("Parcels/get?Status=" + params[0].Status + "&Page=" + params[0].Page);

                if(response.has("Error")) {
                    JSONObject err = response.getJSONObject("Error");

                    // Numbers 1 and 2 both mean a bad status and 3 a bad page; others show the
                    // server Message, or a generic unknown-error text when there is none.
                    switch (err.getString("Number")){
                        case "1":
                        case "2": error = getString(R.string.error_invalid_status); break;
                        case "3": error = getString(R.string.error_invalid_page); break;
                        default:
                            error = (err.has("Message")) ? err.getString("Message") : getString(R.string.error_unknown);
                            break;
                    }
                } else {
                    List<Parcel> data = new ArrayList<Parcel>(limit);
                    result = response.getJSONObject("Result");
                    JSONArray parcels = result.getJSONArray("Parcels");
                    // Read before the rows, so the flag is set even when this page has no rows.
                    finished = (result.getString("Finished").equals("YES"));

                    for(int i = 0; i < parcels.length(); i++) {
                        JSONObject item = parcels.getJSONObject(i);
                        // Keeps only parcels with an Id and RootID "0", so parcels that belong to
                        // another parcel are not listed on their own.
                        if(item.has("Id") && item.getString("RootID").equals("0")) {
                            JSONObject declaration = item.getJSONObject("Declaration");

                            Parcel parcel = new Parcel();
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
                                .setDeclarationQuantity(declaration.getString("Quantity"))
                                .setChild(item.getString("Child"));

                            // Each kept parcel goes to the front, so a page comes out reversed:
                            // server order A, B, C is listed C, B, A.
                            data.add(0, parcel);
                        }
                    }
                    return data;
                }
            } catch (JSONException e) {
                System.out.println("JSON error: " + e.getMessage());
                e.printStackTrace();
                // A malformed reply leads to the unknown-error message and a null result.
                error = getString(R.string.error_unknown);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Parcel> data) {
            dialog.stopLoading();
            super.onPostExecute(data);
            // Any error shows an alert and sets finished, so scrolling asks for no more pages
            // until update() runs.
            if(error != null && !error.equals("")){
                dialog.alert(getString(R.string.error_title), error);
                finished = true;
            } else {
                if(data != null && data.size() != 0) {
                    for (int i = 0; i < data.size(); i++) {
                        Parcel parcel = data.get(i);

                        // Appends after the rows of earlier pages, one insert notification per
                        // row.
                        adapter.add(parcel, adapter.Parcels.size());
                    }

                    adapter.notifyDataSetChanged();
                    // Scroll loading resumes only after a page that had rows.
                    canLoad = true;
                } else {
                    // A null or empty page lands here. canLoad stays false, so scrolling requests
                    // no more pages until update(). The message shows only when no rows are listed.
                    if (adapter.Parcels.isEmpty()) empty_message.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Status code and page number for one Load request.
     */
    public class LoadParams {
        public String Status;
        public int Page;

        public LoadParams(String Status, int Page){
            this.Status = Status;
            this.Page = Page;
        }
    }
}
