/*
 * Loads manga search results into a RecyclerView, fetching one page at a time and appending more
 * pages as the user scrolls to the bottom. onCreateView builds the search address from the stored
 * sort order, the global filter and the query, then starts a MangaSearchTask. The task tries the
 * API first and falls back to scraping the HTML page, and showData receives the result on the UI
 * thread and appends it. The scroll listener, the task and showData share iPage, iPageCount and
 * loadingMore, and loadingMore stays true until a result arrives so page requests never overlap.
 */
package com.lorberio.ar.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.lorberio.ar.adapter.MangaAdap;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.UrlConstants;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {
    private RecyclerView mangaListView;
    private ArrayList<MangaItem> arrManga;
    /**
     * Highest page number known to exist; the scroll listener requests another page only while
     * this exceeds iPage.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    private MangaAdap mangaAdapter;
    /**
     * Search address with query but without the page parameter, which is passed to the task as a
     * separate second argument.
     */
    private String strURL = "";
    private boolean loadingMore;
    private MangaSearchTask loadDataAsync;
    private Activity mActivity;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recycler_view_load, container, false);
        iPage = 1;
        iPageCount = 1;
        // Starts true because the first page request is issued at the end of this method; showData
        // clears it.
        loadingMore = true;

        mActivity = getActivity();
        // getActivity can be null here, so the app-wide current activity is used for the adapter
        // instead.
        if (mActivity == null) {
            mActivity = AppCore.getInstance().getCurrentActivity();
        }
        mangaListView = rootView.findViewById(R.id.recyclerView);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(R.id.tool_tip_relative_layout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list cannot move further down, meaning
                // the last row is reached.
                if (!recyclerView.canScrollVertically(1)) {
                    // load more bottom of list view
                    if (!loadingMore && iPageCount > iPage) {
                        loadingMore = true;
                        // With iPage 1 and iPageCount 3, this requests page 2 using the same base
                        // address.
                        iPage++;
                        loadData().executeOnExecutor(AppCore.executor, strURL, String.format(UrlConstants.pageParam, iPage));
                    }
                }
            }

        });
        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        SharedPreferences mPrefs = getContext().getSharedPreferences("MangaArabInfo", 0);
        // When no sort has been stored, the fourth entry of sortOptions is used.
        String mangaSort = mPrefs.getString("MANGA_SORT", UrlConstants.sortOptions[3]);

        strURL = UrlConstants.searchUrl;
        // A non-empty filter selects the template that takes both filter and sort; otherwise the
        // plain template takes only the sort.
        if (!AppCore.searchFilter.isEmpty()) {
            strURL = String.format(UrlConstants.filteredSearchUrl, AppCore.searchFilter, mangaSort);
        } else {
            strURL = String.format(strURL, mangaSort);
        }
        // The query is URI-encoded so spaces and symbols survive as one parameter value.
        String param = String.format(UrlConstants.queryParam, Uri.encode(AppCore.searchQuery));
        strURL += param;
        param = String.format(UrlConstants.pageParam, iPage);
        loadData().executeOnExecutor(AppCore.executor, strURL, param);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadDataAsync != null) {
            // cancel(true) interrupts the running task, and AsyncTask then skips onPostExecute, so
            // no result is delivered after detaching.
            loadDataAsync.cancel(true);
        }
    }

    private MangaSearchTask loadData() {
        // Each call replaces the stored task, so onDetach only cancels the most recent request.
        loadDataAsync = new MangaSearchTask(this);
        return loadDataAsync;
    }
    private void showData(List<MangaItem> data) {
        mangaAdapter.isLoading = false;
        loadingMore = false;
        // An empty page marks the current page as the last one, which stops further scroll
        // loading; the toast appears only when nothing at all is listed.
        if (data.isEmpty()) {
            iPageCount = iPage;
            if (getContext()!= null && arrManga.size() == 0) {
                Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            arrManga.addAll(data);
        }
        // Called in both branches because isLoading has changed even when no rows were added.
        mangaAdapter.notifyDataSetChanged();
    }
    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private static class MangaSearchTask extends AsyncTask<String, Void, List<MangaItem>> {
        /**
         * Held weakly so a pending task does not keep the fragment alive; get() may then return
         * null, which the catch blocks absorb.
         */
        private WeakReference<FragmentSearch> searchRef;

        @Override
        protected List<MangaItem> doInBackground(String... url) {
            List<MangaItem> list = new ArrayList<>();
            try{
                // Any exception or empty response here falls through to scraping the HTML page
                // below.
                if (AppCore.useApi) {
                    // The key covers every argument joined with ";", so each base address and page
                    // pair encodes separately.
                    String key = AppCore.urlEncode(AppCore.join(";", url));
                    String apiUrl = String.format(AppCore.apiUrlFormat, "MangaArab", key, searchRef.get().iPage);
                    String response = AppCore.fetchUrl(apiUrl, 20000);
                    if (response != null && !response.isEmpty()) {
                        List<MangaItem> data = MangaParser.parseList(response);
                        if (data.size() > 0) {
                            // A non-empty API page assumes one more may follow: iPage 2 gives
                            // iPageCount 3; an empty page caps it at 2.
                            searchRef.get().iPageCount = searchRef.get().iPage + 1;
                        } else {
                            searchRef.get().iPageCount = searchRef.get().iPage;
                        }
                        return data;
                    }
                }
            } catch (Throwable er) {
                er.printStackTrace();
            }
            // Favorites mark returned items and blocked names are skipped, both matched by manga
            // title.
            List<String> favManga = AppCore.getInstance().getStorage().getList("FAVORITES");
            List<String> blockedManga = AppCore.getInstance().getStorage().getList("BLOCK");
            try {
                // Base address plus page parameter, as passed from onCreateView or the scroll
                // listener.
                String page = url[0] + url[1];
                HtmlSource taskSource = new HtmlSource(page);
                Document doc = taskSource.getDocument();
                // The largest numeric pagination link raises iPageCount; it is never lowered here.
                Element pInfo = doc.body().getElementsByClass("pagination").first();
                if (pInfo != null) {
                    Elements links = pInfo.getElementsByTag("a");
                    for (Element link : links) {
                        String p = link.text();
                        if (StringUtil.isNumeric(p)) {
                            int pNum = Integer.parseInt(p);
                            if (searchRef.get().iPageCount < pNum) {
                                searchRef.get().iPageCount = pNum;
                            }
                        }
                    }
                }
                Elements elements = doc.getElementsByClass("mangacontainer");
                MangaItem item;
                for (Element element : elements) {
                    Element title = element.getElementsByClass("manga").first();
                    Node image = element.getElementsByTag("img").first();
                    Element status = element.getElementsByClass("details").first();
                    // First and last "details" elements; with only one present, status and genre
                    // share the same text.
                    Element genres = element.getElementsByClass("details").last();
                    // A container lacking a title, image or details throws here, ending the loop;
                    // items collected so far are still returned.
                    String mangaName = title.text().trim();
                    String mangaURL = title.attr("href");
                    String mangaIcon = image.attr("src");
                    String mangaStatus = status.text().trim();
                    String mangaGenre = genres.text().trim();
                    if (blockedManga.contains(mangaName)) {
                        continue;
                    }
                    item = new MangaItem();
                    item.title = mangaName;
                    item.url = mangaURL;
                    item.cover = mangaIcon;
                    item.genres = mangaGenre;
                    item.status = mangaStatus;
                    item.favorite = favManga.contains(mangaName);
                    boolean isExist = false;
                    // Items are deduplicated by URL, ignoring case, against both rows already
                    // shown and this batch.
                    for (MangaItem existing : searchRef.get().arrManga) {
                        if (existing.url.equalsIgnoreCase(item.url)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        for (MangaItem existing : list) {
                            if (existing.url.equalsIgnoreCase(item.url)) {
                                isExist = true;
                                break;
                            }
                        }
                    }
                    if (!isExist) {
                        list.add(item);
                    }
                }
            } catch (Throwable er) {
                er.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<MangaItem> data) {
            try {
                // Runs on the UI thread; if the fragment has been collected, get() returns null
                // and the exception is caught.
                searchRef.get().showData(data);
            } catch (Throwable er) {
                er.printStackTrace();
            }
        }

        private MangaSearchTask(FragmentSearch f) {
            searchRef = new WeakReference<>(f);
        }
    }
}
