package com.lorberio.fr;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.fr.activity.Main;

/** What the French tests share: the source chosen in Settings, Home's list and the filter dialogs. */
abstract class FrTest extends AppTest {
    /** Chooses the source by its word in the Settings row "Source"; Main starts again on it and has loaded its section. */
    static void useSource(String word) {
        Main main = openSection(Main.class, R.id.nav_setting);
        ((RecyclerView) main.findViewById(R.id.thelist_setting)).getChildAt(1).performClick();
        pick(word);
        settle();
    }

    /** Starts Main and waits for Home's first rows. */
    static RecyclerView home(Main main) {
        idleUntil("Home's first page", () -> main.findViewById(R.id.recyclerView) != null && !rowTitles(main.findViewById(R.id.recyclerView)).isEmpty());
        return main.findViewById(R.id.recyclerView);
    }

    static RecyclerView search(Main main, String query) {
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        idle();
        return main.findViewById(R.id.rc_manga_list);
    }
}
