/*
 * Runs a paged manga search for AppCore.searchQuery and shows the results in a RecyclerView.
 * onCreateView builds the first request URL and starts a LoadMangaTask. The task tries the API
 * first, then either ResultMerger (source "9") or HTML scraping, and onPostExecute hands the list
 * to showData, which appends it to arrManga, the list the adapter draws. The fields iPage,
 * iPageCount and loadingMore are shared by the scroll listener on the UI thread and the task on
 * its background thread. A further page is requested only when the list is at its bottom, no load
 * is running and iPageCount exceeds iPage.
 */
package com.lorberio.pt.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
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

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {
    /**
     * Highest page the scroll listener may request; a load starts only while this is greater than
     * iPage, so setting it equal to iPage stops paging.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    /**
     * Base request URL built in onCreateView; the scroll listener reuses it for later pages,
     * except for source "9", where it is rebuilt from the current query.
     */
    private String strURL = "";
    /**
     * Only the most recent task is kept, so onDetach can cancel at most that one.
     */
    private LoadMangaTask loadDataAsync;
    /**
     * True from the start of a load until showData runs, which keeps the scroll listener from
     * starting a second load at the same time.
     */
    private boolean loadingMore;
    private MangaAdap mangaAdapter;
    private ArrayList<MangaItem> arrManga;
    private Activity mActivity;
    private RecyclerView mangaListView;

    /**
     * Fetches one page of results off the main thread; the params are the base URL and the page
     * number as a string.
     */
    private static class LoadMangaTask extends AsyncTask<String, Void, List<MangaItem>> {
        // Use a WeakReference to ensure the fragment can be garbage collected
        private WeakReference<FragmentSearch> fragmentRef;

        // Constructor with the instance of the fragment
        private LoadMangaTask(FragmentSearch context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected List<MangaItem> doInBackground(String... search) {
            List<MangaItem> mangas = new ArrayList<>();
            try {
                if (AppCore.useApi) {
                    // Both params, URL and page, are joined with ";" and encoded into a single
                    // query value.
                    String encodedParams = AppCore.urlEncode(AppCore.join(";", search));
                    String body = AppCore.fetchUrl(String.format(AppCore.apiUrlFormat, "MangaBrasil", encodedParams, fragmentRef.get().iPage), 20000);
                    if (!TextUtils.isEmpty(body)) {
                        List<MangaItem> parsed = MangaParser.parseList(body);
                        if (parsed.size() > 0) {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        } else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }
                        return parsed;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                List<String> lstFavorite = AppCore.getInstance().getStorage().getList("FAVORITES");
                List<String> lstBlock = AppCore.getInstance().getStorage().getList("BLOCK");

                if (SyncManager.sourceId.equalsIgnoreCase("9")) {
                    // Source "9" starts with a ceiling of 100 pages and drops it to the current
                    // page once the merger returns nothing.
                    fragmentRef.get().iPageCount = 100;
                    mangas = ResultMerger.merge(search, fragmentRef.get().arrManga);
                    if (mangas.size() == 0) {
                        fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                    }
                } else {
                    // Only search[0] is fetched here, so the page number is ignored and iPageCount
                    // is left unchanged; paging continues only if an earlier API response raised
                    // it.
                    HtmlSource source = new HtmlSource(search[0]);
                    Document document = source.getDocument();
                    // If the page has no "table-search" element, first() yields null and the
                    // resulting exception is caught below, which returns the list collected so
                    // far, here empty.
                    Elements rows = document.getElementsByClass("table-search").first().getElementsByTag("tr");
                    for (Element item : rows) {
                        Element img = item.getElementsByTag("img").first();
                        Element entryTitle = item.getElementsByClass("entry-title").first();
                        Element link = entryTitle == null ? null : entryTitle.getElementsByTag("a").first();
                        Element stars = item.getElementsByClass("entry-content").first();
                        // Rows lacking a cover image, a titled link or an entry-content block are
                        // skipped rather than turned into partial items.
                        if (img == null || link == null || stars == null) {
                            continue;
                        }

                        String title = link.text();
                        String href = link.attr("href");
                        href = AppCore.resolveUrl(SyncManager.baseUrl, href);
                        String strVotes = stars.text().trim();
                        // The cover comes from data-path when present, otherwise from src, and is
                        // resolved against the image base URL.
                        String dataSrc = img.attr("data-path");
                        if (AppCore.isNullOrEmpty(dataSrc)) {
                            dataSrc = img.attr("src");
                        }
                        String image = AppCore.resolveUrl(SyncManager.imageBaseUrl, dataSrc);
                        // Titles on the BLOCK list are dropped; matching is exact on the title
                        // text.
                        if (lstBlock.contains(title)) {
                            continue;
                        }
                        
                        MangaItem m = new MangaItem();
                        m.title = title;
                        m.url = href;
                        m.description = strVotes;
                        m.cover = image;
                        // Favorite state is matched by title, not by URL.
                        m.favorite = lstFavorite.contains(title);

                        // Deduplicates by URL, ignoring case, first against items already on
                        // screen and then against items gathered earlier in this batch, so a title
                        // repeated on the page or already loaded from a previous page is added
                        // only once.
                        boolean add = true;
                        for (MangaItem existing : fragmentRef.get().arrManga) {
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
            // Runs on the main thread, so showData may touch the adapter.
            fragmentRef.get().showData(result);
        }
    }

    /**
     * Clears both loading flags, then appends the page. An empty page sets iPageCount to iPage to
     * stop paging, and the toast shows only when nothing has been loaded at all.
     */
    private void showData(final List<MangaItem> result) {
        mangaAdapter.isLoading = false;
        loadingMore = false;
        if (!result.isEmpty()) {
            arrManga.addAll(result);
        } else {
            iPageCount = iPage;
            if (getContext() != null) {
                if (arrManga.size() == 0) {
                    Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
                }
            }
        }
        mangaAdapter.notifyDataSetChanged();
    }

    public FragmentSearch() {

    }

    public static FragmentSearch newInstance() {
        FragmentSearch fragment = new FragmentSearch();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmentsearch, container, false);
        // Counters are reset each time the view is created. loadingMore starts true so that
        // scrolling cannot request page 2 before the first load finishes.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;

        // setup activity
        mActivity = this.getActivity();
        // getActivity() can return null; in that case the activity tracked by AppCore is used for
        // the adapter.
        if (mActivity == null){
            mActivity = AppCore.getInstance().getCurrentActivity();
        }

        // manga list view
        mangaListView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The adapter holds this same list, so showData's addAll followed by notifyDataSetChanged
        // is what updates the screen.
        arrManga = new ArrayList<>();

        ToolTipRelativeLayout mToolTipFrameLayout = (ToolTipRelativeLayout) view.findViewById(R.id.main_activity_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, mToolTipFrameLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list cannot move further down, meaning
                // the user has reached the end.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loadingMore) {
                        if (iPageCount > iPage) {
                            loadingMore = true;
                            // The page is advanced before the task starts, and the task reads
                            // iPage through its reference when building the API URL.
                            iPage += 1;

                            // For source "9" the URL is rebuilt from the current
                            // AppCore.searchQuery; other sources reuse the strURL set at creation.
                            if (SyncManager.sourceId.equalsIgnoreCase("9")) {
                                String key = AppCore.urlEncode(AppCore.searchQuery);
                                strURL = SyncManager.pagedSearchUrl + key + "&page=";
                                loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                            } else {
                                loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                            }
                        }
                    }
                }
            }
        });

        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Source "9" gets a URL ending in "&page=", with the page number passed separately; other
        // sources use searchUrl plus the encoded query.
        if (SyncManager.sourceId.equalsIgnoreCase("9")) {
            String key = AppCore.urlEncode(AppCore.searchQuery);
            strURL = SyncManager.pagedSearchUrl + key + "&page=";
            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
        } else {
            String key = AppCore.urlEncode(AppCore.searchQuery);
            strURL = SyncManager.searchUrl + key;
            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the last started task so it stops work once the fragment leaves its activity.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    private LoadMangaTask loadData() {
        loadDataAsync = new LoadMangaTask(this);
        return loadDataAsync;
    }

}
