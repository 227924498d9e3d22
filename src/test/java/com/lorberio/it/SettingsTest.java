/*
 * Robolectric tests of the Settings screen: value rows and the Remove ads click, sign-in followed
 * by a merge that starts MangaUpdateService, sign-out with wipe and restore, the sync button, and
 * the clean-data row. Signed-in state is the Email key in the preferences file, which setEmail
 * writes before openSettings. Lists live in the shared storage. Dialogs are answered in the order
 * they appear, and each step waits with idleUntil before its assertion, because the work behind a
 * button finishes after the click.
 */
package com.lorberio.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.it.activity.Main;
import com.lorberio.it.service.MangaUpdateService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.util.RecyclerHelper;

public class SettingsTest extends ItTest {
    /**
     * APP names the backup and EMAIL is both the stored sign-in key and the backup's key.
     */
    private static final String APP = "MangaItaliano", EMAIL = "lettore@mail.example";

    private static void setEmail() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaItalianoInfo", 0).edit().putString("Email", EMAIL).commit();
    }

    private static Main openSettings() {
        return openSection(Main.class, R.id.nav_setting);
    }

    private static RecyclerView rows(Activity main) {
        return main.findViewById(R.id.list_setting);
    }

    private static void signIn(Activity main) {
        // Here sign-in starts from bntSignIn, and the tests then expect the display name in
        // txtMail.
        signIn(main, R.id.bntSignIn, EMAIL, "Lettore");
    }

    @Test
    public void showsStorageSizeBlockCountAndTheUnpaidRemoveAdsPrice() throws Exception {
        store().putList("BLOCK", Collections.singletonList("Il Guardiano"));
        // A single 3 KB page in the download folder is what Storage used should report.
        FileUtils.writeByteArrayToFile(new File(AppCore.downloadDir, "Ombre di Roma/1.jpg"), new byte[3 * 1024]);
        Main main = openSettings();
        idleUntil("storage size", () -> texts(rows(main)).contains("3 KB"));

        List<String> rows = texts(rows(main));
        // Each value follows its label in the flattened row texts, so indexOf the label plus one
        // reads it.
        assertEquals("3 KB", rows.get(rows.indexOf("Storage used") + 1));
        // The storage path here sits under the Sync and storage label.
        assertTrue(rows.get(rows.indexOf("Sync and storage") + 1).startsWith(AppCore.getStoragePath(main, false)));
        assertEquals("1", rows.get(rows.indexOf("Blocked titles") + 1));
        assertEquals("$9.99", rows.get(rows.indexOf("Remove ads") + 1));

        // Clicking child 16 only produces the unavailable-purchases toast and leaves the flag
        // false.
        rows(main).getChildAt(16).performClick();
        idle();
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        assertFalse(RecyclerHelper.adsRemoved);
    }

    @Test
    public void signInThenMergeUploadsTheListsAndStartsTheUpdateCheck() {
        store().putList("FAVORITES", Collections.singletonList("Ombre di Roma"));
        Main main = openSettings();
        signIn(main);
        assertEquals("Lettore", ((TextView) main.findViewById(R.id.txtMail)).getText().toString());
        // Right after sign-in none of these four buttons is visible.
        for (int other : new int[] {R.id.btn_sign_in, R.id.btn_sign_out, R.id.btn_sync, R.id.btn_refresh})
            assertFalse(main.findViewById(other).isShown());

        // The helper gets the app name, the address, the service class and the Favorites list
        // expected after the merge.
        mergeStartsTheUpdateCheck(APP, EMAIL, MangaUpdateService.class, Collections.singletonList("Ombre di Roma"));
    }

    @Test
    public void signOutWipesTheDeviceAndRestoringTheBackupBringsTheListsBack() {
        setEmail();
        store().putList("FAVORITES", Collections.singletonList("Ombre di Roma"));
        Main main = openSettings();

        // The sign-out icon asks a question first; its positive answer leads to the wipe question.
        main.findViewById(R.id.bntSignOutIcon).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wipe question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Delete all data"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wiped", () -> store().getList("FAVORITES").isEmpty());
        // The email is checked only once the wipe has emptied Favorites.
        assertEquals("", main.getSharedPreferences("MangaItalianoInfo", 0).getString("Email", ""));

        signIn(main);
        // Taking the backup after signing in again brings back the Favorites uploaded at sign-out.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("restored", () -> store().getList("FAVORITES").equals(Collections.singletonList("Ombre di Roma")));
    }

    @Test
    public void syncButtonMergesTheBackupIntoLocalListsAndUploadsTheResult() {
        backupAndDeviceHold(APP, EMAIL, "Il Mare Blu", "Ombre di Roma");
        setEmail();
        Main main = openSettings();

        // The sync button merges the backup with the device lists and uploads the result.
        main.findViewById(R.id.btnSync).performClick();
        idleUntilMerged(APP, EMAIL, "Il Mare Blu", "Ombre di Roma");
    }

    @Test
    public void cleanDataEmptiesFavoritesOrDownloads() throws Exception {
        store().putList("FAVORITES", Collections.singletonList("Ombre di Roma"));
        store().putList("DOWNLOAD", Collections.singletonList("Il Mare Blu"));
        File page = new File(AppCore.downloadDir, "IlMareBlu/1.jpg"); // the folder a download of the title has
        FileUtils.writeByteArrayToFile(page, new byte[16]);
        // Child 11 of list_setting is the clean-data row; the helper gets the downloaded title and
        // its page file to check afterwards.
        cleanDataRowEmpties(openSettings(), R.id.list_setting, 11, "Il Mare Blu", page);
    }
}
