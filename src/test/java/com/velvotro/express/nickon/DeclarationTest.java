/*
 * Robolectric tests of a parcel's declaration screen, which opens from a parcel row's menu and
 * lists products as rows of a TableLayout. Products are added, edited and deleted through a form
 * activity. Helpers find a row by its "#id" text in a parcel list laid out tall enough for every
 * row, follow the activity each action starts, type into the form by field order, and hand the
 * form's result back as the system would. The cases cover a parcel on the first tab, the total its
 * row shows afterwards, read-only screens from later tabs and the archive, required fields, and a
 * delete the service refuses.
 */
package com.velvotro.express.nickon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.velvotro.express.nickon.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A parcel's declaration, opened from its row menu, and its products. */
public class DeclarationTest extends AppHarness {

    /** The laid-out parcel list of a page. */
    private static View laidOut(View page) {
        // The 20000 pixel height lets every row of the list be laid out, since row() searches only
        // laid-out children.
        return layOut(page.findViewById(R.id.parcels_list), 1080, 20000);
    }

    /** The parcel row's card in a laid-out parcel list. */
    private static ViewGroup row(View list, String parcelId) {
        RecyclerView rv = (RecyclerView) list;
        for (int i = 0; i < rv.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rv.getChildAt(i);
            // Rows are matched by the text of their id field, which carries a leading "#".
            if (text(row, R.id.id).equals("#" + parcelId)) return row;
        }
        // An id that is not among the laid-out rows fails the test here.
        throw new AssertionError("no row #" + parcelId);
    }

    /** Row menu button -> "Декларация": the declaration screen the app opens. */
    private static Activity declaration(MainActivity main, View list, String parcelId) {
        menu(row(list, parcelId), R.string.menu_parcel_declaration);
        // follow gives the activity that the menu action started.
        return follow(main);
    }

    private static TableLayout table(Activity show) {
        return (TableLayout) show.findViewById(R.id.declaration);
    }

    /** Types into the product form: description, invoice, quantity, weight, price. */
    private static void type(Activity form, String... values) {
        int[] ids = {R.id.description, R.id.invoice, R.id.quantity, R.id.weight, R.id.price};
        // Values fill the fields in this order. Fewer values leave the later fields as they are,
        // which the edit case uses to keep weight and price; more than five would run past ids.
        for (int i = 0; i < values.length; i++) ((TextView) form.findViewById(ids[i])).setText(values[i]);
    }

    /** Presses the form's button; the form closes and the declaration gets it back as the system returns it. */
    private static void submit(Activity show, Activity form) {
        form.findViewById(R.id.add_button).performClick();
        idle();
        // The form must finish itself on success; its result is then passed on by hand because
        // Robolectric does not return it.
        assertTrue(form.isFinishing());
        shadowOf(show).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
    }

