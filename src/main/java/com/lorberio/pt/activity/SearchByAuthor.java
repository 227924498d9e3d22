/*
 * Shows a paged list of titles in its own activity. onCreate applies theme, source and orientation
 * settings, builds the base URL and starts a LoadAuthorTask. The task tries the API first, then
 * either ResultMerger (source "9") or scraping an author page whose pager sets iPageCount.
 * onPostExecute passes the result to showData, which appends it to lstManga, the list the adapter
 * draws. Scrolling to the bottom starts the next page only while no load is running and iPageCount
 * exceeds iPage; these fields are written both by the UI thread and by the task's background
 * thread.
 */
package com.lorberio.pt.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.HtmlSource;
import com.lorberio.R;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.module.MangaItem;
import com.lorberio.pt.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.ResultMerger;
import app.util.SyncManager;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Lists titles for AppCore.searchAuthor, using the same scroll paging rule as the search fragment.
 */
public class SearchByAuthor extends AppCompatActivity {
    /**
     * Highest page the scroll listener may request; the HTML path raises it from the pager, and an
     * empty result lowers it to iPage.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    /**
     * Base URL set once in onCreate and reused for every later page.
     */
    private String strURL = "";
    private LoadAuthorTask loadDataAsync;
    /**
     * Set when a load starts and cleared at the end of showData, so only one load runs at a time.
     */
    private boolean loadingMore;
    private MangaAdap mangaAdapter;
    /**
     * The list of the screen opened last. Each screen's task and adapter use its own lstManga.
     */
    public static ArrayList<MangaItem> arrManga;
    private ArrayList<MangaItem> lstManga;
    private RecyclerView mangaListView;

    /**
     * Loads one page off the main thread; the params are the base URL and the page number as a
     * string.
     */
    private static class LoadAuthorTask extends AsyncTask<String, Void, List<MangaItem>> {
        // Use a WeakReference to ensure the activity can be garbage collected
        private WeakReference<SearchByAuthor> activityRef;

