/*
 * Robolectric tests of the actions on parcel rows: merge and divide from the check boxes' panel,
 * send through a form with address and rate drop-downs, pay, confirm delivery and archive. Each
 * test works in one MainActivity, created by the first tab() call with IVAN_ID and IVAN_TOKEN or
 * by open() for another user. A list's rows are read as parcel ids from the row views' ids after
 * laying it out. Actions go through the row menu and a yes to its question. The tests then check
 * where the parcel is listed or which message the dialog shows. A Client call with the same user's
 * credentials changes parcels behind the app's back so that rows go stale.
 */
package com.velvotro.express.nickon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Classes.Client;
import com.velvotro.express.nickon.Fragments.Parcels;
import com.velvotro.express.nickon.Fragments.ParcelsStatus;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Merge/divide, send, pay, confirm and archive, from the Parcels tabs and the Archive screen. */
public class ParcelActionsTest extends AppHarness {

    /**
     * Pager positions of the Parcels tabs; in the seeded rows used here a parcel id begins with
     * its tab's position plus one, as 201 on ON_WAREHOUSE and 601 on TO_PAY.
     */
    private static final int ON_WAREHOUSE = 1, READY_TO_SEND = 2, TO_PAY = 5, PAID = 6, SENT = 7, DELIVERED = 8;

    /**
     * Null until open() or the first tab() call, which then uses IVAN_ID; a test for another user
     * must call open() before any tab().
     */
    private MainActivity main;

    private void open(String id, String token) {
        storeSession(id, token, "500.00");
        main = launch(MainActivity.class);
    }

    /** Swipes the pager to the tab and returns it once its first page is in. */
    private ParcelsStatus tab(int index) {
        if (main == null) open(IVAN_ID, IVAN_TOKEN);
        return tab(main, index);
    }

    private static RecyclerView laidOut(View screen, int listId) {
        return layOut((RecyclerView) screen.findViewById(listId), 1080, 1920);
    }

    /** Parcel ids of the rows shown, top down. */
    private static List<Integer> rows(View screen) {
        RecyclerView rv = laidOut(screen, R.id.parcels_list);
        List<Integer> ids = new ArrayList<>();
        // A row view's id is its parcel id, which is what the tests compare.
        for (int i = 0; i < rv.getChildCount(); i++) ids.add(rv.getChildAt(i).getId());
        return ids;
    }

    private static View row(Fragment screen, int id) {
        RecyclerView rv = laidOut(screen.getView(), R.id.parcels_list);
        for (int i = 0; i < rv.getChildCount(); i++) if (rv.getChildAt(i).getId() == id) return rv.getChildAt(i);
        throw new AssertionError("no row " + id + " in " + rows(screen.getView()));
    }

    /** What the merge panel offers: "none", the merge label, or "divide". */
    private static String panel(ParcelsStatus tab) {
        View v = tab.getView();
        // Four results: panel hidden, the merge label, the divide button, or "empty" when the
        // panel shows neither button.
        if (v.findViewById(R.id.mergePanel).getVisibility() != View.VISIBLE) return "none";
        if (v.findViewById(R.id.mergeButton).getVisibility() == View.VISIBLE) {
            return ((TextView) v.findViewById(R.id.mergeLabel)).getText().toString();
        }
        return v.findViewById(R.id.divideButton).getVisibility() == View.VISIBLE ? "divide" : "empty";
    }

    private static void check(ParcelsStatus tab, int id) {
        // A click toggles the box, so checking a checked row clears it.
        find(row(tab, id), CheckBox.class).performClick();
    }

    /**
     * Taps a drop-down field and chooses the entry at that position of what it lists; gives how
     * many it lists. A device shows the list before the filtering that the tap starts has ended,
     * and Robolectric filters at once, so the list is read before the tap.
     */
    private static int pick(Activity screen, int spinnerId, int position) {
        AutoCompleteTextView spinner = (AutoCompleteTextView) screen.findViewById(spinnerId);
        ListAdapter listed = spinner.getAdapter();
        int count = listed.getCount();
        String item = listed.getItem(position).toString();
        tap(spinner);
        // setText with filtering off puts the chosen text in without starting another filter pass.
        spinner.setText(item, false);
        // The item listener is called directly with the position and a null parent and view, since
        // no popup row is tapped.
        spinner.getOnItemClickListener().onItemClick(null, null, position, 0);
        idle();
        return count;
    }

