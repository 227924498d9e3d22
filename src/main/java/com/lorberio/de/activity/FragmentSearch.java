/*
 * Shows the results of a manga search in a scrolling list and fills it in three chained stages.
 * onCreateView builds a search URL from AppCore.searchQuery and runs PageLoadTask for page 1.
 * Scrolling to the bottom loads further pages until paging runs out. Each task hands its list to
 * showData, which appends it. When paging ends, showData starts RemoteSearchTask to query the
 * remote sources in parallel, and after that LocalSearchTask to filter the loaded library. Every
 * stage drops titles already shown, compared case-insensitively, and onDetach cancels whichever
 * tasks are still pending.
 */
package com.lorberio.de.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.R;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.de.adapter.MangaAdap;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.util.CloudSync6;
import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.ResultMerger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class FragmentSearch extends Fragment {
    private Activity mActivity;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private ArrayList<MangaItem> arrManga;

    /**
     * Highest page number currently known to exist. The scroll listener asks for another page only
     * while it is greater than iPage, so it acts as the paging limit.
     */
    private int iPageCount = 1;
    /**
     * Page last requested. showData resets it and iPageCount to 1 when moving to the next stage,
     * which also stops scroll paging because iPageCount is then no longer greater.
     */
    private int iPage = 1;

    /**
     * Search URL ending in "&page="; the page number travels to PageLoadTask as a separate second
     * argument rather than being appended here.
     */
    private String strURL = "";
    /**
     * True while a page request is in flight, so repeated scroll events at the bottom don't start
     * duplicate loads; showData clears it when results arrive.
     */
    private boolean loadingMore;

    /**
     * Latest page task, kept so onDetach can cancel it.
     */
    private PageLoadTask loadDataAsync;
    /**
     * An AsyncTask instance can be executed only once, so showData creates a new task before each
     * later stage runs.
     */
    private RemoteSearchTask loadDataTemplate = new RemoteSearchTask(this);
    private LocalSearchTask loadDataMangaList = new LocalSearchTask(this);

    // Source 0 = paged search, 1 = remote site search, -1 = local library search.
    // Once paging is exhausted, the next search stage is started.
    private void showData(List<MangaItem> arrList, int stage) {
        // An empty list marks the last page, because setting iPageCount to iPage makes the check
        // below true. For example, if page 3 returns nothing, then 3 >= 3 and the next stage
        // starts.
        if (arrList.isEmpty()) {
            iPageCount = iPage;
        } else {
            arrManga.addAll(arrList);
        }

        loadingMore = false;
        mangaAdapter.notifyDataSetChanged();

        // For stages 1 and -1, iPage and iPageCount are both 1 here, so this check always passes
        // and each of those stages always hands over or finishes.
        if (iPage >= iPageCount) {
            iPage = iPageCount = 1;

            if (stage == 0) {
                loadDataTemplate = new RemoteSearchTask(this);
                loadDataTemplate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if (stage == 1) {
                loadDataMangaList = new LocalSearchTask(this);
                loadDataMangaList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Only the local stage ends the chain. It clears the adapter's isLoading flag and
            // shows a toast if no stage produced any manga.
            if (stage < 0) {
                mangaAdapter.isLoading = false;
                mangaAdapter.notifyDataSetChanged();

                if (arrManga.size() == 0) {
                    // getContext returns null once the fragment is detached, and the toast is then
                    // skipped.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = inflater.inflate(R.layout.activity_catalog, viewGroup, false);
        // Starting with loadingMore true keeps the scroll listener from requesting page 2 before
        // page 1 has arrived.
        iPageCount = iPage = 1;
        loadingMore = true;
        mActivity = getActivity();

        // When the fragment has no activity yet, it falls back to the activity that AppCore
        // reports as current.
        if (mActivity == null) {
            mActivity = AppCore.getInstance().getCurrentActivity();
        }

        mangaListView = inflate.findViewById(R.id.recycler);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = inflate.findViewById(R.id.tooltipRL);

        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);
        mangaListView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int i) {
                        // Load the next page once the list is scrolled to the bottom
                        if (!recyclerView.canScrollVertically(1) && !loadingMore && iPageCount > iPage) {
                            loadingMore = true;
                            iPage++;

                            // Runs on AppCore.executor with the URL prefix and the new page number
                            // as two separate arguments.
                            loadData().executeOnExecutor(
                                    AppCore.executor, new String[]{
                                            strURL, String.valueOf(iPage)
                                    });
                        }
                    }
                });
        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // The query is URL-encoded before it is appended, so spaces and symbols in it don't break
        // the URL.
        String strSearchString = AppCore.urlEncode(AppCore.searchQuery);
        strURL = CloudSync6.searchUrl + strSearchString + "&page=";

        // First request, for page 1; later pages come only from the scroll listener.
        loadData().executeOnExecutor(
                AppCore.executor, new String[]{
                        strURL, String.valueOf(iPage)
                });

        return inflate;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // A cancelled AsyncTask skips onPostExecute, so no result reaches showData after detach;
        // passing true also interrupts a running worker thread.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }

        if (loadDataTemplate != null) {
            loadDataTemplate.cancel(true);
        }

        if (loadDataMangaList != null) {
            loadDataMangaList.cancel(true);
        }
    }

    /**
     * Creates a new PageLoadTask on each call and stores it in loadDataAsync, so onDetach always
     * cancels the most recent page request.
     */
    private PageLoadTask loadData() {
        loadDataAsync = new PageLoadTask(this);
        return loadDataAsync;
    }

    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Final stage: matches the search query against the local manga library.
     */
    private static class LocalSearchTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentSearch> fragmentRef;

        @Override
        protected List<MangaItem> doInBackground(String... strArr) {
            // When the library list is empty, loadLibrary is called on this background thread
            // before the search runs.
            if (AppCore.mangaList.size() == 0) {
                CloudSync6.getInstance().loadLibrary();
            }

            List<MangaItem> arrMerged = new ArrayList<>();
            // Iterates over a copy, not over AppCore.mangaList itself.
            List<MangaItem> arrLibManga = new ArrayList<>(AppCore.mangaList);

            for (MangaItem mangaItem : arrLibManga) {
                // Case-insensitive substring match: for example, the query "one" matches both "One
                // Piece" and "Someone".
                if (mangaItem.title.toLowerCase().contains(AppCore.searchQuery.toLowerCase())) {
                    boolean bFound = false;

                    // A match is dropped if its title, ignoring case, is already in the list on
                    // screen or already in this stage's result.
                    for (MangaItem item : fragmentRef.get().arrManga) {
                        if (item.title.equalsIgnoreCase(mangaItem.title)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (!bFound) {
                        for (MangaItem item : arrMerged) {
                            if (item.title.equalsIgnoreCase(mangaItem.title)) {
                                bFound = true;
                                break;
                            }
                        }

                        if (!bFound) {
                            arrMerged.add(mangaItem);
                        }
                    }
                }
            }

            return arrMerged;
        }

        private LocalSearchTask(FragmentSearch self) {
            this.fragmentRef = new WeakReference<>(self);
        }

        @Override
        protected void onPostExecute(List<MangaItem> arrList) {
            // Passes -1 so that showData treats this as the last stage.
            fragmentRef.get().showData(arrList, -1);
        }
    }

    /**
     * Middle stage: queries each source whose type is 3 in parallel and merges their results into
     * one list.
     */
    private static class RemoteSearchTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentSearch> fragmentRef;

        /**
         * Fetches one source's search results and stores them in map under the source's name. Any
         * exception, whether from the network, the JSON or a missing field, is caught and printed.
         * That source then gets no map entry, so the merge skips it.
         */
        private void fetchSiteManga(int i, Map<String, List<MangaItem>> map) {
            try {
                // Favorites set the favorite flag on results; blocked titles are left out
                // entirely.
                List<String> arrFavorites = AppCore.getInstance().getStorage().getList("FAVORITES");
                List<String> arrBlocked = AppCore.getInstance().getStorage().getList("BLOCK");

                String sourceName = CloudSync6.sourceNames[i];
                List<MangaItem> catalog = new ArrayList<>();

                String strURL = CloudSync6.sourceUrls[i];

                // Form-encoded body for the site's search action: the encoded query plus a fixed
                // set of genre, author, artist and rating parameters.
                String strRequest = "action=advanced_search" +
                        "&parameter[q]=" + AppCore.urlEncode(AppCore.searchQuery) +
                        "&parameter[genre][1]=0" +
                        "&parameter[genre][2]=0" +
                        "&parameter[genre][12]=0" +
                        "&parameter[genre][28]=0" +
                        "&parameter[genre][46]=0" +
                        "&parameter[genre][29]=0" +
                        "&parameter[genre][30]=0" +
                        "&parameter[genre][3]=0" +
                        "&parameter[genre][7]=0" +
                        "&parameter[genre][44]=0" +
                        "&parameter[genre][13]=0" +
                        "&parameter[genre][32]=0" +
                        "&parameter[genre][47]=0" +
                        "&parameter[genre][23]=0" +
                        "&parameter[genre][33]=0" +
                        "&parameter[genre][34]=0" +
                        "&parameter[genre][35]=0" +
                        "&parameter[genre][36]=0" +
                        "&parameter[genre][25]=0" +
                        "&parameter[genre][26]=0" +
                        "&parameter[genre][37]=0" +
                        "&parameter[genre][5]=0" +
                        "&parameter[genre][24]=0" +
                        "&parameter[genre][11]=0" +
                        "&parameter[genre][38]=0" +
                        "&parameter[genre][49]=0" +
                        "&parameter[genre][39]=0" +
                        "&parameter[genre][43]=0" +
                        "&parameter[genre][6]=0" +
                        "&parameter[genre][27]=0" +
                        "&parameter[genre][10]=0" +
                        "&parameter[genre][48]=0" +
                        "&parameter[genre][42]=0" +
                        "&parameter[genre][4]=0" +
                        "&parameter[genre][31]=0" +
                        "&parameter[genre][14]=0" +
                        "&parameter[genre][16]=0" +
                        "&parameter[genre][40]=0" +
                        "&parameter[genre][15]=0" +
                        "&parameter[genre][9]=0" +
                        "&parameter[genre][41]=0" +
                        "&parameter[genre][45]=0" +
                        "&parameter[author]=&parameter[artist]=" +
                        "&parameter[min_rating]=0&parameter[max_rating]=5";

                // POSTs the form as an XHR request. ignoreContentType lets Jsoup accept the JSON
                // reply, and body().text() returns the raw JSON text.
                String strJSON = Jsoup
                        .connect(strURL)
                        .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                        .header("X-Requested-With", "XMLHttpRequest")
                        .requestBody(strRequest)
                        .ignoreContentType(true)
                        .post()
                        .body()
                        .text();

                JSONObject parser = new JSONObject(strJSON);
                // Each value inside the "success" object is one result entry, and the keys
                // iterator sets their order.
                JSONObject results = parser.getJSONObject("success");

                Iterator<String> iterator = results.keys();

                while (iterator.hasNext()) {
                    JSONObject jsonManga = results.getJSONObject(iterator.next());
                    MangaItem manga = new MangaItem();

                    manga.title = jsonManga.getString("manga_title");

                    // A blocked title is skipped before any other field of the entry is read.
                    if (arrBlocked.contains(manga.title)) {
                        continue;
                    }

                    manga.url = jsonManga.getString("link");
                    manga.url = AppCore.resolveUrl(sourceName, manga.url);
                    manga.description = Html.fromHtml(jsonManga.getString("manga_description")).toString();

                    JSONArray arrCovers = jsonManga.getJSONArray("covers");

                    // Only the first cover is used. An empty covers array makes getJSONObject(0)
                    // throw, which ends this source's fetch without a map entry.
                    manga.cover = arrCovers.getJSONObject(0).getString("img_name");
                    manga.genres = "";

                    JSONArray arrGenres = jsonManga.getJSONArray("genres");

                    // Each genre name gets a trailing space, so ["Action", "Drama"] becomes
                    // "Action Drama ".
                    for (int j = 0; j < arrGenres.length(); j++) {
                        JSONObject jsonGenre = arrGenres.getJSONObject(j);
                        manga.genres = manga.genres + jsonGenre.getString("genre_name") + " ";
                    }

                    manga.favorite = arrFavorites.contains(manga.title);

                    boolean bFound = false;

                    // Same duplicate rule as the other stages: a title already on screen or
                    // already in this source's catalog, ignoring case, is skipped.
                    for (MangaItem item : fragmentRef.get().arrManga) {
                        if (item.title.equalsIgnoreCase(manga.title)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (!bFound) {
                        for (MangaItem item : catalog) {
                            if (item.title.equalsIgnoreCase(manga.title)) {
                                bFound = true;
                                break;
                            }
                        }

                        if (!bFound) {
                            catalog.add(manga);
                        }
                    }
                }

                // Reached only if the whole response parsed without an exception.
                map.put(sourceName, catalog);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        @Override
        protected List<MangaItem> doInBackground(String... strArr) {
            // The map is synchronized because several pool threads call put on it concurrently. A
            // new pool is created for each run.
            Map<String, List<MangaItem>> arrMappings = Collections.synchronizedMap(new HashMap<>());
            ThreadPoolExecutor threadExec = new ThreadPoolExecutor(
                    AppCore.corePoolSize,
                    AppCore.maximumPoolSize,
                    1, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<>()
            );
            List<Future> arrFutures = new ArrayList<>();

            for (int i = 0; i < CloudSync6.sourceNames.length; i++) {
                // Only sources of type 3 are queried. finalI copies the loop index because the
                // lambda can capture only effectively final locals.
                if (CloudSync6.sourceTypes[i] == 3) {
                    int finalI = i;
                    arrFutures.add(
                            threadExec.submit(() -> {
                                fetchSiteManga(finalI, arrMappings);
                            })
                    );
                }
            }

            List<MangaItem> arrMerged = new ArrayList<>();

            try {
                for (Future item : arrFutures) {
                    // get blocks until each fetch has ended. fetchSiteManga catches its own
                    // errors, so a failing source doesn't end this wait early.
                    item.get();
                }

                boolean bAllDone = false;

                // Poll until every source request has finished
                while (!bAllDone) {
                    bAllDone = true;

                    for (Future future : arrFutures) {
                        bAllDone &= future.isDone();
                    }

                    if (!bAllDone) {
                        Thread.sleep(500);
                    }
                }

                // Merge results in source order, skipping duplicate titles
                for (String val : CloudSync6.sourceNames) {
                    // Merging in sourceNames order means that when two sources return the same
                    // title, ignoring case, the copy from the earlier source is kept.
                    if (arrMappings.containsKey(val)) {
                        for (MangaItem item : arrMappings.get(val)) {
                            boolean bFound = false;

                            for (MangaItem merged : arrMerged) {
                                if (merged.title.equalsIgnoreCase(item.title)) {
                                    bFound = true;
                                    break;
                                }
                            }

                            if (!bFound) {
                                arrMerged.add(item);
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                // After an interruption, the merged list built so far is still returned.
                throwable.printStackTrace();
            }

            // shutdown lets the pool's threads end once they are idle; the next run creates its
            // own pool.
            threadExec.shutdown();

            return arrMerged;
        }

        private RemoteSearchTask(FragmentSearch self) {
            this.fragmentRef = new WeakReference<>(self);
        }

        @Override
        protected void onPostExecute(List<MangaItem> arrList) {
            // Passes stage 1, so showData starts LocalSearchTask next.
            fragmentRef.get().showData(arrList, 1);
        }
    }

    /**
     * Stage 0: loads one page of results, from the server API when AppCore.useApi is set,
     * otherwise through ResultMerger.
     */
    private static class PageLoadTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentSearch> fragmentRef;

        @Override
        protected List<MangaItem> doInBackground(String... strArr) {
            try {
                if (AppCore.useApi) {
                    // The URL prefix and page arguments are joined with ";" and encoded into one
                    // search pattern. That pattern fills AppCore.apiUrlFormat together with a
                    // fixed source label and the current page, and 20000 is passed to fetchUrl.
                    String searchPattern = AppCore.urlEncode(AppCore.join(";", strArr));
                    String data = AppCore.fetchUrl(
                            String.format(
                                    AppCore.apiUrlFormat,
                                    "MangaDeutsch",
                                    searchPattern,
                                    fragmentRef.get().iPage
                            ), 20000
                    );

                    if (data != null && !data.isEmpty()) {
                        List<MangaItem> arrMerged = MangaParser.parseList(data);

                        // A non-empty page allows exactly one more page. For example, page 2 with
                        // results sets iPageCount to 3, while an empty page 2 sets it to 2 and
                        // ends paging.
                        if (arrMerged.size() > 0) {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        } else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }

                        return arrMerged;
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            // Fallback when the server search is disabled or returned nothing
            fragmentRef.get().iPageCount = 100;

            // Because of the cap of 100 just set, fallback paging stops at page 100 or at the
            // first page that ResultMerger returns empty, whichever comes first. The titles
            // already on screen are passed to merge along with the arguments.
            List<MangaItem> arrMerged = ResultMerger.merge(strArr, fragmentRef.get().arrManga);
            if (arrMerged.size() == 0) fragmentRef.get().iPageCount = fragmentRef.get().iPage;

            return arrMerged;
        }

        private PageLoadTask(FragmentSearch self) {
            this.fragmentRef = new WeakReference<>(self);
        }

        @Override
        protected void onPostExecute(List<MangaItem> arrList) {
            // Passes stage 0. showData then either waits for more scrolling or, once paging is
            // over, starts RemoteSearchTask.
            fragmentRef.get().showData(arrList, 0);
        }
    }
}
