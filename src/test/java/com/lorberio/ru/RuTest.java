package com.lorberio.ru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.module.MangaItem;
import com.lorberio.ru.activity.Main;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util.CloudSync2;
import app.util.MangaParser;

/** Base of the Russian variant's tests: its source is the tiles site and no filter is set. */
public abstract class RuTest extends AppTest {
    protected static final String SITE = "https://chitat-mangu.example/";

    @Before
    public void resetRussianState() {
        CloudSync2.useSource("");
        AppCore.filterBaseUrl = "";
        AppCore.filterFullUrl = "";
        AppCore.filterExtra = "";
        AppCore.searchAuthor = "";
    }

    /** Chooses a source in the Settings row (CloudSync2.sources), then taps Home on the Main it recreates. */
    protected static Activity chooseSource(int which) {
        Main main = openSection(Main.class, R.id.nav_setting);
        ((RecyclerView) main.findViewById(R.id.itemRecView)).getChildAt(1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idleUntil("the recreated Main", () -> AppCore.getInstance().getCurrentActivity() != main);
        Activity again = AppCore.getInstance().getCurrentActivity();
        assertEquals("Settings", again.getTitle().toString());
        again.findViewById(R.id.nav_home).performClick();
        return again;
    }

    /** Stores the copy kept under a link, as the variant keys its lists. */
    protected static MangaItem store(String link, String lastChapter, boolean updated) {
        MangaItem item = new MangaItem();
        item.title = link;
        item.url = link;
        item.lastChapter = lastChapter;
        item.updated = updated;
        MangaParser.save(item);
        return item;
    }
}
