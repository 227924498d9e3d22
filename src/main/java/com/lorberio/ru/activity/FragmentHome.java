/*
 * Shows a paged list of manga entries that loads in the background and appends the next page when
 * the user scrolls to the bottom. onCreateView resets the paging state, picks a sort value from
 * shared preferences, builds strURL and starts the first LoadDataTask on AppCore.executor. The
 * scroll listener starts later pages. LoadDataTask reads from an API, from ResultMerger or by
 * scraping HTML tiles, and writes iPageCount back into the fragment from its background thread.
 * onPostExecute then passes the batch to showData. The loadingMore flag stops loads from
 * overlapping, and the lifecycle callbacks cancel the latest task.
 */
package com.lorberio.ru.activity;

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
import com.lorberio.module.MangaItem;
import com.lorberio.ru.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.CloudSync2;
import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.ResultMerger;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;

public class FragmentHome extends Fragment {

    private RecyclerView mangaListView;

    private ArrayList<MangaItem> arrManga;

    /**
     * iPageCount is the highest page known to exist and iPage is the page last requested; paging
     * continues only while iPageCount > iPage.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    /**
     * True from the moment a load is scheduled until showData runs, so the scroll listener cannot
     * queue a second request for the same page.
     */
    private boolean loadingMore;
    private String strURL = "";
    /**
     * Only the most recently created task is kept, so the lifecycle callbacks cancel just that
     * one.
     */
    private LoadDataTask loadDataAsync;
    private Activity mActivity;
    private MangaAdap mangaAdapter;

