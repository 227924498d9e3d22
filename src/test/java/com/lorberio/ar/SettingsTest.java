/*
 * Exercises the settings section of the Arabic Main activity: storage rows, the remove-ads row,
 * sign-in, sign-out with a wipe, restore and sync against a stored backup, and clearing data. The
 * helpers open the section with openSection, look up the settings list and sign in with a fixed
 * email and display name. setEmail instead writes the email straight into the MangaArabInfo
 * preferences, so the screen opens as if already signed in. Each dialog step is a clickDialog
 * followed by idleUntil on the next visible state, so the order of clicks matters.
 */
package com.lorberio.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.ar.activity.Main;
import com.lorberio.ar.service.MangaUpdateService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.RecyclerHelper;

public class SettingsTest extends AppTest {
    /**
     * Used both for signing in and for the backup helpers, so every backup lookup refers to the
     * account that signed in.
     */
    private static final String EMAIL = "qari@mail.example";

    /**
     * commit writes synchronously, so the email is stored before Main reads the preferences.
     */
    private static void setEmail() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaArabInfo", 0).edit().putString("Email", EMAIL).commit();
    }

    private static Main openSettings() {
        return openSection(Main.class, R.id.nav_setting);
    }

    /**
     * The same numeric id is passed to cleanDataRowEmpties at the end of this class.
     */
    private static RecyclerView rows(Main main) {
        return main.findViewById(2131428007);
    }

    private static void signIn(Activity main) {
        signIn(main, 2131428432, EMAIL, "Qari");
    }

    @Test
    public void showsStorageRowsAndTheUnpaidRemoveAdsPrice() throws Exception {
        store().putList("BLOCK", Arrays.asList("A", "B"));
        // Writing 3 * 1024 bytes under downloadDir is what makes the storage row read 3 KB.
        FileUtils.writeByteArrayToFile(new File(AppCore.downloadDir, "Alpha/1.jpg"), new byte[3 * 1024]);
        Main main = openSettings();
        assertEquals("Settings", main.getTitle().toString());
        // The storage size shows up after the other rows, so the test waits for it before reading
        // any row text.
        idleUntil("storage size", () -> texts(rows(main)).contains("3 KB"));

        List<String> rows = texts(rows(main));
        // texts yields the row strings in order, each label followed by its value, so
        // indexOf(label) + 1 picks that label's value.
        assertEquals("3 KB", rows.get(rows.indexOf("Storage used") + 1));
        assertTrue(rows.get(rows.indexOf("Storage location") + 1).startsWith(AppCore.getStoragePath(main, false)));
        assertEquals("2", rows.get(rows.indexOf("Blocked titles") + 1));
        assertEquals("$9.99", rows.get(rows.indexOf("Remove ads") + 1));

        // Child 16 is the row clicked to buy; with purchases unavailable, a toast appears and
        // adsRemoved stays false.
        rows(main).getChildAt(16).performClick();
        idle();
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        assertFalse(RecyclerHelper.adsRemoved);
    }

    @Test
    public void signInThenMergeUploadsTheListsAndStartsTheUpdateCheck() {
        store().putList("FAVORITES", Collections.singletonList("سيف الصحراء"));
        Main main = openSettings();
        signIn(main);
        // After sign-in the display name fills the account view, the refresh button is hidden and
        // a dialog says the account may have a backup.
        assertEquals("Qari", ((TextView) main.findViewById(2131428507)).getText().toString());
        assertFalse(main.findViewById(R.id.btn_refresh).isShown());
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("This account may have a backup."));

        // The shared helper checks the rest of the flow, using this app's backup name, the email,
        // its update service class and the expected favorites.
        mergeStartsTheUpdateCheck("MangaArab", EMAIL, MangaUpdateService.class, Collections.singletonList("سيف الصحراء"));
    }

    @Test
    public void signOutUploadsAndWipesAndRestoreBringsTheListsBack() {
        setEmail();
        store().putList("FAVORITES", Collections.singletonList("سيف الصحراء"));
        Main main = openSettings();

        // Sign-out shows two dialogs in turn: a positive click on the first leads to a second
        // whose message starts with Delete all data, and FAVORITES is empty only after that one is
        // accepted too.
        main.findViewById(2131428434).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wipe question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Delete all data"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wiped", () -> store().getList("FAVORITES").isEmpty());
        // The screen reloads after the wipe; its loading dialog must be gone before the next one.
        idleUntil("reloaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The wipe also clears the stored email, so getString falls back to the empty default.
        assertEquals("", main.getSharedPreferences("MangaArabInfo", 0).getString("Email", ""));

        // Signing in again and accepting the dialog restores FAVORITES from the backup left by the
        // sign-out.
        signIn(main);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("restored", () -> store().getList("FAVORITES").equals(Collections.singletonList("سيف الصحراء")));
    }

    @Test
    public void restoreWithoutABackupReportsTheFailedSync() {
        // Nothing was uploaded for this email, so accepting the restore ends in a dialog titled
        // Sync Failed and loadBackup still returns null.
        Main main = openSettings();
        signIn(main);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("failure dialog", () -> "Sync Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertNull(AppCore.loadBackup("MangaArab", EMAIL));
    }

    @Test
    public void syncButtonMergesTheBackupIntoLocalListsAndUploadsTheResult() {
        // Seeds the backup and the device lists with these two titles, which idleUntilMerged then
        // expects to find merged.
        backupAndDeviceHold("MangaArab", EMAIL, "ظل القمر", "سيف الصحراء");
        setEmail();
        Main main = openSettings();

        // Clicking this view starts the sync that merges the backup into the local lists.
        main.findViewById(2131427591).performClick();
        idleUntilMerged("MangaArab", EMAIL, "ظل القمر", "سيف الصحراء");
        // Waits on one counter view and then checks the other; both are expected to read 1 after
        // the merge.
        idleUntil("counters", () -> "1".equals(((TextView) main.findViewById(2131428893)).getText().toString()));
        assertEquals("1", ((TextView) main.findViewById(2131428892)).getText().toString());
    }

    @Test
    public void cleanDataEmptiesFavoritesOrDownloads() throws Exception {
        store().putList("FAVORITES", Collections.singletonList("سيف الصحراء"));
        store().putList("DOWNLOAD", Collections.singletonList("Alpha"));
        File page = new File(AppCore.downloadDir, "Alpha/1.jpg");
        FileUtils.writeByteArrayToFile(page, new byte[16]);
        // Passes the list id, row position 11, the downloaded title and its page file to the
        // shared helper that clicks that clean-data row and checks the result.
        cleanDataRowEmpties(openSettings(), 2131428007, 11, "Alpha", page);
    }
}
