/*
 * Displays a paged manga listing. onCreateView builds the listing URL from CloudSync3.baseUrl or
 * AppCore.listUrl plus the MANGA_SORT preference and starts HomeLoadTask for page 1. Scrolling to
 * the bottom requests the next page while iPageCount exceeds iPage. HomeLoadTask tries the API
 * when AppCore.useApi is set and otherwise parses the listing page's HTML, updating iPage and
 * iPageCount from the background thread. showData appends each page to arrManga. loadingMore, set
 * in onPreExecute and cleared in showData, keeps page loads from overlapping.
 */
package com.lorberio.th.activity;

import android.app.Activity;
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
import com.lorberio.module.MangaItem;
import com.lorberio.th.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.CloudSync3;
import app.util.MangaParser;
import app.util.RecyclerHelper;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentHome extends
        Fragment {
    /**
     * Shared with mangaAdapter; each page's items are appended to it.
     */
    private ArrayList<MangaItem> arrManga;
    private HomeLoadTask loadDataAsync;
    /**
     * True while a page load is in flight; the scroll listener checks it before starting another.
     */
    private boolean loadingMore;
    private Activity mActivity;
    private MangaAdap mangaAdapter;
    private RecyclerView mangaListView;
    /**
     * Base listing URL with the sort suffix; the page number is passed separately to each load.
     */
    private String strURL = "";
    /**
     * Current page, 1-based, and the highest page known to exist; more pages load only while
     * iPageCount > iPage.
     */
    private int iPage = 1;
    private int iPageCount = 1;

    public FragmentHome() {
    }

    private void showData(List<MangaItem> result) {
        // The adapter's loading state ends on the last known page or on a short page. For example,
        // iPage 2 of 5 with 20 items keeps it, while 8 items clears it.
        if (iPage >= iPageCount || result.size() <= 10) {
            mangaAdapter.isLoading = false;
        }

        loadingMore = false;
        if (!result.isEmpty()) {
            arrManga.addAll(result);
        }
        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The section is reported only for the plain listing, when no list URL or filter is set.
        if (AppCore.listUrl.isEmpty() && AppCore.listFilter.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View v = inflater.inflate(2131624075, container, false);

        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
        // Paging resets for each new view. loadingMore starts true so the scroll listener cannot
        // fire before the first page arrives.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mActivity = getActivity();
        // getActivity can be null here; the app's current activity is used instead.
        if (mActivity == null) {
            mActivity = AppCore.getInstance().getCurrentActivity();
        }

        mangaListView = (RecyclerView) v.findViewById(2131428020);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipLayout = (ToolTipRelativeLayout) v.findViewById(2131428579);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int i) {
                // canScrollVertically(1) is false at the bottom of the list. With iPage 1 and
                // iPageCount 3, this loads page 2 and marks loading.
                if (!recyclerView.canScrollVertically(1) && !loadingMore &&
                        iPageCount > iPage) {
                    loadingMore = true;
                    iPage = iPage + 1;
                    loadData().executeOnExecutor(AppCore.executor,strURL,String.valueOf(iPage));
                }
            }
        });
        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(FragmentHome.this.getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(FragmentHome.this.getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        strURL = CloudSync3.baseUrl;
        // A list URL set in AppCore overrides the default base.
        if (!AppCore.listUrl.isEmpty()) {
            strURL = AppCore.listUrl;
        }
        SharedPreferences prefs = mActivity.getSharedPreferences("MangaThaiInfo", 0);
        // An unknown stored sort value is replaced by sortOptions[3] and saved back.
        String sort = prefs.getString("MANGA_SORT", CloudSync3.sortOptions[3]);
        if (!AppCore.arrayContains(CloudSync3.sortOptions, sort)) {
            sort = CloudSync3.sortOptions[3];
            prefs.edit().putString("MANGA_SORT", CloudSync3.sortOptions[3]).apply();
        }
        strURL += String.format(CloudSync3.sortFormat,sort);
        // Arguments are the base URL and the page, which doInBackground joins into the page URL.
        loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
        return v;
    }

    @Override
    public void onDestroy() {
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // A running load is cancelled when the view goes away, and again in onDetach.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        HomeLoadTask homeLoadTask = loadDataAsync;
        if (homeLoadTask != null) {
            homeLoadTask.cancel(true);
        }
    }

    /**
     * Only creates and records the task; the caller executes it with the URL and page.
     */
    private HomeLoadTask loadData() {
        return loadDataAsync = new HomeLoadTask(this);
    }
    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private static class HomeLoadTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentHome> fragmentRef;

        @Override
        protected List<MangaItem> doInBackground(final String... pArgs) {
            try {
                // The API request joins the arguments with ";", URL-encodes them and adds the
                // current page. A null or empty response falls through to HTML parsing.
                if (AppCore.useApi) {
                    String url = AppCore.urlEncode(AppCore.join(";", pArgs));
                    String response = AppCore.fetchUrl(String.format(AppCore.apiUrlFormat, "MangaThai", url, fragmentRef.get().iPage), 20000);
                    if ((response != null) && (!response.isEmpty())) {
                        List<MangaItem> ret = MangaParser.parseList(response);
                        // Any items mean one more page may exist. On page 3 with results,
                        // iPageCount becomes 4; with none it stays 3, which stops further scroll
                        // loads.
                        if (ret.size() > 0) {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        } else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }
                        return ret;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Without an API answer, the listing page itself is parsed
            List<MangaItem> ret = new ArrayList<MangaItem>();
            // Read once per load, to mark favorites and to skip blocked titles.
            List<String> favList = AppCore.getInstance().getStorage().getList("FAVORITES");
            List<String> block = AppCore.getInstance().getStorage().getList("BLOCK");
            try {
                // The page URL is the base plus the page string, so page 2 appends "2".
                String strURL = pArgs[0] + pArgs[1];
                HtmlSource htmlSource = new HtmlSource(strURL);
                Element content = htmlSource.getDocument();
                // When no "nde" items are present, the page is fetched again, waiting for that
                // class to appear.
                if (content.getElementsByClass("nde").size() == 0) {
                    content = new HtmlSource(strURL).loadWaitingFor("class=\"nde\"");
                }
                if (content.getElementsByClass("nde").size() == 0) {
                    // Still no items: an error message is shown and the activity is recreated, and
                    // this load returns an empty list.
                    AppCore.showMessage(CloudSync3.loadErrorMessage);
                    fragmentRef.get().mActivity.runOnUiThread(() -> recreateActivity());
                } else {
                    Element relatedPosts = content.getElementById("sct_content");
                    if (relatedPosts != null) {
                        // The largest numeric entry in the pager raises iPageCount; it is never
                        // lowered here.
                        Elements pages = relatedPosts.getElementsByClass("pgg");
                        Element pageList = pages.first();
                        if (pageList != null) {
                            Elements page = pageList.getElementsByTag("li");
                            for (Element efPage : page) {
                                String pageStr = efPage.text();
                                if (StringUtil.isNumeric(pageStr)) {
                                    int pageNumber = Integer.parseInt(pageStr);
                                    if (fragmentRef.get().iPageCount < pageNumber)
                                        fragmentRef.get().iPageCount = pageNumber;
                                }
                            }
                        }
                    }

                    Elements elements = content.getElementsByClass("nde");
                    for (Element element : elements) {
                        Element imgElem = element.getElementsByTag("img").first();
                        // The last anchor in an item supplies the title and link.
                        Element aElem = element.getElementsByTag("a").last();
                        Element viewsElem = element.getElementsByClass("vws").first();

                        String name = aElem.text();
                        String href = aElem.attr("href");
                        String image = imgElem.attr("src");

                        if (block.contains(name)) {
                            continue;
                        }
                        MangaItem item = new MangaItem();
                        item.title = name;
                        item.url = href;
                        item.cover = image;
                        // The greedy pattern strips everything up to the last " - ", so "Title -
                        // Ch 12" becomes "Ch 12".
                        item.subtitle = imgElem.attr("alt").replaceAll(".* - ", "");
                        // Only digits are kept, so "1,234 views" becomes "1234" and is shown as
                        // "1,234 views"; no digits leaves views unset.
                        String viewStr = viewsElem.text().replaceAll("[^\\d]", "");
                        if (!viewStr.isEmpty()) {
                            item.views = new DecimalFormat("#,###,###").format(Long.valueOf(viewStr)) + " views";
                        }
                        item.favorite = favList.contains(name);
                        ret.add(item);
                    }
                }            
            }
            catch (Throwable e) {
                // If a later page fails with nothing parsed, iPage steps back so the next scroll
                // asks for that same page again.
                e.printStackTrace();
                FragmentHome home = fragmentRef.get();
                if (ret.isEmpty() && home != null && home.iPage > 1)
                    home.iPage--;
            }
            return ret;
        }

        protected void onPostExecute(List<MangaItem> result) {
            try {
                // A fragment that is gone makes get() return null; the resulting exception is
                // caught here and nothing is shown.
                fragmentRef.get().showData(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private HomeLoadTask(FragmentHome fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        private void recreateActivity() {
            // Runs on the UI thread through runOnUiThread in doInBackground.
            fragmentRef.get().mActivity.recreate();
        }

        @Override
        protected void onPreExecute() {
            fragmentRef.get().loadingMore = true;
        }
    }
}
