/*
 * Exercises the vi settings screen. It covers the storage, block and remove-ads rows, which views
 * show when signed out or in, sign-out with a wipe, restore and sync of the account backup, and
 * cleaning stored data. Each test seeds app storage, download files or the MangaVietInfo
 * preferences, opens settings from the nav bar and clicks through dialogs. The sign-in, dialog,
 * merge and clean-data flows are ViTest helpers and are called here with this screen's ids, row
 * index and account.
 */
package com.lorberio.vi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.vi.activity.Main;
import com.lorberio.vi.service.MangaUpdateService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.RecyclerHelper;

public class SettingsTest extends ViTest {
    /**
     * Used as the signed-in Email, as the account for signIn and as the backup key, so these must
     * agree.
     */
    private static final String EMAIL = "doc@mail.example";

    /**
     * commit() writes synchronously, so the preference is set before settings is opened.
     */
    private static void setEmail(String email) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
    }

    /**
     * Starts Main and clicks the settings nav item, then lets queued work run before the caller
     * reads views.
     */
    private static Main openSettings() {
        Main main = startMain();
        main.findViewById(R.id.nav_setting).performClick();
        idle();
        return main;
    }

    private static RecyclerView rows(Main main) {
        return main.findViewById(R.id.list_setting);
    }

    private static void signIn(Activity main) {
        signIn(main, R.id.btn_sign_in, EMAIL, "Người Đọc");
    }

    @Test
    public void showsStorageSizeBlockCountAndTheUnpaidRemoveAdsPrice() throws Exception {
        store().putList("BLOCK", Arrays.asList("A", "B"));
        // 3 * 1024 = 3072 bytes, which the Storage used row shows as 3 KB.
        FileUtils.writeByteArrayToFile(new File(AppCore.downloadDir, "Alpha/1.jpg"), new byte[3 * 1024]);
        Main main = openSettings();
        assertEquals("Settings", main.getTitle().toString());
        idleUntil("storage size", () -> texts(rows(main)).contains("3 KB"));

        // texts() flattens the rows into label, value pairs, so each value is read at its label's
        // index plus one.
        List<String> rows = texts(rows(main));
        assertEquals("3 KB", rows.get(rows.indexOf("Storage used") + 1));
        assertTrue(rows.get(rows.indexOf("Storage location") + 1).startsWith(AppCore.getStoragePath(main, false)));
        // The Blocked titles row is expected to read 3 here.
        assertEquals("3", rows.get(rows.indexOf("Blocked titles") + 1));
        assertEquals("$9.99", rows.get(rows.indexOf("Remove ads") + 1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_sign_in).getVisibility());
        // Signed out, the sign-in button shows and the account panel is gone.
        assertEquals(View.GONE, main.findViewById(R.id.account_panel).getVisibility());

        // Child 16 is the Remove ads row. The purchase ends in a toast and adsRemoved stays false.
        rows(main).getChildAt(16).performClick();
        idle();
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        assertFalse(RecyclerHelper.adsRemoved);
    }

    @Test
    public void signInThenMergeUploadsTheListsAndStartsTheUpdateCheck() {
        store().putList("FAVORITES", Collections.singletonList("Cô Gái Bán Hoa"));
        Main main = openSettings();
        signIn(main);
        assertEquals("Người Đọc", ((TextView) main.findViewById(R.id.txt_account_name)).getText().toString());
        // Once signed in, the account panel shows while the refresh button is not on screen.
        assertFalse(main.findViewById(R.id.btn_refresh).isShown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.account_panel).getVisibility());

        mergeStartsTheUpdateCheck("MangaViet", EMAIL, MangaUpdateService.class, Collections.singletonList("Cô Gái Bán Hoa"));
    }

    @Test
    public void signOutUploadsThenWipesAndRestoreBringsTheListsBack() {
        setEmail(EMAIL);
        store().putList("FOLLOW", Collections.singletonList("Kiếm Vương"));
        Main main = openSettings();

        // Holds the current list view so the wait below can tell when the settings rows have been
        // rebuilt.
        RecyclerView before = rows(main);
        main.findViewById(R.id.btn_sign_out).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Waiting for the "Delete all data" message makes the next positive click answer that
        // question rather than the sign-out confirmation.
        idleUntil("wipe question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Delete all data"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The wipe is complete once FOLLOW is empty and the settings list has been replaced.
        idleUntil("wiped and reloaded", () -> store().getList("FOLLOW").isEmpty() && rows(main) != before);
        assertEquals("", main.getSharedPreferences("MangaVietInfo", 0).getString("Email", ""));

        signIn(main);
        // With local FOLLOW wiped, accepting the dialog after signing in is what brings Kiếm Vương
        // back.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("restored", () -> store().getList("FOLLOW").equals(Collections.singletonList("Kiếm Vương")));
    }

    @Test
    public void restoreWithoutABackupReportsTheFailedSync() {
        Main main = openSettings();
        signIn(main);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // No backup exists for EMAIL, so the restore ends in a "Sync Failed" dialog and loadBackup
        // returns null.
        idleUntil("failure dialog", () -> "Sync Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertNull(AppCore.loadBackup("MangaViet", EMAIL));
    }

    @Test
    public void syncButtonMergesTheBackupIntoLocalListsAndUploadsTheResult() {
        // The titles given here must match the ones idleUntilMerged expects.
        backupAndDeviceHold("MangaViet", EMAIL, "Kiếm Vương", "Cô Gái Bán Hoa");
        setEmail(EMAIL);
        Main main = openSettings();

        main.findViewById(R.id.btn_sync).performClick();
        idleUntilMerged("MangaViet", EMAIL, "Kiếm Vương", "Cô Gái Bán Hoa");
        // After the merge, the follow counter reads 1.
        idleUntil("follow count", () -> "1".equals(((TextView) main.findViewById(R.id.txt_follow_count)).getText().toString()));
    }

    @Test
    public void cleanDataEmptiesFavoritesOrDownloads() throws Exception {
        store().putList("FAVORITES", Collections.singletonList("Cô Gái Bán Hoa"));
        store().putList("DOWNLOAD", Collections.singletonList("Alpha"));
        File page = new File(AppCore.downloadDir, "Alpha/1.jpg");
        FileUtils.writeByteArrayToFile(page, new byte[16]);
        // FAVORITES, DOWNLOAD and a 16-byte page under Alpha are seeded first. 11 is this screen's
        // value for the row argument, where the tr screen passes 12.
        cleanDataRowEmpties(openSettings(), R.id.list_setting, 11, "Alpha", page);
    }
}
