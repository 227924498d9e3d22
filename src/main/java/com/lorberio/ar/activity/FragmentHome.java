/*
 * Displays a paged catalogue list that grows as the user scrolls. onCreateView resets paging,
 * builds a base URL from the "MANGA_SORT" preference and AppCore.genreFilter, and loads page 1. A
 * scroll listener loads the next page once the list reaches its bottom and a later page is known.
 * Each HomeLoadTask tries the API when AppCore.useApi is set; otherwise, or when that yields
 * nothing or throws, it scrapes the HTML with jsoup, skipping blocked titles and URLs already
 * present. iPage, iPageCount and loadingMore are shared between the task and the main thread: the
 * task raises iPageCount, and showData appends results and clears loadingMore.
 */
package com.lorberio.ar.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.HtmlSource;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.ar.adapter.MangaAdap;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.RecyclerHelper;
import app.util.UrlConstants;
import app.util.MangaParser;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class FragmentHome extends Fragment {
    private Activity mActivity;

    /**
     * Highest page the list may advance to; it starts at 1, so nothing more loads until a task
     * finds more pages.
     */
    private int iPageCount = 1;
    /**
     * Page most recently requested; stepped back by one when a later page fails with nothing
     * collected.
     */
    private int iPage = 1;

    private ArrayList<MangaItem> arrManga;
    private MangaAdap mangaAdapter;
    private RecyclerView mangaListView;
    /**
     * Prevents overlapping page loads: set before a load starts, cleared only in showData.
     */
    private boolean loadingMore;
    /**
     * Base URL built in onCreateView; the scroll listener pairs it with a new page query for each
     * further page.
     */
    private String strURL = "";

    private HomeLoadTask loadDataAsync;

    private static class HomeLoadTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentHome> fragmentRef;

        private HomeLoadTask(FragmentHome fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            // Also set here so the initial load from onCreateView blocks scroll-triggered loads
            // too.
            fragmentRef.get().loadingMore = true;
        }

        @Override
        protected List<MangaItem> doInBackground(String... arg) {
            List<MangaItem> arrAllManga = new ArrayList<>();
            try {
                if (AppCore.useApi) {

                    // All args are joined with ";" and encoded into the key; the page number
                    // comes from the fragment.
                    String q = AppCore.urlEncode(AppCore.join(";", arg));
                    // Passes 20000 as fetchUrl's timeout; a null or empty reply falls through to
                    // the HTML scrape below.
                    String res = AppCore.fetchUrl(String.format(AppCore.apiUrlFormat, "MangaArab", q, fragmentRef.get().iPage), 20000);
                    if (res != null && !res.isEmpty()) {
                        List<MangaItem> arrManga = MangaParser.parseList(res);
                        // A non-empty page allows one more: iPage 3 with results sets iPageCount
                        // to 4, while an empty page sets it to 3 and paging stops.
                        if (arrManga.size() > 0) {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        } else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }
                        // API results skip the block list and duplicate checks of the HTML path,
                        // and an empty parsed list is returned too, with no HTML fallback.
                        return arrManga;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Reached when the API is off, replied with nothing, or threw.
            List<String> arrFavorites = AppCore.getInstance().getStorage().getList("FAVORITES");
            List<String> blockedManga = AppCore.getInstance().getStorage().getList("BLOCK");

            try {
                // arg[0] is the base URL and arg[1] the page query, as passed by onCreateView and
                // the scroll listener.
                String URL = arg[0] + arg[1];
                HtmlSource source = new HtmlSource(URL);
                Document doc = source.getDocument();
                Element pagination = doc.body().getElementsByClass("pagination").first();
                if (pagination != null) {
                    Elements links = pagination.getElementsByTag("a");
                    for (Element item : links) {
                        String strP = item.text();
                        // Only numeric link texts count, and iPageCount only rises: links "1 2 3
                        // Next" lift a count of 1 to 3 and ignore "Next".
                        if (StringUtil.isNumeric(strP)) {
                            int page = Integer.parseInt(strP);
                            if (fragmentRef.get().iPageCount < page) {
                                fragmentRef.get().iPageCount = page;
                            }
                        }
                    }
                }
                Elements mangaList = doc.getElementsByClass("mangacontainer");

                for (Element item_list : mangaList) {

                    // A container lacking any of these elements is skipped.
                    Element manga = item_list.getElementsByClass("manga").first();
                    Node mangaImg = item_list.getElementsByTag("img").first();
                    Element details = item_list.getElementsByClass("details").first();
                    // When there is only one details element this is the same one as details, so
                    // chapter and update text match.
                    Element updated = item_list.getElementsByClass("details").last();
                    if (manga == null || mangaImg == null || details == null)
                        continue;
                    String mangaName = manga.text().trim();
                    String mangaHref = manga.attr("href");
                    String mangaImgLink = mangaImg.attr("src");
                    String chapterName = details.text().trim();
                    String mangaUpdate = updated.text().trim();

                    boolean exclude = false;

                    // Exact, case-sensitive match of the name against the stored "BLOCK" list.
                    if (blockedManga.contains(mangaName)) {
                        exclude = true;
                    }

                    if (!exclude) {
                        final MangaItem mangaItem = new MangaItem();
                        mangaItem.title = mangaName;
                        mangaItem.url = mangaHref;
                        mangaItem.cover = mangaImgLink;
                        mangaItem.lastUpdate = mangaUpdate;
                        mangaItem.chapterName = chapterName;
                        // Marked when the exact title is in the "FAVORITES" list.
                        mangaItem.favorite = arrFavorites.contains(mangaName);

                        // skip items already shown or already collected
                        boolean found = false;

                        // Matched on url text only, so two entries with different titles but the
                        // same url count as one.
                        for (MangaItem findMI : fragmentRef.get().arrManga) {
                            if (findMI.url.contentEquals(mangaItem.url)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            for (MangaItem findMI : arrAllManga) {
                                if (findMI.url.contentEquals(mangaItem.url)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                arrAllManga.add(mangaItem);
                            }
                        }

                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                FragmentHome home = fragmentRef.get();
                // A failed later page with nothing collected steps iPage back, so the next bottom
                // scroll asks for it again: a failure on page 4 leaves iPage at 3.
                if (arrAllManga.isEmpty() && home != null && home.iPage > 1)
                    home.iPage--;
            }
            return arrAllManga;
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            try {
                // There is no superseded-task check; if the fragment has been collected, the null
                // dereference is caught and the result dropped.
                fragmentRef.get().showData(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void showData(List<MangaItem> result) {

        // isLoading is cleared on the last known page, or on a page of 10 or fewer items even when
        // more are known: page 2 of 5 with 8 items clears it, and with 20 items it is left as it
        // was.
        if (iPage >= iPageCount) {
            mangaAdapter.isLoading = false;
        } else {
            if (result.size() <= 10) {
                mangaAdapter.isLoading = false;
            }
        }
        loadingMore = false;
        // Appends because each task brings one page; the list only starts empty again when
        // onCreateView recreates it.
        if (!result.isEmpty()) {
            arrManga.addAll(result);
        }
        mangaAdapter.notifyDataSetChanged();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Section 1 is reported only when no genre, search or tag filter is set.
        if (AppCore.genreFilter.isEmpty() && AppCore.searchFilter.isEmpty() && AppCore.tagFilter.isEmpty()) {
            Main mMainActivity = (Main) activity;
            mMainActivity.onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
        // Paging restarts at page 1 each time the view is created, because arrManga is recreated
        // below.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mActivity = getActivity();
        if (mActivity == null) {
            // Falls back to AppCore's current activity when the fragment is not attached to one
            // yet.
            mActivity = AppCore.getInstance().getCurrentActivity();
        }

        mangaListView = rootView.findViewById(R.id.list_mangas);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list cannot move further down, that is,
                // at the bottom.
                if (!recyclerView.canScrollVertically(1)) {
                    // Skips while a load is pending or no later page is known; iPage is advanced
                    // first so the query and the fragment's page agree.
                    if (!loadingMore && iPageCount > iPage) {
                        loadingMore = true;

                        iPage = iPage + 1;
                        String QUERY = String.format(Locale.US, UrlConstants.pageQuery, iPage);

                        loadData().executeOnExecutor(AppCore.executor, strURL, QUERY);
                    }
                }
            }
        });
        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));

        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        String QUERY;
        String lastFilter;

        SharedPreferences prefs = mActivity.getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
        lastFilter = prefs.getString("MANGA_SORT", UrlConstants.sortOptions[3]);
        // A stored sort value missing from sortOptions is replaced by the default and written
        // back, so later reads find a valid one.
        if (!AppCore.arrayContains(UrlConstants.sortOptions, lastFilter)) {
            lastFilter = UrlConstants.sortOptions[3];
            prefs.edit().putString("MANGA_SORT", UrlConstants.sortOptions[3]).apply();
        }
        strURL = UrlConstants.homeUrl;
        // A genre filter switches to genreUrl, formatted with the genre and then the sort;
        // otherwise homeUrl takes only the sort.
        if (!AppCore.genreFilter.isEmpty()) {
            strURL = UrlConstants.genreUrl;
            strURL = String.format(strURL, AppCore.genreFilter, lastFilter);
        } else {
            strURL = String.format(strURL, lastFilter);
        }

        QUERY = String.format(Locale.US, UrlConstants.pageQuery, iPage);

        // Initial load of page 1; later pages come only from the scroll listener.
        loadData().executeOnExecutor(AppCore.executor, strURL, QUERY);


        return rootView;
    }

    @Override
    public void onDestroy() {
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancelled here as well as in onDetach, so a load started for this view cannot append to
        // it after it is gone.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroyView();
    }

    private HomeLoadTask loadData() {
        loadDataAsync = new HomeLoadTask(this);
        return loadDataAsync;
    }

    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public void onResume() {
        // Nothing reloads on resume; the list is filled by onCreateView and by scrolling.
        super.onResume();

    }

}
