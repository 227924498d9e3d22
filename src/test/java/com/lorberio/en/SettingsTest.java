/*
 * Exercises the English settings screen: the storage and remove-ads rows, Google sign-in followed
 * by merge or overwrite, the sign-out wipe, the Sync button and Clean data. The small helpers tie
 * the shared steps inherited from AppTest to this app: the "MangaOnlineInfo" preferences, the
 * "MangaOnline" backup name, EMAIL, list_setting and btn_sign_in. Each test seeds storage or
 * preferences before openSettings, so the screen reads them when it opens.
 */
package com.lorberio.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.en.activity.Main;
import com.lorberio.en.service.MangaUpdateService;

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

public class SettingsTest extends AppTest {
    private static final String EMAIL = "reader@mail.example";

    private static void setEmail(String email) {
        // commit writes at once rather than in the background, so a screen opened right after
        // reads this email.
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
    }

    private static Main openSettings() {
        return openSection(Main.class, R.id.nav_setting);
    }

    private static RecyclerView rows(Main main) {
        return main.findViewById(R.id.list_setting);
    }

    private static void signIn(Activity main) {
        signIn(main, R.id.btn_sign_in, EMAIL, "Reader");
    }

    @Test
    public void showsStorageRowsAndTheUnpaidRemoveAdsPrice() throws Exception {
        store().putList("BLOCK", Arrays.asList("A", "B"));
        // 3 × 1024 = 3072 bytes in the download folder is what the Clean data row shows as "3 KB".
        FileUtils.writeByteArrayToFile(new File(AppCore.downloadDir, "Alpha/1.jpg"), new byte[3 * 1024]);
        Main main = openSettings();
        assertEquals("Settings", main.getTitle().toString());
        idleUntil("storage size", () -> texts(rows(main)).contains("3 KB"));

        List<String> rows = texts(rows(main));
        // Each row's value is the text right after its label in the list's text order, hence
        // indexOf(label) + 1.
        assertEquals("3 KB", rows.get(rows.indexOf("Clean data") + 1));
        assertTrue(rows.get(rows.indexOf("Watermark") + 1).startsWith(AppCore.getStoragePath(main, false)));
        // "2" counts the two "BLOCK" entries, A and B.
        assertEquals("2", rows.get(rows.indexOf("Blacklist") + 1));
        assertEquals("$9.99", rows.get(rows.indexOf("Remove ads") + 1));

        // The click on child 16 only produces the purchases-unavailable toast. adsRemoved stays
        // false, so the "$9.99" price stays shown.
        rows(main).getChildAt(16).performClick();
        idle();
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        assertFalse(RecyclerHelper.adsRemoved);
    }

    @Test
    public void signInThenMergeUploadsTheListsAndStartsTheUpdateCheck() {
        store().putList("FAVORITES", Collections.singletonList("Iron Harbor"));
        Main main = openSettings();
        signIn(main);
        assertEquals("Reader", ((TextView) main.findViewById(R.id.txt_account_name)).getText().toString());
        // btn_refresh is not shown once the account name is set.
        assertFalse(main.findViewById(R.id.btn_refresh).isShown());

        // The single favourite is what the merge is expected to carry into the backup.
        mergeStartsTheUpdateCheck("MangaOnline", EMAIL, MangaUpdateService.class, Collections.singletonList("Iron Harbor"));
        // The account panel's counters pick up the merged list, here one title.
        idleUntil("counters", () -> texts(main.findViewById(R.id.account_panel)).contains("1"));
        assertEquals("$9.99", texts(rows(main)).get(texts(rows(main)).indexOf("Remove ads") + 1));
    }

    @Test
    public void signOutWipesTheDeviceAndOverwriteBringsTheListsBack() {
        setEmail(EMAIL);
        store().putList("RECENT", Collections.singletonList("Iron Harbor"));
        Main main = openSettings();

        main.findViewById(R.id.btn_sign_out).performClick();
        // The first positive choice confirms sign-out. A second dialog then asks "Delete all
        // data", and its positive choice empties the lists and the stored email.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wipe question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Delete all data"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wiped", () -> store().getList("RECENT").isEmpty());
        assertEquals("", main.getSharedPreferences("MangaOnlineInfo", 0).getString("Email", ""));

        // After the wipe, "RECENT" is empty on the device, so the positive choice after signing in
        // again can only refill it from the backup.
        signIn(main);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("restored", () -> store().getList("RECENT").equals(Collections.singletonList("Iron Harbor")));
    }

    @Test
    public void overwriteWithoutABackupReportsTheFailedSync() {
        Main main = openSettings();
        signIn(main);
        // No backup exists for EMAIL, so the overwrite choice ends in the "Sync Failed" dialog and
        // leaves loadBackup returning null.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("failure dialog", () -> "Sync Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertNull(AppCore.loadBackup("MangaOnline", EMAIL));
    }

    @Test
    public void syncButtonMergesTheBackupIntoLocalListsAndUploadsTheResult() {
        backupAndDeviceHold("MangaOnline", EMAIL, "Clockwork Heart", "Iron Harbor");
        setEmail(EMAIL);
        Main main = openSettings();

        // The email stored above is what Sync uses to find the backup to merge.
        main.findViewById(R.id.btn_sync).performClick();
        idleUntilMerged("MangaOnline", EMAIL, "Clockwork Heart", "Iron Harbor");
        assertEquals(Collections.singletonList("Iron Harbor"), store().getList("FAVORITES"));
    }

    @Test
    public void cleanDataEmptiesFavoritesOrDownloads() throws Exception {
        store().putList("FAVORITES", Collections.singletonList("Iron Harbor"));
        store().putList("DOWNLOAD", Collections.singletonList("Alpha"));
        File page = new File(AppCore.downloadDir, "Alpha/1.jpg");
        FileUtils.writeByteArrayToFile(page, new byte[16]);
        // Row child 11 is handed to the shared step with the "Alpha" download and its page file,
        // which it checks are emptied.
        cleanDataRowEmpties(openSettings(), R.id.list_setting, 11, "Alpha", page);
    }
}
