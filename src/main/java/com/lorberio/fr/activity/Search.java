/*
 * Lets the user filter a list of manga by title. onCreate sets the theme, initialises the source
 * from the RootInfo preferences when AppCore.mangaSource is unset, and runs SearchActivityLoader.
 * That loader shows a progress dialog while Constants.instance().loadItems() runs, then fills
 * arrManga through showData. After that, each change of the query text rebuilds arrManga from
 * AppCore.mangaList.
 */
package com.lorberio.fr.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.fr.adapter.SearchAdap;
import com.lorberio.module.MangaItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util.Constants;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private ArrayList<MangaItem> arrManga;
    private RecyclerView mangaListView;
    private SearchView mSearchView;
    private SearchAdap searchAdapter;
    private SearchActivityLoader loadDataAsync;


    /**
     * Holds the activity weakly. The dialog is kept in a field so onDestroy can dismiss it if the
     * activity goes away first.
     */
    private static class SearchActivityLoader extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<Search> activityRef;
        private ProgressDialog progressDialog;

        private SearchActivityLoader(Search activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the background load starts, using the activity as
            // its context.
            progressDialog = ProgressDialog.show(activityRef.get(),
                    AppCore.getString(R.string.search),
                    AppCore.getString(R.string.loading));
        }

        @Override
        protected List<MangaItem> doInBackground(String... param) {
            return Constants.instance().loadItems();
        }

        @Override
        protected void onPostExecute(List<MangaItem> lst) {
            try {
                // The dialog is dismissed before the list is filled. An exception, such as one
                // from a cleared activity reference, is printed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                activityRef.get().showData(lst);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private SearchActivityLoader loadData() {
        return loadDataAsync = new SearchActivityLoader(this);
    }

    private void showData(List<MangaItem> result) {
        // Replaces the shown list rather than appending to it.
        arrManga.clear();
        arrManga.addAll(result);
        searchAdapter.isLoading = false;
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCore.applyTheme(this, AppCore.getInstance().getThemeId(this));

        // Runs only while AppCore.mangaSource is null. The stored source is lowercased, and it is
        // "" when none was saved.
        if (AppCore.mangaSource == null) {
            SharedPreferences sharedPreferences = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String currentSource = sharedPreferences.getString("MANGA-SOURCE", "").toLowerCase();
            AppCore.initSource(getApplicationContext(), currentSource);
            AppCore.mangaSource = currentSource;
        }
        setContentView(R.layout.activity_search);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppCore.getString(R.string.search_manga));
        mangaListView = findViewById(R.id.rc_manga_search);
        arrManga = new ArrayList<>();
        searchAdapter = new SearchAdap(this, arrManga, -1);
        mangaListView.setAdapter(searchAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        loadData().executeOnExecutor(AppCore.executor);
    }

    /**
     * Create OptionMenu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_menu_search);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setQueryHint(AppCore.getString(R.string.search_hint));
        setupSearchView();
        return true;
    }

    /**
     * Add Listener to searchBox
     */
    private void setupSearchView() {
        // Keeps the query field expanded instead of collapsed to an icon.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            // Uses hasFocus, which reflects the inner query field. The keyboard is hidden
            // whenever that field is unfocused.
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
        });
    }

    /**
     * Click back button on Toolbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Makes the toolbar home arrow behave like the back key.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Search Box
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // The query and each title are lowercased with the English locale, so matching ignores
        // case the same way whatever the device locale. For example, "ABC" matches a title
        // containing "abc".
        newText = newText.toLowerCase(new Locale("en"));
        ArrayList<MangaItem> newList = new ArrayList<>();
        // An empty query shows all of AppCore.mangaList again.
        if (newText.length() == 0) {
            newList.addAll(AppCore.mangaList);
        } else {
            // Iterates over a copy of AppCore.mangaList. The copy makes the loop independent of
            // later changes to the shared list.
            ArrayList<MangaItem> lst0 = new ArrayList<>(AppCore.mangaList);
            for (MangaItem w : lst0) {
                if (w.title.toLowerCase(new Locale("en")).contains(newText)) {
                    // Each item is added at most once, as judged by MangaItem equality.
                    if (!newList.contains(w)) newList.add(w);
                }
            }
        }
        arrManga.clear();
        arrManga.addAll(newList);
        searchAdapter.notifyDataSetChanged();
        // Returning false leaves SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds all rows each time the activity returns to the foreground.
        searchAdapter.notifyDataSetChanged();
        try {
            // The orientation comes from AppCore. If the call fails, the error is printed and the
            // activity keeps its current orientation.
            setRequestedOrientation(AppCore.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onPostExecute from running, so the dialog that onPostExecute would have
        // dismissed is dismissed here instead.
        if (null != loadDataAsync) {
            loadDataAsync.cancel(true);
            if (loadDataAsync.progressDialog != null && loadDataAsync.progressDialog.isShowing()) loadDataAsync.progressDialog.dismiss();
        }
    }
}
