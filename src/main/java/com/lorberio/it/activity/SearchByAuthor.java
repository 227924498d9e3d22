/*
 * Shows a paged list of manga by one author. Each page is fetched on a background task and its new
 * entries are appended to a list shared with the adapter. onCreate restores the source if needed,
 * builds the list view and starts page 1. A scroll listener starts each later page when the list
 * can no longer scroll down and no load is running. The task tries an API fetch first, then falls
 * back to a path chosen by CloudSync.sourceId, and adjusts iPageCount on the activity.
 * onPostExecute hands the result to showData, which appends it and clears loadingMore so the next
 * scroll can load.
 */
package com.lorberio.it.activity;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.lorberio.it.adapter.MangaAdap;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.util.CloudSync;
import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.ResultMerger;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Lists manga by the author in AppCore.searchAuthor, loading one page at a time as the list is
 * scrolled to its end. iPage is the last page requested and iPageCount the highest page known to
 * exist, so loading continues only while iPageCount > iPage.
 */
public class SearchByAuthor extends AppCompatActivity {
    /**
     * Backing list handed to the adapter. showData appends to it, and the task reads it to drop
     * entries that are already shown.
     */
    private ArrayList<MangaItem> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private int iPageCount = 1;
    private int iPage = 1;
    /**
     * Guards against overlapping loads. It is set to true before each task starts and cleared only
     * in showData, so scroll events during a load start nothing.
     */
    private boolean loadingMore;
    /**
     * Holds the most recent task so onDestroy can cancel it. Each loadData call replaces it.
     */
    private MangaLoadTask loadDataAsync;
    private String strURL = "";




