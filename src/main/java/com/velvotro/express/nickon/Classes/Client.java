/*
 * Sends requests to the service and returns each answer body as text or as a parsed JSON object.
 * Each URL is BASE_URL, then Version, a slash and the action. request adds User-Id and User-Token
 * headers once setID and setToken gave non-empty values, plus a fixed User-Agent. get and post
 * catch failures and return "", so getJSON and postJSON then fail to parse and return null, which
 * callers must treat as failure.
 */
package com.velvotro.express.nickon.Classes;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Client {

    /**
     * The last request and response, overwritten by every call on this instance.
     */
    private Request request;
    private Response response;
    private OkHttpClient client;
    private RequestBody post;
    private HashMap<String, String> params;
    private String ID = null;
    private String Token = null;
    // The service address; the system property "nickon.base_url" points runs and tests elsewhere.
    public static final String BASE_URL = System.getProperty("nickon.base_url", "http://m.parcelservice.example/");
    public static final String Version = "1.0";
    public static final String Agent = "polar.express.client:1.0";

    public Client() {

        client = null;
        post = null;

        client = new OkHttpClient.Builder()
                .build();

    }

    public Client setID(String ID)
    {
        this.ID = ID;
        return this;
    }

    public Client setToken(String Token)
    {
        this.Token = Token;
        return this;
    }

    public String getURL(String Action)
    {
        // Example: with Version "1.0" and action "Address/get?Page=2", the result is BASE_URL
        // followed by "1.0/Address/get?Page=2", so BASE_URL must end with a slash.
        return BASE_URL + Version + "/" + Action;
    }

    public String get(String Action) {

        String URL = "", Result = "";
        try {

            URL = getURL(Action);
            Result = request(URL, null);

            System.out.println("{GET} Result - " + Result);

        } catch (final Exception e) {

            System.out.println("{GET} Error - " + e.getMessage());

        }

        return Result;

    }

    public String post(String Action, HashMap<String, String> params) {

        String URL = "", Result = "";
        RequestBody body = null;
        FormBody.Builder data = new FormBody.Builder();

        // Each entry becomes one form field through toString, so params must not be null and
        // neither may any key or value; an empty map still gives a body, so the call stays a POST.
        Iterator it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry el = (Map.Entry)it.next();
            String key = el.getKey().toString();
            String value = el.getValue().toString();
            data.add(key, value);
            Log.d("DEBUG", "[POST] PARAM: " + key + " = " + value);
        }

        body = data.build();

        Log.d("DEBUG", "[POST] PARAMS: - " + data.toString());

        try {

            URL = getURL(Action);
            Result = request(URL, body);

            Log.d("DEBUG", "[POST] RESULT: " + Result);

        } catch (final Exception e) {

            System.out.println("{POST} Error - " + e.getMessage());

        }

        return Result;

    }

    /**
     * Returns null when the answer is not a JSON object, including the "" that post returns after
     * a failed request.
     */
    public JSONObject postJSON(String Action, HashMap<String, String> Params) {

        String Result = "";
        JSONObject JSONResult = null;

        try {

            Result = post(Action, Params);
            JSONResult = new JSONObject(Result);

        } catch (JSONException e) {

            System.out.println("{POST} JSON Error - " + e.getMessage());

        }

        return JSONResult;

    }

    /**
     * Like postJSON but for a GET: null when the answer is empty or not a JSON object.
     */
    public JSONObject getJSON(String Action) {

        String Result = "";
        JSONObject JSONResult = null;

        try {

            Result = get(Action);
            JSONResult = new JSONObject(Result);

        } catch (JSONException e) {

            System.out.println("{GET} JSON Error - " + e.getMessage());

        }

        return JSONResult;

    }

    /**
     * Sends one call and returns the body text, or "" after an IOException; a body is attached
     * only when requestBody is non-null, so get sends a GET and post a POST.
     */
    private String request(String Url, RequestBody requestBody)
    {
        Log.d("DEBUG","[REQUEST] URL: " + Url);
        String Result = "";

        try {

            Request.Builder builder = new Request.Builder();
            builder.url(Url);

            // An unset or empty ID or Token is left out rather than sent as an empty header.
            if (ID != null && !ID.equals(""))
                builder.header("User-Id", ID);

            if (Token != null && !Token.equals(""))
                builder.header("User-Token", Token);

            builder.header("User-Agent", Agent);

            if (requestBody != null)
                builder.post(requestBody);

            request = builder.build();
            // Only header names are logged so the session token stays out of the log
            Log.d("DEBUG","[REQUEST] HEADERS: " + request.headers().names());

            // execute blocks the calling thread until the answer arrives, which is why the
            // fragment calls these methods from AsyncTask background work.
            response = client.newCall(request).execute();

            // The body is returned whatever the HTTP status, so error answers reach the JSON
            // parsing too.
            Result = response.body().string();

        } catch (IOException e) {

            Log.d("DEBUG","[REQUEST] ERROR: " + e.getMessage());
            e.printStackTrace();

        }

        return Result;

    }

}
