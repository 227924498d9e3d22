/*
 * Shows search results for the query in AppCore.searchQuery as a list that loads more pages as the
 * user scrolls. onCreateView builds the list and starts a SearchTask for page 1. Each later page
 * starts when the scroll listener sees the bottom of the list. The task runs off the UI thread and
 * tries the JSON API first, then falls back to scraping the search page into MangaItem objects.
 * showData then appends the results on the UI thread. The fragment's fields iPage, iPageCount,
 * loadingMore and arrManga are shared state: the task reads and writes them through a weak
 * reference, and the listener and showData use them to decide whether another page may be
 * requested.
 */
package com.lorberio.pl.activity;

import android.app.Activity;
import android.content.Context;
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
import com.lorberio.module.MangaItem;
import com.lorberio.pl.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.util.MangaParser;
import app.util.MangaScraper;
import app.util.RecyclerHelper;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {
    /**
     * Arguments are the search URL followed by the page number as text. The fragment is held
     * weakly, so a pending task does not keep it alive.
     */
    private static class SearchTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentSearch> searchRef;

        @Override
        protected List<MangaItem> doInBackground(String... strings) {
            try {
                // The API path joins all arguments with ";" and URL-encodes them. A non-empty list
                // sets iPageCount to iPage + 1, leaving one more page open, while an empty list
                // closes paging at the current page. A null or empty response, or any exception,
                // falls through to scraping.
                if (AppCore.useApi) {
                    String postParams = AppCore.urlEncode(AppCore.join(";", strings));
                    String json = AppCore.fetchUrl(String.format(AppCore.apiUrlFormat, "MangaPolish", postParams, searchRef.get().iPage), 20000);
                    if (json != null && !json.isEmpty()) {
                        List<MangaItem> arrManga = MangaParser.parseList(json);
                        if (arrManga.size() > 0) {
                            searchRef.get().iPageCount = searchRef.get().iPage + 1;
                        } else {
                            searchRef.get().iPageCount = searchRef.get().iPage;
                        }
                        return arrManga;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Fall back to scraping the search page directly
            List<MangaItem> arrManga = new ArrayList<>();
            // Favorites and the block list are read once per task and matched by exact title.
            List<String> favoriteList = AppCore.getInstance().getStorage().getList("FAVORITES");
            List<String> blackList = AppCore.getInstance().getStorage().getList("BLOCK");
            try {
                // The page number goes in its own parameter: page 2 of "...title=abc" is
                // "...title=abc&page=2".
                String strNewURL = strings[0] + "&page=" + strings[1];
                HtmlSource urlDoc = new HtmlSource(strNewURL);
                Document doc = urlDoc.getDocument();

                // Takes the largest numeric pagination entry as the page count, and only ever
                // raises it. With entries "1", "2", "5" and "Next" and a count of 1, iPageCount
                // becomes 5. Without the content block, a count still at 1 becomes 2, so exactly
                // one further page can be tried.
                Element contentElm = doc.body().getElementById("sct_content");
                if (contentElm != null) {
                    Element contentElmPgg = contentElm.getElementsByClass("pgg").first();
                    if (contentElmPgg != null) {
                        Elements li = contentElmPgg.getElementsByTag("li");
                        for (Element el : li) {
                            String text = el.text();
                            if (StringUtil.isNumeric(text)) {
                                int iPgCount = Integer.parseInt(text);
                                if (searchRef.get().iPageCount < iPgCount) {
                                    searchRef.get().iPageCount = iPgCount;
                                }
                            }
                        }
                    }
                } else {
                    if (searchRef.get().iPageCount == 1) {
                        searchRef.get().iPageCount++;
                    }
                }

                // Each result node supplies its title and link from its last anchor and its cover
                // from its first image. A node missing either throws, and the outer catch turns
                // the whole page into a failed load.
                Elements divs = doc.getElementsByClass("nde");
                for (Element div : divs) {
                    Element imgElm = div.getElementsByTag("img").first();
                    Element aElm = div.getElementsByTag("a").last();
                    Element viewsElm = div.getElementsByClass("vws").first();
                    String strTitle = aElm.text();
                    String strUrl = aElm.attr("href");
                    String strImage = imgElm.attr("src");

                    if (blackList.contains(strTitle)) {
                        continue;
                    }
                    MangaItem item = new MangaItem();
                    item.title = strTitle;
                    item.url = strUrl;
                    item.cover = strImage;
                    // The greedy pattern strips everything up to the last " - ". For example,
                    // "Name - Author - Plot" becomes "Plot".
                    item.description = imgElm.attr("alt").replaceAll(".* - ", "");
                    // Keeps only digits before regrouping, so "1,234 views" becomes "1234" and
                    // then "1,234 views". A node without a views count gets empty views. Any other
                    // lookup failure ends the page through the outer catch as a failed load.
                    String strViews = viewsElm != null ? viewsElm.text().replaceAll("[^\\d]", "") : "";
                    // A digit run too large for a long makes Long.valueOf throw, which also fails
                    // the page.
                    DecimalFormat formatter = new DecimalFormat("#,###,###");
                    item.views = strViews.isEmpty() ? "" : formatter.format(Long.valueOf(strViews)) + " views";
                    item.info = "";
                    item.favorite = favoriteList.contains(strTitle);

                    // Duplicates are found by case-insensitive URL, first against items already
                    // shown and then against this page's results. The first occurrence wins.
                    boolean isExists = false;
                    for (MangaItem itemFromList : searchRef.get().arrManga) {
                        if (itemFromList.url.equalsIgnoreCase(item.url)) {
                            isExists = true;
                            break;
                        }
                    }

                    if (!isExists) {
                        for (MangaItem itemRes : arrManga) {
                            if (itemRes.url.equalsIgnoreCase(item.url)) {
                                isExists = true;
                                break;
                            }
                        }
                        if (!isExists) {
                            arrManga.add(item);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // Null is the failure signal that showData handles separately from an empty page.
                return null;
            }
            return arrManga;
        }

        @Override
        protected void onPostExecute(List<MangaItem> arrManga) {
            try {
                // Runs on the UI thread. If the fragment has been collected, get() returns null
                // and the resulting exception is only logged.
                searchRef.get().showData(arrManga);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private SearchTask(FragmentSearch fragmentSearch) {
            this.searchRef = new WeakReference<>(fragmentSearch);
        }
    }

    /**
     * Both loading flags are cleared first, so the scroll listener can request again whatever the
     * outcome.
     */
    private void showData(List<MangaItem> arrManga) {
        mangaAdapter.isLoading = false;
        loadingMore = false;
        // A failed load keeps paging open so the same page can be requested again.
        if (arrManga == null) {
            // Stepping back means the next bottom scroll re-requests the failed page. For example,
            // if page 3 fails, iPage drops to 2 and the next increment asks for 3 again.
            if (iPage > 1) iPage--;
            if (getContext() != null) {
                Toast.makeText(getContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
            }
            mangaAdapter.notifyDataSetChanged();
            return;
        }
        // An empty page ends paging. The toast appears only when nothing at all has been shown.
        if (arrManga.isEmpty()) {
            iPageCount = iPage;
            if (getContext() != null && this.arrManga.size() == 0) {
                Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            this.arrManga.addAll(arrManga);
        }
        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_manga, viewGroup, false);
        // Paging restarts with each new view. loadingMore starts true, which blocks the scroll
        // listener until the first page arrives.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;

        mActivity = getActivity();
        if (mActivity == null) {
            mActivity = AppCore.getInstance().getCurrentActivity();
        }
        mangaListView = rootView.findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout mToolTipFrameLayout = rootView.findViewById(R.id.activity_main_tooltipframelayout);
        // The adapter is given this same list, so showData's addAll followed by
        // notifyDataSetChanged updates the rows.
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, mToolTipFrameLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Fires when scrolling settles and the list cannot move further down. It loads the
                // next page only when no load is running and a known page remains, so with iPage 1
                // and iPageCount 5 it requests page 2.
                if (!recyclerView.canScrollVertically(RecyclerView.VERTICAL)) {
                    if (!loadingMore && iPageCount > iPage) {
                        loadingMore = true;
                        iPage++;
                        loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                    }
                }
            }
        });

        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        SharedPreferences settingPref = mActivity.getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
        settingPref.getString("MANGA_SORT", MangaScraper.sortKeys[1]);

        // The encoded query forms the base URL. The task appends "&page=N" to it for each request.
        strURL = String.format("https://mangadex.org/search?title=%s", Uri.encode(AppCore.searchQuery));
        loadData().executeOnExecutor(AppCore.executor, new String[]{strURL, String.valueOf(iPage)});
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling stops the latest task from delivering results, because AsyncTask skips
        // onPostExecute for a cancelled task.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    private SearchTask loadDataAsync;

    private SearchTask loadData() {
        // Each call replaces the stored task, so only the most recent one is cancelled on detach.
        loadDataAsync = new SearchTask(this);
        return loadDataAsync;
    }

    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private Activity mActivity;
    private MangaAdap mangaAdapter;
    private RecyclerView mangaListView;
    /**
     * The highest page believed to exist. Paging continues while it exceeds iPage.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    private String strURL = "";
    private ArrayList<MangaItem> arrManga;
    /**
     * Guards against starting a second load while one is in flight.
     */
    private boolean loadingMore;
}
