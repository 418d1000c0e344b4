/*
 * Drives the address screens against the stub service that the harness resets before each test.
 * Each test signs a seeded user in, opens the list from the drawer, and then clicks, types and
 * picks from drop-downs as a user would. A list binds rows as children only after layOut gives it
 * a size, so the height passed to openAddresses decides how many rows can be read: 1920 holds a
 * whole first page, while 470 is used where only the first rows matter or the list is scrolled.
 * Every click that sends a request is followed by idle(), which runs its posted result.
 */
package com.velvotro.express.nickon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Classes.Client;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The address list (drawer Addresses), AddAddress with its geo lists, edit and delete. */
public class AddressTest extends AppHarness {

    /**
     * Row texts of the first two seeded addresses of the IVAN_ID user, in the form that row()
     * builds: receiver, place and street line joined by " | ".
     */
    private static final String IVAN_1 = "Петров Иван Сергеевич | Россия, Москва, 101000 | ул. Тверская-5-14";
    private static final String IVAN_2 = "Петров Иван Сергеевич | Россия, Санкт-Петербург, 191025 | Невский пр.-28-2-7";

    @Test
    public void listShowsTheSeededAddresses() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        RecyclerView list = openAddresses(main, 1920);
        // At 1920 pixels the whole first page is bound: ten rows, the same page size the paging
        // test starts from.
        assertEquals(10, list.getChildCount());
        assertEquals(IVAN_1, row(list, 0));
        assertEquals(IVAN_2, row(list, 1));
        assertEquals(View.GONE, main.findViewById(R.id.empty_message).getVisibility());
    }

    @Test
    public void plusButtonAddsAnAddressChosenThroughTheGeoLists() {
        // The OLGA_ID user starts with no addresses, so the new address is the only row
        // afterwards.
        MainActivity main = signedIn(OLGA_ID, OLGA_TOKEN);
        openAddresses(main, 1920);
        main.findViewById(R.id.add_address).performClick();
        Activity add = follow(main);
        // From here each AsyncTask runs its work on a thread of its own, so any list change made
        // during that work happens off the main thread and is counted below.
        tasksOnWorkerThreads();
        // The observers are registered before any choice, because they only count changes that
        // come after registration.
        AtomicInteger offMainRegions = offMainThread(add, R.id.region), offMainCities = offMainThread(add, R.id.city);
        choose(add, R.id.country, "Беларусь");
        // choose returns what the drop-down showed before the pick, so this checks that picking
        // the country filled its regions.
        assertEquals(asList("Минская область", "Гомельская область"), choose(add, R.id.region, "Минская область"));
        assertEquals(asList("Минск", "Борисов"), choose(add, R.id.city, "Борисов"));
        assertEquals("region and city lists change on the main thread only", 0, offMainRegions.get() + offMainCities.get());
        fill(add);
        add.findViewById(R.id.btn_submit).performClick();
        // idle runs the save's result, and the test expects the add screen to finish after it.
        idle();
        assertTrue(add.isFinishing());

        // Opening the drawer item again reloads the list, and the new row shows the values that
        // fill() typed.
        RecyclerView list = openAddresses(main, 1920);
        assertEquals(1, list.getChildCount());
        assertEquals("Смирнова Ольга Петровна | Беларусь, Борисов, 222120 | ул. Гагарина-3", row(list, 0));
        assertEquals(View.GONE, main.findViewById(R.id.empty_message).getVisibility());
    }

    @Test
    public void tappingARowOpensItPrefilledAndSavesTheChange() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        openAddresses(main, 1920).getChildAt(0).performClick();
        Activity edit = follow(main);
        // texts joins the values with single spaces in the order given, so this one string checks
        // eleven fields. The street, house and flat come as separate fields here, while the row
        // joins them with hyphens.
        assertEquals("Петров Иван Сергеевич ул. Тверская 5 14 101000 4510 Россия Москва Москва",
                texts(edit, R.id.second_name, R.id.first_name, R.id.third_name, R.id.street, R.id.house,
                        R.id.flat, R.id.zip, R.id.pass_series, R.id.country, R.id.region, R.id.city));
        // For the prefilled country, the region list already holds its four seeded entries before
        // any pick.
        assertEquals(4, open(edit, R.id.region).size());
        ((TextView) edit.findViewById(R.id.street)).setText("ул. Арбат");
        // Only the city and street change; the region stays as it was.
        choose(edit, R.id.city, "Зеленоград");
        edit.findViewById(R.id.btn_submit).performClick();
        idle();
        assertTrue(edit.isFinishing());

        // The list the user comes back to shows the change.
        shadowOf(main).receiveResult(edit.getIntent(), Activity.RESULT_CANCELED, null);
        idle();
        // The list is laid out again so the rows of the reload are bound; the street line keeps
        // the house and flat, giving "ул. Арбат-5-14".
        assertEquals("Петров Иван Сергеевич | Россия, Зеленоград, 101000 | ул. Арбат-5-14",
                row(layOut((RecyclerView) main.findViewById(R.id.address_list), 320, 1920), 0));
    }

    @Test
    public void contextMenuDeletesAnAddressAfterYes() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        RecyclerView list = openAddresses(main, 470);
        // A long press opens the row's context menu, and position 1 of that menu leads to the
        // delete question checked below.
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Удалить адрес?", shadowOf(question).getMessage().toString());
        // Confirming sends the delete, and idle runs its answer.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(IVAN_2, row(layOut(list, 320, 470), 0));
        // The list on screen and a fresh open from the drawer both start with the second address,
        // so the delete reached the service and was not only removed from the screen.
        assertEquals(IVAN_2, row(openAddresses(main, 470), 0));
    }

    // ---- the form's rules ---------------------------------------------------------------------

    @Test
    public void eachRequiredFieldStopsTheSaveWithItsMessage() {
        Activity add = addScreen(OLGA_ID, OLGA_TOKEN);
        // fields, messages and choices are parallel arrays. fields[i] must show messages[i], and
        // the last three fields are drop-downs filled from choices[i - 7].
        int[] fields = {R.id.second_name, R.id.first_name, R.id.third_name, R.id.street, R.id.house,
                R.id.zip, R.id.phone, R.id.country, R.id.region, R.id.city};
        String[] messages = {"Введите фамилию", "Введите имя", "Введите отчество", "Введите улицу",
                "Введите номер дома", "Введите индекс", "Введите телефон", "Выберите страну",
                "Выберите регион", "Выберите город"};
        String[] choices = {"Россия", "Москва", "Москва"};
        // Each pass submits with one more field filled, so the error has to move to the next field
        // in exactly this order. The order of the arrays is therefore the order in which the form
        // checks its fields.
        for (int i = 0; i < fields.length; i++) {
            add.findViewById(R.id.btn_submit).performClick();
            idle();
            TextView field = (TextView) add.findViewById(fields[i]);
            assertEquals(messages[i], String.valueOf(field.getError()));
            // Indexes 0 to 6 are text fields, where any value such as "1" will do. Indexes 7 to 9
            // are country, region and city, picked in that order because each list is filled from
            // the choice before it.
            if (i < 7) field.setText("1"); else choose(add, fields[i], choices[i - 7]);
        }
        // With all ten fields filled the save goes through and the screen closes.
        add.findViewById(R.id.btn_submit).performClick();
        idle();
        assertTrue(add.isFinishing());
    }

    @Test
    public void aNewCountryClearsTheRegionAndCityChosenBefore() {
        Activity add = addScreen(OLGA_ID, OLGA_TOKEN);
        choose(add, R.id.country, "Россия");
        choose(add, R.id.region, "Москва");
        choose(add, R.id.city, "Москва");
        // Choosing another country after a complete choice must reset the dependent lists.
        choose(add, R.id.country, "Казахстан");
        // The regions are now those of the new country, and the city list stays empty until a
        // region is picked.
        assertEquals(asList("Алматинская область", "Астана"), open(add, R.id.region));
        assertEquals(asList(), open(add, R.id.city));
        // Saved as it stands, the region and city of Россия are not posted with Казахстан: the
        // service refuses it, and the form stays open with its answer.
        fill(add);
        add.findViewById(R.id.btn_submit).performClick();
        idle();
        assertEquals("Неверный регион", dialogText());
        assertFalse(add.isFinishing());
        // A fresh list for the same user is empty, so the refused save stored nothing.
        assertEquals(0, openAddresses(signedIn(OLGA_ID, OLGA_TOKEN), 1920).getAdapter().getItemCount());
    }

    @Test
    public void anAddressDeletedElsewhereStaysListedWithTheAnswerAndOpensEmpty() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        RecyclerView list = openAddresses(main, 470);
        HashMap<String, String> post = new HashMap<>();
        post.put("AddressID", "1");
        // The delete goes straight to the service with the same session, so the list on screen
        // still shows the deleted address as its first row.
        new Client().setID(IVAN_ID).setToken(IVAN_TOKEN).postJSON("Address/delete", post);   // from another device

        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The app's own delete for that row then gets the service's not-found answer, shown in a
        // dialog.
        assertEquals("Адрес не найден", dialogText());
        // After the failed delete the test expects the row to stay in the list.
        assertEquals(IVAN_1, row(layOut(list, 320, 470), 0));

        list.getChildAt(0).performClick();
        Activity edit = follow(main);
        // Two empty fields give "" because texts adds a separator only once something has been
        // written.
        assertEquals("", texts(edit, R.id.second_name, R.id.street));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void anEmptyListShowsItsMessage() {
        MainActivity main = signedIn(OLGA_ID, OLGA_TOKEN);
        // The user with no data gets no rows and sees the empty message.
        assertEquals(0, openAddresses(main, 1920).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_message).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        RecyclerView list = openAddresses(signedIn(IVAN_ID, IVAN_TOKEN), 470);
        assertEquals(10, list.getAdapter().getItemCount());
        // Scrolling past the end of the first page of 10 asks for the next page, which brings the
        // total to 12.
        list.scrollBy(0, 5000);
        idle();
        assertEquals(12, list.getAdapter().getItemCount());
        // A second layout binds the rows of the grown adapter before the scroll to the bottom, so
        // the last child is the last address.
        layOut(list, 320, 470).scrollBy(0, 5000);
        assertEquals("Иванова Ольга Николаевна | Казахстан, Астана, 010000 | пр. Республики-33-77",
                row(list, list.getChildCount() - 1));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static Activity addScreen(String id, String token) {
        // The add screen is reached the way a user reaches it: sign in, open the list, press the
        // plus button, then follow the screen that was started.
        MainActivity main = signedIn(id, token);
        openAddresses(main, 1920);
        main.findViewById(R.id.add_address).performClick();
        return follow(main);
    }

    /** Clicks the drawer's Addresses item. */
    private static RecyclerView openAddresses(MainActivity main, int height) {
        // drawer clicks the item whose text matches the label and then idles, so the list's first
        // request has answered before the list is laid out.
        drawer(main, R.string.drawer_address);
        // A width of 320 and the given height lay the list out so that its rows exist as children.
        return layOut((RecyclerView) main.findViewById(R.id.address_list), 320, height);
    }

    private static String row(RecyclerView list, int i) {
        View r = list.getChildAt(i);
        // Each part is trimmed, so spaces around the view texts don't reach the compared string.
        return texts(r, R.id.receiver).trim() + " | " + texts(r, R.id.address_one).trim() + " | " + texts(r, R.id.address_two).trim();
    }

    private static String texts(Object screen, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            // Works on an activity or on a row view, since both offer findViewById.
            View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
            // The separator depends on whether anything has been written yet, so leading empty
            // values vanish: "" then "X" gives "X", but "A", "", "B" gives "A  B" with two spaces.
            s.append(s.length() == 0 ? "" : " ").append(((TextView) v).getText());
        }
        return s.toString();
    }

    /** Fills the required text fields as Ольга Смирнова would. */
    private static void fill(Activity a) {
        int[] ids = {R.id.second_name, R.id.first_name, R.id.third_name, R.id.street, R.id.house, R.id.zip, R.id.phone};
        // ids and values are parallel, and the saved row repeats these values, for example zip
        // 222120 and house 3.
        String[] values = {"Смирнова", "Ольга", "Петровна", "ул. Гагарина", "3", "222120", "+375 29 000-00-00"};
        for (int i = 0; i < ids.length; i++) ((TextView) a.findViewById(ids[i])).setText(values[i]);
    }

    /** Taps a spinner as a user does and gives the items its drop-down shows. */
    private static List<String> open(Activity a, int id) {
        AutoCompleteTextView s = (AutoCompleteTextView) a.findViewById(id);
        // The field is tapped rather than given text, so it reacts as it does to a user before its
        // adapter is read.
        tap(s);
        ListAdapter items = s.getAdapter();
        List<String> out = new ArrayList<>();
        // String.valueOf turns a null item into "null" instead of throwing.
        for (int i = 0; i < items.getCount(); i++) out.add(String.valueOf(items.getItem(i)));
        return out;
    }

    /** Picks an item from a spinner's drop-down; gives the items it showed. */
    private static List<String> choose(Activity a, int id, String label) {
        AutoCompleteTextView s = (AutoCompleteTextView) a.findViewById(id);
        List<String> shown = open(a, id);
        // The pick goes by position in the items the drop-down showed, so the label has to be one
        // of them.
        s.setListSelection(shown.indexOf(label));
        s.performCompletion();
        // idle runs what the pick starts, such as filling the next list.
        idle();
        return shown;
    }
}