    private void showData(List<MangaItem> mangaItems) {
        // Hides the adapter's loading footer when the last known page is reached or a batch holds
        // 10 items or fewer. For example, with iPage 3 and iPageCount 3 it is hidden even if 70
        // items arrived.
        if (iPage >= iPageCount || mangaItems.size() <= 10) mangaAdapter.isLoading = false;
        loadingMore = false;
        if (!mangaItems.isEmpty()) {
            arrManga.addAll(mangaItems);
        }
        // Notifies the adapter even for an empty batch so the footer state change is drawn.
        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The section is marked only when no filter of any kind is active. The cast requires the
        // host activity to be Main, otherwise a ClassCastException is thrown.
        if (AppCore.filterBaseUrl.isEmpty() && AppCore.filterFullUrl.isEmpty() && AppCore.filterExtra.isEmpty() && AppCore.filterOptions.isEmpty())
            ((Main) activity).onSectionAttached(
                    1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(2131624075, container, false);

        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();

        // Paging restarts from page 1 each time the view is created, and loadingMore blocks scroll
        // requests until the first batch arrives.
        iPage = 1;iPageCount = 1;
        loadingMore = true;

        mActivity = getActivity();
        if (mActivity == null) mActivity = AppCore.getInstance().getCurrentActivity();

        // Настроим список
        mangaListView = rootView.findViewById(2131428020);
        // The same list object is handed to the adapter, appended to by showData and read by
        // LoadDataTask for de-duplication, so it must not be replaced after this point.
        arrManga = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(2131428579);

        mangaAdapter = new MangaAdap(
                mActivity,
                arrManga,
                -1, toolTipRelativeLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) returning false means the list is at its bottom edge. For
                // example, with iPage 2 and iPageCount 5 this raises iPage to 3 and requests page
                // "3".
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loadingMore && iPageCount > iPage) {
                        loadingMore = true;
                        iPage++;
                        if (CloudSync2.sourceId.equalsIgnoreCase("9")) {
                            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                        } else {
                            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                        }
                    }
                }
            }
        });
        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        SharedPreferences sharedPref = mActivity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);

        if (CloudSync2.sourceId.equalsIgnoreCase("9")) {
            // For source "9" the sort value itself is the URL. A stored value missing from
            // sortUrls is replaced with the first entry and saved back.
            String strTypeSort = sharedPref.getString("MANGA_SORT", CloudSync2.sortUrls[0]);
            if (!AppCore.arrayContains(CloudSync2.sortUrls, strTypeSort)) {
                strTypeSort = CloudSync2.sortUrls[0];
                sharedPref.edit().putString("MANGA_SORT", CloudSync2.sortUrls[0]).apply();
            }


            strURL = strTypeSort;
            // A full filter URL beginning with "http" overrides the sort URL entirely.
            if (AppCore.filterFullUrl.startsWith("http"))
                strURL = AppCore.filterFullUrl;

            loadData().executeOnExecutor(AppCore.executor, strURL,  String.valueOf(iPage));
        } else {
            // Other sources default to the second sort parameter and append it to filterBaseUrl
            // when one is set, or to listUrl otherwise.
            String strTypeSort = sharedPref.getString("MANGA_SORT", CloudSync2.sortParams[1]);
            if (!AppCore.arrayContains(CloudSync2.sortParams, strTypeSort)) {
                strTypeSort = CloudSync2.sortParams[1];
                sharedPref.edit().putString("MANGA_SORT", CloudSync2.sortParams[1]).apply();
            }

            strURL = AppCore.filterBaseUrl.isEmpty() ? CloudSync2.listUrl + strTypeSort : AppCore.filterBaseUrl + strTypeSort;
            loadData().executeOnExecutor(AppCore.executor, strURL,  String.valueOf(iPage));

        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // cancel(true) keeps onPostExecute from running, so a late result is not applied to a view
        // that is being torn down.
        if (loadDataAsync != null) loadDataAsync.cancel(true);
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadDataAsync != null) loadDataAsync.cancel(true);
    }


    /**
     * An AsyncTask can execute only once, so each page load needs a fresh task. The new task
     * overwrites the previous reference.
     */
    private LoadDataTask loadData() {
        loadDataAsync = new LoadDataTask(this);
        return loadDataAsync;
    }


    /**
     * Returns a new instance of this fragment.
     */
    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    public FragmentHome() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Holds the fragment weakly so a pending task does not by itself keep the fragment alive.
     */
    private static class LoadDataTask extends AsyncTask<String, Void, List<MangaItem>> {

        private WeakReference<FragmentHome> homeRef;

        private void recreateActivity() {
            homeRef.get().mActivity.recreate();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, which also covers the very first
            // load started from onCreateView.
            homeRef.get().loadingMore = true;
        }

        @Override
        protected List<MangaItem> doInBackground(String... strings) {
            List<MangaItem> mangaItems = new ArrayList<>();

            try {

                if (AppCore.useApi) {
                    // The URL and page number are joined with ";" and URL-encoded into a single
                    // parameter. A non-empty list allows one more page, and an empty list sets
                    // iPageCount to iPage, which stops paging.
                    String filter = AppCore.join(";", strings);
                    String strServer = AppCore.urlEncode(filter);

                    String strJsonPost = String.format(AppCore.apiUrlFormat, "MangaRussian", strServer, homeRef.get().iPage);
                    String strResult = AppCore.fetchUrl(strJsonPost, 20000);
                    // A null or empty response, or an exception, falls through to the
                    // source-specific path below instead of returning.
                    if (strResult != null && !strResult.isEmpty()) {

                        List<MangaItem> mangaList = MangaParser.parseList(strResult);
                        if (mangaList.size() > 0) {
                            homeRef.get().iPageCount = homeRef.get().iPage + 1;
                        } else {
                            homeRef.get().iPageCount = homeRef.get().iPage;
                        }
                        return mangaList;
                    }
                }

            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }

            // Favorite and blocked lists are read once per task and matched against tile titles by
            // exact text.
            final List<?> favoritesList = AppCore.getInstance().getStorage().getList("FAVORITES");
            final List<?> blockedList = AppCore.getInstance().getStorage().getList("BLOCK");

            try {
                if (CloudSync2.sourceId.equalsIgnoreCase("9")) {

                    // Paging is capped at 100 pages for this source until ResultMerger returns
                    // nothing, which ends it at the current page.
                    homeRef.get().iPageCount = 100;

                    mangaItems = ResultMerger.merge(strings, homeRef.get().arrManga);
                    if (mangaItems.size() == 0) {
                        homeRef.get().iPageCount = homeRef.get().iPage;
                    }

                } else {

                    // Pages are 70 items wide. For example, page 3 gives offset (3-1)*70 = 140 and
                    // appends "&offset=140&max=70". Only the argument array changes; strURL keeps
                    // its original value.
                    int iOffset = (Integer.parseInt(strings[1]) - 1) * 70;
                    strings[0] = strings[0] + "&offset=" + iOffset + "&max=70";
                    HtmlSource htmlSource = new HtmlSource(strings[0]);
                    Element body = htmlSource.getDocument();
                    // If the first fetch has no tile container, the page is loaded again and waits
                    // for that class to appear.
                    if (body.getElementsByClass("tiles row").size() == 0) {
                        body = new HtmlSource(strings[0])
                                .loadWaitingFor("tiles row");
                    }

                    // When the tiles are still missing, the source is switched to the fallback
                    // host and the activity is recreated. An empty list, not null, is returned, so
                    // iPage is not rolled back.
                    if (body.getElementsByClass("tiles row").size() == 0) {

                        AppCore.applySource(CloudSync2.fallbackHost);
                        homeRef.get().mActivity.runOnUiThread(this::recreateActivity);
                        return mangaItems;
                    }

                    // Raises iPageCount to the largest numeric pagination link but never lowers
                    // it, so a page showing links 1..5 allows paging up to 5.
                    Element pagination = body.getElementsByClass("pagination").first();
                    if (pagination != null) {
                        for (Element pageEl : pagination.getElementsByTag("a")) {
                            String strPage = pageEl.text();
                            if (StringUtil.isNumeric(strPage)) {
                                int pageNumber = Integer.parseInt(strPage);
                                if (homeRef.get().iPageCount < pageNumber) homeRef.get().iPageCount = pageNumber;
                            }
                        }
                    }

                    for (Element eldiv : body.getElementsByClass("tiles row").first().getElementsByAttributeValueStarting("class", "tile col-")) {
                        // A tile without the desc/h3/a chain is skipped.
                        final Element descEl = eldiv.select(".desc h3 a").first();
                        if (descEl == null) continue;
                        final Element descEl2 = eldiv.getElementsByTag("h4").first();
                        String strTitle = descEl.text();
                        String strTitleOriginal = descEl2 != null ? descEl2.text() : "";
                        String strLink = descEl.attr("href");
                        strLink = AppCore.resolveUrl(CloudSync2.baseUrl, strLink);

                        // Each optional field is read in its own try block, so a missing image,
                        // count, rating or info element leaves that field as "" and keeps the
                        // tile.
                        String   strImage = "";
                        try {
                        strImage = eldiv.getElementsByTag("img").first().attr("data-original");}catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        strImage = AppCore.resolveUrl(CloudSync2.imageUrl, strImage);
                        String strChap = "";
                        try {
                            strChap = eldiv.getElementsByClass("small").first().ownText();}catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        String strVote = "";
                        try {
                            // Keeps only the text before the first space of the rating title, so
                            // "8.5 of 10" becomes "8.5", which is later shown as "8.5/10".
                            strVote = eldiv.getElementsByClass("rating").first().attr("title").trim()
                                    .replaceAll(" .*", "");}catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        String strViewMore = "";
                        try {
                            strViewMore = AppCore.textOrDefault(eldiv.getElementsByClass("tile-info").first(), "");}catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        if (blockedList.contains(strTitle)) continue;

                        MangaItem mangaItem = new MangaItem();
                        mangaItem.title = strTitle;
                        mangaItem.originalTitle = strTitleOriginal;
                        mangaItem.url = strLink;
                        mangaItem.description = "";
                        mangaItem.info = strViewMore;
                        mangaItem.cover = strImage;
                        mangaItem.rating = new StringBuilder().append(strVote).append("/10").toString();
                        mangaItem.count = strChap;

                        try {
                            // A numeric count gets grouping separators, such as "1234567" becoming
                            // "1,234,567" in an English locale. Non-numeric text keeps the raw
                            // value already assigned.
                            mangaItem.count = new DecimalFormat("#,###,###").format(Long.valueOf(strChap));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mangaItem.favorite = favoritesList.contains(strTitle);

                        // Entries are de-duplicated by URL, first against items already shown and
                        // then against this batch, so overlapping pages do not add repeats.
                        boolean bExist = false;
                        for (MangaItem existing : homeRef.get().arrManga) {
                            if (existing.url.contentEquals(mangaItem.url)) {
                                bExist = true;
                                break;
                            }
                        }
                        if (!bExist) {
                            boolean bInBatch = false;
                            for (MangaItem existing : mangaItems) {
                                if (existing.url.contentEquals(mangaItem.url)) {
                                    bInBatch = true;
                                    break;
                                }
                            }
                            if (!bInBatch) {
                                mangaItems.add(mangaItem);
                            }
                        }
                    }
                }

            } catch (Throwable ignored) {
                ignored.printStackTrace();
                // Null is returned only when the failure left nothing collected; a partial batch
                // is still delivered.
                if (mangaItems.isEmpty()) mangaItems = null;
            }
            return mangaItems;
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            try {
                FragmentHome home = homeRef.get();
                // A null result rolls back the page counter so the same page is requested again.
                // For example, a failed page 4 sets iPage to 3, and the next scroll to the bottom
                // asks for 4 again.
                if (result == null) {
                    home.iPage--;
                    result = new ArrayList<>();
                }
                home.showData(result);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }

        private LoadDataTask(FragmentHome home) {
            homeRef = new WeakReference<>(home);
        }
    }

}