    /** The same user acting from another device. */
    private static void elsewhere(String action, String parcelId) {
        HashMap<String, String> post = new HashMap<>();
        post.put("ParcelID", parcelId);
        // Posts straight to the service with the same user's id and token, so the app's rows go
        // stale without being told.
        new Client().setID(IVAN_ID).setToken(IVAN_TOKEN).postJSON(action, post);
    }

    private Fragment screen() {
        // The fragment now in the main frame, which changes with each drawer item.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    // ---- merge and divide -----------------------------------------------------------------

    @Test
    public void mergingTwoMakesOneParentThatDividesBack() {
        ParcelsStatus tab = tab(ON_WAREHOUSE);
        check(tab, 201);
        check(tab, 202);
        assertEquals("Объединить (2)", panel(tab));
        tab.getView().findViewById(R.id.mergeButton).performClick();
        idle();
        // After the merge, 201 and 202 are gone, a new parent 904 is listed first, and no box is
        // left checked.
        assertEquals(Arrays.asList(904, 207, 204, 203), rows(tab.getView()));
        assertEquals("none", panel(tab));

        check(tab, 904);
        assertEquals("divide", panel(tab));
        tab.getView().findViewById(R.id.divideButton).performClick();
        idle();
        // Dividing 904 lists 201 and 202 again, after the rows that stayed.
        assertEquals(Arrays.asList(207, 204, 203, 202, 201), rows(tab.getView()));
    }

    @Test
    public void mergePanelFollowsTheCheckedRows() {
        ParcelsStatus tab = tab(ON_WAREHOUSE);
        assertEquals("none", panel(tab));
        check(tab, 201);
        // A single checked row that is not merged offers nothing.
        assertEquals("none", panel(tab));
        check(tab, 202);
        check(tab, 203);
        assertEquals("Объединить (3)", panel(tab));
        check(tab, 202);
        check(tab, 203);
        check(tab, 201);
        check(tab, 204);
        // With 202 and 203 cleared and 201 clicked again, only 204 is checked, and a lone 204
        // offers divide where a lone 201 offered nothing.
        assertEquals("divide", panel(tab));
        check(tab, 201);
        assertEquals("Объединить (2)", panel(tab));
    }

    @Test
    public void aCheckedRowScrolledAwayIsNoLongerMerged() {
        ParcelsStatus tab = tab(ON_WAREHOUSE);
        // A 300 pixel height lays out only the top rows, with 207 first.
        RecyclerView rv = layOut((RecyclerView) tab.getView().findViewById(R.id.parcels_list), 1080, 300);
        rv.setItemViewCacheSize(0);                       // a row scrolled away is used again for the next parcel
        assertEquals(207, rv.getChildAt(0).getId());
        find(rv.getChildAt(0), CheckBox.class).performClick();
        rv.scrollBy(0, 5000);
        layOut(rv, 1080, 300);
        // The bottom row now reuses a view and shows 201, the last parcel.
        find(rv.getChildAt(rv.getChildCount() - 1), CheckBox.class).performClick();
        assertEquals(201, rv.getChildAt(rv.getChildCount() - 1).getId());
        // Expecting "none" shows that 207's check went when its row left, and the reused view did
        // not pass it to 201.
        assertEquals("none", panel(tab));                 // 201 alone is checked
    }

    // ---- send -----------------------------------------------------------------------------

    @Test
    public void sentParcelLeavesTheWarehouseTab() {
        menu(row(tab(ON_WAREHOUSE), 201), R.string.menu_parcel_send);
        List<Runnable> held = new ArrayList<>();            // the address request waits until the list is watched
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // follow now gives the send screen, whose address request waits in held.
        Activity send = follow(main);
        // Counts changes to the address field made off the main thread; it is set up before any
        // answer arrives.
        AtomicInteger offMain = offMainThread(send, R.id.address);
        tasksOnWorkerThreads();
        // The held request runs on a worker thread, so its result must be posted back to the main
        // thread.
        held.forEach(AppHarness::onWorkerThread);
        idle();
        assertEquals("the address list changes on the main thread only", 0, offMain.get());
        // The rate field stays hidden until an address is picked.
        assertEquals(View.GONE, send.findViewById(R.id.rate).getVisibility());
        pick(send, R.id.address, 0);
        assertEquals(View.VISIBLE, send.findViewById(R.id.rate).getVisibility());
        pick(send, R.id.rate, 1);
        send.findViewById(R.id.btn_submit).performClick();
        answerYes();
        assertTrue(send.isFinishing());

        toFront(main);
        // The pager stays on the warehouse tab; 201 has left that tab and is listed on the
        // ready-to-send tab kept beside it.
        assertEquals(ON_WAREHOUSE, ((ViewPager) screen().getView()).getCurrentItem());   // the place stays
        assertFalse(rows(tab(ON_WAREHOUSE).getView()).contains(201));
        assertTrue(rows(tab(READY_TO_SEND).getView()).contains(201));   // the kept neighbour tab too
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")           // laid out as on a device: the address field takes the focus
    public void sendListsEveryAddressAndRateWhileTheAddressFieldHasTheFocus() {
        menu(row(tab(ON_WAREHOUSE), 202), R.string.menu_parcel_send);
        Activity send = follow(main);
        assertTrue(send.findViewById(R.id.address).hasFocus());
        // Twelve addresses and three rates are listed even though the focused address field could
        // filter them.
        assertEquals(12, pick(send, R.id.address, 0));
        assertEquals(3, pick(send, R.id.rate, 0));
        send.findViewById(R.id.btn_submit).performClick();
        answerYes();
        assertTrue(send.isFinishing());
    }

    @Test
    public void sendNeedsAddressRateAndDeclaration() {
        menu(row(tab(ON_WAREHOUSE), 203), R.string.menu_parcel_send);
        Activity send = follow(main);
        pick(send, R.id.address, 0);
        send.findViewById(R.id.btn_submit).performClick();
        // Without a rate, submit marks the rate field, and the dialog still shows the loading
        // text, so no question was asked.
        assertEquals(context().getString(R.string.error_send_rate_empty), ((TextView) send.findViewById(R.id.rate)).getError().toString());
        assertEquals(context().getString(R.string.modal_loading), dialogText());   // no question asked

        pick(send, R.id.rate, 0);
        pick(send, R.id.address, 6);                      // address 7, in a country no rate serves
        assertEquals(context().getString(R.string.error_rates_address_invalid), dialogText());
        // the rate picked for address 1 is not sent with address 7
        assertEquals("", ((TextView) send.findViewById(R.id.rate)).getText().toString());
        send.findViewById(R.id.btn_submit).performClick();
        assertEquals(context().getString(R.string.error_send_rate_empty), ((TextView) send.findViewById(R.id.rate)).getError().toString());
        assertEquals(context().getString(R.string.error_rates_address_invalid), dialogText());   // no question asked

        pick(send, R.id.address, 0);
        pick(send, R.id.rate, 0);
        send.findViewById(R.id.btn_submit).performClick();
        answerYes();
        // With both fields valid, the service refuses parcel 203 for its empty declaration, and
        // the form stays open.
        assertEquals(context().getString(R.string.error_send_declaration_empty), dialogText());
        assertFalse(send.isFinishing());
    }

    // ---- pay ------------------------------------------------------------------------------

    @Test
    public void payingTakesTheBalanceOrSaysItIsTooLow() {
        ParcelsStatus tab = tab(TO_PAY);
        menu(row(tab, 601), R.string.menu_parcel_pay);
        answerYes();
        // 601 leaves the To pay tab at once.
        assertEquals(Arrays.asList(604, 603, 602), rows(tab.getView()));
        drawer(main, R.string.drawer_parcels);                  // a kept neighbour tab is not reloaded
        assertTrue(rows(tab(PAID).getView()).contains(601));

        tab = tab(TO_PAY);
        menu(row(tab, 604), R.string.menu_parcel_pay);
        answerYes();
        // The balance left after paying 601 is too low for 604.
        assertEquals(context().getString(R.string.error_pay_balance), dialogText());

        drawer(main, R.string.drawer_billing);
        // The newest billing row is the 45.50 charge for parcel 601.
        List<String> billing = texts(laidOut(screen().getView(), R.id.payments_list).getChildAt(0));
        assertTrue(billing.toString(), billing.contains("-45.50$"));
        assertTrue(billing.toString(), billing.contains("Оплата доставки посылки #601"));
    }

    @Test
    public void payShowsWhyItCannotPay() {
        ParcelsStatus tab = tab(TO_PAY);
        menu(row(tab, 603), R.string.menu_parcel_pay);
        answerYes();
        // Parcel 603 has no price, so it cannot be paid.
        assertEquals(context().getString(R.string.error_pay_price_empty), dialogText());

        // Paying 602 from elsewhere leaves this tab's row stale, and the second payment is refused
        // as already paid.
        elsewhere("Parcels/pay", "602");
        menu(row(tab, 602), R.string.menu_parcel_pay);
        answerYes();
        assertEquals(context().getString(R.string.error_pay_already_paid), dialogText());
    }

    // ---- confirm and archive --------------------------------------------------------------

    @Test
    public void confirmedParcelMovesToDelivered() {
        ParcelsStatus tab = tab(SENT);
        menu(row(tab, 801), R.string.menu_parcel_delivery);
        // Confirming delivery asks first.
        assertEquals(context().getString(R.string.modal_confirm_message), dialogText());
        answerYes();
        // 801 was the only row on the Sent tab.
        assertEquals(Arrays.asList(), rows(tab.getView()));
        drawer(main, R.string.drawer_parcels);
        assertTrue(rows(tab(DELIVERED).getView()).contains(801));
    }

    @Test
    public void archivedParcelIsListedInArchiveWithReadOnlyDeclaration() {
        ParcelsStatus tab = tab(DELIVERED);
        menu(row(tab, 901), R.string.menu_parcel_archive);
        answerYes();
        // 902 is what stays on the Delivered tab.
        assertEquals(Arrays.asList(902), rows(tab.getView()));

        drawer(main, R.string.drawer_archive);
        View archive = screen().getView();
        // The archive holds the new 901 beside the seeded 903.
        assertTrue(rows(archive).containsAll(Arrays.asList(901, 903)));
        menu(row(screen(), 901), R.string.menu_parcel_declaration);
        Activity declaration = follow(main);
        assertTrue(texts(declaration.getWindow().getDecorView()).contains("Сумка кожаная"));
        // An archived parcel's declaration opens without the add button.
        assertEquals(View.GONE, declaration.findViewById(R.id.add_product).getVisibility());
    }

    @Test
    public void emptyArchiveSaysSo() {
        open(OLGA_ID, OLGA_TOKEN);
        drawer(main, R.string.drawer_archive);
        // The OLGA_ID user has no archived parcels.
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.empty_message).getVisibility());
    }

    @Test
    public void confirmAndArchiveOfStaleRowsShowTheirMessages() {
        // Both tabs load before the changes made elsewhere, so their rows show the old states.
        tab(SENT);
        ParcelsStatus delivered = tab(DELIVERED);
        elsewhere("Parcels/confirm", "801");
        elsewhere("Archive/add", "902");

        menu(row(delivered, 902), R.string.menu_parcel_archive);
        answerYes();
        // 902 was already archived elsewhere, so archiving its stale row is refused for its
        // status.
        assertEquals(context().getString(R.string.error_archive_parcel_status), dialogText());

        menu(row(tab(SENT), 801), R.string.menu_parcel_delivery);
        answerYes();
        // 801 was already confirmed elsewhere, so confirming it again is refused the same way.
        assertEquals(context().getString(R.string.error_confirm_parcel_status), dialogText());
    }
}
