// Stand-in for the form validation library the app was written against (not served by any
// registry here): shows a failed rule's message as the field's error popup.
package eu.inmite.android.lib.validations.form.callback;

import android.content.Context;
import android.widget.TextView;

public class SimpleErrorPopupCallback {

    private final Context context;

    public SimpleErrorPopupCallback(Context context) {
        this.context = context;
    }

    public void validationFailed(TextView field, int messageId) {
        field.requestFocus();
        field.setError(context.getString(messageId));
    }
}
