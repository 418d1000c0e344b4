/*
 * Creates a new account from an email and a password typed twice. init wires the register button
 * to regAction, which checks connectivity and runs the annotation-based validation. It then
 * requires the retyped password to match before starting a RegTask. The task posts email and
 * password to "Reg/reg" in the background and maps server error numbers to messages. On success it
 * writes the returned fields into the shared MainActivity.auth, starts MainActivity and finishes;
 * an empty error string is what marks success between the task's two halves.
 */
package com.velvotro.express.nickon.Activities.Auth;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Classes.Client;
import com.velvotro.express.nickon.Classes.Connection;
import com.velvotro.express.nickon.Classes.Dialog;
import com.velvotro.express.nickon.R;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.annotations.RegExp;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Reg extends ActionBarActivity {
    /**
     * Same email rules as on the login screen: emptiness first (order 1), then the pattern (order
     * 2), so "user@host" fails for lacking a dot-separated label.
     */
    @NotEmpty(messageId = R.string.error_email_empty, order = 1)
    @RegExp(messageId = R.string.error_email_invalid,order = 2, value = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")
    private TextView email;
    @NotEmpty(messageId = R.string.error_password_empty,order = 3)
    @MinLength(value = 4, messageId = R.string.error_password_invalid,order = 4)
    private TextView password;
    /**
     * Carries no annotation, so the validator ignores it; regAction compares it with password by
     * hand.
     */
    private TextView re_password;



    private BootstrapButton reg_button;

    private Client client;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);

        // init has to follow setContentView because it looks up views in the inflated layout.
        init();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reg, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void init(){
        this.client = new Client();
        this.dialog = new Dialog(this);

        email = (TextView) findViewById(R.id.email);
        password = (TextView) findViewById(R.id.password);
        re_password = (TextView) findViewById(R.id.re_password);
        reg_button = (BootstrapButton) findViewById(R.id.reg_button);

        reg_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regAction();
            }
        });
    }
    private void regAction(){
        Connection connection = new Connection(getApplicationContext());
        // Connectivity is checked first, so an offline user sees the connection alert without any
        // field being validated.
        if(!connection.connected() || !connection.isOnline()){
            dialog.alert(getString(R.string.error_connection_title), getString(R.string.error_connection_message));
        }else{
            if (FormValidator.validate(this, new SimpleErrorPopupCallback(this))) {
                // The retyped password must match the first one, or nothing is sent.
                if (!password.getText().toString().equals(re_password.getText().toString())) {
                    // Focus moves to the retyped field before setError, so its error shows there;
                    // with "abcd" against "abce" the return stops the request from being sent.
                    re_password.requestFocus();
                    re_password.setError(getString(R.string.error_password_mismatch));
                    return;
                }
                // A fresh task per click, since an AsyncTask can be executed only once.
                RegTask regTask = new RegTask();
                regTask.execute();
            }
        }
    }
    /**
     * An inner class, so it reaches the activity's email, password, client and dialog fields.
     */
    public class RegTask extends AsyncTask<Void, Void, Void> {
        private JSONObject response;
        private JSONObject result;
        /**
         * Left empty when the call succeeds; onPostExecute takes the success branch only on an
         * empty string.
         */
        private String error = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected Void doInBackground(Void... params) {

            HashMap<String,String> post = new HashMap<>();
            // Only "Email" and "Pass" are sent; the retyped password never leaves the device.
            post.put("Email", email.getText().toString());
            post.put("Pass", password.getText().toString());

            response = client.postJSON("Reg/reg",post);

            if (response == null){
               // A null reply from the client becomes this fixed text rather than a string
               // resource.
               error = "Unknown error";
            }else{

                if(response.has("Error")){
                    try {
                        JSONObject err =  response.getJSONObject("Error");

                        // Codes here differ from Login's: 2 is an invalid email, 3 an empty
                        // password and 4 an existing user. Other codes show the server's Message,
                        // or a generic text if it has none.
                        switch (err.getString("Number")) {
                            case "1": error = getString(R.string.error_user_empty); break;
                            case "2": error = getString(R.string.error_email_invalid); break;
                            case "3": error = getString(R.string.error_password_empty); break;
                            case "4": error = getString(R.string.error_user_exists); break;

                            default: error = err.has("Message") ? err.getString("Message") : getString(R.string.error_unknown);
                        }

                    } catch (JSONException e) {
                        System.out.println("REG ERROR: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            super.onPostExecute(data);
            // The loading dialog is closed before either branch, so it never stays over an alert
            // or the next screen.
            dialog.stopLoading();

            if(!error.equals("")){
                dialog.alert(getString(R.string.error_reg_title), error);
            }else{
                try {

                    result = response.getJSONObject("Result");

                    /**
                     * Страхуемся.
                     * Смысл в том, что сервер может не вернуть поле ID, например. Соответственно это вызовет исключение и приложение "упадёт".
                     */
                    String ID = (result.has("ID"))?result.getString("ID"):"0",
                            Token = (result.has("Token"))?result.getString("Token"):"",
                            Email = (result.has("Email"))?result.getString("Email"):"",
                            Login = (result.has("Login"))?result.getString("Login"):"",
                            Balance = (result.has("Balance"))?result.getString("Balance"):"0";

                    // ID falls back to "0" and the other fields to "" or "0"; Name is set to ""
                    // and Parcels to "0" whatever the response contains.
                    MainActivity.auth.setID(ID).setToken(Token).setLogin(Login).setBalance(Balance).setEmail(Email).setName("").setParcels("0");

                    // Unlike login, success opens MainActivity directly instead of returning a
                    // result, and finish removes this screen.
                    Intent intent = new Intent(Reg.this, MainActivity.class);
                    Reg.this.startActivity(intent);

                    Reg.this.finish();

                } catch (JSONException e) {
                    System.out.println("REG ERROR: " + e.getMessage());
                    e.printStackTrace();
                }
            }

        }
    }
}
