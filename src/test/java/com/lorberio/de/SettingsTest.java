/*
 * Exercises the settings section of the German Main activity: storage size, the block count and
 * the remove-ads row, sign-in, sign-out with upload and wipe, restore with and without a backup,
 * sync, and clearing data. The helpers open the section, look up list_setting and sign in with a
 * fixed email and display name. setEmail writes the email straight into MangaDeutschInfo, so the
 * screen opens as already signed in. Dialog steps are clickDialog followed by idleUntil on the
 * next state, and backups are read back by app name and email through AppCore.loadBackup or the
 * shared merge helpers.
 */
package com.lorberio.de;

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
import com.lorberio.de.activity.Main;
import com.lorberio.de.service.MangaUpdateService;
import com.lorberio.module.MangaItem;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.MangaParser;
import app.util.RecyclerHelper;

public class SettingsTest extends AppTest {
    /**
     * Used both to sign in and to look up backups, so both refer to one account.
     */
    private static final String EMAIL = "leser@mail.example";

    private static void setEmail(String email) {
        // commit writes synchronously, so the email is stored before Main reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
    }

    private static Main openSettings() {
        return openSection(Main.class, R.id.nav_setting);
    }

    private static RecyclerView rows(Main main) {
        return main.findViewById(R.id.list_setting);
    }

    private static void signIn(Activity main) {
        signIn(main, R.id.setting_login, EMAIL, "Leser");
    }

    @Test
    public void showsStorageSizeBlockCountAndTheUnpaidRemoveAdsPrice() throws Exception {
        store().putList("BLOCK", Arrays.asList("A", "B"));
        // A page of 3 * 1024 bytes is what the storage row reports as 3 KB.
        FileUtils.writeByteArrayToFile(new File(AppCore.downloadDir, "Alpha/1.jpg"), new byte[3 * 1024]);
        Main main = openSettings();
        idleUntil("storage size", () -> texts(rows(main)).contains("3 KB"));

        List<String> rows = texts(rows(main));
        // Each label in texts is followed by its value, so indexOf(label) + 1 gives that label's
        // value.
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
        store().putList("FAVORITES", Collections.singletonList("Der Drachenberg"));
        Main main = openSettings();
        signIn(main);
        assertEquals("Leser", ((TextView) main.findViewById(R.id.setting_mail)).getText().toString());

        // The shared helper checks the merge, the upload of the favorites and the start of this
        // app's update service.
        mergeStartsTheUpdateCheck("MangaDeutsch", EMAIL, MangaUpdateService.class, Collections.singletonList("Der Drachenberg"));
    }

    @Test
    public void signOutUploadsThenWipesAndRestoreBringsTheListsBack() {
        setEmail(EMAIL);
        store().putList("FAVORITES", Collections.singletonList("Der Drachenberg"));
        Main main = openSettings();

        // Sign-out shows two dialogs in turn; FAVORITES is emptied only after the second, whose
        // message starts with Delete all data, is accepted.
        main.findViewById(R.id.setting_logout).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wipe question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Delete all data"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wiped", () -> store().getList("FAVORITES").isEmpty());
        // The wipe also clears the stored email.
        assertEquals("", main.getSharedPreferences("MangaDeutschInfo", 0).getString("Email", ""));

        signIn(main);
        // Accepting the restore after signing in brings the favorites back from the backup made at
        // sign-out.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("restored", () -> store().getList("FAVORITES").equals(Collections.singletonList("Der Drachenberg")));
    }

    @Test
    public void restoreWithoutABackupReportsTheFailedSync() {
        Main main = openSettings();
        signIn(main);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("failure dialog", () -> "Sync Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertNull(AppCore.loadBackup("MangaDeutsch", EMAIL));
    }

    @Test
    public void restoreWithoutABackupKeepsTheLocalData() throws Exception {
        store().putList("FAVORITES", Collections.singletonList("Der Drachenberg"));
        File page = new File(AppCore.downloadDir, "Alpha/1.jpg");
        FileUtils.writeByteArrayToFile(page, new byte[16]);
        Main main = openSettings();
        signIn(main);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("failure dialog", () -> "Sync Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(Collections.singletonList("Der Drachenberg"), store().getList("FAVORITES"));
        assertTrue(page.exists());
    }

    @Test
    public void syncClearsThePagesOfStoredTitlesThatAreNotDownloaded() {
        // Beta has a saved MangaItem with one page but is not in DOWNLOAD, so after the sync its
        // page list is empty; Alpha, listed in DOWNLOAD, keeps its one page.
        backupAndDeviceHold("MangaDeutsch", EMAIL, "Schwert der Sieben", "Der Drachenberg");
        store().putList("DOWNLOAD", Collections.singletonList("Alpha"));
        MangaParser.save(withOnePage("Alpha"));
        MangaParser.save(withOnePage("Beta"));
        setEmail(EMAIL);
        Main main = openSettings();

        main.findViewById(R.id.btn_sync).performClick();
        idleUntilMerged("MangaDeutsch", EMAIL, "Schwert der Sieben", "Der Drachenberg");
        assertTrue(MangaParser.load("Beta").chapters.get(0).pages.isEmpty());
        assertEquals(1, MangaParser.load("Alpha").chapters.get(0).pages.size());
    }

    /**
     * Builds a title with one chapter holding one default page, enough for the page list to be
     * non-empty before the sync.
     */
    private static MangaItem withOnePage(String title) {
        MangaItem item = new MangaItem();
        item.title = title;
        MangaItem.MangaChapter chapter = new MangaItem.MangaChapter();
        chapter.pages.add(new MangaItem.MangaPage());
        item.chapters.add(chapter);
        return item;
    }

    @Test
    public void syncButtonMergesTheBackupIntoLocalListsAndUploadsTheResult() {
        backupAndDeviceHold("MangaDeutsch", EMAIL, "Schwert der Sieben", "Der Drachenberg");
        setEmail(EMAIL);
        Main main = openSettings();

        main.findViewById(R.id.btn_sync).performClick();
        idleUntilMerged("MangaDeutsch", EMAIL, "Schwert der Sieben", "Der Drachenberg");
    }

    @Test
    public void cleanDataEmptiesFavoritesOrDownloads() throws Exception {
        store().putList("FAVORITES", Collections.singletonList("Der Drachenberg"));
        store().putList("DOWNLOAD", Collections.singletonList("Alpha"));
        File page = new File(AppCore.downloadDir, "Alpha/1.jpg");
        FileUtils.writeByteArrayToFile(page, new byte[16]);
        // Passes the list id, row position 11, the downloaded title and its page file to the
        // shared helper that clicks that clean-data row and checks the result.
        cleanDataRowEmpties(openSettings(), R.id.list_setting, 11, "Alpha", page);
    }
}
