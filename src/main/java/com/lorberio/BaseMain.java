package com.lorberio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The start screen of every variant: a search box, a button per section and the section shown in
 * R.id.container. Sections: 1 Home, 2 Favorites, 3 Follow, 4 Download, 5 Recent, 6 Settings, 7 Comment.
 */
public abstract class BaseMain extends FragmentActivity {
    private static final int[] NAV = {R.id.nav_home, R.id.nav_favorites, R.id.nav_follow, R.id.nav_download, R.id.nav_recent, R.id.nav_setting, R.id.nav_comment};
    private static final int[] TITLES = {R.string.section_home, R.string.section_favorites, R.string.section_follow, R.string.section_download, R.string.section_recent, R.string.section_setting, R.string.section_comment};
    private int section;
    /** The source stored when this Main started. */
    private String source;
    /** Set when this Main starts itself again through recreate(); a rotation leaves it false. */
    private boolean restarting;

    /** The fragment of a section, or null when the variant has none. */
    protected abstract Fragment createSection(int section);

    protected abstract Fragment createSearch();

    /** The variant's own preferences file, where its lists read MANGA_SORT and OTHER_SORT. */
    protected abstract String infoName();

    /** The section shown at start: Home, or another for a variant without one. */
    protected int firstSection() {
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppCore.languageCode = getClass().getName().split("\\.")[2];
        AppCore.getInstance().setCurrentActivity(this);
        for (int i = 0; i < NAV.length; i++) {
            if (NAV[i] == 0)
                continue;
            int number = i + 1;
            View button = findViewById(NAV[i]);
            button.setVisibility(createSection(number) == null ? View.GONE : View.VISIBLE);
            button.setOnClickListener(v -> {
                AppCore.searchQuery = "";
                open(number);
            });
        }
        EditText searchText = findViewById(R.id.search_text);
        findViewById(R.id.search_button).setOnClickListener(v -> search(searchText.getText().toString()));
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER))
                return false;
            search(v.getText().toString());
            return true;
        });
        source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "");
        // Home starts Main again on the same source when its list shows nothing: it comes back without its filters.
        if (savedInstanceState != null && savedInstanceState.getBoolean("restarting") && source.equals(savedInstanceState.getString("source")))
            clearHomeFilters();
        int saved = savedInstanceState == null ? 0 : savedInstanceState.getInt("section");
        open(saved > 0 ? saved : firstSection());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("section", section);
        outState.putString("source", source);
        outState.putBoolean("restarting", restarting);
    }

    /** Home starts Main again when its list shows nothing, on the source it turned to or without its filters. */
    @Override
    public void recreate() {
        // With the same source and no filters to drop, the same empty list would come back again and again.
        if (source.equals(getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "")) && homeFilters().trim().isEmpty())
            return;
        restarting = true;
        super.recreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppCore.getInstance().setCurrentActivity(this);
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /** Shows a section as itself: its fragment, title and menu. */
    protected void open(int number) {
        section = number;
        String filters = number == 1 ? homeFilters().trim().replaceAll(" +", " ") : "";
        setTitle(filters.isEmpty() ? getString(TITLES[number - 1]) : getString(R.string.section_home) + ": " + filters);
        invalidateOptionsMenu();
        show(createSection(number));
    }

    /** The filters Home is shown with, for its title ("" for none). */
    protected String homeFilters() {
        return "";
    }

    /** Sets Home's filters back to none. */
    protected void clearHomeFilters() {
    }

    /** Shows Home again, with its filters in its title. */
    protected void reloadHome() {
        open(1);
    }

    /** Asks for one of the words and hands on the index chosen. */
    protected void choose(int title, String[] words, IntConsumer chosen) {
        new AlertDialog.Builder(this).setTitle(title).setItems(words, (dialog, which) -> chosen.accept(which)).show();
    }

    /** Home's filter: asks for one of the values or "All", hands on the value chosen ("" for All) and reloads Home. */
    protected void filterHome(int title, String[] values, Consumer<String> chosen) {
        String[] words = new String[values.length + 1];
        words[0] = getString(R.string.filter_all);
        System.arraycopy(values, 0, words, 1, values.length);
        choose(title, words, which -> {
            chosen.accept(which == 0 ? "" : values[which - 1]);
            reloadHome();
        });
    }

    /** Home's sort: stores the value chosen by its word as MANGA_SORT and reloads Home. */
    protected void sortHome(String[] values, int words) {
        choose(R.string.filter_sort, getResources().getStringArray(words), which -> {
            info().edit().putString("MANGA_SORT", values[which]).commit();
            reloadHome();
        });
    }

    /** Switches to the source chosen and starts Main again on it. */
    public void chooseSource(String[] sources, int words) {
        choose(R.string.setting_source, getResources().getStringArray(words), which -> {
            AppCore.applySource(sources[which]);
            // One source's filter values mean nothing on another.
            clearHomeFilters();
            super.recreate();
        });
    }

    protected SharedPreferences info() {
        return getSharedPreferences(infoName(), Context.MODE_PRIVATE);
    }

    /** The order of a stored list (OTHER_SORT 1, 2 or 3), as the words of listSorts() say; the list is loaded again. */
    protected int listSorts() {
        return R.array.list_sorts;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_sort_list)
            return super.onOptionsItemSelected(item);
        choose(R.string.filter_sort, getResources().getStringArray(listSorts()), which -> {
            info().edit().putInt("OTHER_SORT", which + 1).commit();
            open(section);
        });
        return true;
    }

    private void search(String query) {
        if (query.trim().isEmpty())
            return;
        AppCore.searchQuery = query.trim();
        section = 0;
        setTitle(getString(R.string.section_search) + ": " + AppCore.searchQuery);
        invalidateOptionsMenu();
        show(createSearch());
    }

    /** Called by each section's fragment when it attaches; the section shown already keeps its title. */
    public void onSectionAttached(int number) {
        if (number == section)
            return;
        section = number;
        setTitle(TITLES[number - 1]);
        invalidateOptionsMenu();
    }

    /** The options menu of a section (0: none); variants whose fragments use other item ids override it. */
    protected int menuFor(int section) {
        return section == 2 || section == 4 ? R.menu.list_menu : section == 3 ? R.menu.follow_menu : section == 5 ? R.menu.recent_menu : 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuFor(section) != 0)
            getMenuInflater().inflate(menuFor(section), menu);
        return super.onCreateOptionsMenu(menu);
    }
}
