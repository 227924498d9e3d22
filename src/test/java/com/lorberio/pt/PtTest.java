package com.lorberio.pt;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.pt.activity.Main;

import org.junit.After;

import app.util.SyncManager;

/** What the Portuguese tests share: the source chosen in Settings and the words chosen in a menu. */
abstract class PtTest extends AppTest {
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
}
