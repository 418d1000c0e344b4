/*
 * Keeps the signed-in user's session as string values in the app-private "session" preferences
 * file. Each getter reads one key and falls back to "0" for the id, token, balance and parcels, or
 * "" for the name, email and login, when the key was never written. Each setter writes its key at
 * once and returns the same Auth so calls chain, and logout empties the file.
 */
package com.velvotro.express.nickon.Classes;

import android.content.Context;
import android.content.SharedPreferences;

public class Auth {

    private Context context;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private Dialog dialog;

    public Auth(Context context) {

        this.context = context;
        dialog = new Dialog(context);
        settings = this.context.getSharedPreferences("session", Context.MODE_PRIVATE);
        // One editor is made here and reused by every setter and by logout.
        editor = settings.edit();

    }

    public void logout() {
        // Removes every key, so afterwards getID and getToken give "0" and the text getters give
        // "".
        editor.clear();
        editor.apply();
        editor.commit();
    }

    public String getID() {

        return settings.getString("id", "0");

    }

    public String getName() {

        return settings.getString("name", "");

    }

    public String getToken() {

        return settings.getString("token", "0");

    }

    public String getEmail() {

        return settings.getString("email", "");

    }

    public String getBalance() {

        return settings.getString("balance", "0");

    }

    public String getParcels() {

        return settings.getString("parcels", "0");

    }

    public String getLogin() {

        return settings.getString("login", "");

    }

    /**
     * Values are stored exactly as given, with no format check; for example setID("5").setToken(t)
     * makes getID() return "5".
     */
    public Auth setID(String ID) {
        editor.putString("id", ID);
        editor.apply();
        editor.commit();
        return this;
    }

    public Auth setName(String Name) {
        editor.putString("name", Name);
        editor.apply();
        editor.commit();
        return this;
    }

    public Auth setToken(String Token) {
        editor.putString("token", Token);
        editor.apply();
        editor.commit();
        return this;
    }

    public Auth setEmail(String Email) {
        editor.putString("email", Email);
        editor.apply();
        editor.commit();
        return this;
    }

    public Auth setLogin(String Login) {
        editor.putString("login", Login);
        editor.apply();
        editor.commit();
        return this;
    }

    public Auth setBalance(String Balance) {
        editor.putString("balance", Balance);
        editor.apply();
        editor.commit();
        return this;
    }

    public Auth setParcels(String Parcels) {
        editor.putString("parcels", Parcels);
        editor.apply();
        editor.commit();
        return this;
    }

}
