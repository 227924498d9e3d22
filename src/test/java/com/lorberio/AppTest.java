package com.lorberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.lorberio.module.MangaItem;
import com.lorberio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.util.MangaParser;
import app.util.RecyclerHelper;

/** Shared test base: the stand-in servers run, shared state starts empty, the main looper is driven. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @BeforeClass
    public static void startServers() {
        StandInServer.start();
    }

    @Before
    public void resetState() {
        StandInServer.reset();
        AppCore.mangaList.clear();
        AppCore.searchQuery = "";
        AppCore.tagFilter = "";
        AppCore.genreFilter = "";
        AppCore.searchFilter = "";
        AppCore.useApi = false;
        AppCore.searchAuthor = AppCore.searchFilter = AppCore.searchOption = "";
        AppCore.filterGenre = AppCore.filterStatus = AppCore.filterType = "";
        AppCore.mangaSource = null;
        RecyclerHelper.adsRemoved = false;
    }

    /** Lets the test's background work end here rather than in the next test. */
    @After
    public void finishWork() {
        settle();
    }

    protected static <T extends Activity> T start(Class<T> main) {
        T activity = Robolectric.buildActivity(main).setup().get();
        settle();
        return activity;
    }

    /** Runs the looper until the shared executors are idle: what the screen started has finished. */
    protected static void settle() {
        idleUntil("background work", AppTest::tasksDone);
    }

    /** Signs in through the screen's sign-in view with a stand-in account, once earlier background work is done. */
    protected static void signIn(Activity main, int signInView, String email, String name) {
        settle();
        main.findViewById(signInView).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, GoogleSignInAccount.createForTest(email, name)));
        idle();
    }

    /** Taps a button of the question shown last that is still open (progress dialogs come and go beside it). */
    protected static void clickDialog(int button) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                ((AlertDialog) shown.get(i)).getButton(button).performClick();
                idle();
                return;
            }
        fail("no open dialog");
    }

    /** True when the shared executors hold no running or queued task (after the looper ran). */
    private static boolean tasksDone() {
        for (Object executor : new Object[] {AppCore.executor, AsyncTask.THREAD_POOL_EXECUTOR})
            if (((ThreadPoolExecutor) executor).getActiveCount() > 0 || !((ThreadPoolExecutor) executor).getQueue().isEmpty())
                return false;
        idle();
        return true;
    }

    /** Answers "merge" to the dialog after a sign-in: the FAVORITES become the app's backup and the update check starts on them. */
    protected static void mergeStartsTheUpdateCheck(String app, String email, Class<?> service, List<String> favorites) {
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(favorites, AppCore.loadBackup(app, email).get("FAVORITES"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        assertEquals(favorites, started.getStringArrayListExtra("FAVORITES"));
    }

    /** The app's backup holds follow as its only FOLLOW title, and the device only favorite as FAVORITES. */
    protected static void backupAndDeviceHold(String app, String email, String follow, String favorite) {
        store().putList("FOLLOW", Collections.singletonList(follow));
        assertTrue(AppCore.uploadBackup(app, email));
        store().clear();
        store().putList("FAVORITES", Collections.singletonList(favorite));
    }

    /** Waits until a sync has merged the backup's FOLLOW title into the device and uploaded the device's FAVORITES. */
    protected static void idleUntilMerged(String app, String email, String follow, String favorite) {
        idleUntil("merged", () -> store().getList("FOLLOW").contains(follow));
        idleUntil("uploaded", () -> Collections.singletonList(favorite).equals(AppCore.loadBackup(app, email).get("FAVORITES")));
    }

    /**
     * Settings' clean-data row (row of the list with id list): its third choice empties FAVORITES and keeps DOWNLOAD
     * (download); then, on the reloaded screen, its second choice empties DOWNLOAD and deletes the downloaded page.
     */
    protected static void cleanDataRowEmpties(Activity main, int list, int row, String download, File page) {
        RecyclerView before = main.findViewById(list);
        before.getChildAt(row).performClick();
        pick(2);
        idleUntil("favorites emptied", () -> store().getList("FAVORITES").isEmpty());
        assertEquals(Collections.singletonList(download), store().getList("DOWNLOAD"));

        idleUntil("settings reloaded", () -> main.findViewById(list) != null && main.findViewById(list) != before
                && ((RecyclerView) main.findViewById(list)).getChildCount() > row);
        ((RecyclerView) main.findViewById(list)).getChildAt(row).performClick();
        pick(1);
        idleUntil("downloads emptied", () -> store().getList("DOWNLOAD").isEmpty());
        assertFalse(page.exists());
    }

    /** Starts the variant's Main and opens the section behind a navigation button. */
    protected static <T extends Activity> T openSection(Class<T> main, int navButton) {
        T activity = start(main);
        activity.findViewById(navButton).performClick();
        idle();
        return activity;
    }

    /** Stores a title's manga entry, flagged updated or not. */
    protected static void save(String title, boolean updated) {
        MangaItem item = new MangaItem();
        item.title = title;
        item.updated = updated;
        MangaParser.save(item);
    }

    protected static AppCore.Store store() {
        return AppCore.getInstance().getStorage();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Texts of the visible TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Titles of a manga list's rows (R.id.manga_title), in order; the loading row has none. */
    public static List<String> rowTitles(ViewGroup list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.manga_title);
            if (title != null)
                out.add(title.getText().toString());
        }
        return out;
    }

    /** Selects an options-menu item as a tap on it would, fragments included. */
    protected static void selectMenuItem(Activity activity, int id) {
        activity.invalidateOptionsMenu();
        idle();
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(id));
        idle();
    }

    /** Picks the word at index in the chooser that an options-menu item opens. */
    protected static void chooseFromMenu(Activity activity, int id, int index) {
        selectMenuItem(activity, id);
        pick(index);
    }

    /** Picks the word in the chooser that an options-menu item opens. */
    protected static void chooseFromMenu(Activity activity, int id, String word) {
        selectMenuItem(activity, id);
        pick(word);
    }

    /** Picks the word at index in the chooser shown last. */
    protected static void pick(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** Picks the word in the chooser shown last. */
    protected static void pick(String word) {
        pick(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).indexOf(word));
    }
}
