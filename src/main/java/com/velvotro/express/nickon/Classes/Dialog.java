/*
 * Shows material-styled dialogs on the given context: a plain alert with an OK button, an error
 * alert built from a service answer, and an indeterminate loading dialog. startLoading keeps the
 * dialog it shows so that stopLoading can dismiss it, and each new startLoading replaces the kept
 * one.
 */
package com.velvotro.express.nickon.Classes;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velvotro.express.nickon.R;

import org.json.JSONObject;

public class Dialog {

    private Context context;
    private MaterialDialog loading;

    public Dialog(Context context)
    {
        this.context = context;
    }

    public void alert(String Title, String Message)
    {
        System.out.println(Title + "\n" + Message);
        new MaterialDialog.Builder(this.context)
                .title(Title)
                .content(Message)
                .neutralText(R.string.button_ok)
                .show();
    }

    /**
     * Shows the message of an answer's Error, or the generic text when the answer has none.
     */
    public void alertError(JSONObject response)
    {
        JSONObject error = response == null ? null : response.optJSONObject("Error");
        // Example: {"Error":{"Message":"Not found"}} shows "Not found"; a null answer or one with
        // no Error object shows the generic unknown-error text.
        alert(context.getString(R.string.error_title), error != null ? error.optString("Message") : context.getString(R.string.error_unknown));
    }

    public void startLoading(String Message)
    {
        loading = new MaterialDialog.Builder(this.context)
                .content(Message)
                .progress(true, 0)
                .show();
    }

    public void stopLoading()
    {
        // Dismisses only the dialog from the most recent startLoading on this instance.
        loading.dismiss();
    }

}
