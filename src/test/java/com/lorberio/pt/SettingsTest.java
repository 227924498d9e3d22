/*
 * Tests the pt Settings screen with Google sign-in results delivered by hand and with backups held
 * by AppCore. Signing in and merging uploads the lists and starts MangaUpdateService. Signing out
 * wipes the lists and the saved Email, and signing in again restores them. The sync button merges
 * a backup, and a restore for an account with no backup ends in a failure dialog. The storage rows
 * show used space and location, the Remove ads row only toasts, and one cleaning option empties
 * Favorites.
 */
package com.lorberio.pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.pt.activity.Main;
import com.lorberio.pt.service.MangaUpdateService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.util.RecyclerHelper;

public class SettingsTest extends AppTest {
    /**
     * The same address serves as the saved preference and as the signed-in account, so backups in
     * these tests are keyed to it.
     */
    private static final String EMAIL = "leitor@mail.example";

    private static void setEmail(String email) {
        // commit() writes synchronously, so the value is in MangaBrasilInfo before openSettings
        // builds Main.
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
    }

    private static Main openSettings() {
        return openSection(Main.class, R.id.nav_setting);
    }

    private static RecyclerView rows(Main main) {
        return main.findViewById(R.id.list_setting);
    }

    private static void signIn(Activity main) {
        // Signs in through setting_login; the display name Leitor is what setting_mail must then
        // show.
        signIn(main, R.id.setting_login, EMAIL, "Leitor");
    }

    @Test
    public void signInThenMergeUploadsTheListsAndStartsTheUpdateCheck() {
        store().putList("FAVORITES", Collections.singletonList("Capoeira Celeste"));
        Main main = openSettings();
        signIn(main);
        assertEquals("Leitor", ((TextView) main.findViewById(R.id.setting_mail)).getText().toString());

        // The app name, account, service class and the one favorite passed here are what the merge
        // must use and upload.
        mergeStartsTheUpdateCheck("MangaBrasil", EMAIL, MangaUpdateService.class, Collections.singletonList("Capoeira Celeste"));
    }

    @Test
    public void signOutUploadsAndWipesAndRestoreBringsTheListsBack() {
        setEmail(EMAIL);
        store().putList("FOLLOW", Collections.singletonList("Piratas do Amazonas"));
        Main main = openSettings();

        // The first positive button confirms signing out; a second question about deleting data
        // follows, as the wait below checks.
        main.findViewById(R.id.setting_logout).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wipe question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Delete all data"));
        // Answering yes to the delete question is what must empty FOLLOW and blank the saved
        // Email.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("wiped", () -> store().getList("FOLLOW").isEmpty());
        assertEquals("", main.getSharedPreferences("MangaBrasilInfo", 0).getString("Email", ""));

        signIn(main);
        // The positive button after signing in accepts the restore, and FOLLOW must then come back
        // with its one link.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil("restored", () -> store().getList("FOLLOW").equals(Collections.singletonList("Piratas do Amazonas")));
    }

    @Test
    public void syncButtonMergesTheBackupAndARestoreWithoutOneFails() {
        // The two titles passed here are what the merge after the sync tap must hold.
        backupAndDeviceHold("MangaBrasil", EMAIL, "Capoeira Celeste", "Amor em São Paulo");
        setEmail(EMAIL);
        Main main = openSettings();

        main.findViewById(R.id.btn_sync).performClick();
        idleUntilMerged("MangaBrasil", EMAIL, "Capoeira Celeste", "Amor em São Paulo");

        // The Email is switched to an account with no backup, and the merge dialog still open is
        // dismissed, so later latest-dialog lookups meet only the new dialogs.
        setEmail("ninguem@mail.example");
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        Main other = openSettings();
        other.findViewById(R.id.setting_login).performClick();
        // The sign-in Activity never runs; its result is delivered directly with an account made
        // by createForTest, as if the user had picked it.
        shadowOf(other).receiveResult(shadowOf(other).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, GoogleSignInAccount.createForTest("ninguem@mail.example", "Ninguem")));
        idle();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // String.valueOf turns the CharSequence title, even a null one, into text that equals can
        // compare while dialogs change.
        idleUntil("failure dialog", () -> "Sync Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // A failed restore must leave no backup for that account.
        assertNull(AppCore.loadBackup("MangaBrasil", "ninguem@mail.example"));
    }

    @Test
    public void storageRowsCleanDataAndTheUnpaidRemoveAdsRow() throws Exception {
        store().putList("FAVORITES", Collections.singletonList("Capoeira Celeste"));
        // 3 * 1024 bytes is 3 KB, the size the storage row must report.
        FileUtils.writeByteArrayToFile(new File(AppCore.downloadDir, "Capoeira Celeste/1.png"), new byte[3 * 1024]);
        Main main = openSettings();
        idleUntil("storage size", () -> texts(rows(main)).contains("3 KB"));
        List<String> texts = texts(rows(main));
        // Each row's value is the text right after its label, so indexOf(label) + 1 reads it.
        assertTrue(texts.get(texts.indexOf("Storage location") + 1).startsWith(AppCore.getStoragePath(main, false)));
        assertEquals("$9.99", texts.get(texts.indexOf("Remove ads") + 1));

        // Child 16 is the Remove ads row; the click must only toast and leave
        // RecyclerHelper.adsRemoved false.
        rows(main).getChildAt(16).performClick();
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        assertFalse(RecyclerHelper.adsRemoved);

        // Child 11 opens a list dialog, and its item 2 is the choice the next wait expects to
        // empty FAVORITES.
        rows(main).getChildAt(11).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idleUntil("favorites emptied", () -> store().getList("FAVORITES").isEmpty());
    }
}
