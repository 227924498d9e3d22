package com.lorberio.it;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.it.activity.Main;

import org.junit.Before;

import app.util.CloudSync;

/** Base of the Italian variant's tests: its source is the mangaeden directory and no filter is set. */
public abstract class ItTest extends AppTest {
    @Before
    public void resetItalianState() {
        CloudSync.sourceId = "0";
        CloudSync.edenFilter = "";
        AppCore.searchGenre = "";
        AppCore.searchStatus = "";
        AppCore.searchAuthor = "";
    }

    /** Chooses the source by its word in the Settings row "Source"; Main starts again on it. */
    protected static void useSource(String word) {
        Main main = openSection(Main.class, R.id.nav_setting);
        ((RecyclerView) main.findViewById(R.id.list_setting)).getChildAt(1).performClick();
        pick(word);
    }

    /** Home's list once it shows rows. */
    protected static RecyclerView home(Main main) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        idleUntil("Home's rows", () -> !rowTitles(list).isEmpty());
        return list;
    }
}
