package com.lorberio;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The start screen of every variant: a search box, a button per section and the section shown in
 * R.id.container. Sections: 1 Home, 2 Favorites, 3 Follow, 4 Download, 5 Recent, 6 Settings, 7 Comment.
 */
public abstract class BaseMain extends FragmentActivity
{
    private static final int[] NAV = {R.id.nav_home, R.id.nav_favorites, R.id.nav_follow, R.id.nav_download, R.id.nav_recent, R.id.nav_setting, R.id.nav_comment};
    private static final int[] TITLES = {R.string.section_home, R.string.section_favorites, R.string.section_follow, R.string.section_download, R.string.section_recent, R.string.section_setting, R.string.section_comment};
    private int section;

    /** The fragment of a section, or null when the variant has none. */
    protected abstract Fragment createSection(int section);

    protected abstract Fragment createSearch();

    /** The section shown at start: Home, or another for a variant without one. */
    protected int firstSection()
    {
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppCore.languageCode = getClass().getName().split("\\.")[2];
        AppCore.getInstance().setCurrentActivity(this);
        for (int i = 0; i < NAV.length; i++)
        {
            if (NAV[i] == 0)
                continue;
            int number = i + 1;
            View button = findViewById(NAV[i]);
            button.setVisibility(createSection(number) == null ? View.GONE : View.VISIBLE);
            button.setOnClickListener(v -> show(createSection(number)));
        }
        EditText searchText = findViewById(R.id.search_text);
        findViewById(R.id.search_button).setOnClickListener(v -> search(searchText.getText().toString()));
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER))
                return false;
            search(v.getText().toString());
            return true;
        });
        if (savedInstanceState == null)
            show(createSection(firstSection()));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppCore.getInstance().setCurrentActivity(this);
    }

    private void show(Fragment fragment)
    {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void search(String query)
    {
        if (query.trim().isEmpty())
            return;
        AppCore.searchQuery = query.trim();
        section = 0;
        setTitle(getString(R.string.section_search) + ": " + AppCore.searchQuery);
        invalidateOptionsMenu();
        show(createSearch());
    }

    /** Called by each section's fragment when it attaches. */
    public void onSectionAttached(int number)
    {
        section = number;
        setTitle(TITLES[number - 1]);
        invalidateOptionsMenu();
    }

    /** The options menu of a section (0: none); variants whose fragments use other item ids override it. */
    protected int menuFor(int section)
    {
        return section == 2 || section == 4 ? R.menu.list_menu : section == 3 ? R.menu.follow_menu : section == 5 ? R.menu.recent_menu : 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (menuFor(section) != 0)
            getMenuInflater().inflate(menuFor(section), menu);
        return super.onCreateOptionsMenu(menu);
    }
}
