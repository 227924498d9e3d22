/*
 * Drives the Russian variant's Settings section, opened through nav_setting on Main. It checks the
 * rows for storage size, storage path, blocked-title count and the Remove ads price, then covers
 * sign-in with a merge, sign-out with a wipe and a restore, the sync button and the Clean data
 * row. setEmail marks the device as signed in by writing the Email key into the MangaRussianInfo
 * preferences before the screen opens, and signIn goes through signInButton. A and B are site
 * links because this variant keys its stored lists by link.
 */
package com.lorberio.ru;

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
import com.lorberio.ru.activity.Main;
import com.lorberio.ru.service.MangaUpdateService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.util.RecyclerHelper;

public class SettingsTest extends RuTest {
    /**
     * EMAIL is used by both setEmail and signIn, and it is passed with APP to the backup helpers,
     * so all of them refer to the same account.
     */
    private static final String APP = "MangaRussian", EMAIL = "chitatel@mail.example";
    private static final String A = SITE + "tikhiy-son", B = SITE + "kot-i-voin";

    /**
     * commit writes synchronously, so the Email value is in place before the activity opened next
     * reads it.
     */
    private static void setEmail() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaRussianInfo", 0).edit().putString("Email", EMAIL).commit();
    }

    private static Main openSettings() {
        return openSection(Main.class, R.id.nav_setting);
    }

    private static RecyclerView rows(Activity main) {
        return main.findViewById(R.id.itemRecView);
    }

    private static void signIn(Activity main) {
        signIn(main, R.id.signInButton, EMAIL, "Chitatel");
    }

    @Test
    public void showsStorageSizeBlockCountAndTheUnpaidRemoveAdsPrice() throws Exception {
        // One BLOCK entry should make the Blocked titles row read "1", and the 3 * 1024-byte page
        // under downloadDir should make Offline storage read "3 KB".
        store().putList("BLOCK", Collections.singletonList("Сад камней"));
        FileUtils.writeByteArrayToFile(new File(AppCore.downloadDir, "tikhiy-son/1.jpg"), new byte[3 * 1024]);
        Main main = openSettings();
        idleUntil("storage size", () -> texts(rows(main)).contains("3 KB"));

        // Each value is found as the text right after its label, so the checks depend on labels
        // and values staying adjacent in texts order, not on fixed row positions.
        List<String> rows = texts(rows(main));
        assertEquals("3 KB", rows.get(rows.indexOf("Offline storage") + 1));
        assertTrue(rows.get(rows.indexOf("Clean data") + 1).startsWith(AppCore.getStoragePath(main, false)));
        assertEquals("1", rows.get(rows.indexOf("Blocked titles") + 1));
        assertEquals("$9.99", rows.get(rows.indexOf("Remove ads") + 1));

        // The row at child index 16 is clicked; the unavailable-purchase toast and the unchanged
        // adsRemoved flag show that nothing was bought.
        rows(main).getChildAt(16).performClick();
        idle();
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        assertFalse(RecyclerHelper.adsRemoved);
    }

    @Test
    public void signInThenMergeUploadsTheListsAndStartsTheUpdateCheck() {
        store().putList("FAVORITES", Collections.singletonList(A));
        Main main = openSettings();
        signIn(main);
        assertEquals("Chitatel", ((TextView) main.findViewById(R.id.userEmail)).getText().toString());
        // After sign-in the account name from signIn fills userEmail, and neither the sign-in
        // button nor the sign-out button is shown.
        assertFalse(main.findViewById(R.id.btn_sign_in).isShown() || main.findViewById(R.id.btn_sign_out).isShown());

        // The favorites list holding only A is what the shared helper expects the merge to upload
        // before the update check starts.
        mergeStartsTheUpdateCheck(APP, EMAIL, MangaUpdateService.class, Collections.singletonList(A));
    }

    @Test
    public void signOutWipesTheDeviceAndRestoringTheBackupBringsTheListsBack() {
        setEmail();
        store().putList("FAVORITES", Collections.singletonList(A));
        Main main = openSettings();

        // Sign-out asks twice. The first answer confirms, and the second question appears only
        // after further work, so it is matched by its "Delete all data" message prefix before it
        // is answered.
        main.findViewById(R.id.signOutButton).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wipe question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Delete all data"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wiped", () -> store().getList("FAVORITES").isEmpty());
        // The wipe also clears the stored Email, so the signIn that follows starts from a
        // signed-out device.
        assertEquals("", main.getSharedPreferences("MangaRussianInfo", 0).getString("Email", ""));

        signIn(main);
        // This positive answer takes the backup, and the wait ends once FAVORITES again holds only
        // A.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("restored", () -> store().getList("FAVORITES").equals(Collections.singletonList(A)));
    }

    @Test
    public void syncButtonMergesTheBackupIntoLocalListsAndUploadsTheResult() {
        // backupAndDeviceHold and idleUntilMerged receive the same four arguments, so the merge is
        // checked against the same backup and device entries that were set up here.
        backupAndDeviceHold(APP, EMAIL, B, A);
        setEmail();
        Main main = openSettings();

        // Running setEmail before openSettings is what lets the signed-in btnSync show.
        assertTrue(main.findViewById(R.id.btnSync).isShown());
        main.findViewById(R.id.btnSync).performClick();
        idleUntilMerged(APP, EMAIL, B, A);
    }

    @Test
    public void cleanDataEmptiesFavoritesOrDownloads() throws Exception {
        store().putList("FAVORITES", Collections.singletonList(A));
        store().putList("DOWNLOAD", Collections.singletonList(B));
        // The folder for a downloaded title is its link with every colon removed, so the page file
        // sits where this variant looks for B's pages.
        File page = new File(AppCore.downloadDir + "/" + B.replace(":", ""), "1.jpg");
        FileUtils.writeByteArrayToFile(page, new byte[16]);
        // The list id, row index 12, the DOWNLOAD entry B and the page file are passed to the
        // shared helper that checks the Clean data choices.
        cleanDataRowEmpties(openSettings(), R.id.itemRecView, 12, B, page);
    }
}
