/*
 * Robolectric tests that reach the billing and news lists through the main activity's drawer and
 * check what their rows show. Each test starts from a stored session and opens a screen by its
 * drawer item. It then lays the RecyclerView out at 1080x1920 so view holders are bound, and reads
 * row fields by adapter position. The billing cases cover a second page loaded on scroll, a reload
 * to the first page after the back stack, an empty history, an error answer, and an answer that
 * arrives after the screen was left. One case logs in through the login screen and reads the
 * balance on the drawer's billing item.
 */
package com.velvotro.express.nickon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvotro.express.nickon.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;


/** Billing history with the drawer's balance badge, and news, from the drawer. */
public class BillingNewsTest extends AppHarness {

    /** Clicks a drawer item and returns the list of the screen it shows, laid out. */
    private static RecyclerView open(MainActivity main, int item, int list) {
        drawer(main, item);
        // The explicit layout is what binds view holders; without it
        // findViewHolderForAdapterPosition finds nothing for the rows read afterwards.
        return layOut((RecyclerView) main.findViewById(list), 1080, 1920);
    }

    private static TextView field(RecyclerView rv, int position, int id) {
        // Only positions the layout has bound have a holder; any other position gives null here,
        // and the test then fails with a NullPointerException rather than an assertion message.
        return (TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void billingListsPaymentsAndPagesOnScroll() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        RecyclerView rv = open(main, R.string.drawer_billing, R.id.payments_list);
        // Ten rows means only the first page is in before any scroll.
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.empty_message).getVisibility());

        // newest first: payment 14 (IN 120.00), 12 (OUT 3.00, no description), 10 (OUT 5.00)
        assertEquals("+120.00$", field(rv, 0, R.id.amount).getText().toString());
        // Incoming amounts get a plus sign and green text; outgoing ones get a minus and red, as
        // row 4 checks below.
        assertEquals(Color.parseColor("#33CC33"), field(rv, 0, R.id.amount).getCurrentTextColor());
        assertEquals("Пополнение", field(rv, 0, R.id.direction).getText().toString());
        assertEquals("Пополнение баланса", field(rv, 0, R.id.description).getText().toString());
        assertEquals("2024-03-01 11:11:00", field(rv, 0, R.id.date).getText().toString());
        assertEquals("-5.00$", field(rv, 4, R.id.amount).getText().toString());
        assertEquals(Color.parseColor("#FF3300"), field(rv, 4, R.id.amount).getCurrentTextColor());
        assertEquals("Списание", field(rv, 4, R.id.direction).getText().toString());
        assertEquals("Платное хранение на складе", field(rv, 4, R.id.description).getText().toString());
        // A payment without a description shows this placeholder instead of an empty field.
        assertEquals("---", field(rv, 2, R.id.description).getText().toString());

        // Scrolling well past the last row asks for the next page, and idle lets that request
        // answer: 10 + 4 = 14 rows.
        rv.scrollBy(0, 20000);
        idle();
        assertEquals(14, rv.getAdapter().getItemCount());
        // Row 13 lies outside the laid-out window, so it is scrolled to and laid out again before
        // its holder is read.
        rv.scrollToPosition(13);
        layOut(rv, 1080, 1920);
        assertEquals("+300.00$", field(rv, 13, R.id.amount).getText().toString());
    }

    @Test
    public void billingShownAgainFromTheBackStackStartsAtItsFirstPage() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        RecyclerView rv = open(main, R.string.drawer_billing, R.id.payments_list);
        rv.scrollBy(0, 20000);
        idle();
        assertEquals(14, rv.getAdapter().getItemCount());   // the second page is the last
        drawer(main, R.string.drawer_news);

        // Back returns to billing; 10 rows rather than 14 show the list was loaded again from its
        // first page.
        main.onBackPressed();
        idle();
        rv = layOut((RecyclerView) main.findViewById(R.id.payments_list), 1080, 1920);
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("+120.00$", field(rv, 0, R.id.amount).getText().toString());
    }

    @Test
    public void billingLeftBeforeItsAnswerCameIsLeftQuietly() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        // Replacing the stored token makes the next history request answer with an error.
        storeSession(IVAN_ID, "expired-token", "500.00");   // the history will answer with an error
        List<Runnable> held = new ArrayList<>();
        // Tasks are queued in held instead of run, so the request's answer can come after the
        // screen is left.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        drawer(main, R.string.drawer_billing);

        main.onBackPressed();                                   // back to Parcels before the answer
        idle();
        // Running the held tasks delivers the error to a screen no longer shown; the check is that
        // this neither throws nor finishes the main activity.
        held.forEach(Runnable::run);
        idle();
        assertFalse(main.isFinishing());
    }

    @Test
    public void billingOfUserWithoutPaymentsShowsEmptyMessage() {
        MainActivity main = signedIn(OLGA_ID, OLGA_TOKEN);
        RecyclerView rv = open(main, R.string.drawer_billing, R.id.payments_list);
        // The OLGA_ID user has no payments, so the list is empty and the empty message shows.
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_message).getVisibility());
    }

    @Test
    public void billingErrorShowsItsMessage() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        storeSession(IVAN_ID, "expired-token", "500.00");   // the session ends while the app is open
        open(main, R.string.drawer_billing, R.id.payments_list);
        assertEquals("Ошибка", lastDialog().getTitleView().getText().toString());
        assertEquals("Требуется авторизация", dialogText());
    }

    @Test
    public void drawerBadgeShowsBalanceFromLogin() {
        MainActivity main = launch(MainActivity.class);
        // Before login the window holds no ListView, the drawer's list.
        assertTrue("no drawer before the login", all(main.getWindow().getDecorView(), ListView.class).isEmpty());
        Activity login = follow(main);
        ((TextView) login.findViewById(R.id.email)).setText("ivan.petrov@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("parol123");
        login.findViewById(R.id.login_button).performClick();
        idle();
        assertTrue(login.isFinishing());
        // Robolectric does not deliver the login's result by itself, so it is handed to the main
        // activity as the system would.
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();
        // The badge puts a space before the dollar sign, unlike the payment amounts.
        assertTrue(texts(drawerItem(main, R.string.drawer_billing)).contains("500.00 $"));
    }

    @Test
    public void newsListsSeededItems() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        RecyclerView rv = open(main, R.string.drawer_news, R.id.news_list);
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("Доставка в Беларусь", field(rv, 0, R.id.title).getText().toString());
        assertEquals("Новые правила таможни", field(rv, 1, R.id.title).getText().toString());
    }
}
