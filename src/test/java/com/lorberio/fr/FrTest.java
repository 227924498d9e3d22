package com.lorberio.fr;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.fr.activity.Main;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the French tests share: the source to start on, Home's list and the filter dialogs. */
abstract class FrTest extends AppTest
{
    static void useSource(String source)
    {
        RuntimeEnvironment.getApplication().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("MANGA-SOURCE", source).commit();
    }

    /** Starts Main and waits for Home's first rows. */
    static RecyclerView home(Main main)
    {
        idleUntil("Home's first page", () -> main.findViewById(R.id.recyclerView) != null && !rowTitles(main.findViewById(R.id.recyclerView)).isEmpty());
        return main.findViewById(R.id.recyclerView);
    }

    /** Picks a value in the dialog a Home menu item opens. */
    static void choose(Main main, int menuItem, String value)
    {
        selectMenuItem(main, menuItem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(value))
                shadowOf(dialog).clickOnItem(i);
        idle();
    }

    static RecyclerView search(Main main, String query)
    {
        ((EditText) main.findViewById(R.id.search_text)).setText(query);
        main.findViewById(R.id.search_button).performClick();
        idle();
        return main.findViewById(R.id.rc_manga_list);
    }
}
