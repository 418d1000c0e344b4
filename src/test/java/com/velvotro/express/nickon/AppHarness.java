package com.velvotro.express.nickon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvotro.express.nickon.Activities.MainActivity;
import com.velvotro.express.nickon.Fragments.Parcels;
import com.velvotro.express.nickon.Fragments.ParcelsStatus;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import parcelservice.StubService;

/**
 * Shared ground of the app's tests: one stub service per test JVM, set back to its seed before
 * every test, with the app pointed at it, and the host's part of running screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /** The seeded main user and the one with no data (README, "The stub service and its seed data"). */
    protected static final String IVAN_ID = "1", IVAN_TOKEN = "tok-ivan-0001";
    protected static final String OLGA_ID = "2", OLGA_TOKEN = "tok-olga-0002";

    protected static StubService service;

    /** The controllers of the screens that launch() started, to drive them as the system does. */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @BeforeClass
    public static void startService() {
        if (service == null) {
            service = StubService.start(0);
            System.setProperty("nickon.base_url", service.baseUrl());
        }
    }

    @Before
    public void freshState() {
        service.reset();
        // A device runs AsyncTask work on a background thread; here it runs in place, and its
        // onPostExecute waits on the main looper like on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity.auth = null;
        MainActivity.logged = false;
        controllers.clear();
    }

    /** Runs each AsyncTask's work on a thread of its own, as a device does, and waits for it. */
    protected static void tasksOnWorkerThreads() {
        ShadowPausedAsyncTask.overrideExecutor(AppHarness::onWorkerThread);
    }

    protected static void onWorkerThread(Runnable work) {
        Thread worker = new Thread(work);
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Counts the changes that reach a drop-down field's list off the main thread. */
    protected static AtomicInteger offMainThread(Activity screen, int field) {
        AtomicInteger changes = new AtomicInteger();
        ((AutoCompleteTextView) screen.findViewById(field)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (Looper.myLooper() != Looper.getMainLooper()) changes.incrementAndGet();
            }

            @Override
            public void onInvalidated() {
                onChanged();
            }
        });
        return changes;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a session as a past login would have left it. */
    protected static void storeSession(String id, String token, String balance) {
        context().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString("id", id).putString("token", token).putString("balance", balance).commit();
    }

    /** MainActivity started with a stored session of that user. */
    protected static MainActivity signedIn(String id, String token) {
        storeSession(id, token, "0");
        return launch(MainActivity.class);
    }

    /** Swipes MainActivity's Parcels pager to tab i and gives its fragment. */
    protected static ParcelsStatus tab(MainActivity main, int i) {
        Parcels parcels = (Parcels) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        ((ViewPager) parcels.getView()).setCurrentItem(i, false);
        idle();
        for (Fragment f : parcels.getChildFragmentManager().getFragments())
            if (f instanceof ParcelsStatus && ((ParcelsStatus) f).getPosition() == i) return (ParcelsStatus) f;
        throw new AssertionError("no tab " + i);
    }

    /** Measures and lays a view out in a window of that size, which binds a list's rows. */
    protected static <T extends View> T layOut(T view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    /** Runs what the main looper holds, the posted results of the requests included. */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Taps a view as a finger does. */
    protected static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** A screen comes back to the front when the one that it started closes: the system stops it meanwhile and resumes it then. */
    protected static void toFront(Activity screen) {
        controllers.get(screen).pause().stop().restart().resume();
        idle();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(context(), type));
    }

    /** Opens the screen that the given one started last, as the system would. */
    protected static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("no screen was started from " + from);
        try {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static MaterialDialog lastDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof MaterialDialog)) throw new AssertionError("no dialog is shown");
        return (MaterialDialog) dialog;
    }

    /** The message of the last alert or question. */
    protected static String dialogText() {
        TextView content = lastDialog().getContentView();
        return content == null ? "" : content.getText().toString();
    }

    /** Answers the last question with its positive button. */
    protected static void answerYes() {
        lastDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Every view under root of that type, top down. */
    protected static <T> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** The first view under root of that type, or null. */
    protected static <T> T find(View root, Class<T> type) {
        List<T> found = all(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the visible text views under v, top down. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Opens a parcel row's menu and picks the entry with that label. */
    protected static void menu(View row, int label) {
        find(row, ImageButton.class).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        String wanted = context().getString(label);
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(wanted)) {
                popup.getMenu().performIdentifierAction(item.getItemId(), 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + wanted);
    }

    /** The live drawer's list: the one built last, as MainActivity builds its drawer again after each login. */
    protected static ListView drawerList(Activity main) {
        List<ListView> lists = all(main.getWindow().getDecorView(), ListView.class);
        if (lists.isEmpty()) throw new AssertionError("no drawer list");
        return lists.get(lists.size() - 1);
    }

    /** The position of the live drawer's item that shows that label. */
    private static int drawerIndex(ListView list, int label) {
        String wanted = context().getString(label);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(wanted)) return i;
        }
        throw new AssertionError("no drawer item " + wanted);
    }

    /** The live drawer's item that shows that label, as its adapter makes it. */
    protected static View drawerItem(Activity main, int label) {
        ListView list = drawerList(main);
        return list.getAdapter().getView(drawerIndex(list, label), null, list);
    }

    /** Clicks the live drawer's item that shows that label. */
    protected static void drawer(Activity main, int label) {
        ListView list = drawerList(main);
        int i = drawerIndex(list, label);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle();
    }
}
