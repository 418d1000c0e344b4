/*
 * Signs a user in with email and password. init wires the register button to open Reg, and both
 * the login button and Enter on the password field to loginAction. loginAction checks
 * connectivity, then validates the annotated fields, then starts a LoginTask. The task shows a
 * loading dialog and posts the credentials to "Auth/login" off the UI thread. On success it fills
 * an Auth object from the "Result" fields, publishes it through MainActivity's static auth and
 * logged fields, and finishes with RESULT_OK; its error string is the only signal between the
 * background step and the UI step.
 */
package com.velvotro.express.nickon.Activities.Auth;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Classes.Auth;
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

public class Login extends ActionBarActivity {
    private Client client;
    private Dialog dialog;

    @NotEmpty(messageId = R.string.error_email_empty, order = 1)
    @RegExp(messageId = R.string.error_email_invalid,order = 2, value = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")
    private TextView email;

    /**
     * Password rules run after the email ones (orders 3 and 4); "abc" is not empty but fails
     * MinLength and shows error_password_invalid.
     */
    @NotEmpty(messageId = R.string.error_password_empty, order = 3)
    @MinLength(value = 4, messageId = R.string.error_password_invalid,order = 4)
    private TextView password;


    private BootstrapButton login_button;
    private BootstrapButton reg_button;

    /**
     * Must run after setContentView, because findViewById looks views up in the inflated layout
     * and would return null before it.
     */
    private void init(){
        this.client = new Client();
        this.dialog = new Dialog(this);

        email = (TextView) findViewById(R.id.email);
        password = (TextView) findViewById(R.id.password);
        login_button = (BootstrapButton) findViewById(R.id.login_button);
        reg_button = (BootstrapButton) findViewById(R.id.reg_button);

        reg_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Login.this, Reg.class);
                Login.this.startActivity(intent);
            }
        });

        password.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter is handled, so one press (down plus up) starts
                // one login, not two; returning true consumes it, while other keys return false so
                // typing goes on normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            loginAction();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginAction();
            }
        });
    }

    private void loginAction() {
        Connection connection = new Connection(getApplicationContext());
        // Connectivity is checked before validation, so an offline user sees the connection alert
        // even when the fields are empty.
        if(!connection.connected() || !connection.isOnline()){
            dialog.alert(getString(R.string.error_connection_title), getString(R.string.error_connection_message));
        }else{

            // The validator reads the annotations on this activity's fields and pops up the first
            // failing rule's message; a new task is created on each attempt because an AsyncTask
            // can be executed only once.
            if (FormValidator.validate(this, new SimpleErrorPopupCallback(this))) {
                LoginTask loginTask = new LoginTask();
                loginTask.execute();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        init();
    }


    // Кнопка "Назад" на экране входа ничего не делает
    @Override
    public void onBackPressed(){}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * An inner class, so it reads the activity's email, password, client and dialog fields
     * directly.
     */
    class LoginTask extends AsyncTask<Void, Void, Void> {
        private JSONObject response;
        private JSONObject result;
        /**
         * Stays empty unless the background step records a problem; onPostExecute treats empty as
         * success.
         */
        private String error = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.startLoading(getString(R.string.modal_loading));
        }

        @Override
        protected Void doInBackground(Void... params) {

            HashMap<String, String> post = new HashMap<>();
            // The email text is sent under the key "Login", alongside "Pass".
            post.put("Login", email.getText().toString());
            post.put("Pass", password.getText().toString());

            response = client.postJSON("Auth/login", post);

            Log.d("DEBUG","RESPONSE RECEIVED: "+(response != null));


            if(response == null){
                error = "Unknown error";
            }else {

                if(response.has("Error")){
                    try {
                        JSONObject err = response.getJSONObject("Error");

                        // The error number arrives as a string, so {"Error":{"Number":"2"}} yields
                        // error_user_not_found, while {"Error":{"Number":"7","Message":"x"}}
                        // yields "x".
                        switch (err.getString("Number")){
                            case "1": error = getString(R.string.error_user_empty); break;
                            case "2": error = getString(R.string.error_user_not_found); break;
                            case "3": error = getString(R.string.error_user_not_activated); break;
                            case "4": error = getString(R.string.error_user_banned); break;
                            default:
                                if(err.has("Message")) error = err.getString("Message");
                                else error = getString(R.string.error_unknown);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            super.onPostExecute(data);
            // The loading dialog is closed before either branch, so it goes away whether an alert
            // follows or the activity finishes.
            dialog.stopLoading();
            Log.d("DEBUG","LOGIN - POST_EXECUTE ");

            if(!error.equals("")){
                dialog.alert(getString(R.string.error_login_title), error);
            }else{
                try {

                    // Each missing Result field falls back to "", except Balance, which falls back
                    // to "0".
                    result = response.getJSONObject("Result");

                    // Поскольку сервер может не отправить какие-то данные, поэтому переменные не вынесены
                    String ID = (result.has("ID")) ? result.getString("ID") : "", Name = (result.has("Name")) ? result.getString("Name") : "",
                    Token = (result.has("Token")) ? result.getString("Token") : "", Email = (result.has("Email")) ? result.getString("Email") : "",
                    Login = (result.has("Login")) ? result.getString("Login") : "", Balance = (result.has("Balance")) ? result.getString("Balance") : "0";

                    Auth auth = new Auth(getApplicationContext());
                    auth.setID(ID).setName(Name).setToken(Token).setEmail(Email).setLogin(Login).setBalance(Balance);

                    // Static fields let MainActivity see the signed-in user after this activity
                    // has finished.
                    MainActivity.auth = auth;
                    MainActivity.logged = true;

                    // The result is set before finish so that a caller that started this activity
                    // for a result receives RESULT_OK.
                    Login.this.setResult(RESULT_OK);
                    Login.this.finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
