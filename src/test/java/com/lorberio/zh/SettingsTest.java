/*
 * Robolectric tests of the Chinese app's Settings section: signing in and out, merging a backup
 * with the device lists, the settings rows' values, purchases and clearing data. Each test seeds
 * storage, a backup or the stored e-mail, opens Settings in Main, and answers the app's dialogs
 * with clickDialog. It then waits for storage, the backup or a dialog's text to change. The
 * helpers here fix one account e-mail and find the settings list by id.
 */
package com.lorberio.zh;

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
import com.lorberio.zh.activity.Main;
import com.lorberio.zh.service.MangaUpdateService;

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
     * Every test signs in with or stores this one account; backups are looked up by it together
     * with the app name.
     */
    private static final String EMAIL = "duzhe@mail.example";

    private static void setEmail(String email) {
        // Puts the account's e-mail in the app preferences, standing in for the sign-in flow.
        // commit() writes it before Settings opens.
        MyApplication.getContext().getSharedPreferences("MangaChineseInfo", 0).edit().putString("Email", email).commit();
    }

    private static Main openSettings() {
        return openSection(Main.class, R.id.nav_setting);
    }

    private static RecyclerView rows(Main main) {
        return main.findViewById(R.id.list_setting);
    }

    private static void signIn(Activity main) {
        // Uses the sign-in button with the fixed e-mail and the display name Duzhe, which the
        // account row must then show.
        signIn(main, R.id.btn_sign_in, EMAIL, "Duzhe");
    }

    @Test
    public void signInThenMergeUploadsBothListsAndStartsTheUpdateCheck() {
        // The asserts below expect 山海少年 to end up in FOLLOW and 仙门厨神 in the backup's FAVORITES
        // once the merge is done.
        backupAndDeviceHold("MangaChinese", EMAIL, "山海少年", "仙门厨神");
        Main main = openSettings();
        signIn(main);
        assertEquals("Duzhe", ((TextView) main.findViewById(R.id.txt_name_account)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_account).getVisibility());
        assertTrue(main.findViewById(R.id.btn_sign_out).isShown() && !main.findViewById(R.id.btn_refresh).isShown());

        // In the question shown after sign-in, the negative button is the merge choice; the
        // positive one, used in the tests below, restores from the backup.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        idleUntil("update check started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(Collections.singletonList("山海少年"), store().getList("FOLLOW"));
        assertEquals(Collections.singletonList("仙门厨神"), AppCore.loadBackup("MangaChinese", EMAIL).get("FAVORITES"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MangaUpdateService.class.getName(), service.getComponent().getClassName());
        // The service gets the merged FOLLOW list as a string array list extra, so the check runs
        // on the merged titles.
        assertEquals(Collections.singletonList("山海少年"), service.getStringArrayListExtra("FOLLOW"));
    }

    @Test
    public void syncButtonMergesTheBackupIntoLocalListsAndUploadsTheResult() {
        backupAndDeviceHold("MangaChinese", EMAIL, "山海少年", "仙门厨神");
        setEmail(EMAIL);
        Main main = openSettings();

        main.findViewById(R.id.btn_sync).performClick();
        idleUntilMerged("MangaChinese", EMAIL, "山海少年", "仙门厨神");
        // The Follow counter must read 1, the size of the merged FOLLOW list.
        idleUntil("counters", () -> "1".equals(((TextView) main.findViewById(R.id.txt_tab_follow)).getText().toString()));
    }

    @Test
    public void signOutUploadsAndWipesTheDeviceAndUseBackupBringsTheListsBack() {
        setEmail(EMAIL);
        store().putList("FAVORITES", Collections.singletonList("仙门厨神"));
        Main main = openSettings();

        main.findViewById(R.id.btn_sign_out).performClick();
        // Confirms sign-out; the app then asks about wiping, and that dialog is recognised by the
        // start of its message.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wipe question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Delete all data"));
        // The stored e-mail is already cleared when the wipe question appears.
        assertEquals("", main.getSharedPreferences("MangaChineseInfo", 0).getString("Email", ""));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wiped", () -> store().getList("FAVORITES").isEmpty());

        signIn(main);
        // After signing in again, the positive button uses the backup uploaded at sign-out, which
        // brings the favorite back.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("restored", () -> store().getList("FAVORITES").equals(Collections.singletonList("仙门厨神")));
    }

    @Test
    public void useBackupWithoutABackupReportsTheFailedSync() {
        Main main = openSettings();
        signIn(main);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("failure dialog", () -> "Sync Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // No backup exists for this e-mail, so loadBackup gives null and the sync must show the
        // Sync Failed dialog.
        assertNull(AppCore.loadBackup("MangaChinese", EMAIL));
    }

    @Test
    public void rowsShowStorageBlockCountAndTheUnpaidRemoveAdsPrice() throws Exception {
        store().putList("BLOCK", Arrays.asList("A", "B"));
        // 3 * 1024 bytes in the download folder is what the storage-used row must show as 3 KB.
        FileUtils.writeByteArrayToFile(new File(AppCore.downloadDir, "仙门厨神/1.png"), new byte[3 * 1024]);
        Main main = openSettings();
        idleUntil("storage size", () -> texts(rows(main)).contains("3 KB"));

        List<String> rows = texts(rows(main));
        // Each value is read as the row text right after its label.
        assertEquals("3 KB", rows.get(rows.indexOf("Storage used") + 1));
        assertTrue(rows.get(rows.indexOf("Storage") + 1).startsWith(AppCore.getStoragePath(main, false)));
        assertEquals("2", rows.get(rows.indexOf("Blocked titles") + 1));
        assertEquals("$9.99", rows.get(rows.indexOf("Remove ads") + 1));

        // Tapping that row must show the purchases-unavailable toast and leave
        // RecyclerHelper.adsRemoved false.
        rows(main).getChildAt(16).performClick();
        idle();
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        assertFalse(RecyclerHelper.adsRemoved);
    }

    @Test
    public void cleanDataEmptiesFavoritesOrDownloads() throws Exception {
        store().putList("FAVORITES", Collections.singletonList("仙门厨神"));
        store().putList("DOWNLOAD", Collections.singletonList("山海少年"));
        File page = new File(AppCore.downloadDir, "山海少年/1.png");
        FileUtils.writeByteArrayToFile(page, new byte[16]);
        // Both lists and a 16-byte page are seeded; the shared helper gets the row position, the
        // downloaded title and its page file.
        cleanDataRowEmpties(openSettings(), R.id.list_setting, 11, "山海少年", page);
    }
}
