/*
 * Shows a paged list of manga for the current search query (`AppCore.searchQuery`) in a
 * RecyclerView. `onCreateView` builds the search URL and starts the first `LoadMangaTask`. A
 * scroll listener starts the next page once the list reaches its bottom. Each task either fetches
 * a page through the API or scrapes the site's HTML, updating the fragment's `iPageCount` as it
 * goes, and then passes its result to `showData`, which appends the items and refreshes the
 * adapter. The `loadingMore` flag is set before every start and cleared in `showData`, so this
 * fragment keeps only one page request in flight.
 */
package com.lorberio.id.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.lorberio.id.adapter.MangaAdap;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.util.RecyclerHelper;
import app.util.MangaParser;
import app.util.CloudSync7;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentSearch#newInstance} factory method to
 * create an instance of this fragment.
 * */
public class FragmentSearch extends Fragment {

    /**
     * Host activity; falls back to `AppCore`'s current activity when the fragment is not yet
     * attached.
     */
    private Activity mActivity;
    private RecyclerView mangaListView;
    private ArrayList<MangaItem> arrManga;
    private MangaAdap mangaAdapter;
    /**
     * Most recently started task, kept so `onDetach` can cancel it.
     */
    private LoadMangaTask loadDataAsync;
    /**
     * Highest page number believed to exist; scroll loading continues only while this exceeds
     * `iPage`.
     */
    private int iPageCount = 1;
    /**
     * One-based number of the page last requested.
     */
    private int iPage = 1;
    /**
     * True while a page request is running; it blocks the scroll listener from starting another.
     */
    private boolean loadingMore;
    /**
     * Search URL prefix; the scraping path appends the page number to it.
     */
    private String strURL = "";

