package com.lorberio.pt;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.pt.activity.Main;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import app.util.SyncManager;

/** What the Portuguese tests share: the source chosen in Settings and the words chosen in a menu. */
abstract class PtTest extends AppTest
{
    @After
    public void defaultSource() {
        SyncManager.sourceId = "0";
    }

    /** Chooses the source by its word in the Settings row "Source"; Main starts again on it. */
    static void useSource(String word) {
        Main main = openSection(Main.class, R.id.nav_setting);
        ((RecyclerView) main.findViewById(R.id.list_setting)).getChildAt(1).performClick();
        pick(word);
    }

    /** Picks a word in the dialog a menu item opens. */
    static void choose(Main main, int menuItem, String word) {
        selectMenuItem(main, menuItem);
        pick(word);
    }

    private static void pick(String word) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(word));
        idle();
    }
}
