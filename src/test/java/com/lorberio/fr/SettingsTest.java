/*
 * Checks the French Settings screen: the storage and block rows, the ad-removal row, sign-in with
 * merge, sign-out with wipe and replace from backup, the sync button, a replace with no backup and
 * the clean-data row. Helpers open Settings in Main, find its row list and sign in with a fixed
 * email and name. Some tests store the email under MangaFrenchInfo before Settings opens. Values
 * are read from the rows as text, each label followed by its value.
 */
package com.lorberio.fr;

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
import com.lorberio.fr.activity.Main;
import com.lorberio.fr.service.MangaUpdateService;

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

public class SettingsTest extends FrTest {
    /**
     * The one account every test here uses, and also the key its backup is loaded by.
     */
    private static final String EMAIL = "lecteur@mail.example";

    /**
     * Commits the email so that it is stored before Settings opens.
     */
    private static void setEmail(String email) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
    }

    private static Main openSettings() {
        return openSection(Main.class, R.id.nav_setting);
    }

    private static RecyclerView rows(Activity main) {
        return main.findViewById(R.id.thelist_setting);
    }

    private static void signIn(Activity main) {
        // Signs in through sign_in_button with the fixed email and the display name Lecteur.
        signIn(main, R.id.sign_in_button, EMAIL, "Lecteur");
    }

    @Test
    public void showsStorageRowsBlockCountAndTheUnpaidRemoveAdsPrice() throws Exception {
        store().putList("BLOCK", Arrays.asList("A", "B"));
        // Writes 3 × 1024 = 3072 bytes under the download directory, which Settings shows as 3 KB.
        FileUtils.writeByteArrayToFile(new File(AppCore.downloadDir, "Alpha/1.jpg"), new byte[3 * 1024]);
        Main main = openSettings();
        RecyclerView list = rows(main);
        // Storage is measured in the background, so the rows are awaited until the size shows.
        idleUntil("storage size", () -> texts(list).contains("3 KB"));

        List<String> texts = texts(list);
        // Each value is the text right after its label.
        assertEquals("3 KB", texts.get(texts.indexOf("Storage used") + 1));
        // The location shown begins with the app's storage path.
        assertTrue(texts.get(texts.indexOf("Storage location") + 1).startsWith(AppCore.getStoragePath(main, false)));
        assertEquals("2", texts.get(texts.indexOf("Blocked titles") + 1));
        // The price shows even though the purchase was never made.
        assertEquals("$9.99", texts.get(texts.indexOf("Remove ads") + 1));
        assertEquals("Settings", main.getTitle().toString());

        // Row 16 is the remove-ads row; here the click only shows a toast.
        list.getChildAt(16).performClick();
        idle();
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        // The failed purchase leaves the ads flag off.
        assertFalse(RecyclerHelper.adsRemoved);
    }

    @Test
    public void signInThenMergeUploadsTheListsAndStartsTheUpdateCheck() {
        store().putList("FAVORITES", Collections.singletonList("Cuisine de Minuit"));
        Main main = openSettings();
        signIn(main);
        // The signed-in name replaces the sign-in button.
        assertEquals("Lecteur", ((TextView) main.findViewById(R.id.emailName)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.sign_in_button).getVisibility());

        // Merging is expected to upload the favorites and start MangaUpdateService.
        mergeStartsTheUpdateCheck("MangaFrench", EMAIL, MangaUpdateService.class, Collections.singletonList("Cuisine de Minuit"));
    }

    @Test
    public void signOutWipesTheDeviceAndReplacingWithTheBackupBringsTheListsBack() {
        setEmail(EMAIL);
        store().putList("FAVORITES", Collections.singletonList("Cuisine de Minuit"));
        Main main = openSettings();
        RecyclerView before = rows(main);

        main.findViewById(R.id.sign_out_button).performClick();
        // Confirms the sign-out in the first dialog.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // A second dialog then asks whether to wipe the device.
        idleUntil("wipe question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Delete all data on this device?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // After the wipe the favorites are empty and the email is cleared.
        idleUntil("wiped", () -> store().getList("FAVORITES").isEmpty());
        assertEquals("", main.getSharedPreferences("MangaFrenchInfo", 0).getString("Email", ""));
        // Settings reloads with a new row list, now measuring 0 bytes.
        idleUntil("settings reloaded", () -> rows(main) != before && texts(rows(main)).contains("0 bytes"));

        // A follow added after the wipe shows what replacing discards.
        store().putList("FOLLOW", Collections.singletonList("Rose et Acier"));
        signIn(main);
        // The positive button replaces the local lists with the backup, so the favorites return
        // and the follow list empties.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("replaced", () -> store().getList("FAVORITES").equals(Collections.singletonList("Cuisine de Minuit")));
        assertEquals(Collections.emptyList(), store().getList("FOLLOW"));
    }

    @Test
    public void syncButtonMergesTheBackupIntoLocalListsAndUploadsTheResult() {
        // Stores one title in the backup and a different one on the device, for the merge to
        // combine.
        backupAndDeviceHold("MangaFrench", EMAIL, "Rose et Acier", "Cuisine de Minuit");
        setEmail(EMAIL);
        Main main = openSettings();

        main.findViewById(R.id.btnSync).performClick();
        // Both titles should end up locally and in the backup.
        idleUntilMerged("MangaFrench", EMAIL, "Rose et Acier", "Cuisine de Minuit");
    }

    @Test
    public void replacingWithoutABackupReportsTheFailedSync() {
        Main main = openSettings();
        signIn(main);
        // Choosing replace with no backup leads to the Sync Failed dialog.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("failure dialog", () -> "Sync Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertNull(AppCore.loadBackup("MangaFrench", EMAIL));
    }

    @Test
    public void cleanDataEmptiesFavoritesOrDownloads() throws Exception {
        store().putList("FAVORITES", Collections.singletonList("Cuisine de Minuit"));
        store().putList("DOWNLOAD", Collections.singletonList("Alpha"));
        File page = new File(AppCore.downloadDir, "Alpha/1.jpg");
        FileUtils.writeByteArrayToFile(page, new byte[16]);
        // Row 11 is clean data; the helper checks that it empties the favorites or downloads and
        // deletes the page file.
        cleanDataRowEmpties(openSettings(), R.id.thelist_setting, 11, "Alpha", page);
    }
}
