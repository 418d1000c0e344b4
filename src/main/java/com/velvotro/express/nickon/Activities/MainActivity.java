/*
 * Runs the app's main screen: it checks the stored session, asks for a login when needed, and then
 * shows a side drawer that switches between content screens. onCreate calls init and then
 * checkLogin. checkLogin either opens Login with request code 1 or starts CheckLoginTask. That
 * task's result, like Login's answer in onActivityResult, leads to initDrawer, back to Login, or
 * to closing the activity. The static logged flag and auth object are read and written along this
 * whole path, and logout clears them and restarts the same login round.
 */
package com.velvotro.express.nickon.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.octicons_typeface_library.Octicons;
import com.velvotro.express.nickon.Activities.Auth.Login;
import com.velvotro.express.nickon.Classes.Auth;
import com.velvotro.express.nickon.Classes.Client;
import com.velvotro.express.nickon.Classes.Connection;
import com.velvotro.express.nickon.Classes.Dialog;
import com.velvotro.express.nickon.Fragments.Address;
import com.velvotro.express.nickon.Fragments.Archive;
import com.velvotro.express.nickon.Fragments.Billing;
import com.velvotro.express.nickon.Fragments.Events;
import com.velvotro.express.nickon.Fragments.News;
import com.velvotro.express.nickon.Fragments.Parcels;
import com.velvotro.express.nickon.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the toolbar, the drawer and a frame_container that holds one fragment at a time.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Written by checkLogin, by Login's answer and by logout. initDrawer reads it to decide
     * whether to show Parcels as the starting screen.
     */
    public static         boolean logged;
    /**
     * Static, so it is reachable without a reference to this screen; init replaces it on each
     * onCreate.
     */
    public static         Auth    auth;
    private               Drawer  drawer;
    /**
     * Receives the session's ID and token after each passed check or login; the background check
     * builds its own Client.
     */
    private               Client  client;
    public                Toolbar toolbar;
    /**
     * Shows the loading indicator while CheckLoginTask runs.
     */
    private               Dialog  dialog;

    /**
     * Creates the shared objects and sets up the toolbar that initDrawer later attaches the drawer
     * to.
     */
    private void init () {

        // The application context, so that the shared auth keeps no screen alive.
        auth   = new Auth(getApplicationContext());
        client = new Client();
        dialog = new Dialog(MainActivity.this);

        initToolbar();

    }

    /**
     * Makes the layout's toolbar the support action bar, which the drawer's clicks retitle through
     * getSupportActionBar.
     */
    public void initToolbar () {
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Reached only after logged has become true, from onActivityResult or
     * CheckLoginTask.onPostExecute.
     */
    private void initDrawer () {

        // This builds a new drawer after each passed check and each login. The billing badge reads
        // the balance only at build time, so it changes only when the drawer is rebuilt.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withDisplayBelowToolbar(false)
                .withTranslucentStatusBar(true)
                .withActionBarDrawerToggle(true)
                .withActionBarDrawerToggleAnimated(true)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.drawer_parcels).withIcon(new IconicsDrawable(MainActivity.this, FontAwesome.Icon.faw_inbox).color(Color.BLACK)).withIdentifier(1).withTextColor(Color.BLACK),
                        new PrimaryDrawerItem().withName(R.string.drawer_archive).withIcon(new IconicsDrawable(MainActivity.this, FontAwesome.Icon.faw_archive).color(Color.BLACK)).withIdentifier(2),
                        new PrimaryDrawerItem().withName(R.string.drawer_address).withIcon(new IconicsDrawable(MainActivity.this, CommunityMaterial.Icon.cmd_airplane).color(Color.BLACK)).withIdentifier(3),
                        new PrimaryDrawerItem().withName(R.string.drawer_billing).withIcon(new IconicsDrawable(MainActivity.this, FontAwesome.Icon.faw_cc_visa).color(Color.BLACK)).withIdentifier(4).withBadge(auth.getBalance() + " $"),
                        new PrimaryDrawerItem().withName(R.string.drawer_news).withIcon(new IconicsDrawable(MainActivity.this, FontAwesome.Icon.faw_newspaper_o).color(Color.BLACK)).withIdentifier(5),
                        new DividerDrawerItem(),
                        new PrimaryDrawerItem().withName(R.string.menu_item_logout).withIcon(new IconicsDrawable(MainActivity.this, Octicons.Icon.oct_log_out).color(Color.BLACK)).withIdentifier(7)
                ).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {

                        // Each identifier sets the title, then replaces the frame's fragment with
                        // a new instance and pushes the change on the back stack under a name. For
                        // example, opening Archive then Billing and pressing back twice returns to
                        // Archive and then to the starting Parcels.
                        switch (drawerItem.getIdentifier()) {
                            case 1:
                                getSupportActionBar().setTitle(R.string.title_activity_parcels);
                                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new Parcels()).addToBackStack("parcels").commit();
                                break;
                            case 2:
                                getSupportActionBar().setTitle(R.string.title_activity_archive);
                                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new Archive()).addToBackStack("archive").commit();
                                break;
                            case 3:
                                getSupportActionBar().setTitle(R.string.title_activity_address);
                                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new Address()).addToBackStack("address").commit();
                                break;
                            case 4:
                                getSupportActionBar().setTitle(R.string.title_activity_billing);
                                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new Billing()).addToBackStack("billing").commit();
                                break;
                            case 5:
                                getSupportActionBar().setTitle(R.string.title_activity_news);
                                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new News()).addToBackStack("news").commit();
                                break;
                            case 6:
                                getSupportActionBar().setTitle(R.string.title_activity_notice);
                                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new Events()).addToBackStack("notice").commit();
                                break;
                            // Logout opens Login again; a successful login then builds a fresh
                            // drawer through onActivityResult.
                            case 7:
                                logout();
                                break;
                        }

                        // Returning false leaves the click unconsumed, so the drawer library
                        // applies its default handling after the switch.
                        return false;
                    }
                }).build();

        Log.d("DEBUG", "initDrawer ====> " + logged);
        // The starting Parcels screen is not added to the back stack, so it stays underneath every
        // screen opened from the drawer.
        if ( logged == true )
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new Parcels()).commit();

    }

    /**
     * Rejects locally when it can, so no network call is made. Example: ID "42" with token "0"
     * goes straight to Login, while ID "42", a non-empty token and a connection start the server
     * check.
     */
    public void checkLogin () {

        Log.d("DEBUG", "---------------------------------------------------------------");
        Log.d("DEBUG", "> CheckLogin");
        Log.d("DEBUG", "---------------------------------------------------------------");

        Connection connection = new Connection(MainActivity.this);

        Log.d("DEBUG", "USER-ID: " + auth.getID());

        // Reset before any branch, so the flag reads false until a check or login succeeds.
        logged = false;

        // An ID or token that is empty or "0", or no connection, opens Login with request code 1.
        if (
                (auth.getID().equals("0") || auth.getID().equals("")) ||
                (auth.getToken().equals("") || auth.getToken().equals("0")) ||
                (!connection.connected())
        ) {

            Intent intent = new Intent(MainActivity.this, Login.class);
            startActivityForResult(intent, 1);
            return;
        }

        // The check runs off the main thread; its onPostExecute shows the drawer or opens Login.
        CheckLoginTask checkLoginTask = new CheckLoginTask();
        checkLoginTask.execute();

    }

    /**
     * Clears the stored session and waits for the next login (request code 1).
     */
    private void logout () {
        auth.logout();
        logged = false;
        startActivityForResult(new Intent(MainActivity.this, Login.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("DEBUG", "MAIN_ON_ACTIVITY_RESULT : " + resultCode + " Intent: " + data);


        // Only Login's answer (request code 1) is handled here: super hands a fragment's own
        // requests back to that fragment. A login that did not end with RESULT_OK closes the app.
        if (requestCode != 1) return;
        // For example, RESULT_OK sets logged true, copies the session into client and builds the
        // drawer; any other result code ends this activity.
        logged = resultCode == RESULT_OK;
        if (logged) {
            // ID and token are read from auth at this point, after Login has returned.
            client.setID(auth.getID()).setToken(auth.getToken());
            initDrawer();
        } else {
            finish();
        }

    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // init must come first: checkLogin reads auth, CheckLoginTask uses dialog, and
        // onActivityResult uses client.
        init();
        checkLogin();

    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected  void onStart () {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The logout entry starts the same logout as drawer item 7; every item, logout included, is
     * still passed to super, whose value is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.menu_action_logout:
                logout();
                break;

        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed () {

        // An open drawer closes first; otherwise back returns to the previous drawer screen, and
        // closes the app from the first one.
        if (drawer != null && drawer.isDrawerOpen())
            drawer.closeDrawer();
        else
            super.onBackPressed();

    }

    /**
     * An inner class, so it reads the activity's auth, dialog and client; AsyncTask runs
     * onPreExecute and onPostExecute on the main thread and doInBackground on a worker thread.
     */
    public class CheckLoginTask extends AsyncTask<Void,Void,Boolean> {

        /**
         * Holds the parsed server reply; checkLogin creates a new task for each check, since an
         * AsyncTask instance runs only once.
         */
        private JSONObject response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown before the request and hidden in onPostExecute, so it stays up for the whole
            // request.
            dialog.startLoading("Авторизация ...");

        }

        @Override
        protected void onPostExecute(Boolean data) {
            dialog.stopLoading();

            // doInBackground returns true or false on every path, never null, so this unboxing
            // cannot throw.
            logged = data;
            Log.d("DEBUG", "CHECK_LOGIN : LOGGED : " + logged);
            if (logged == true) {
                client.setID(auth.getID()).setToken(auth.getToken());
                initDrawer();
            } else {
                // A failed check, including a server error or malformed reply, sends the user to
                // Login with the same request code 1, so onActivityResult handles the answer.
                Intent intent = new Intent(MainActivity.this, Login.class);
                startActivityForResult(intent, 1);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // This local Client shadows the activity's field; the credentials travel in the POST
            // body below.
            Client   client = new Client();
            HashMap<String, String> post = new HashMap<String, String>();

            post.put("UserID", auth.getID());
            post.put("Token", auth.getToken());

            // A null reply is handled below as a failed check, the same as one with an Error key.
            response = client.postJSON("Auth/check", post);
            Log.d("DEBUG", String.valueOf(response));

            Boolean result = false;

            // Example replies: {"Error":...} gives false; {"Result":{"User":{},"Check":"OK"}}
            // gives true; {"Result":{"Check":"OK"}} throws at the User lookup, the exception is
            // caught and the result stays false; a reply with neither key also gives false.
            if (response == null || response.has("Error")) {
                return result;
            } else {
                try {
                    if (response.has("Result")) {
                        JSONObject responseObject = response.getJSONObject("Result");

                        // Throws if the response carries no user object
                        responseObject.getJSONObject("User");
                        String     status = responseObject.getString("Check");

                        // Exact, case-sensitive match, so "ok" or "OK " counts as a failed check.
                        if (status.equals("OK")) result = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return result;

        }

    }

}
