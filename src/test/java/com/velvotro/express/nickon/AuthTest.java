/*
 * Checks sign-in against the stub service. A stored session is checked when MainActivity starts,
 * and a stale token or no network sends the user to Login. Login and Reg check their forms before
 * any request, and logout clears the stored session. Tests move between screens by following the
 * intent a screen started and by handing results back with receiveResult, as the system would.
 * Since a request shows a dialog, the absence of any dialog proves a form rule stopped it. The
 * Parcels fragment with its nine tabs stands for the signed-in main screen.
 */
package com.velvotro.express.nickon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.velvotro.express.nickon.Activities.Auth.Login;
import com.velvotro.express.nickon.Activities.Auth.Reg;
import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Fragments.Parcels;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AuthTest extends AppHarness {

    /**
     * Credentials of the seeded user behind IVAN_ID and IVAN_TOKEN; logging in with them must
     * store that id.
     */
    private static final String IVAN_EMAIL = "ivan.petrov@example.com", IVAN_PASS = "parol123";

    // ---- sign-in, registration and logout -----------------------------------------------------

    @Test
    public void storedSessionOpensDrawerWithParcelsTabs() {
        // The stored balance is what the drawer shows, with " $" after it.
        storeSession(IVAN_ID, IVAN_TOKEN, "500.00");
        MainActivity main = launch(MainActivity.class);

        // No screen was started, so the stored token passed the service's check.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertParcelsShown(main);
        ListView list = drawerList(main);
        String items = "";
        // The texts of all drawer items are joined into one string, so each label can be found
        // with contains wherever it sits.
        for (int i = 0; i < list.getAdapter().getCount(); i++) items += texts(list.getAdapter().getView(i, null, list));
        for (int label : new int[]{R.string.drawer_parcels, R.string.drawer_archive, R.string.drawer_address,
                R.string.drawer_billing, R.string.drawer_news, R.string.menu_item_logout}) {
            assertTrue(items, items.contains(text(label)));
        }
        assertTrue(items, items.contains("500.00 $"));
    }

    @Test
    public void staleTokenOpensLogin() {
        // The id is known but the token is not, so the check fails.
        storeSession(IVAN_ID, "tok-stale", "500.00");
        MainActivity main = launch(MainActivity.class);

        assertLoginStarted(main);
        assertFalse(MainActivity.logged);
        // Nothing of the signed-in screen is put in place.
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof Parcels);
    }

    @Test
    public void loginStoresSessionAndReturnsToParcels() {
        MainActivity main = launch(MainActivity.class);
        Login login = (Login) follow(main);

        // submit fills both fields, clicks and idles, so the request's result has already run.
        submit(login, R.id.login_button, IVAN_EMAIL, IVAN_PASS);

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(IVAN_ID, session().getString("id", ""));
        assertEquals(IVAN_EMAIL, session().getString("email", ""));
        assertEquals("500.00", session().getString("balance", ""));
        // The default of getString is the seeded token, so a missing token fails this check just
        // as a reused one does: login must store a fresh token.
        assertNotEquals(IVAN_TOKEN, session().getString("token", IVAN_TOKEN));

        // Login's result is handed to main as the system does when Login closes.
        shadowOf(main).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        idle();
        assertParcelsShown(main);
        assertNull("no second Login waits under this one", shadowOf(main).getNextStartedActivity());

        // The stored session passes the service's check on the next start.
        assertNull(shadowOf(launch(MainActivity.class)).getNextStartedActivity());
    }

    @Test
    public void registerFromLoginLandsInMainWithNewSession() {
        MainActivity main = launch(MainActivity.class);
        Login login = (Login) follow(main);
        // Reg is opened from Login's button and followed from it.
        login.findViewById(R.id.reg_button).performClick();
        Reg reg = (Reg) follow(login);

        ((TextView) reg.findViewById(R.id.re_password)).setText("secret");
        // re_password is filled first because submit fills only email and password.
        submit(reg, R.id.reg_button, "anna@example.com", "secret");

        assertTrue(reg.isFinishing());
        // Reg starts MainActivity itself instead of returning to Login, and the test follows that
        // start.
        MainActivity landed = (MainActivity) follow(reg);
        assertNull(shadowOf(landed).getNextStartedActivity());
        assertParcelsShown(landed);
        // The stub service gives the new account id 5.
        assertEquals("5", session().getString("id", ""));
        assertEquals("anna@example.com", session().getString("email", ""));
    }

    @Test
    public void logoutFromDrawerItemClearsSessionAndOpensLogin() {
        storeSession(IVAN_ID, IVAN_TOKEN, "500.00");
        MainActivity main = launch(MainActivity.class);
        // Another drawer screen is in front first, so the test shows that the later login replaces
        // it with Parcels.
        drawer(main, R.string.drawer_address);

        drawer(main, R.string.menu_item_logout);

        // Logout empties the whole preferences file, not only the token.
        assertTrue(session().getAll().isEmpty());
        assertFalse(MainActivity.logged);
        Login login = (Login) follow(main);
        // Another user logs in: the app shows the Parcels of that user, not the screen left behind.
        submit(login, R.id.login_button, "olga.smirnova@example.com", "parol456");
        // Login's own result code is passed on, so main reacts to what Login actually set.
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        idle();
        assertParcelsShown(main);
        // auth now holds the other user's id.
        assertEquals(OLGA_ID, MainActivity.auth.getID());
    }

    @Test
    public void loginLeftWithoutSigningInClosesTheApp() {
        MainActivity main = launch(MainActivity.class);
        Login login = (Login) follow(main);

        // RESULT_CANCELED stands for leaving Login without signing in.
        shadowOf(main).receiveResult(login.getIntent(), Activity.RESULT_CANCELED, null);
        idle();

        assertTrue(main.isFinishing());
        // The drawer is never built, so the window holds no ListView.
        assertTrue(all(main.getWindow().getDecorView(), ListView.class).isEmpty());
    }

    @Test
    public void sessionCheckRunsWhileTheScreenIsUp() throws Exception {
        storeSession(IVAN_ID, IVAN_TOKEN, "500.00");
        // The check's request waits, as on a slow network, until the test lets it go.
        CountDownLatch answer = new CountDownLatch(1);
        List<Thread> requests = new ArrayList<>();
        // Each AsyncTask's work runs on a new thread that first waits on the latch, so the check's
        // answer is held back as on a slow network.
        ShadowPausedAsyncTask.overrideExecutor(work -> {
            Thread request = new Thread(() -> {
                try {
                    // The wait is bounded at two seconds, so the request still runs if the latch
                    // is never counted down.
                    answer.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                work.run();
            });
            requests.add(request);
            request.start();
        });

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the answer held, the check's progress dialog is what shows.
        assertEquals("Авторизация ...", dialogText());
        assertFalse("no answer yet", MainActivity.logged);

        answer.countDown();
        // Joining every request thread makes sure their results are posted before idle runs them.
        for (Thread request : requests) request.join();
        idle();
        assertParcelsShown(main);
    }

    @Test
    public void backReturnsToThePreviousDrawerScreenThenCloses() {
        MainActivity main = signedIn(IVAN_ID, IVAN_TOKEN);
        drawer(main, R.string.drawer_archive);

        // The first back press goes from Archive to the Parcels screen that was there before,
        // instead of closing.
        main.onBackPressed();
        idle();
        assertFalse(main.isFinishing());
        assertParcelsShown(main);

        main.onBackPressed();
        // The second back press, with Parcels in front, closes the app.
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutFromMenuClearsSessionAndOpensLogin() {
        storeSession(IVAN_ID, IVAN_TOKEN, "500.00");
        MainActivity main = launch(MainActivity.class);

        ShadowLooper.runUiThreadTasksIncludingDelayedTasks(); // the toolbar fills its menu on a later frame
        // toolbar is read straight from the activity's field.
        Menu menu = main.toolbar.getMenu();
        assertEquals(text(R.string.menu_item_logout), menu.findItem(R.id.menu_action_logout).getTitle().toString());
        // The logout entry is fired by its id, as a tap on it would be.
        menu.performIdentifierAction(R.id.menu_action_logout, 0);
        idle();

        assertTrue(session().getAll().isEmpty());
        assertLoginStarted(main);
    }

    // ---- the rules they rest on ---------------------------------------------------------------

    @Test
    public void formRulesStopTheRequestWithTheFieldMessage() {
        // Each case is an email, a password, the field expected to show the error, and the id of
        // the error string.
        Object[][] cases = {
                {"", IVAN_PASS, R.id.email, R.string.error_email_empty},
                {"ivan.petrov@example", IVAN_PASS, R.id.email, R.string.error_email_invalid},
                {IVAN_EMAIL, "", R.id.password, R.string.error_password_empty},
                {IVAN_EMAIL, "abc", R.id.password, R.string.error_password_invalid},
        };
        // The same cases run on both forms, which use the same ids for the email and password
        // fields.
        for (Class<? extends Activity> screen : new Class[]{Login.class, Reg.class}) {
            Activity form = launch(screen);
            int button = screen == Login.class ? R.id.login_button : R.id.reg_button;
            for (Object[] c : cases) {
                submit(form, button, (String) c[0], (String) c[1]);
                TextView field = (TextView) form.findViewById((Integer) c[2]);
                // String.valueOf turns a missing error into "null", so a failure shows what the
                // field held.
                assertEquals(screen.getSimpleName() + " " + c[0] + "/" + c[1], text((Integer) c[3]), String.valueOf(field.getError()));
                // Clearing the error keeps each case from passing on the message of the case
                // before.
                field.setError(null);
            }
            // No dialog after all cases means none of them reached the service.
            assertNull("no request is sent", ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void loginErrorNumbersShowTheirMessages() {
        // Each case is an email, a password and the message of the service's answer.
        String[][] cases = {
                // a 4-character password passes the form and reaches the service
                {IVAN_EMAIL, "abcd", text(R.string.error_user_not_found)},
                {"new.user@example.com", "parol789", text(R.string.error_user_not_activated)},
                {"banned.user@example.com", "parol000", text(R.string.error_user_banned)},
        };
        Login login = launch(Login.class);
        for (String[] c : cases) {
            ((TextView) login.findViewById(R.id.email)).setText(c[0]);
            TextView password = (TextView) login.findViewById(R.id.password);
            password.setText(c[1]);
            // Enter in the password field submits like the button.
            password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            idle();
            // Each answer is shown under the login error title, and the email names the failing
            // case.
            assertEquals(c[0], text(R.string.error_login_title), lastDialog().getTitleView().getText().toString());
            assertEquals(c[0], c[2], dialogText());
            assertFalse(login.isFinishing());
        }
        // None of the failed logins stored anything.
        assertTrue(session().getAll().isEmpty());
    }

    @Test
    public void regAsksForTheSamePasswordTwice() {
        Reg reg = launch(Reg.class);
        TextView again = (TextView) reg.findViewById(R.id.re_password);
        // The value differs from "secret" only in case, so the comparison must be case-sensitive.
        again.setText("secreT");
        submit(reg, R.id.reg_button, "anna@example.com", "secret");

        assertEquals(text(R.string.error_password_mismatch), String.valueOf(again.getError()));
        assertNull("no request is sent", ShadowDialog.getLatestDialog());
    }

    @Test
    public void registeringAnExistingEmailShowsUserExists() {
        Reg reg = launch(Reg.class);
        ((TextView) reg.findViewById(R.id.re_password)).setText("secret");
        // The seeded user's email is already taken at the service.
        submit(reg, R.id.reg_button, IVAN_EMAIL, "secret");

        assertEquals(text(R.string.error_reg_title), lastDialog().getTitleView().getText().toString());
        assertEquals(text(R.string.error_user_exists), dialogText());
        assertFalse(reg.isFinishing());
        // Reg stays open and starts nothing.
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    @Test
    public void noConnectionOpensLoginAndStopsLoginAndReg() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetworkInfo returns null, which makes both checks in
        // Connection report false.
        shadowOf(manager).setActiveNetworkInfo(null);

        storeSession(IVAN_ID, IVAN_TOKEN, "500.00");
        // Even a stored session leads to Login when there is no network.
        assertLoginStarted(launch(MainActivity.class));

        Login login = launch(Login.class);
        submit(login, R.id.login_button, IVAN_EMAIL, IVAN_PASS);
        // Login shows the connection message and stays open.
        assertEquals(text(R.string.error_connection_message), dialogText());
        assertFalse(login.isFinishing());

        Reg reg = launch(Reg.class);
        submit(reg, R.id.reg_button, "anna@example.com", "secret");
        assertEquals(text(R.string.error_connection_message), dialogText());
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static String text(int id) {
        return context().getString(id);
    }

    private static SharedPreferences session() {
        // This is the same preferences file that the harness writes sessions to.
        return context().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    private static void submit(Activity form, int button, String email, String password) {
        ((TextView) form.findViewById(R.id.email)).setText(email);
        ((TextView) form.findViewById(R.id.password)).setText(password);
        form.findViewById(button).performClick();
        idle();
    }

    private static void assertLoginStarted(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Comparing class names keeps the failure readable: the actual value is null when nothing
        // was started.
        assertEquals(Login.class.getName(), next == null ? null : next.getComponent().getClassName());
    }

    private static void assertParcelsShown(MainActivity main) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(String.valueOf(shown), shown instanceof Parcels);
        ViewPager pager = (ViewPager) shown.getView();
        // Nine pages, one for each title in Parcels.
        assertEquals(9, pager.getAdapter().getCount());
        // Page 0 carries the first title, so the tabs come in the expected order.
        assertEquals(text(R.string.label_parcel_waiting_status), pager.getAdapter().getPageTitle(0));
    }
}