    public FragmentSearch() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main, container, false);

        //reset page
        iPage = 1;
        iPageCount = 1;
        // Starts as true so scrolling cannot trigger a load before the first page returns.
        loadingMore = true;

        mActivity = getActivity();
        if(mActivity == null) {
            mActivity = AppCore.getInstance().getCurrentActivity();
        }

        mangaListView = root.findViewById(R.id.recycle_view_list);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = root.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // `canScrollVertically(1)` is false only when the list is at its bottom, e.g. with
                // `iPage` 1 and `iPageCount` 3 this requests page 2.
                if (!recyclerView.canScrollVertically(1)) {
                    if(!loadingMore && iPageCount > iPage) {
                        loadingMore = true;
                        iPage++;
                        loadData().executeOnExecutor(AppCore.executor, new String[]{strURL, String.valueOf(iPage)});
                    }
                }
            }
        });

        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Fills the format with the URL-encoded query and the saved sort option, defaulting to the
        // second entry of `sortOptions`.
        strURL = String.format(Locale.ENGLISH, CloudSync7.searchUrlFormat, AppCore.urlEncode(AppCore.searchQuery), mActivity.getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE).getString("MANGA_SORT", CloudSync7.sortOptions[1]));

        loadData().executeOnExecutor(AppCore.executor, new String[]{strURL, String.valueOf(iPage)});
        return root;
    }

    private void showData(List<MangaItem> list) {
        // Cleared on every outcome so the adapter's loading state and the scroll gate both reopen.
        mangaAdapter.isLoading = false;
        loadingMore = false;
        // A failed load keeps paging open so the same page can be requested again.
        if(list == null) {
            // For example, a failed page 3 moves `iPage` back to 2, so the next bottom scroll asks
            // for page 3 again.
            if(iPage > 1) iPage--;
            if(getContext() != null) {
                Toast.makeText(getContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
            }
            mangaAdapter.notifyDataSetChanged();
            return;
        }
        if(list.isEmpty()) {
            // An empty page marks the end: setting `iPageCount` equal to `iPage` stops further
            // scroll loads.
            iPageCount = iPage;
            if(getContext() != null && arrManga.size() == 0) {
                Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            arrManga.addAll(list);
        }
        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the latest task; its result would otherwise be delivered to a detached fragment.
        if(loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    private LoadMangaTask loadData() {
        // Stores the new task in `loadDataAsync` so only the newest one is reachable for
        // cancellation.
        return loadDataAsync = new LoadMangaTask(this);
    }

    private static class LoadMangaTask extends AsyncTask<String, Void, List<MangaItem>> {
        /**
         * Weak reference, so a running task does not keep the fragment from being collected.
         */
        private WeakReference<FragmentSearch> fragmentRef;

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            try {
                // API path; when it returns nothing or throws, control falls through to HTML
                // scraping.
                if(AppCore.useApi) {
                    // Cache key is the URL and page joined by ";" and encoded, e.g. the URL
                    // followed by ";2".
                    String key = AppCore.urlEncode(AppCore.join(";", params));
                    String resp = AppCore.fetchUrl(String.format(AppCore.apiUrlFormat,
                            "MangaIndo", key, fragmentRef.get().iPage), 20000);
                    if(resp != null && !resp.isEmpty()) {
                        List<MangaItem> mangaList = MangaParser.parseList(resp);
                        if(mangaList.size() > 0) {
                            // A non-empty API page assumes one more page follows: page 2 sets
                            // `iPageCount` to 3.
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        } else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }
                        return mangaList;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Favorites mark items and the block list filters them, both matched by exact title.
            List<MangaItem> mangaList = new ArrayList<>();
            List fav = AppCore.getInstance().getStorage().getList("FAVORITES");
            List block = AppCore.getInstance().getStorage().getList("BLOCK");
            try {
                // Page number is appended directly, e.g. `strURL` + "2".
                String url = params[0] + params[1];
                HtmlSource htmlSource = new HtmlSource(url);
                Document doc = htmlSource.getDocument();
                Element contentTab = doc.body().getElementById("sct_content");
                if(contentTab != null) {
                    // Scans the numeric paging labels and raises `iPageCount` to the largest one;
                    // it is never lowered here.
                    Element pagingTable = contentTab.getElementsByClass("pgg").first();
                    if(pagingTable != null) {
                        Elements pagingTd = pagingTable.getElementsByTag("li");
                        for(Element p : pagingTd) {
                            String num = p.text();
                            if(StringUtil.isNumeric(num)) {
                                int pageNo = Integer.parseInt(num);
                                if(fragmentRef.get().iPageCount < pageNo) {
                                    fragmentRef.get().iPageCount = pageNo;
                                }
                            }
                        }
                    }
                } else if(fragmentRef.get().iPageCount == 1) {
                    // With no content section on the first page, a second page is assumed so
                    // scrolling can still try one.
                    fragmentRef.get().iPageCount ++;
                }
                Elements mangaTrs = doc.getElementsByClass("node");
                for (Element mangaTr : mangaTrs) {
                    Element mangaTab = mangaTr.getElementsByTag("a").first();
                    Element mangaImg = mangaTab.getElementsByTag("img").first();
                    String mangaName = mangaTab.attr("title");
                    String mangaLink = mangaTab.attr("href");
                    String mangaThumb = mangaImg.attr("src");
                    // Blocked titles are dropped before an item is built.
                    if(block.contains(mangaName)) continue;
                    MangaItem manga = new MangaItem();
                    manga.title = mangaName;
                    manga.url = mangaLink;
                    manga.cover = mangaThumb;
                    manga.description = "";
                    manga.author = "";
                    manga.status = "";
                    manga.extraParams ="mng=" + mangaTab.attr("rel");
                    manga.favorite = fav.contains(mangaName);
                    // Skips links already shown or already in this batch, compared by URL ignoring
                    // case, so overlapping pages add no duplicates.
                    Iterator<MangaItem> itr = fragmentRef.get().arrManga.iterator();
                    boolean added = false;
                    while(itr.hasNext()) {
                        MangaItem mg = itr.next();
                        if(mg.url.equalsIgnoreCase(manga.url)) {
                            added = true; break;
                        }
                    }
                    if(!added) {
                        // check current mangaList
                        for(MangaItem mg : mangaList) {
                            if(mg.url.equalsIgnoreCase(manga.url)) {
                                added = true; break;
                            }
                        }
                        if(!added) mangaList.add(manga);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                // Null tells `showData` the load failed, unlike an empty list, which means no more
                // results.
                return null;
            }
            return mangaList;
        }

        @Override
        protected void onPostExecute(List<MangaItem> list) {
            try {
                // Runs on the UI thread; the catch absorbs failures such as the fragment being
                // gone.
                fragmentRef.get().showData(list);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        private LoadMangaTask(FragmentSearch fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     * @return A new instance of fragment FragmentSearch.
     */
    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    @Override
    public void onAttach(Activity activity) {
        // Only delegates to the superclass.
        super.onAttach(activity);
    }
}