    /** Long-presses a product row and picks the context menu item with that title. */
    private static void contextItem(View row, String title) {
        row.performLongClick();
        idle();
        // Under Robolectric the context menu shows as an alert dialog whose list holds the item
        // titles.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Every entry with that title is clicked; an absent title clicks nothing and the test
            // goes on.
            if (items.getAdapter().getItem(i).toString().equals(title)) items.performItemClick(items.getChildAt(i), i, i);
        }
        idle();
    }

    @Test
    public void waitingParcelDeclarationAddEditDelete() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        Activity show = declaration(main, laidOut(tab(main, 0).getView()), "101");
        TableLayout table = table(show);
        // Parcel 101 is seeded with two products.
        assertEquals(2, table.getChildCount());
        assertEquals("Носки спортивные", text(table.getChildAt(1), R.id.title));
        assertEquals(View.GONE, show.findViewById(R.id.empty).getVisibility());

        show.findViewById(R.id.add_product).performClick();
        Activity form = follow(show);
        type(form, "Шапка вязаная", "INV-7", "2", "0.5", "10");
        submit(show, form);
        // The new product is appended as the third row, and its weight and price are shown with
        // units added.
        assertEquals(3, table.getChildCount());
        View added = table.getChildAt(2);
        assertEquals("Шапка вязаная|INV-7|2|0.5 кг|10 $", text(added, R.id.title) + "|" + text(added, R.id.invoice) + "|"
                + text(added, R.id.quantity) + "|" + text(added, R.id.weight) + "|" + text(added, R.id.price));

        // Tapping a product opens the same form filled with its values.
        added.performClick();
        form = follow(show);
        assertEquals("Шапка вязаная", text(form.getWindow().getDecorView(), R.id.description));
        assertEquals("2", text(form.getWindow().getDecorView(), R.id.quantity));
        // Only description, invoice and quantity are retyped, so weight and price keep what the
        // form showed.
        type(form, "Шапка вязаная", "INV-7", "3");
        submit(show, form);
        assertEquals("3", text(table.getChildAt(2), R.id.quantity));

        contextItem(table.getChildAt(1), "Удалить");
        assertEquals("Удалить товар из декларации?", dialogText());
        answerYes();
        assertEquals(2, table.getChildCount());
        // Deleting row 1 leaves the first seeded product and the added one, in their former order.
        assertEquals("Кроссовки мужские", text(table.getChildAt(0), R.id.title));
        assertEquals("Шапка вязаная", text(table.getChildAt(1), R.id.title));
    }

    @Test
    public void theRowShowsTheNewTotalWhenTheDeclarationCloses() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        Activity show = declaration(main, laidOut(tab(main, 0).getView()), "106");
        show.findViewById(R.id.add_product).performClick();
        Activity form = follow(show);
        type(form, "Шапка вязаная", "INV-7", "2", "0.5", "10");
        submit(show, form);
        // Finishing the declaration and bringing the main activity to the front makes the parcel
        // row show again.
        show.finish();
        toFront(main);
        // 20 $ and 1 kg equal the added product's quantity 2 times its price 10 and weight 0.5.
        assertEquals("20 $ / 1 kg", text(row(laidOut(tab(main, 0).getView()), "106"), R.id.declaration));
    }

    @Test
    public void readOnlyOutsideWaitingAndOnWarehouse() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        Activity open = declaration(main, laidOut(tab(main, 1).getView()), "201");
        // A parcel on tab 1 can still take products.
        assertEquals(View.VISIBLE, open.findViewById(R.id.add_product).getVisibility());

        Activity fromTab = declaration(main, laidOut(tab(main, 2).getView()), "301");
        drawer(main, R.string.drawer_archive);
        Activity fromArchive = declaration(main, laidOut(main.findViewById(R.id.frame_container)), "903");
        // From tab 2 and from the archive the add button is hidden, a tap starts no form, and a
        // long press opens no menu.
        for (Activity show : new Activity[] {fromTab, fromArchive}) {
            View row = table(show).getChildAt(0);
            assertEquals(View.GONE, show.findViewById(R.id.add_product).getVisibility());
            row.performClick();
            assertNull(shadowOf(show).getNextStartedActivity());
            row.performLongClick();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void emptyDeclarationAndRequiredFields() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        Activity show = declaration(main, laidOut(tab(main, 0).getView()), "104");
        // Parcel 104 has no products, so the empty text shows.
        assertEquals(0, table(show).getChildCount());
        assertEquals(View.VISIBLE, show.findViewById(R.id.empty).getVisibility());

        show.findViewById(R.id.add_product).performClick();
        Activity form = follow(show);
        int[] fields = {R.id.description, R.id.quantity, R.id.weight, R.id.price};
        String[] errors = {"Введите описание товара", "Введите количество", "Введите вес", "Введите цену"};
        // Invoice is the one unchecked field. Each pass types one more value: pass 0 types
        // nothing, so description fails. Pass 1 types description and an empty invoice, so
        // quantity fails. Pass 2 adds quantity "1", so weight fails, and pass 3 adds weight "0.3",
        // so price fails.
        String[] values = {"Книга", "", "1", "0.3", "15"};
        for (int i = 0; i < fields.length; i++) {
            type(form, java.util.Arrays.copyOf(values, i == 0 ? 0 : i + 1));
            form.findViewById(R.id.add_button).performClick();
            idle();
            // String.valueOf turns a missing error into "null", which fails the comparison.
            assertEquals(errors[i], String.valueOf(((TextView) form.findViewById(fields[i])).getError()));
            assertFalse(form.isFinishing());
        }
        type(form, values);
        // All five values, with invoice still empty, pass and add one row.
        submit(show, form);
        assertEquals(1, table(show).getChildCount());
        assertEquals(View.GONE, show.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void failedDeleteLeavesTheRows() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        Activity first = declaration(main, laidOut(tab(main, 0).getView()), "101");
        // A second declaration screen of parcel 101 is opened while the first stays open, so each
        // keeps the rows it loaded.
        Activity second = declaration(main, laidOut(tab(main, 0).getView()), "101");
        contextItem(table(first).getChildAt(1), "Удалить");
        answerYes();
        // The first delete succeeds and its row goes.
        assertEquals(1, table(first).getChildCount());

        // the same product again, from the screen opened before: the service no longer has it
        contextItem(table(second).getChildAt(1), "Удалить");
        answerYes();
        // The service refuses deleting the same product again, and the screen keeps both rows.
        assertEquals(2, table(second).getChildCount());
        assertEquals("Носки спортивные", text(table(second).getChildAt(1), R.id.title));
    }
}