    /**
     * Receives each finished page on the UI thread. An empty page sets iPageCount to iPage, which
     * stops further loads because the scroll listener needs iPageCount > iPage. For example, an
     * empty page 3 sets iPageCount to 3.
     */
    private void showData(List<MangaItem> listMangaItem) {
        if(listMangaItem.isEmpty()) {
            iPageCount = iPage;
            if(getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            arrManga.addAll(listMangaItem);
        }
        // When no further page is known, the adapter's isLoading flag is switched off before the
        // refresh.
        if(iPage >= iPageCount) {
            mangaAdapter.isLoading = false;
        }
        mangaAdapter.notifyDataSetChanged();
        // Cleared last, after the adapter refresh, so the next scroll to the bottom may start
        // another page.
        loadingMore = false;
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        AppCore.applyTheme(this, AppCore.getInstance().getThemeId(this));
        // When no source is set yet, it is restored from the "RootInfo" preferences and
        // lower-cased. It is empty when nothing was stored.
        if(AppCore.mangaSource == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", MODE_PRIVATE);
            String source = prefs.getString("MANGA-SOURCE", "");
            source = source.toLowerCase();
            AppCore.initSource(getApplicationContext(), source);
            AppCore.mangaSource = source;
        }
        setContentView(R.layout.fragment_manga_list);
        // A failure to set the orientation is logged and ignored, so the screen still opens.
        try {
            setRequestedOrientation(AppCore.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppCore.getString(R.string.searchbyauthor_title) + " " + AppCore.searchAuthor);

        // Resets the page counters. loadingMore starts as true because page 1 is requested at the
        // end of this method, and scroll events before it finishes must not start a second load.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mangaListView = (RecyclerView) findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltip_frame);
        mangaAdapter = new MangaAdap(this, arrManga, -1, toolTipRelativeLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int ns) {
                // canScrollVertically(1) is false once the list cannot move further down, so a
                // page is requested on any scroll-state change at the bottom.
                if (!rv.canScrollVertically(1)) {
                    if (!loadingMore) {
                        if (iPageCount > iPage) {
                            loadingMore = true;
                            // iPage is advanced before the URL is built, so the request names the
                            // next page.
                            iPage++;
                            SharedPreferences prefs = getSharedPreferences("MangaItalianoInfo", MODE_PRIVATE);
                            String strAuthor = AppCore.urlEncode(AppCore.searchAuthor);
                            // Source "9" passes the URL ending in "&page=" and the page number as
                            // two arguments, which the task hands to ResultMerger.
                            if (CloudSync.sourceId.equalsIgnoreCase("9")) {
                                strURL = CloudSync.searchUrl + strAuthor + "&page=";
                                loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                            } else {
                                // Source "0" passes the five-slot template unformatted, together
                                // with the page. The task fills the slots using
                                // CloudSync.directorySort, which is set here.
                                if (CloudSync.sourceId.equalsIgnoreCase("0")) {
                                    CloudSync.directorySort = prefs.getString("MANGA_SORT", CloudSync.directorySortOptions[3]);
                                    loadData().executeOnExecutor(AppCore.executor,
                                            "https://mangaeden.com/it/it-directory/?author=%s%s&order=%s%s&page=%s", String.valueOf(iPage));
                                } else {
                                    // Other sources get a fully formatted URL from authorUrlFormat
                                    // (author, sort order, page) as the only argument.
                                    String strOrder =prefs.getString("MANGA_SORT", CloudSync.sortOptions[1]);
                                    strURL = String.format(CloudSync.authorUrlFormat, strAuthor, strOrder, iPage);
                                    loadData().executeOnExecutor(AppCore.executor, strURL);
                                }
                            }
                        }
                    }
                }
            }
        });
        // The adapter is attached through RecyclerHelper, which onDestroy later releases.
        RecyclerHelper.attachAdapter(this, mangaListView,mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(SearchByAuthor.this, 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Same three-way dispatch as the scroll listener, run once for page 1 without advancing
        // iPage.
        SharedPreferences prefs = getSharedPreferences("MangaItalianoInfo", MODE_PRIVATE);
        String strAuthor = AppCore.urlEncode(AppCore.searchAuthor);
        if (CloudSync.sourceId.equalsIgnoreCase("9")) {
            strURL = CloudSync.searchUrl + strAuthor + "&page=";
            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
        } else {
            if (CloudSync.sourceId.equalsIgnoreCase("0")) {
                CloudSync.directorySort = prefs.getString("MANGA_SORT", CloudSync.directorySortOptions[3]);
                loadData().executeOnExecutor(AppCore.executor,
                        "https://mangaeden.com/it/it-directory/?author=%s%s&order=%s%s&page=%s", String.valueOf(iPage));
            } else {
                String strOrder = prefs.getString("MANGA_SORT", CloudSync.sortOptions[1]);
                strURL = String.format(CloudSync.authorUrlFormat, strAuthor, strOrder, iPage);
                loadData().executeOnExecutor(AppCore.executor, strURL);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the adapter and cancels any running task. After cancel(true) an AsyncTask does
        // not call onPostExecute, so showData is not reached once the screen is gone.
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar home button behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A new task is created for every load because an AsyncTask instance can be executed only
     * once. It is kept in loadDataAsync so it can be cancelled.
     */
    private MangaLoadTask loadData() {
        loadDataAsync = new MangaLoadTask(this);
        return loadDataAsync;
    }

    private static class MangaLoadTask extends AsyncTask<String, Void, List<MangaItem>> {

        /**
         * A weak reference, so a pending task does not keep a closed activity in memory.
         */
        private WeakReference<SearchByAuthor> authorRef;

        private MangaLoadTask(SearchByAuthor activity) {
            this.authorRef = new WeakReference<>(activity);
        }

        @Override
        protected List<MangaItem> doInBackground(String... strings) {
            Document doc;
            Iterator<Element> pageLinks;
            try {
                // API path. The arguments are joined onto ";" with AppCore.join and URL-encoded,
                // then sent with the current page and 20000 as fetchUrl's second argument. A
                // non-empty result sets iPageCount to iPage + 1, allowing one more page; an empty
                // one stops paging. Empty or null data, or any exception, falls through to the
                // source-specific paths below.
                if (AppCore.useApi) {
                    String data = ";";
                    data = AppCore.join(data, strings);
                    data = AppCore.fetchUrl(String.format(AppCore.apiUrlFormat, "MangaItaliano",
                            AppCore.urlEncode(data), authorRef.get().iPage), 20000);
                    if (data != null && !data.isEmpty()) {
                        List<MangaItem> listMangaItem = MangaParser.parseList(data);
                        if (listMangaItem.size() > 0) {
                            authorRef.get().iPageCount = authorRef.get().iPage + 1;
                        } else {
                            authorRef.get().iPageCount = authorRef.get().iPage;
                        }
                        return listMangaItem;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Result of the fallback paths. If the source "0" or grid parsing throws, it is
            // returned holding whatever was added before the failure, possibly nothing.
            List<MangaItem> listMangaItem = new ArrayList<>();
            try {
                boolean itemPresent;
                MangaItem item;
                // Saved favourite titles, used to flag each parsed item by exact title match.
                List<String> listFavourite = AppCore.getInstance().getStorage().getList("FAVORITES");
                if (CloudSync.sourceId.equalsIgnoreCase("9")) {
                    // For source "9", iPageCount is raised to 100 so scrolling keeps loading. It
                    // drops to iPage as soon as a merge returns nothing.
                    authorRef.get().iPageCount = 100;
                    listMangaItem = ResultMerger.merge(strings, authorRef.get().arrManga);
                    if(listMangaItem.size() == 0) {
                        authorRef.get().iPageCount = authorRef.get().iPage;
                    }
                    return listMangaItem;
                } else {
                    if (CloudSync.sourceId.equalsIgnoreCase("0")) {
                        String strAuthor = Uri.encode(AppCore.searchAuthor);
                        // Fills the five template slots in order: author, "", sort order, "",
                        // page. The author is URI-encoded here, unlike the form-encoded name used
                        // for the other sources.
                        String strURL = String.format(strings[0], strAuthor, "", CloudSync.directorySort, "", strings[1]);
                        HtmlSource conn = new HtmlSource(strURL);
                        doc = conn.getDocument();
                        // Scans the pagination links and raises iPageCount to the largest numeric
                        // label, ignoring labels that are not numbers. For example, labels "1",
                        // "2", "5", "Next" give 5. The value is never lowered here.
                        Element elementPages = doc.body().getElementsByClass("pagination").first();
                        if(elementPages != null) {
                            pageLinks = elementPages.getElementsByTag("a").iterator();
                            while(pageLinks.hasNext()){
                                String str = pageLinks.next().text();
                                if(StringUtil.isNumeric(str)) {
                                    int iPages = Integer.parseInt(str);
                                    if(authorRef.get().iPageCount < iPages) {
                                        authorRef.get().iPageCount = iPages;
                                    }
                                }
                            }
                        }
                        // Each row of the first tbody inside the element with id "mangaList" is
                        // one title. If that structure is absent, the call throws and the outer
                        // catch returns the empty list.
                        Elements mangaElements = doc.getElementById("mangaList").getElementsByTag("tbody").first().getElementsByTag("tr");
                        for (Element mangaElement : mangaElements) {
                            // Per-row try, so a row with a missing cell or a non-numeric view
                            // count is logged and skipped without losing the rest of the page.
                            try {
                                Element manga = mangaElement.getElementsByTag("a").first();
                                // The first anchor in the row is the title link and the last is
                                // taken as the newest-chapter link. With a single anchor, both
                                // point to the same link.
                                Element viewer = mangaElement.getElementsByTag("a").last();
                                Element chapters = mangaElement.getElementsByClass("chaptersLenList").first();
                                Element views = mangaElement.getElementsByClass("hitsList").first();
                                Element uploaded = mangaElement.getElementsByClass("date").first();

                                String name = manga.text();
                                String href = manga.attr("href");
                                // hrefs not starting with "http:" or "https:" get the site origin
                                // prepended, e.g. "/it/x/" becomes the absolute page URL.
                                if (!href.startsWith("http:") && !href.startsWith("https:")) {
                                    href = "https://mangaeden.com" + href;
                                }

                                String strChapters = AppCore.getString(R.string.all_chapters_label) + ": " + chapters.text();
                                String strViewer = viewer.attr("href");
                                if (!strViewer.startsWith("http:") && !strViewer.startsWith("https:")) {
                                    strViewer = "https://mangaeden.com" + strViewer;
                                }

                                // The view count is parsed as a long and grouped with Italian
                                // separators. For example, "1234567" becomes "1.234.567 views".
                                String strViews = NumberFormat.getNumberInstance(Locale.ITALY).format(Long.parseLong(views.text().trim())) + " views";
                                String strUploaded;
                                if (uploaded != null) {
                                    strUploaded = uploaded.text();
                                } else {
                                    strUploaded = "";
                                }
                                // Every "del " is removed from the date text. A missing date cell
                                // yields "".
                                strUploaded = strUploaded.replaceAll("del ", "").trim();

                                String strStatus;


                                // An anchor whose class is exactly "closedManga" (ignoring case)
                                // marks the title completed; any other class counts as ongoing.
                                if (manga.className().equalsIgnoreCase("closedManga")) {
                                    strStatus = AppCore.getString(R.string.manga_status_completed);
                                } else{
                                    strStatus = AppCore.getString(R.string.manga_status_ongoing);
                                }

                                item = new MangaItem();

                                item.title = name;
                                item.url = href;
                                item.description = "...";
                                item.info = strChapters;
                                item.lastChapterLink = strViewer;
                                item.date = strUploaded;
                                item.views = strViews;
                                item.status = strStatus;
                                item.favorite = listFavourite.contains(name);


                                // Items are deduplicated by URL, first against the entries already
                                // shown and then against this batch, so a title repeated across
                                // pages appears once.
                                itemPresent = false;
                                for (MangaItem mangaItemOld : authorRef.get().arrManga) {
                                    if (mangaItemOld.url.contentEquals(item.url)) {
                                        itemPresent = true;
                                        break;
                                    }
                                }

                                if (!itemPresent) {
                                    for (MangaItem mangaNew: listMangaItem) {
                                        if (mangaNew.url.contentEquals(item.url)) {
                                            itemPresent = true;
                                            break;
                                        }
                                    }
                                    if (!itemPresent) {
                                        listMangaItem.add(item);
                                    }
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        // Grid path. The prepared URL is loaded and each "entry" inside the first
                        // "comics-grid" element becomes an item.
                        try {
                            String strURL = AppCore.prepareUrl(strings[0]);
                            HtmlSource conn = new HtmlSource(strURL);
                            doc = conn.getDocument();
                            Elements elementToc = doc.getElementsByClass("comics-grid").first().getElementsByClass("entry");
                            for (Element element : elementToc) {
                                Element name = element.getElementsByClass("manga-title").first();
                                Element cover = element.getElementsByTag("img").first();
                                Element genres = element.getElementsByClass("genres").first();
                                Element status = element.getElementsByClass("status").first();
                                Element author = element.getElementsByClass("author").first();
                                Element summary = element.getElementsByClass("story").first();
                                String strName = AppCore.textOrDefault(name, "");
                                // Reading the link from a null title element throws, which ends
                                // parsing of the page in the catch below.
                                String strMangaURL = name.attr("href");
                                strMangaURL = AppCore.resolveUrl(CloudSync.detailsBaseUrl, strMangaURL);
                                String strCover = cover.attr("src");
                                strCover = AppCore.resolveUrl(CloudSync.imageBaseUrl, strCover);
                                String strGenres = AppCore.textOrDefault(genres, "");
                                // Strips everything up to and including the first colon, for
                                // example "Genres: Action, Drama" becomes "Action, Drama". Text
                                // with no colon is only trimmed.
                                strGenres = strGenres.replaceFirst("[^:]*:", "").trim();
                                String strStatus = AppCore.textOrDefault(status, "");
                                String strAuthor = AppCore.textOrDefault(author, "");
                                String strSummary = AppCore.textOrDefault(summary, "");
                                strSummary = strSummary.replaceFirst("[^:]*:", "").trim();
                                item = new MangaItem();
                                item.title = strName;
                                item.url = strMangaURL;
                                item.cover = strCover;
                                item.genres = strGenres;
                                item.status = strStatus;
                                item.author = strAuthor;
                                item.description = strSummary;
                                item.favorite =listFavourite.contains(strName);
                                // Here duplicates are matched by title ignoring case, not by URL
                                // as in the source "0" path.
                                itemPresent = false;
                                for (MangaItem mangaItemOld : authorRef.get().arrManga) {
                                    if (mangaItemOld.title.equalsIgnoreCase(item.title)) {
                                        itemPresent = true;
                                        break;
                                    }
                                }
                                if (!itemPresent) {
                                    for(MangaItem mangaItemNew : listMangaItem) {
                                        if (mangaItemNew.title.equalsIgnoreCase(item.title)) {
                                            itemPresent = true;
                                            break;
                                        }
                                    }
                                    if (!itemPresent) {
                                        listMangaItem.add(item);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return listMangaItem;
        }

        @Override
        protected void onPostExecute(List<MangaItem> listMangaItem) {
            try {
                authorRef.get().showData(listMangaItem);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu into the action bar. Returning true shows it.
        getMenuInflater().inflate(R.menu.menu_manga_list, menu);
        return true;
    }

}