        // Constructor with the instance of the activity
        private LoadAuthorTask(SearchByAuthor context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        protected List<MangaItem> doInBackground(String... search) {
            try {
                if (AppCore.useApi) {
                    String encodedParams = AppCore.urlEncode(AppCore.join(";", search));
                    String body = AppCore.fetchUrl(String.format(AppCore.apiUrlFormat, "MangaBrasil", encodedParams, activityRef.get().iPage), 20000);
                    if (!TextUtils.isEmpty(body)) {
                        List<MangaItem> mangas = MangaParser.parseList(body);
                        if (mangas.size() > 0) {
                            activityRef.get().iPageCount = activityRef.get().iPage + 1;
                        } else {
                            activityRef.get().iPageCount = activityRef.get().iPage;
                        }
                        return mangas;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            List<MangaItem> mangas = new ArrayList<>();
            try {
                List<String> lstFavorite = AppCore.getInstance().getStorage().getList("FAVORITES");
                AppCore.getInstance().getStorage().getList("BLOCK");

                if (SyncManager.sourceId.equalsIgnoreCase("9")) {
                    // Source "9" allows up to 100 pages until the merger returns an empty page,
                    // which pins iPageCount at the current page.
                    activityRef.get().iPageCount = 100;
                    mangas = ResultMerger.merge(search, activityRef.get().lstManga);
                    if (mangas.size() == 0) {
                        activityRef.get().iPageCount = activityRef.get().iPage;
                    }
                } else {
                    String url = search[0];
                    // The page suffix is appended only once iPageCount exceeds 1, so the first
                    // request uses the bare author URL. Example: after the first page reveals 3
                    // pages and the user scrolls, iPage is 2 and ".../key/" becomes ".../key/2".
                    url += activityRef.get().iPageCount > 1 ? search[1] : "";
                    HtmlSource source = new HtmlSource(url);
                    Document document = source.getDocument();

                    // Parse tag page count
                    Element pager = document.body().getElementsByClass("pager-list-left").first();
                    // Takes the largest numeric link text in the pager as the page count and skips
                    // non-numeric links; the count is never lowered here. Example: links "1", "2",
                    // "3" and a next arrow give iPageCount 3.
                    if (pager != null) {
                        for (Element item : pager.getElementsByTag("a")) {
                            String pageText = item.text();
                            if (StringUtil.isNumeric(pageText)) {
                                int pageNumber = Integer.parseInt(pageText);
                                if (activityRef.get().iPageCount < pageNumber) {
                                    activityRef.get().iPageCount = pageNumber;
                                }
                            }
                        }
                    }

                    // A page without a "line-list" element, or an item without an image or title
                    // link, throws; the catch below then returns the items gathered so far.
                    Element listOfManga = document.getElementsByClass("line-list").first();
                    for (Element item : listOfManga.getElementsByTag("li")) {
                        Element img = item.getElementsByTag("img").first();
                        // The title link is found by a class attribute ending in "item-title".
                        Element link = item.getElementsByAttributeValueEnding("class", "item-title").first();

                        String name = link.text();
                        String href = link.attr("href");
                        href = AppCore.resolveUrl(SyncManager.baseUrl, href);
                        String dataSrc = img.attr("src");
                        // Unlike the search fragment, the cover is taken from src only and
                        // resolved against baseUrl, and no description is set.
                        String image = AppCore.resolveUrl(SyncManager.baseUrl, dataSrc);

                        MangaItem m = new MangaItem();
                        m.title = name;
                        m.url = href;
                        m.cover = image;
                        m.favorite = lstFavorite.contains(name);

                        // Deduplicates by URL, ignoring case, against the list on screen and
                        // against this batch, so a title already loaded from an earlier page is
                        // not added again.
                        boolean add = true;
                        for (MangaItem existing : activityRef.get().lstManga) {
                            if (existing.url.equalsIgnoreCase(m.url)) {
                                add = false;
                                break;
                            }
                        }
                        if (add) {
                            for (MangaItem existing : mangas) {
                                if (existing.url.equalsIgnoreCase(m.url)) {
                                    add = false;
                                    break;
                                }
                            }
                            if (add) {
                                mangas.add(m);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return mangas;
        }

        @Override
        protected void onPostExecute(final List<MangaItem> result) {
            // The catch keeps any failure in showData from propagating out of onPostExecute,
            // including a null reference once the activity has been collected.
            try {
                activityRef.get().showData(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends a non-empty page. An empty page sets iPageCount to iPage to stop paging and shows a
     * toast every time, even when earlier pages are already on screen.
     */
    private void showData(final List<MangaItem> result) {
        if (!result.isEmpty()) {
            lstManga.addAll(result);
        } else {
            iPageCount = iPage;
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        }
        // The adapter's loading state is cleared only when the last known page has been reached,
        // so it stays set between pages.
        if (iPage >= iPageCount) {
            mangaAdapter.isLoading = false;
        }

        mangaAdapter.notifyDataSetChanged();
        // Cleared after the adapter update, which lets the next bottom-of-list scroll start
        // another page.
        loadingMore = false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the layout inflates with it.
        AppCore.applyTheme(this, AppCore.getInstance().getThemeId(this));

        // If the activity starts with no source set up, the source name is read from the RootInfo
        // preferences, lowercased and initialized before any code relies on SyncManager.
        if (AppCore.mangaSource == null) {
            String source = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppCore.initSource(this.getApplicationContext(), source);
            AppCore.mangaSource = source;
        }

        setContentView(R.layout.fragmentsearch);

        // A failure to read or apply the saved orientation is logged, and the default orientation
        // is kept.
        try {
            this.setRequestedOrientation(AppCore.getInstance().getOrientation(SearchByAuthor.this));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // setup toolbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppCore.getString(R.string.mn_search_en) + " " + AppCore.searchAuthor);

        // load var
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;

        // manga list view
        mangaListView = (RecyclerView) findViewById(R.id.recyclerView);
        lstManga = new ArrayList<>();
        // Publishes this screen's list through the static field; lstManga remains the list that
        // the adapter and the task use.
        arrManga = lstManga;

        ToolTipRelativeLayout mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.main_activity_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(SearchByAuthor.this, lstManga, -1, mToolTipFrameLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Fires when the list can no longer scroll down; both branches pass the same base
                // URL and the new page number.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loadingMore) {
                        if (iPageCount > iPage) {
                            loadingMore = true;
                            iPage += 1;

                            if (SyncManager.sourceId.equalsIgnoreCase("9")) {
                                loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                            } else {
                                loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                            }
                        }
                    }
                }
            }
        });

        RecyclerHelper.attachAdapter(SearchByAuthor.this, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(SearchByAuthor.this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(SearchByAuthor.this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Source "9" uses a URL ending in "&page=", with the page number passed separately; other
        // sources use the author page URL ending in "/", which the task extends with the page
        // number.
        if (SyncManager.sourceId.equalsIgnoreCase("9")) {
            String key = AppCore.urlEncode(AppCore.searchAuthor);
            strURL = SyncManager.authorSearchUrl + key + "&page=";
            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
        } else {
            String key = AppCore.urlEncode(AppCore.searchAuthor);
            strURL = SyncManager.authorPageUrl + key + "/";
            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the adapter, then asks the last started task to stop, since the activity is
        // going away.
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());

        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the stored task with a new one; only the latest task is cancelled in onDestroy.
     */
    private LoadAuthorTask loadData() {
        loadDataAsync = new LoadAuthorTask(this);
        return loadDataAsync;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_action, menu);
        return true;
    }
}
