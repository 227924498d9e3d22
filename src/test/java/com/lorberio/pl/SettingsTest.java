/*
 * Drives the Polish app's settings section. It covers the storage, location, blocked-count and
 * ad-removal price rows, and sign-in followed by a merge that starts the update service. It also
 * covers sign-out wiping local data and a later restore, a failed restore with no backup, the sync
 * button's merge, and the clean-data row. Many steps pass through confirmation dialogs and wait on
 * what they cause, so clicks and waits must keep their order. setEmail writes the account email
 * straight into preferences so the screen acts as signed in.
 */
package com.lorberio.pl;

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
import com.lorberio.pl.activity.Main;
import com.lorberio.pl.service.MangaUpdateService;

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
    private static final String EMAIL = "reader@mail.example";

    /**
     * commit writes the email synchronously, so it is set before any screen reads it.
     */
    private static void setEmail(String email) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
    }

    private static Main openSettings() {
        return openSection(Main.class, R.id.nav_setting);
    }

    /**
     * Signs in through the shared helper with the fixed test address and the display name Reader.
     */
    private static void signIn(Activity main) {
        signIn(main, 2131428432, EMAIL, "Reader");
    }

    @Test
    public void showsStorageSizeBlockCountAndTheUnpaidRemoveAdsPrice() throws Exception {
        store().putList("BLOCK", Arrays.asList("A", "B"));
        FileUtils.writeByteArrayToFile(new File(AppCore.downloadDir, "Alpha/1.jpg"), new byte[3 * 1024]);
        Main main = start(Main.class);
        // Remote config adds a third title to the two stored ones, so waiting for three means
        // config is applied before the count row is read.
        idleUntil("remote config's block", () -> store().getList("BLOCK").size() == 3);
        main.findViewById(R.id.nav_setting).performClick();
        RecyclerView list = main.findViewById(2131428007);
        // The storage size is worked out in the background. "3 KB" comes from the single 3 * 1024
        // byte page file.
        idleUntil("storage size", () -> texts(list).contains("3 KB"));

        List<String> rows = texts(list);
        // Each label row is directly followed by its value row, so a value sits at its label's
        // index + 1.
        assertEquals("3 KB", rows.get(rows.indexOf("Storage used") + 1));
        assertTrue(rows.get(rows.indexOf("Storage location") + 1).startsWith(AppCore.getStoragePath(main, false)));
        assertEquals("3", rows.get(rows.indexOf("Blocked titles") + 1));
        assertEquals("$9.99", rows.get(rows.indexOf("Remove ads") + 1));

        // Tapping the child at position 16 tries a purchase. Purchases are unavailable here, so a
        // toast reports it and adsRemoved stays false.
        list.getChildAt(16).performClick();
        idle();
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        assertFalse(RecyclerHelper.adsRemoved);
    }

    @Test
    public void signInThenMergeUploadsTheListsAndStartsTheUpdateCheck() {
        store().putList("FAVORITES", Collections.singletonList("Smocza Góra"));
        Main main = openSettings();
        signIn(main);
        assertEquals("Reader", ((TextView) main.findViewById(2131428507)).getText().toString());
        assertFalse(main.findViewById(R.id.btn_refresh).isShown());

        // The shared helper checks that merging uploads this favourites list under the app key and
        // email and starts MangaUpdateService.
        mergeStartsTheUpdateCheck("MangaPolish", EMAIL, MangaUpdateService.class, Collections.singletonList("Smocza Góra"));
        // The unpaid price is still shown after signing in, since this account has not paid.
        assertEquals("$9.99", texts(main.findViewById(2131428007)).get(texts(main.findViewById(2131428007)).indexOf("Remove ads") + 1));
    }

    @Test
    public void signOutWipesTheDeviceAndRestoreBringsTheListsBack() {
        setEmail(EMAIL);
        store().putList("FAVORITES", Collections.singletonList("Smocza Góra"));
        Main main = openSettings();

        // Signing out takes two confirmations. The first positive click answers the first
        // question, then a dialog asking to delete all data must appear before the second positive
        // click wipes the store.
        main.findViewById(2131428434).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wipe question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Delete all data"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wiped", () -> store().getList("FAVORITES").isEmpty());
        // The screen reloads after the wipe; its loading dialog must be gone before the next one.
        idleUntil("reloaded", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The stored email is cleared too, so the device is signed out.
        assertEquals("", main.getSharedPreferences("MangaPolishInfo", 0).getString("Email", ""));

        // Signing back in brings up a dialog; its positive answer restores, and the wait passes
        // once the favourite is back.
        signIn(main);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("restored", () -> store().getList("FAVORITES").equals(Collections.singletonList("Smocza Góra")));
    }

    @Test
    public void restoreWithoutABackupReportsTheFailedSync() {
        Main main = openSettings();
        signIn(main);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("failure dialog", () -> "Sync Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // No backup exists for this email, so loadBackup returns null, matching the Sync Failed
        // dialog.
        assertNull(AppCore.loadBackup("MangaPolish", EMAIL));
    }

    @Test
    public void syncButtonMergesTheBackupIntoLocalListsAndUploadsTheResult() {
        // Sets up a backup holding The One Sword and a device holding Smocza Góra, in the helper's
        // argument order.
        backupAndDeviceHold("MangaPolish", EMAIL, "The One Sword", "Smocza Góra");
        setEmail(EMAIL);
        Main main = openSettings();

        // With an email already stored, the sync control runs the merge without a sign-in step.
        main.findViewById(2131427591).performClick();
        idleUntilMerged("MangaPolish", EMAIL, "The One Sword", "Smocza Góra");
        // After the merge, the local FAVORITES still holds only the device's title.
        assertEquals(Collections.singletonList("Smocza Góra"), store().getList("FAVORITES"));
    }

    @Test
    public void cleanDataEmptiesFavoritesOrDownloads() throws Exception {
        store().putList("FAVORITES", Collections.singletonList("Smocza Góra"));
        store().putList("DOWNLOAD", Collections.singletonList("Alpha"));
        File page = new File(AppCore.downloadDir, "Alpha/1.jpg");
        FileUtils.writeByteArrayToFile(page, new byte[16]);
        // Hands the screen, the list id, row position 11, the downloaded title and its page file
        // to the shared helper, which checks that the clean-data row empties favourites or
        // downloads.
        cleanDataRowEmpties(openSettings(), 2131428007, 11, "Alpha", page);
    }
}
