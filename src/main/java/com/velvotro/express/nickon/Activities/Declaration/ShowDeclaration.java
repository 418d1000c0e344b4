/*
 * Shows a parcel's declaration as a table of product rows loaded from the server and, when the
 * launching intent allows editing, lets the user add, edit or delete rows. GetDeclarationTask
 * clears the table, fetches the list for ParcelID and inflates one row per product, storing the
 * product id as the row's view id. Tapping a row, or opening its context menu, copies that id into
 * the shared ProductID field, which the edit intent and DeleteDeclarationTask then read. Each
 * return from AddDeclaration and each delete without an error starts a new GetDeclarationTask, so
 * the table is rebuilt from the server after a change.
 */
package com.velvotro.express.nickon.Activities.Declaration;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.octicons_typeface_library.Octicons;
import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Classes.Client;
import com.velvotro.express.nickon.Classes.Dialog;
import com.velvotro.express.nickon.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowDeclaration extends ActionBarActivity {

    private int ParcelID;                   // Parcel ID to get all the declaration
    /**
     * Set from v.getId() on a row click or when a context menu is created, and read later by the
     * edit intent and the delete task. It therefore holds whichever row was touched last.
     */
    private int ProductID;                  // Temporary ProductID for Context Menu

    /**
     * Read in onCreate before init runs; init uses it to hide the add button, and the row builder
     * uses it to choose listeners.
     */
    private boolean CanEdit;                // Permission to edit

    private Client client;                  // Connection client
    private Dialog dialog;                  // Dialog controller
    private TableLayout declaration;        // Table Layout for the declaration
    private TextView empty;                 // If there is no content

    /**
     * Reassigned for each inflated row and used only while the table is being built.
     */
    private TableRow row;                   // Template to inject row in table

    // Code for activity
    private final int ACTIVITY_ADD_CODE = 1;
    /**
     * Used only as request codes; onActivityResult ignores them and reloads in both cases.
     */
    private final int ACTIVITY_EDIT_CODE = 2;

    public void init() {
        this.client = new Client();
        this.dialog = new Dialog(this);

        // Toolbar

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_show_declaration);

        this.declaration = (TableLayout) findViewById(R.id.declaration);
        this.empty = (TextView) findViewById(R.id.empty);
        // Visible until a load returns rows. It stays visible if the request fails or the result
        // lacks "Declaration".
        this.empty.setVisibility(View.VISIBLE);

        FloatingActionButton addProductButton = (FloatingActionButton) findViewById(R.id.add_product);

        addProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addProductToParcel = new Intent(ShowDeclaration.this, AddDeclaration.class);
                // No ProductID is sent, so AddDeclaration uses 0 and posts a new product.
                addProductToParcel.putExtra("Edit", "NO");
                // AddDeclaration reads this value with getIntExtra.
                addProductToParcel.putExtra("ParcelID", ParcelID);
                startActivityForResult(addProductToParcel, ACTIVITY_ADD_CODE);
            }
        });

        addProductButton.setImageDrawable(new IconicsDrawable(this, Octicons.Icon.oct_plus).color(Color.WHITE).sizeDp(18));

        // The button is hidden if either the parsed CanEdit flag or a fresh read of the "Edit"
        // extra is not "YES". Both come from the same extra, so they agree.
        if (!this.CanEdit) {
            addProductButton.setVisibility(View.GONE);
        }

        if (!getIntent().getStringExtra("Edit").equals("YES")) {
            addProductButton.setVisibility(View.GONE);
        }

        // Initial load; ParcelID was already set in onCreate before init ran.
        GetDeclarationTask getDeclarationTask = new GetDeclarationTask();
        getDeclarationTask.execute(ParcelID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_declaration);

        // Precondition: ParcelID arrives as a decimal string, for example "17" becomes 17, and a
        // non-numeric value throws NumberFormatException. It must be set before init, which starts
        // the load.
        this.ParcelID = Integer.parseInt(getIntent().getExtras().getString("ParcelID"));
        this.CanEdit = getIntent().getExtras().getString("Edit").equals("YES");

        this.init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_declaration, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_context_edit:
                // Editing is checked here as well; the context menu is only attached to rows when
                // CanEdit is true.
                if (this.CanEdit) {
                    Intent addProductToParcel = new Intent(ShowDeclaration.this, AddDeclaration.class);
                    addProductToParcel.putExtra("ParcelID", this.ParcelID);
                    addProductToParcel.putExtra("ProductID", this.ProductID);
                    addProductToParcel.putExtra("Edit", "YES");

                    startActivityForResult(addProductToParcel, ACTIVITY_EDIT_CODE);
                }
                break;

            case R.id.menu_context_delete:

                // Deletion asks for confirmation first. The ProductID read when Yes is pressed is
                // the one stored when this menu was created.
                new MaterialDialog.Builder(ShowDeclaration.this)
                        .title(R.string.modal_declaration_delete_title)
                        .content(R.string.modal_declaration_delete_message)
                        .positiveText(R.string.btn_yes)
                        .negativeText(R.string.btn_no)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                DeleteDeclarationTask deleteDeclarationTask = new DeleteDeclarationTask();
                                deleteDeclarationTask.execute(ProductID);
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {

                            }
                        })
                        .show();

                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for both request codes and for any result code, including when AddDeclaration was
        // closed with the up arrow, so the table is reloaded on every return.
        System.out.println("{onActivityResult} " + resultCode);
        GetDeclarationTask getDeclarationTask = new GetDeclarationTask();
        getDeclarationTask.execute(ParcelID);
    }

    // AsyncTasks

    class DeleteDeclarationTask extends AsyncTask<Integer, Void, Void> {

        private JSONObject response;
        private JSONObject result;

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());

                HashMap<String, String> post = new HashMap<>();

                // Uses the activity fields instead of the task parameter; both hold the same
                // ProductID at execute time.
                post.put("ProductID", Integer.toString(ProductID));
                post.put("ParcelID", Integer.toString(ParcelID));

                // Delete the product from the declaration
                response = client.postJSON("Declaration/delete", post);
                result = response.getJSONObject("Result");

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
        protected void onPostExecute(Void data) {
            dialog.stopLoading();

            // The table is reloaded only when the response has no "Error" key; otherwise the
            // current rows stay on screen.
            if (!response.has("Error")) {
                GetDeclarationTask getDeclarationTask = new GetDeclarationTask();
                getDeclarationTask.execute(ParcelID);
            }
        }
    }

    class GetDeclarationTask extends AsyncTask<Integer, Void, Void> {

        private JSONObject response;
        private JSONObject result;

        @Override
        protected Void doInBackground(Integer... params) {
            // This local shadows the field, so the request uses the value passed to execute.
            int ParcelID = params[0];

            try {
                client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());

                // Get the declaration
                response = client.getJSON("Declaration/get?ParcelID=" + ParcelID);
                result = response.getJSONObject("Result");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.startLoading(getString(R.string.modal_loading));

            // Rows are removed before the request runs, so the table is empty while loading and
            // stays empty if the response reports an error.
            declaration.removeAllViews();
            declaration.removeAllViewsInLayout();
        }

        @Override
        protected void onPostExecute(Void data) {
            dialog.stopLoading();

            if (!response.has("Error")) {
                if (result.has("Declaration")) {
                    try {
                        JSONArray dec = result.getJSONArray("Declaration");

                        // The empty message is shown for an empty array and hidden otherwise.
                        if (dec.length() == 0) {
                            empty.setVisibility(View.VISIBLE);
                        } else {
                            empty.setVisibility(View.GONE);
                        }

                        for (int i = 0; i < dec.length(); i++) {
                            // Get the layout inflater
                            LayoutInflater inflater = LayoutInflater.from(ShowDeclaration.this);

                            row = (TableRow) inflater.inflate(R.layout.activity_show_declaration_one, null);

                            // Get the JSON Object
                            JSONObject item = dec.getJSONObject(i);

                            TextView title = (TextView) row.findViewById(R.id.title);
                            title.setText(item.getString("description"));

                            TextView invoice = (TextView) row.findViewById(R.id.invoice);
                            invoice.setText(item.getString("invoice"));

                            TextView quantity = (TextView) row.findViewById(R.id.quantity);
                            quantity.setText(item.getString("quantity"));

                            TextView weight = (TextView) row.findViewById(R.id.weight);
                            // Example: weight "2.5" appears as "2.5 " followed by the kilogram
                            // label string, and price "12" appears as "12 $".
                            weight.setText(item.getString("weight") + " " + getString(R.string.declaration_kg));

                            TextView price = (TextView) row.findViewById(R.id.price);
                            price.setText(item.getString("price") + " $");

                            // The row's view id carries the product id, for example "42" becomes
                            // 42. This lets the listeners recover it with v.getId() without
                            // keeping other per-row state.
                            row.setId(Integer.parseInt(item.getString("id")));

                            row.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Read from the clicked row, so each row opens its own product
                                    // for editing.
                                    ProductID = v.getId();

                                    if (CanEdit) {
                                        Intent addProductToParcel = new Intent(ShowDeclaration.this, AddDeclaration.class);
                                        // Here ParcelID is the activity field, not the local
                                        // variable in doInBackground.
                                        addProductToParcel.putExtra("ParcelID", ParcelID);
                                        addProductToParcel.putExtra("ProductID", ProductID);
                                        addProductToParcel.putExtra("Edit", "YES");

                                        startActivityForResult(addProductToParcel, ACTIVITY_EDIT_CODE);
                                    }
                                }
                            });

                            // The long-press menu is only attached in edit mode, so edit and
                            // delete through it are reachable only when CanEdit is true.
                            if (CanEdit) {
                                row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                                    @Override
                                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                                        // Stored when the menu opens, because
                                        // onContextItemSelected does not receive the row and needs
                                        // to know which product to edit or delete.
                                        ProductID = v.getId();

                                        MenuInflater inflater = getMenuInflater();

                                        menu.setHeaderTitle(getString(R.string.menu_context_title));
                                        inflater.inflate(R.menu.context_menu_declaration, menu);

                                    }
                                });
                            }

                            declaration.addView(row);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            super.onPostExecute(data);
        }
    }
}
