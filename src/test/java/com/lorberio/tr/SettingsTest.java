/*
 * Exercises the tr settings screen: the source switch, the storage, block and remove-ads rows,
 * sign-in, sign-out with a wipe, restore and sync of the account backup, and cleaning stored data.
 * Each test seeds app storage, download files or the MangaTurkishInfo preferences before the
 * screen opens. It then clicks rows, buttons and dialog buttons, and waits on storage, toasts or
 * dialogs. The sign-in, dialog, merge and clean-data flows are AppTest helpers and are only called
 * here, with this screen's view ids, row index and account.
 */
package com.lorberio.tr;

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
import com.lorberio.tr.activity.Main;
import com.lorberio.tr.service.MangaUpdateService;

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
     * The same value is written as the signed-in Email, passed to signIn and used as the backup
     * key for loadBackup and the merge check, so these must agree.
     */
    private static final String EMAIL = "okur@mail.example";

    /**
     * commit() writes synchronously, so the preference is in place before the activity that reads
     * it is started.
     */
    private static void setEmail(String email) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
    }

    private static Main openSettings() {
        return openSection(Main.class, R.id.nav_setting);
    }

    private static RecyclerView rows(Main main) {
        return main.findViewById(R.id.listSetting);
    }

    private static void signIn(Activity main) {
        signIn(main, R.id.layoutGSignIn, EMAIL, "Okur");
    }

    @Test
    public void theSourceRowSwitchesToTheAlternateSource() {
        Main main = openSettings();
        // Child 1 of the settings list is the source row; item 1 of the dialog it opens is the
        // alternate source.
        rows(main).getChildAt(1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Choosing a source brings up a new activity instance, so the test waits for the current
        // activity to differ from main and works only on that new one afterwards.
        idleUntil("the recreated Main", () -> AppCore.getInstance().getCurrentActivity() != main);
        Activity again = AppCore.getInstance().getCurrentActivity();
        assertEquals("Settings", again.getTitle().toString());
        again.findViewById(R.id.nav_home).performClick();
        RecyclerView list = again.findViewById(R.id.listView);
        // The alternate source's home list is expected to hold four rows, with Demir Yumruk first.
        idleUntil("the alternate's list", () -> rowTitles(list).size() == 4);
        assertEquals("Demir Yumruk", rowTitles(list).get(0));
    }

    @Test
    public void showsStorageSizeBlockCountAndTheUnpaidRemoveAdsPrice() throws Exception {
        // Two BLOCK entries make the Block list row read 2.
        store().putList("BLOCK", Arrays.asList("A", "B"));
        // 3 * 1024 = 3072 bytes under the download folder, which the storage row shows as 3 KB.
        FileUtils.writeByteArrayToFile(new File(AppCore.downloadDir, "Alpha/1.jpg"), new byte[3 * 1024]);
        Main main = openSettings();
        // The storage size is filled in after the screen opens, so the texts are read only once 3
        // KB appears.
        idleUntil("storage size", () -> texts(rows(main)).contains("3 KB"));

        // texts() flattens the rows into label, value pairs, so each value is read at its label's
        // index plus one.
        List<String> rows = texts(rows(main));
        assertEquals("3 KB", rows.get(rows.indexOf("Local storage") + 1));
        assertTrue(rows.get(rows.indexOf("Clean storage") + 1).startsWith(AppCore.getStoragePath(main, false)));
        assertEquals("2", rows.get(rows.indexOf("Block list") + 1));
        assertEquals("$9.99", rows.get(rows.indexOf("Remove ads") + 1));

        // Child 16 is the Remove ads row. Here the purchase ends in a toast and adsRemoved stays
        // false.
        rows(main).getChildAt(16).performClick();
        idle();
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        assertFalse(RecyclerHelper.adsRemoved);
    }

    @Test
    public void signInThenMergeUploadsTheListsAndStartsTheUpdateCheck() {
        // The favorite is seeded before sign-in so the merge check has one title to expect.
        store().putList("FAVORITES", Collections.singletonList("Ejderha Dağı"));
        Main main = openSettings();
        signIn(main);
        assertEquals("Okur", ((TextView) main.findViewById(R.id.txtEmail)).getText().toString());

        mergeStartsTheUpdateCheck("MangaTurkish", EMAIL, MangaUpdateService.class, Collections.singletonList("Ejderha Dağı"));
    }

    @Test
    public void signOutUploadsThenWipesAndRestoreBringsTheListsBack() {
        // With Email already stored, the screen opens signed in and the sign-out button can be
        // used.
        setEmail(EMAIL);
        store().putList("FAVORITES", Collections.singletonList("Ejderha Dağı"));
        Main main = openSettings();

        main.findViewById(R.id.btnGSignOut).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Waiting until the latest dialog's message starts with "Delete all data" makes the next
        // positive click answer that question rather than the sign-out confirmation.
        idleUntil("wipe question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Delete all data"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The wipe empties FAVORITES and leaves the stored Email as an empty string.
        idleUntil("wiped", () -> store().getList("FAVORITES").isEmpty());
        assertEquals("", main.getSharedPreferences("MangaTurkishInfo", 0).getString("Email", ""));

        // With local FAVORITES wiped, accepting the dialog after signing in is what brings the
        // single title back.
        signIn(main);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("restored", () -> store().getList("FAVORITES").equals(Collections.singletonList("Ejderha Dağı")));
    }

    @Test
    public void restoreWithoutABackupReportsTheFailedSync() {
        // No backup is seeded for EMAIL, so accepting the restore ends in a "Sync Failed" dialog
        // and loadBackup still returns null.
        Main main = openSettings();
        signIn(main);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // String.valueOf turns the dialog title into a String; a null title becomes "null" and
        // simply fails the match while the test keeps waiting.
        idleUntil("failure dialog", () -> "Sync Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertNull(AppCore.loadBackup("MangaTurkish", EMAIL));
    }

    @Test
    public void syncButtonMergesTheBackupIntoLocalListsAndUploadsTheResult() {
        // The titles given here are the ones idleUntilMerged later expects, so both calls must
        // name the same pair.
        backupAndDeviceHold("MangaTurkish", EMAIL, "Yedi Kılıç", "Ejderha Dağı");
        setEmail(EMAIL);
        Main main = openSettings();

        main.findViewById(R.id.btnSync).performClick();
        idleUntilMerged("MangaTurkish", EMAIL, "Yedi Kılıç", "Ejderha Dağı");
    }

    @Test
    public void cleanDataEmptiesFavoritesOrDownloads() throws Exception {
        store().putList("FAVORITES", Collections.singletonList("Ejderha Dağı"));
        store().putList("DOWNLOAD", Collections.singletonList("Alpha"));
        File page = new File(AppCore.downloadDir, "Alpha/1.jpg");
        FileUtils.writeByteArrayToFile(page, new byte[16]);
        // FAVORITES, DOWNLOAD and a 16-byte page under Alpha are seeded first. 12 is this screen's
        // value for the row argument, where the vi screen passes 11.
        cleanDataRowEmpties(openSettings(), R.id.listSetting, 12, "Alpha", page);
    }
}
