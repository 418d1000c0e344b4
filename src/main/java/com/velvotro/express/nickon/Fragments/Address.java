/*
 * Fragment listing the user's saved addresses in a RecyclerView, loaded page by page from
 * "Address/get" and deleted through "Address/delete". The first page loads when the view is
 * created, and further pages load when scrolling reaches the end, until the service reports
 * Finished. After the add or edit screen returns, the whole list reloads from page 1. A tap opens
 * the edit screen directly. A long press opens a context menu whose handler reads the row's ID and
 * position from fields the view holder set. Network calls run in AsyncTasks, and their
 * onPostExecute updates the list and adapter they share.
 */
package com.velvotro.express.nickon.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.octicons_typeface_library.Octicons;
import com.velvotro.express.nickon.Activities.Address.AddAddress;
import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Classes.Client;
import com.velvotro.express.nickon.Classes.Dialog;
import com.velvotro.express.nickon.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Address extends Fragment {

    private Client client;
    private Dialog dialog;
    private AddressAdapter adapter;
    /**
     * The same list object the adapter holds, so changes made here or through adapter.add show
     * once the adapter is notified.
     */
    private ArrayList<AddressOne> addresses;
    private RecyclerView addressList;
    /**
     * The most recent page task; the scroll listener starts a new one only after this has
     * finished, so at most one page loads at a time.
     */
    private LoadAddressTask load;
    /**
     * Number of the last page requested, starting at 1.
     */
    private int page = 1;
    private int limit = 10;
    /**
     * Copied from the service's Finished flag; once true, scrolling requests no further pages.
     */
    private boolean finished = false;
    private boolean empty = false;
    private TextView empty_message;
    /**
     * ID and adapter position of the row whose context menu was opened last, written in
     * onCreateContextMenu and read by the edit and delete actions.
     */
    private int AddressID = 0;
    private int Position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        client = new Client();
        // The session ID and token from the shared Auth go out as headers on every request from
        // this fragment.
        client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());
        dialog = new Dialog(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("RESUME");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        System.out.println("ID= " + this.AddressID + " POSITION: " + Position);

        Intent edit_address;

        switch (item.getItemId()) {

            case R.id.menu_context_edit:
                edit_address = new Intent(getActivity(), AddAddress.class);
                edit_address.putExtra("Action", "edit");
                edit_address.putExtra("AddressID", this.AddressID);
                // Request code 2 marks an edit and 1 an add, but onActivityResult reloads the list
                // for either.
                startActivityForResult(edit_address, 2);
                break;

            case R.id.menu_context_delete:
                // The delete runs only after the user confirms with Yes; No just closes the
                // dialog.
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.modal_address_delete_title)
                        .setMessage(R.string.modal_address_delete_message)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DeleteAddressTask deleteAddressTask = new DeleteAddressTask();
                                // Passes the AddressID recorded when the menu opened, not the ID
                                // of whichever row is tapped later.
                                deleteAddressTask.execute(AddressID);
                            }
                        })
                        .setNegativeButton(R.string.btn_no, null)
                        .show();
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_address, container, false);

        empty_message = (TextView) view.findViewById(R.id.empty_message);
        // Hidden until a page answer reports Empty.
        empty_message.setVisibility(View.GONE);

        FloatingActionButton addAddressButton = (FloatingActionButton) view.findViewById(R.id.add_address);
        addAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent new_address = new Intent(getActivity(), AddAddress.class);
                new_address.putExtra("Action", "add");
                startActivityForResult(new_address, 1);
            }
        });
        addAddressButton.setImageDrawable(new IconicsDrawable(getActivity(), Octicons.Icon.oct_plus).color(Color.WHITE).sizeDp(18));

        addressList = (RecyclerView) view.findViewById(R.id.address_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        addressList.setLayoutManager(layoutManager);

        addresses = new ArrayList<>();

        adapter = new AddressAdapter(addresses);
        addressList.setAdapter(adapter);
        addressList.setItemAnimator(new DefaultItemAnimator());
        addressList.setHasFixedSize(true);
        addressList.scrollToPosition(0);

        // Loads the next page once the end of the list is reached
        addressList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: 5 visible children starting at position 5 of 10 items gives 10 >= 10,
                // so the next page is requested; only positions are checked, not the scroll
                // direction.
                boolean canLoad = (layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount());
                if (canLoad && !finished && (load.getStatus() == AsyncTask.Status.FINISHED)) {
                    page++;
                    load = new LoadAddressTask();
                    load.execute(page);
                }
            }
        });

        load = new LoadAddressTask();
        load.execute(page);

        return view;

    }

    /**
     * Back from adding or editing an address: the list loads again from page 1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are not checked, so a cancelled add or edit also reloads.
        super.onActivityResult(requestCode, resultCode, data);
        // Clearing first stops rows from the earlier load from appearing twice when page 1 arrives
        // again.
        addresses.clear();
        adapter.notifyDataSetChanged();
        page = 1;
        // Resetting finished lets scrolling load later pages again.
        finished = false;
        load = new LoadAddressTask();
        load.execute(page);
    }

    /**
     * Deletes one address on the service behind a loading dialog, then removes its row if the
     * answer has a Result.
     */
    class DeleteAddressTask extends AsyncTask<Integer, Void, Void> {

        private JSONObject result;
        private JSONObject response;

        @Override
        protected Void doInBackground(Integer... params) {

            System.out.println("DELETE - " + params[0]);

            // An ID of 0 skips the request and leaves response null, so onPostExecute shows the
            // generic error.
            if (params[0] != 0) {

                HashMap<String, String> post = new HashMap<>();

                // Sends the AddressID field; it matches params[0] because the confirm handler
                // passes that same field.
                post.put("AddressID", Integer.toString(AddressID));
                response = client.postJSON("Address/delete", post);

            }

            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected void onPostExecute(Void data) {

            super.onPostExecute(data);

            dialog.stopLoading();

            // The row goes only once the service has deleted the address; otherwise its answer is
            // shown and the row stays.
            if (response == null || !response.has("Result")) {
                dialog.alertError(response);
                return;
            }

            // Position is the adapter position recorded when the context menu opened.
            addresses.remove(Position);
            adapter.notifyItemRemoved(Position);
            adapter.notifyDataSetChanged();

        }

    }

    /**
     * Fetches one page in the background and appends its addresses in onPostExecute.
     * doInBackground returns null, so the rows are built from the response field, not from the
     * result parameter.
     */
    class LoadAddressTask extends AsyncTask<Integer, Void, List<AddressOne>> {

        private JSONObject result;
        private JSONObject response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new Dialog replaces the fragment's dialog field for each load, so the stopLoading
            // below dismisses this task's own loading dialog.
            dialog = new Dialog(getActivity());
            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected List<AddressOne> doInBackground(Integer... params) {

            response = client.getJSON("Address/get?Page=" + params[0]);

            return null;

        }

        @Override
        protected void onPostExecute(List<AddressOne> data) {

            dialog.stopLoading();

            super.onPostExecute(data);

            // An Error answer, or a null answer after a failed request, leaves the list and flags
            // unchanged and shows no alert.
            if (response != null && !response.has("Error")) {

                if (response.has("Result")) {

                    try {

                        result = response.getJSONObject("Result");

                        // Only the exact string "YES" sets a flag; a missing key or any other
                        // value leaves it false.
                        empty = (result.has("Empty") && result.getString("Empty").equals("YES"));
                        finished = (result.has("Finished") && result.getString("Finished").equals("YES"));

                        if (empty) {
                            empty_message.setVisibility(View.VISIBLE);
                        } else {
                            empty_message.setVisibility(View.GONE);
                        }

                        // A missing Addresses array throws a JSONException, caught below, after
                        // the flags and empty message were already updated.
                        JSONArray Addresses = result.getJSONArray("Addresses");

                        for (int i=0; i < Addresses.length(); i++) {

                            JSONObject jsonAddress = Addresses.getJSONObject(i);

                            // Example: street "Main", house "5", corp "" and flat "12" give
                            // "Main-5-12"; an empty street uses the address field alone.
                            String address_two = "";
                            if (jsonAddress.getString("street").equals("")) {

                                address_two += jsonAddress.getString("address");

                            } else {

                                address_two = jsonAddress.getString("street");
                                if (!jsonAddress.getString("house").equals(""))
                                    address_two += "-"+jsonAddress.getString("house");
                                if (!jsonAddress.getString("corp").equals(""))
                                    address_two += "-"+jsonAddress.getString("corp");
                                if (!jsonAddress.getString("flat").equals(""))
                                    address_two += "-"+jsonAddress.getString("flat");

                            }

                            // The receiver joins second, first and third name with spaces, and the
                            // first line is "country, city, zip"; any missing key throws and drops
                            // the rest of this page.
                            AddressOne address = new AddressOne()
                                    .setID(jsonAddress.getString("address_id"))
                                    .setReceiver(jsonAddress.getString("second_name") + " " + jsonAddress.getString("first_name") + " "+ jsonAddress.getString("third_name"))
                                    .setAddressOne(jsonAddress.getString("country_name")+", "+jsonAddress.getString("city_name")+", "+jsonAddress.getString("zip"))
                                    .setAddressTwo(address_two);

                            // Appending at the current size keeps the service's order across
                            // pages.
                            adapter.add(address, adapter.addresses.size());

                        }

                        adapter.notifyDataSetChanged();

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }

                }

            }

        }

    }

    /**
     * Display data for one row: its ID plus the receiver and two address lines, already formatted
     * for the TextViews.
     */
    class AddressOne {

        public String ID;
        public String Receiver;
        public String AddressOne;
        public String AddressTwo;

        public AddressOne setID(String ID) {
            this.ID = ID;
            return this;
        }

        public AddressOne setReceiver(String Receiver) {
            this.Receiver = Receiver;
            return this;
        }

        public AddressOne setAddressOne(String Address1) {
            this.AddressOne = Address1;
            return this;
        }

        public AddressOne setAddressTwo(String Address2) {
            this.AddressTwo = Address2;
            return this;
        }

    }

    /**
     * Binds the shared addresses list to row views and stores each address ID as the row view's
     * id, so taps and the context menu can recover it.
     */
    class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> implements View.OnClickListener {

        private List<AddressOne> addresses;
        private int selectedPos = 0;

        public AddressAdapter(List<AddressOne> data){
            this.addresses = data;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.
                    from(getActivity()).
                    inflate(R.layout.fragment_address_one, parent, false);

            return new ViewHolder(view);

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            AddressOne address = this.addresses.get(position);

            holder.receiver.setText(address.Receiver);
            holder.addressOne.setText(address.AddressOne);
            holder.addressTwo.setText(address.AddressTwo);
            // The ID must be an integer string or parseInt throws; since bound views are reused,
            // the id is reset to the row shown now on every bind.
            holder.itemView.setId(Integer.parseInt(address.ID));

        }

        @Override
        public int getItemCount() {
            return this.addresses.size();
        }

        @Override
        public void onClick(View v) {

        }

        /**
         * position must be between 0 and the list size, or List.add throws
         * IndexOutOfBoundsException.
         */
        public void add(AddressOne data, int position) {

            this.addresses.add(position, data);
            this.notifyItemInserted(position);

        }

        /**
         * The address must be the same object held in the list, since AddressOne keeps Object's
         * equals; -1 from indexOf makes remove throw.
         */
        public void remove(AddressOne address) {

            int position = addresses.indexOf(address);
            this.addresses.remove(position);
            this.notifyItemRemoved(position);

        }

        /**
         * Replaces the adapter's list reference, after which the fragment's addresses field and
         * the adapter no longer share one list.
         */
        public void updateList(List<AddressOne> data){
            this.addresses = data;
            this.notifyDataSetChanged();
        }

        /**
         * Holds a row's three text views, opens the edit screen on tap and builds the context menu
         * on long press.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

            TextView receiver;
            TextView addressOne;
            TextView addressTwo;

            public ViewHolder(View item) {

                super(item);

                item.setClickable(true);
                item.setOnCreateContextMenuListener(this);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent edit_address = new Intent(getActivity(), AddAddress.class);
                        edit_address.putExtra("Action", "edit");
                        // v.getId() is the address ID set in onBindViewHolder.
                        edit_address.putExtra("AddressID", v.getId());
                        startActivityForResult(edit_address, 2);

                    }
                });

                receiver = (TextView) item.findViewById(R.id.receiver);
                addressOne = (TextView) item.findViewById(R.id.address_one);
                addressTwo = (TextView) item.findViewById(R.id.address_two);

            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                MenuInflater menuInflater = getActivity().getMenuInflater();
                // Records which row the menu belongs to, for onContextItemSelected and the delete
                // task to use.
                AddressID = v.getId();
                Position = getAdapterPosition();
                menu.setHeaderTitle(getString(R.string.menu_context_title));
                menuInflater.inflate(R.menu.context_menu_address, menu);

            }

        }

    }

}
