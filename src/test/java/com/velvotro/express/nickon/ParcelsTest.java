/*
 * Checks the parcel tabs, the add, edit and delete flows and the parcel info screen end to end,
 * and holds the static helpers that ParcelFormTest imports. rows() is the core helper: it lays a
 * tab's RecyclerView out at a fixed width and a given height, then keys each bound row by its
 * "#id" text, so a test sees only the rows that fit the window. Forms are reached by clicking on
 * the tab screen and picked up with follow(). After a form finishes, tests call back() before
 * reading the tabs again.
 */
package com.velvotro.express.nickon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Activities.Parcels.AddParcel;
import com.velvotro.express.nickon.Fragments.ParcelsStatus;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class ParcelsTest extends AppHarness {

    /**
     * Reads through the fragment's view, so it only works once the tab fragment has created that
     * view.
     */
    private static RecyclerView list(ParcelsStatus tab) {
        return (RecyclerView) tab.getView().findViewById(R.id.parcels_list);
    }

    /** Lays the tab's list out in a window of the given height; its shown rows by their "#id". */
    static Map<String, View> rows(ParcelsStatus tab, int height) {
        RecyclerView rv = list(tab);
        layout(rv, height);
        layout(rv, height); // binds what the first pass loaded
        Map<String, View> rows = new LinkedHashMap<>();
        for (int k = 0; k < rv.getChildCount(); k++)
            rows.put(text(rv.getChildAt(k), R.id.id), rv.getChildAt(k));
        return rows;
    }

    /**
     * The width is fixed at 1080 px; only the height varies between tests.
     */
    private static void layout(View v, int height) {
        layOut(v, 1080, height);
        idle();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Every text shown under a view. */
    static String screen(View v) {
        StringBuilder sb = new StringBuilder();
        for (String text : texts(v)) sb.append(text).append('|');
        return sb.toString();
    }

    @Test
    public void eachTabListsItsStatusAndScrollingLoadsTheNextPage() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        // Tabs 1-8 (ON_WAREHOUSE .. DELIVERED): top-level parcels only, the archived one left out.
        String[] expected = {"[#201, #202, #203, #204, #207]", "[#301]", "[#401]", "[#501]",
                "[#601, #602, #603, #604]", "[#701]", "[#801]", "[#901, #902]"};
        // Tabs 1 to 8 are compared as sorted sets, so screen order does not matter. The sort is by
        // string, which is why "#207" follows "#204".
        for (int i = 1; i < 9; i++) {
            assertEquals(expected[i - 1], new TreeSet<>(rows(tab(main, i), 1920).keySet()).toString());
        }
        ParcelsStatus waiting = tab(main, 0);
        // In a 900-px window, tab 0 shows only part of its first page, while the adapter already
        // holds 10 rows.
        Map<String, View> shown = rows(waiting, 900);
        for (View row : shown.values()) assertTrue(text(row, R.id.status).startsWith(main.getString(R.string.label_parcel_waiting_status)));
        assertEquals(10, list(waiting).getAdapter().getItemCount());
        // Two scrolls of 5000 px, each followed by a relayout, bring the end of the list into
        // view. The item count going from 10 to 12 shows that reaching the end loaded a second
        // page of two rows, #111 and #112.
        list(waiting).scrollBy(0, 5000);
        idle();
        rows(waiting, 900);
        list(waiting).scrollBy(0, 5000);
        idle();
        shown = rows(waiting, 900);
        assertTrue(shown.containsKey("#111") && shown.containsKey("#112"));
        assertEquals(12, list(waiting).getAdapter().getItemCount());
        assertEquals(View.GONE, waiting.getView().findViewById(R.id.empty_message).getVisibility());

        // A user with no waiting parcels gets no rows and sees the empty message instead, while a
        // filled tab keeps that message hidden.
        ParcelsStatus empty = tab(signedIn(OLGA_ID, OLGA_TOKEN), 0);
        assertTrue(rows(empty, 1920).isEmpty());
        assertEquals(View.VISIBLE, empty.getView().findViewById(R.id.empty_message).getVisibility());
    }

    /** Picks item pos of a drop-down field as its list does: the label goes in, the listener hears the position. */
    static void choose(Activity a, int id, int pos) {
        AutoCompleteTextView field = (AutoCompleteTextView) a.findViewById(id);
        field.setText(field.getAdapter().getItem(pos).toString(), false);
        field.getOnItemClickListener().onItemClick(null, null, pos, pos);
        idle();
    }

    static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * The add button sits on the waiting tab (tab 0); the form it starts is picked up with
     * follow().
     */
    static AddParcel newForm(MainActivity main) {
        tab(main, 0).getView().findViewById(R.id.add_parcel).performClick();
        return (AddParcel) follow(main);
    }

    /** The form that the tabs started closes: the system hands back its result and the tabs' screen. */
    static void back(MainActivity main, Activity form) {
        shadowOf(main).receiveResult(form.getIntent(), Activity.RESULT_CANCELED, null);
        toFront(main);
    }

    @Test
    public void addedSendAsIsParcelOpensItsDeclarationAndIsListedWaiting() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        AddParcel form = newForm(main);
        tasksOnWorkerThreads();
        // The counter is set up before send-as-is is clicked, since the assertion right after that
        // click is about the address list.
        AtomicInteger offMain = offMainThread(form, R.id.address);
        choose(form, R.id.warehouse, 0);
        type(form, R.id.parcel_name, "Настольная лампа");
        type(form, R.id.incoming_track, "TRK-NEW-0001");
        type(form, R.id.shop, "ikea.com");
        click(form, R.id.send_as_is);
        assertEquals("the address list changes on the main thread only", 0, offMain.get());
        choose(form, R.id.address, 0);
        choose(form, R.id.rate, 0);
        click(form, R.id.reg_button);
        // Registering a send-as-is parcel starts its declaration screen with the new ParcelID and
        // finishes the form. The expected "904" depends on the parcels the service starts with.
        Activity declaration = follow(form);
        assertEquals("904", declaration.getIntent().getStringExtra("ParcelID"));
        assertEquals(View.VISIBLE, declaration.findViewById(R.id.add_product).getVisibility());
        assertTrue(form.isFinishing());
        back(main, form);
        // The 2600-px window lets the new row appear alongside the existing waiting rows. Clicking
        // it opens the info screen, whose cards should show the MF label and the chosen rate.
        View row = rows(tab(main, 0), 2600).get("#904");
        assertEquals("Настольная лампа", text(row, R.id.title));
        row.performClick();
        String shown = screen(follow(main).findViewById(R.id.general_card).getRootView());
        assertTrue(shown, shown.contains(main.getString(R.string.label_mf_parcel)) && shown.contains("DHL Express"));
    }

    @Test
    public void editingAWaitingParcelStartsPrefilledAndSaves() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        // #103 is a send-as-is parcel, so its edit form opens with every field, the checked box,
        // the address and the rate already filled.
        menu(rows(tab(main, 0), 1920).get("#103"), R.string.menu_edit);
        AddParcel form = (AddParcel) follow(main);
        assertEquals(main.getString(R.string.spinner_warehouse_usa) + "|Пальто|9400111899223817485001|macys.com",
                text(form, R.id.warehouse) + "|" + text(form, R.id.parcel_name) + "|" + text(form, R.id.incoming_track) + "|" + text(form, R.id.shop));
        assertEquals(3, ((AutoCompleteTextView) form.findViewById(R.id.warehouse)).getAdapter().getCount());   // all, not the one shown
        assertTrue(((CheckBox) form.findViewById(R.id.send_as_is)).isChecked());
        assertTrue(text(form, R.id.address).startsWith("Петров Иван"));
        assertEquals("DHL Express", text(form, R.id.rate));
        type(form, R.id.parcel_name, "Пальто шерстяное");
        // After saving and back(), the waiting tab shows the new name for #103.
        click(form, R.id.reg_button);
        assertTrue(form.isFinishing());
        back(main, form);
        assertEquals("Пальто шерстяное", text(rows(tab(main, 0), 1920).get("#103"), R.id.title));
    }

    @Test
    public void deletingAWaitingParcelAsksThenDropsIt() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        ParcelsStatus waiting = tab(main, 0);
        // Delete first asks for confirmation; only after answerYes does the relaid list lose #105,
        // while #104 stays.
        menu(rows(waiting, 1920).get("#105"), R.string.menu_delete);
        assertEquals(main.getString(R.string.modal_delete_message), dialogText());
        answerYes();
        Map<String, View> shown = rows(waiting, 2600);
        assertTrue(shown.containsKey("#104") && !shown.containsKey("#105"));
    }

    @Test
    public void parcelInfoShowsItsCardsChildrenAndOpensTheOutgoingTrack() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        // #801 on tab 7 has no parts, so its child card is hidden. Its delivery card shows the
        // rate and the outgoing track, and its details card shows the cost.
        rows(tab(main, 7), 1920).get("#801").performClick();
        Activity sent = follow(main);
        assertTrue(screen(sent.findViewById(R.id.general_card)).contains("Смарт-часы"));
        String delivery = screen(sent.findViewById(R.id.delivery_card));
        assertTrue(delivery, delivery.contains("DHL Express") && delivery.contains("EA123456789US"));
        assertTrue(screen(sent.findViewById(R.id.delivery_details_card)).contains("32.50 $"));
        assertEquals(View.GONE, sent.findViewById(R.id.child_card).getVisibility());
        // Clicking the cell that holds the outgoing track starts an ACTION_VIEW intent with that
        // track in its data. getNextStartedActivity reads the intent Robolectric recorded, without
        // running any browser.
        for (TextView cell : all(sent.findViewById(R.id.delivery_table), TextView.class))
            if (cell.getText().toString().equals("EA123456789US")) cell.performClick();
        Intent browser = shadowOf(sent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("EA123456789US"));

        // #204 on tab 1 is a merged parcel: its child list shows each part's name and track, and
        // clicking the first part opens that part's own info screen.
        rows(tab(main, 1), 1920).get("#204").performClick();
        Activity merged = follow(main);
        ListView children = (ListView) merged.findViewById(R.id.child_list);
        // The ListView gets a 1000-px layout so its rows exist before they are read and clicked.
        layout(children, 1000);
        assertEquals("Куртка|1Z999AA10123456792|Шарф|9400111899223817485010|", screen(children));
        children.performItemClick(children.getChildAt(0), 0, 0);
        assertTrue(screen(follow(merged).findViewById(R.id.general_card)).contains("Куртка"));
    }
}
