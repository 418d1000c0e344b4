/*
 * Shows a form for adding a product line to a parcel's customs declaration, or for editing an
 * existing one, depending on the "Edit" intent extra. init reads the extras, sets the button text
 * and toolbar title, and in edit mode starts GetProductTask to fill the fields from the server.
 * Pressing the button first checks connectivity, then validates the @NotEmpty fields. It then
 * starts AddProductTask or SaveProductTask, which post every field with the product and parcel IDs
 * through the shared client and close the activity when done. All three tasks show the shared
 * dialog's loading indicator while they run.
 */
package com.velvotro.express.nickon.Activities.Declaration;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Classes.Client;
import com.velvotro.express.nickon.Classes.Connection;
import com.velvotro.express.nickon.Classes.Dialog;
import com.velvotro.express.nickon.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeclaration extends ActionBarActivity {

    /**
     * Product being edited. In add mode the caller sends no ProductID extra, so getIntExtra
     * returns 0 and add requests post "0".
     */
    private int ProductID;
    private int ParcelID;
    /**
     * True only when the "Edit" extra equals "YES". It chooses the button text, the title, the
     * initial load and which task the button starts.
     */
    private boolean CanEdit;

    @NotEmpty(messageId = R.string.error_declaration_description_empty, order = 1) private MaterialEditText description;
    @NotEmpty(messageId = R.string.error_declaration_quantity_empty, order = 2) private MaterialEditText quantity;
    @NotEmpty(messageId = R.string.error_declaration_weight_empty, order = 3) private MaterialEditText weight;
    @NotEmpty(messageId = R.string.error_declaration_price_empty, order = 4) private MaterialEditText price;
    private MaterialEditText invoice;

    private BootstrapButton add_button;

    /**
     * Shared by all three tasks; each one sets the ID and token from MainActivity.auth on it
     * before its request.
     */
    private Client client;
    private Dialog dialog;

    /**
     * Must run after setContentView, because every findViewById here searches the inflated
     * activity layout.
     */
    public void init() {
        this.client = new Client();
        this.dialog = new Dialog(this);

        description     = (MaterialEditText) findViewById(R.id.description);
        invoice         = (MaterialEditText) findViewById(R.id.invoice);
        quantity        = (MaterialEditText) findViewById(R.id.quantity);
        weight          = (MaterialEditText) findViewById(R.id.weight);
        price           = (MaterialEditText) findViewById(R.id.price);


        // Toolbar

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Click

        this.add_button = (BootstrapButton) findViewById(R.id.add_button);

        // Precondition: the launching intent carries an "Edit" string extra; ShowDeclaration sends
        // "NO" or "YES". Missing int extras fall back to 0.
        this.CanEdit = getIntent().getStringExtra("Edit").equals("YES");
        this.ProductID = getIntent().getIntExtra("ProductID", 0);
        this.ParcelID = getIntent().getIntExtra("ParcelID", 0);

        if (this.CanEdit) {
            this.add_button.setText(getString(R.string.btn_save));
            getSupportActionBar().setTitle(R.string.title_activity_edit_declaration);
        } else {
            this.add_button.setText(getString(R.string.btn_declaration_add));
            getSupportActionBar().setTitle(R.string.title_activity_add_declaration);
        }

        this.add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Connection connection = new Connection(getApplicationContext());

                // Both connectivity checks must pass before validation runs. Otherwise only the
                // connection alert is shown and nothing is sent.
                if (connection.connected() && connection.isOnline()) {
                    // validate returns false and shows a popup for the first empty required field,
                    // so no task starts until all four required fields are filled.
                    if (FormValidator.validate(AddDeclaration.this, new SimpleErrorPopupCallback(AddDeclaration.this))) {
                        if (CanEdit) {
                            SaveProductTask saveProductTask = new SaveProductTask();
                            saveProductTask.execute(ProductID);
                        } else {
                            AddProductTask addProductTask = new AddProductTask();
                            addProductTask.execute(ProductID);
                        }
                    }
                } else {
                    dialog.alert(getString(R.string.error_connection_title), getString(R.string.error_connection_message));
                }
            }
        });

        // Starts the prefill request; the fields stay empty until its onPostExecute runs on the UI
        // thread.
        if (this.CanEdit) {
            GetProductTask getProductTask = new GetProductTask();
            getProductTask.execute(this.ProductID);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init looks up its views.
        setContentView(R.layout.activity_add_declaration);

        this.init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_declaration, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the form without sending anything; ShowDeclaration still reloads its
        // table in onActivityResult.
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    // AsyncTasks

    class AddProductTask extends AsyncTask<Integer, Void, Void> {

        private JSONObject response;
        private JSONObject result;

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                // Runs off the UI thread; the credentials are copied onto the shared client before
                // each request.
                client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());

                HashMap<String, String> post = new HashMap<>();
                post.put("Description", description.getText().toString());
                post.put("Invoice", invoice.getText().toString());
                post.put("Quantity", quantity.getText().toString());
                post.put("Weight", weight.getText().toString());
                post.put("Price", price.getText().toString());
                post.put("ProductID", Integer.toString(ProductID));
                post.put("ParcelID", Integer.toString(ParcelID));
                System.out.println("ParcelID = " + ParcelID);

                // Add the product to the declaration
                response = client.postJSON("Declaration/add", post);
                // A response without a "Result" object throws JSONException, which is caught and
                // printed; the task still finishes and closes the form.
                result   = response.getJSONObject("Result");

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

            // Closes the form whether or not the server accepted the product; the caller reloads
            // its list on return.
            finish();
        }
    }

    /**
     * Sends the same fields as AddProductTask but to the edit endpoint, with ProductID naming the
     * product to update.
     */
    class SaveProductTask extends AsyncTask<Integer, Void, Void> {

        private JSONObject response;
        private JSONObject result;

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());

                HashMap<String, String> post = new HashMap<>();
                post.put("Description", description.getText().toString());
                post.put("Invoice", invoice.getText().toString());
                post.put("Quantity", quantity.getText().toString());
                post.put("Weight", weight.getText().toString());
                post.put("Price", price.getText().toString());
                post.put("ProductID", Integer.toString(ProductID));
                post.put("ParcelID", Integer.toString(ParcelID));

                // Save the edited product
                response = client.postJSON("Declaration/edit", post);
                result   = response.getJSONObject("Result");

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

            finish();
        }
    }

    /**
     * Takes the product ID as its only parameter; ParcelID comes from the activity field.
     */
    class GetProductTask extends AsyncTask<Integer, Void, Void> {

        private JSONObject response;
        private JSONObject result;

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                client.setID(MainActivity.auth.getID()).setToken(MainActivity.auth.getToken());

                // Get the product
                response = client.getJSON("Declaration/getOne?ProductID=" + params[0] + "&ParcelID=" + ParcelID);
                result   = response.getJSONObject("Result");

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

            // The fields are filled only when the response has no "Error" key and "Result"
            // contains "Product"; otherwise the form stays empty.
            if (!response.has("Error")) {
                if (result != null && result.has("Product")) {
                    try {
                        JSONObject product = result.getJSONObject("Product");

                        // The server keys are lowercase; a missing key throws JSONException and
                        // stops filling the remaining fields.
                        description.setText(product.getString("description"));
                        invoice.setText(product.getString("invoice"));
                        quantity.setText(product.getString("quantity"));
                        price.setText(product.getString("price"));
                        weight.setText(product.getString("weight"));

                        System.out.println(product);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
