/*
 * Drives the parcel form and the parcel screens from a signed-in user's tab screen, and checks the
 * messages the form shows for missing fields and the dialogs that service errors produce. The
 * helpers come by static import from ParcelsTest: newForm opens the form from the waiting tab, and
 * choose, type and click fill it in and press it. Each check then reads either a field's error or
 * the text of the open dialog. Every test signs in afresh and moves through the screens in the
 * order a user would.
 */
package com.velvotro.express.nickon;

import static com.velvotro.express.nickon.ParcelsTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Activities.Parcels.AddParcel;
import com.velvotro.express.nickon.Activities.Parcels.ShowParcel;
import com.velvotro.express.nickon.Fragments.ParcelsStatus;

import org.junit.Test;

/** The rules of the parcel form (AddParcel) and the error answers of the parcel screens. */
public class ParcelFormTest extends AppHarness {

    /**
     * Fills the four fields the form requires, with the warehouse at list position 0, so a test
     * only adds what it checks. The caller picks the track: a fresh one, or one the service
     * already holds for this user.
     */
    private static AddParcel filledForm(MainActivity main, String track) {
        AddParcel form = newForm(main);
        choose(form, R.id.warehouse, 0);
        type(form, R.id.parcel_name, "Лампа");
        type(form, R.id.incoming_track, track);
        type(form, R.id.shop, "ikea.com");
        return form;
    }

    /**
     * Reads the error set on a field's TextView. Null means the field shows no error, so comparing
     * against a message string also catches an error that never appeared.
     */
    private static String error(AddParcel form, int id) {
        CharSequence error = ((TextView) form.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void requiredFieldsAreCheckedInOrder() {
        // Each press shows the error of only the first empty field. Filling the fields one at a
        // time therefore walks the order warehouse, name, incoming track, shop.
        AddParcel form = newForm(signedIn(IVAN_ID, IVAN_TOKEN));
        click(form, R.id.reg_button);
        assertEquals(form.getString(R.string.error_warehouse_empty), error(form, R.id.warehouse));
        choose(form, R.id.warehouse, 2);
        click(form, R.id.reg_button);
        assertEquals(form.getString(R.string.error_parcel_name_empty), error(form, R.id.parcel_name));
        type(form, R.id.parcel_name, "Лампа");
        click(form, R.id.reg_button);
        assertEquals(form.getString(R.string.error_incoming_track_empty), error(form, R.id.incoming_track));
        type(form, R.id.incoming_track, "TRK-1");
        click(form, R.id.reg_button);
        assertEquals(form.getString(R.string.error_shop_empty), error(form, R.id.shop));
    }

    @Test
    public void sendAsIsNeedsAnAddressAndARateOfTheChosenWarehouse() {
        // With send-as-is checked, the form asks in turn for an address and then a rate, and each
        // complaint goes to a dialog rather than to a field.
        AddParcel form = filledForm(signedIn(IVAN_ID, IVAN_TOKEN), "TRK-2");
        click(form, R.id.send_as_is);
        click(form, R.id.reg_button);
        assertEquals(form.getString(R.string.error_address_empty), dialogText());
        choose(form, R.id.address, 0);
        click(form, R.id.reg_button);
        assertEquals(form.getString(R.string.error_rate_empty), dialogText());
        choose(form, R.id.rate, 0);
        // Switching to another warehouse hides the rate field and drops the rate already picked,
        // so the next press again reports the rate as empty.
        choose(form, R.id.warehouse, 1);
        assertEquals(View.GONE, form.findViewById(R.id.rate).getVisibility());
        click(form, R.id.reg_button);
        assertEquals(form.getString(R.string.error_rate_empty), dialogText());
    }

    @Test
    public void photoAndInvoiceServicesExcludeSendingAsIs() {
        // The send-as-is box stays disabled while either the photo or the invoice service is
        // checked, and it is enabled only once both are unchecked. Checking it then disables both
        // services and shows the address block; unchecking it undoes both.
        AddParcel form = newForm(signedIn(IVAN_ID, IVAN_TOKEN));
        CheckBox photo = (CheckBox) form.findViewById(R.id.make_photo);
        CheckBox invoice = (CheckBox) form.findViewById(R.id.check_invoice);
        CheckBox asIs = (CheckBox) form.findViewById(R.id.send_as_is);
        photo.performClick();
        invoice.performClick();
        assertFalse(asIs.isEnabled());
        photo.performClick();
        assertFalse(asIs.isEnabled());
        invoice.performClick();
        assertTrue(asIs.isEnabled());
        asIs.performClick();
        idle();
        assertFalse(photo.isEnabled() || invoice.isEnabled());
        assertEquals(View.VISIBLE, form.findViewById(R.id.address_block).getVisibility());
        asIs.performClick();
        assertTrue(photo.isEnabled() && invoice.isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.address_block).getVisibility());
    }

    @Test
    public void errorAnswersReachTheirMessages() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        String notFound = main.getString(R.string.error_parcel_not_found);
        // The form posts a track this user has already registered, and the service's refusal must
        // reach the user as the parcel-exists message.
        click(filledForm(main, "1Z999AA10123456784"), R.id.reg_button);
        assertEquals(main.getString(R.string.error_parcel_exists), dialogText());

        AddParcel form = filledForm(main, "TRK-3");
        click(form, R.id.send_as_is);
        // Choosing the address at position 6 is enough to bring up this dialog, before any press
        // of the register button.
        choose(form, R.id.address, 6);
        assertEquals(main.getString(R.string.error_rates_address_invalid), dialogText());

        // The parcel goes while its edit form is open.
        ParcelsStatus waiting = tab(main, 0);
        // The edit form of #104 is opened first and the parcel is then deleted from the list
        // behind it, so saving meets a parcel the service no longer has.
        menu(rows(waiting, 1920).get("#104"), R.string.menu_edit);
        AddParcel edit = (AddParcel) follow(main);
        menu(rows(waiting, 1920).get("#104"), R.string.menu_delete);
        answerYes();
        click(edit, R.id.reg_button);
        assertEquals(notFound, dialogText());

        // Opening the edit form (extras Edit=YES and ParcelID) or the info screen straight from an
        // intent that names the deleted id shows the same not-found message.
        launch(AddParcel.class, new Intent(context(), AddParcel.class).putExtra("Edit", "YES").putExtra("ParcelID", "104"));
        assertEquals(notFound, dialogText());
        launch(ShowParcel.class, new Intent(context(), ShowParcel.class).putExtra("ParcelID", "104"));
        assertEquals(notFound, dialogText());
    }
}
