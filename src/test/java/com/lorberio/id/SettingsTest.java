/*
 * Robolectric tests of the Settings screen: sign-in followed by a merge, the sync button, sign-out
 * with wipe and restore, a restore with no backup, the value rows, and the clean-data row. The
 * tests share signed-in state through the Email key in the preferences file, which setEmail writes
 * before the screen opens. They also share the storage lists and the backup that
 * AppCore.loadBackup reads. Dialogs are answered with clickDialog in the order they appear, and
 * each step waits with idleUntil before asserting, because the results arrive only after the click
 * returns.
 */
package com.lorberio.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.id.activity.Main;
import com.lorberio.id.service.MangaUpdateService;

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
    /**
     * The same address is the stored sign-in key and the key of the backup in AppCore.loadBackup.
     */
    private static final String EMAIL = "pembaca@mail.example";

    private static void setEmail(String email) {
        MyApplication.getContext().getSharedPreferences("MangaIndoInfo", 0).edit().putString("Email", email).commit();
    }

    private static Main openSettings() {
        return openSection(Main.class, R.id.nav_setting);
    }

    private static RecyclerView rows(Main main) {
        return main.findViewById(R.id.list_setting);
    }

    private static void signIn(Activity main) {
        // After signing in, the tests expect the display name, not the address, in txt_email.
        signIn(main, R.id.layout_no_sign_in, EMAIL, "Pembaca");
    }

    @Test
    public void signInThenMergeUploadsBothListsAndStartsTheUpdateCheck() {
        // Backup and device start with these two titles; the assertions below expect Follow to
        // hold Penjaga Candi and the backup's Favorites to hold Robot Sawah after the merge.
        backupAndDeviceHold("MangaIndo", EMAIL, "Penjaga Candi", "Robot Sawah");
        Main main = openSettings();
        signIn(main);
        assertEquals("Pembaca", ((TextView) main.findViewById(R.id.txt_email)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_signed_in).getVisibility());
        // Once signed in, the refresh button is shown and the sync button is hidden.
        assertTrue(main.findViewById(R.id.btn_refresh).isShown() && !main.findViewById(R.id.btn_sync).isShown());

        // After sign-in the negative button chooses the merge, while the other tests use the
        // positive button to take the backup.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        // Peeking leaves the started service queued, so getNextStartedService below can still take
        // the same intent.
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(Collections.singletonList("Penjaga Candi"), store().getList("FOLLOW"));
        assertEquals(Collections.singletonList("Robot Sawah"), AppCore.loadBackup("MangaIndo", EMAIL).get("FAVORITES"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MangaUpdateService.class.getName(), service.getComponent().getClassName());
        // The merged Follow list reaches the service as a string array extra under FOLLOW.
        assertEquals(Collections.singletonList("Penjaga Candi"), service.getStringArrayListExtra("FOLLOW"));
    }

    @Test
    public void syncButtonMergesTheBackupIntoLocalListsAndUploadsTheResult() {
        backupAndDeviceHold("MangaIndo", EMAIL, "Penjaga Candi", "Robot Sawah");
        setEmail(EMAIL);
        Main main = openSettings();

        main.findViewById(R.id.btn_refresh).performClick();
        idleUntilMerged("MangaIndo", EMAIL, "Penjaga Candi", "Robot Sawah");
        // The Follow counter shows 1 once the merge leaves a single followed title.
        idleUntil("counters", () -> "1".equals(((TextView) main.findViewById(R.id.txt_follow)).getText().toString()));
    }

    @Test
    public void signOutUploadsAndWipesTheDeviceAndUseBackupBringsTheListsBack() throws Exception {
        File cached = new File(AppCore.cacheDir, "cover.png");
        // A file in the cache folder that the wipe must delete.
        FileUtils.writeByteArrayToFile(cached, new byte[16]);
        setEmail(EMAIL);
        store().putList("FAVORITES", Collections.singletonList("Robot Sawah"));
        Main main = openSettings();

        main.findViewById(R.id.btn_sign_out).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wipe question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Delete all data"));
        // The email is already cleared when the wipe question shows, before it is answered.
        assertEquals("", main.getSharedPreferences("MangaIndoInfo", 0).getString("Email", ""));
        // Confirming the wipe empties the stored lists and removes the cached file.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wiped", () -> store().getList("FAVORITES").isEmpty());
        assertFalse(cached.exists());

        signIn(main);
        // Signing in again and taking the backup restores the Favorites uploaded at sign-out.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("restored", () -> store().getList("FAVORITES").equals(Collections.singletonList("Robot Sawah")));
    }

    @Test
    public void useBackupWithoutABackupReportsTheFailedSync() {
        Main main = openSettings();
        signIn(main);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // With no backup stored, taking the backup ends in a dialog titled Sync Failed, and no
        // backup gets created.
        idleUntil("failure dialog", () -> "Sync Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertNull(AppCore.loadBackup("MangaIndo", EMAIL));
    }

    @Test
    public void rowsShowStorageBlockCountAndTheUnpaidRemoveAdsPrice() throws Exception {
        store().putList("BLOCK", Arrays.asList("A", "B"));
        // A single 3 KB page under the download folder is what the Storage used row should report.
        FileUtils.writeByteArrayToFile(new File(AppCore.downloadDir, "Robot Sawah/1.png"), new byte[3 * 1024]);
        Main main = openSettings();
        idleUntil("storage size", () -> texts(rows(main)).contains("3 KB"));

        List<String> rows = texts(rows(main));
        // In the flattened row texts each value follows its label, so indexOf the label plus one
        // reads the value.
        assertEquals("3 KB", rows.get(rows.indexOf("Storage used") + 1));
        assertTrue(rows.get(rows.indexOf("Storage") + 1).startsWith(AppCore.getStoragePath(main, false)));
        assertEquals("2", rows.get(rows.indexOf("Blocked titles") + 1));
        assertEquals("$9.99", rows.get(rows.indexOf("Remove ads") + 1));

        // Clicking child 16, the Remove ads row here, only produces the unavailable-purchases
        // toast and leaves the flag false.
        rows(main).getChildAt(16).performClick();
        idle();
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        assertFalse(RecyclerHelper.adsRemoved);
    }

    @Test
    public void cleanDataEmptiesFavoritesOrDownloads() throws Exception {
        store().putList("FAVORITES", Collections.singletonList("Robot Sawah"));
        store().putList("DOWNLOAD", Collections.singletonList("Penjaga Candi"));
        File page = new File(AppCore.downloadDir, "Penjaga Candi/1.png");
        FileUtils.writeByteArrayToFile(page, new byte[16]);
        // Child 11 of list_setting is the clean-data row; the helper gets the downloaded title and
        // its page file to check afterwards.
        cleanDataRowEmpties(openSettings(), R.id.list_setting, 11, "Penjaga Candi", page);
    }
}
