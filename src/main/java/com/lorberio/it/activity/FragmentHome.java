/*
 * Shows a paged list of manga entries in a RecyclerView, loading each page in a background
 * AsyncTask and appending results as the user scrolls to the bottom. onCreateView resets paging
 * state, builds the adapter over the shared arrManga list, picks a starting URL from the stored
 * sort preference and the current CloudSync.sourceId, and starts the first load. The task either
 * queries an API when AppCore.useApi is set or scrapes HTML with jsoup in one of three branches
 * chosen by source id, drops duplicates, and updates iPageCount to decide whether more pages
 * exist. showData then appends the results on the main thread and clears loadingMore so the scroll
 * listener may request the next page.
 */
package com.lorberio.it.activity;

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
import com.lorberio.it.R;
import com.lorberio.it.adapter.MangaAdap;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.ResultMerger;
import app.util.RecyclerHelper;
import app.util.CloudSync;
import app.util.MangaParser;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 *
 * Fragment for Manga Home Screen
 *
 */

public class FragmentHome extends Fragment {

    /**
     * Backing list shared with the adapter; the task reads it on the background thread to drop
     * duplicates, and showData appends to it on the main thread.
     */
    private ArrayList<MangaItem> arrManga;
    private MangaAdap mangaAdapter;
    private Activity mActivity;
    private RecyclerView mangaListView;
    /**
     * Highest page known to exist; the scroll listener only asks for page iPage + 1 while
     * iPageCount > iPage.
     */
    private int iPageCount = 1;
    /**
     * Page loaded or being loaded, starting at 1; the scroll listener raises it before each
     * request, and a failed scrape that found nothing lowers it again.
     */
    private int iPage = 1;
    /**
     * First task parameter: a full URL, or for source 0 a template whose placeholders the task
     * fills in.
     */
    private String strURL = "";
    /**
     * Most recently created task, kept so the lifecycle callbacks can cancel it.
     */
    private LoadMangaTask loadDataAsync;

    /**
     * Blocks overlapping loads: set true before a task starts and false when showData runs.
     */
    private boolean loadingMore;


    /**
     * Loads one page of items off the main thread, reaching the fragment only through a weak
     * reference so the task does not keep it alive.
     */
    private static class LoadMangaTask extends AsyncTask<String, Void, List<MangaItem>> {

        private WeakReference<FragmentHome> homeRef;

        private LoadMangaTask(FragmentHome fragment) {
            homeRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so the flag is set
            // before any background work starts.
            homeRef.get().loadingMore = true;
        }

        @Override
        protected List<MangaItem> doInBackground(String... aParam) {
            // Collects this page's new items; when a scrape throws, whatever was gathered so far
            // is still returned.
            List<MangaItem> mArrData = new ArrayList<>();
            // The params are joined with ';', URL-encoded and put into the API format along with
            // the current page. A non-empty response is parsed and returned directly, skipping the
            // scraping branches and their duplicate checks. A null or empty response, or any
            // throwable, falls through to scraping.
            if (AppCore.useApi) {
                try {
                    String strQuery = AppCore.urlEncode(AppCore.join(";", aParam));
                    String response = AppCore.fetchUrl(String.format(AppCore.apiUrlFormat, "MangaItaliano", strQuery, homeRef.get().iPage), 20000);
                    if (response != null && !response.isEmpty()) {
                        List<MangaItem> arrApiData = MangaParser.parseList(response);
                        // Any items mean another page may exist: page 3 with 20 items sets
                        // iPageCount to 4, while an empty list sets it to 3 and stops further
                        // scroll loads.
                        if (arrApiData.size() > 0) {
                            homeRef.get().iPageCount = homeRef.get().iPage + 1;
                        } else {
                            homeRef.get().iPageCount = homeRef.get().iPage;
                        }
                        return arrApiData;
                    }
                } catch (Throwable aE) {
                    aE.printStackTrace();
                }

            }

            try {
                // Favorites and blocked lists are read once per page; titles are matched exactly
                // against them.
                List<String> arrFavorite = AppCore.getInstance().getStorage().getList("FAVORITES");
                List<String> arrBlock = AppCore.getInstance().getStorage().getList("BLOCK");

                // Source ids are compared as strings ignoring case; any id other than 9 or 0 goes
                // to the last branch.
                if (CloudSync.sourceId.equalsIgnoreCase("9")) {
                    // Source 9 keeps paging, up to 100, until a merged page comes back empty; then
                    // iPageCount equals iPage and paging stops.
                    homeRef.get().iPageCount = 100;
                    mArrData = ResultMerger.merge(aParam, homeRef.get().arrManga);

                    if (mArrData.size() == 0) {
                        homeRef.get().iPageCount = homeRef.get().iPage;
                    }
                } else if (CloudSync.sourceId.equalsIgnoreCase("0")) {
                    // aParam[0] is the template from strURL; its five placeholders are filled in
                    // order with the encoded search query, status, sort, genre and the page number
                    // passed as aParam[1].
                    String pageUrl = String.format(aParam[0], AppCore.urlEncode(AppCore.searchQuery), AppCore.searchStatus, CloudSync.directorySort, AppCore.searchGenre, aParam[1]);

                    HtmlSource htmlSource = new HtmlSource(pageUrl);
                    Document hDoc = htmlSource.getDocument();
                    // iPageCount becomes the largest numeric pagination link text, and never
                    // drops. Non-numeric links such as arrows are ignored. Links 1, 2, 7 raise
                    // iPageCount from 1 to 7.
                    Element aPageList = hDoc.body().getElementsByClass("pagination").first();

                    if (aPageList != null) {
                        Elements arrayElement = aPageList.getElementsByTag("a");
                        for (Element aElement : arrayElement) {
                            String aTempLoad = aElement.text();

                            if (StringUtil.isNumeric(aTempLoad)) {
                                int iTempLoad = Integer.parseInt(aTempLoad);
                                if (homeRef.get().iPageCount < iTempLoad) {
                                    homeRef.get().iPageCount = iTempLoad;
                                }
                            }
                        }
                    }
                    // Each table row becomes one item; a missing mangaList element or tbody throws
                    // to the outer catch, which ends this page with nothing collected.
                    Element aList = hDoc.getElementById("mangaList").getElementsByTag("tbody").first();
                    Elements mArrList = aList.getElementsByTag("tr");

                    for (Element aElement : mArrList) {
                        // A per-row catch: a row missing an expected element, or with a view count
                        // that is not a number, is printed and skipped without losing the other
                        // rows.
                        try {
                            String detailsURL;
                            // The first link is the details link and the last is the latest
                            // chapter; in a row with a single link both point to the same element.
                            Element aInfo = aElement.getElementsByTag("a").first();
                            Element aLastChapter = aElement.getElementsByTag("a").last();
                            Element aChapter = aElement.getElementsByClass("chaptersLenList").first();
                            Element aView = aElement.getElementsByClass("hitsList").first();
                            Element aDate = aElement.getElementsByClass("date").first();
                            String title = aInfo.text();

                            detailsURL = aInfo.attr("href");

                            // Relative hrefs get the site root prepended; links already starting
                            // with http: or https: are kept as they are.
                            if (!detailsURL.startsWith("http:") && !detailsURL.startsWith("https:")) {
                                detailsURL = "https://mangaeden.com" + detailsURL;
                            }

                            StringBuilder total = new StringBuilder();
                            total.append(AppCore.getString(R.string.chapters)).append(": ").append(aChapter.text());
                            String chapterInfo = total.toString();
                            String lastChapterUrl = aLastChapter.attr("href");
                            if (!lastChapterUrl.startsWith("http:") && !lastChapterUrl.startsWith("https:")) {
                                lastChapterUrl = "https://mangaeden.com" + lastChapterUrl;
                            }

                            // The view count is parsed as a long and grouped in the Italian style,
                            // so "12345" becomes "12.345 views".
                            String strViews = NumberFormat.getNumberInstance(Locale.ITALY).format(Long.parseLong(aView.text().trim())) + " views";
                            String date = aDate == null ? "" : aDate.text();
                            // replaceAll treats its argument as a regex; it removes every "del "
                            // before trimming.
                            date = date.replaceAll("del ", "").trim();
                            // A title link whose class is exactly closedManga, ignoring case,
                            // marks the item completed; any other class means ongoing.
                            String status = aInfo.className().equalsIgnoreCase("closedManga") ? AppCore.getString(R.string.completed) : AppCore.getString(R.string.ongoing);

                            // The block check comes after parsing, so a malformed blocked row is
                            // still handled by the per-row catch.
                            if (arrBlock.contains(title)) {
                                continue;
                            }

                            MangaItem aMItem = new MangaItem();
                            aMItem.title = title;
                            aMItem.url = detailsURL;
                            aMItem.description = "...";
                            aMItem.info = chapterInfo;
                            aMItem.lastChapterLink = lastChapterUrl;
                            aMItem.date = date;
                            aMItem.views = strViews;
                            aMItem.status = status;
                            aMItem.favorite = arrFavorite.contains(title);
                            // Duplicates are matched by URL, first against items already shown and
                            // then against this page's items; the first occurrence wins.
                            boolean blnCheck = false;
                            for (MangaItem listItem : homeRef.get().arrManga) {
                                if (listItem.url.contentEquals(aMItem.url)) {
                                    blnCheck = true;
                                    break;
                                }
                            }
                            if (blnCheck) {
                                continue;
                            }
                            for (MangaItem listItem : mArrData) {
                                if (listItem.url.contentEquals(aMItem.url)) {
                                    blnCheck = true;
                                    break;
                                }
                            }
                            if (blnCheck) {
                                continue;
                            }
                            mArrData.add(aMItem);
                        } catch (Exception exe) {
                            exe.printStackTrace();
                        }
                    }
                } else {
                    String mImgDir;
                    String title;
                    String cat_details;
                    String detailsURL;
                    String author;
                    String synopsis;
                    String imgDir;
                    String status;

                    // Pages whose URL contains "/archive?" are parsed with the archive layout,
                    // which carries more fields per entry; other pages use the grid layout below.
                    String pageUrl = AppCore.prepareUrl(aParam[0]);
                    if (!pageUrl.contains("/archive?")) {
                        HtmlSource htmlSource = new HtmlSource(pageUrl);
                        Document hDoc = htmlSource.getDocument();
                        // Without a comics-grid element, first() returns null and the next call
                        // throws to the outer catch.
                        Element comLists = hDoc.getElementsByClass("comics-grid").first();
                        Elements mArrList = comLists.getElementsByClass("entry");

                        for (Element element : mArrList) {
                            Element aInfo = element.getElementsByClass("manga-title").first();
                            Element aImg = element.getElementsByTag("img").first();
                            Element aStat = element.getElementsByClass("status").first();
                            // Entries without a title link, an image or the category container are
                            // skipped rather than added with blank fields.
                            if (aInfo == null || aImg == null || element.getElementsByClass("d-flex flex-wrap flex-row").isEmpty())
                                continue;
                            Element aCat = element.getElementsByClass("d-flex flex-wrap flex-row").first().getElementsByTag("a").first();

                            title = AppCore.textOrDefault(aInfo, "");
                            detailsURL = aInfo.attr("href");
                            // Relative detail and image paths are resolved against the base URLs
                            // held in CloudSync.
                            detailsURL = AppCore.resolveUrl(CloudSync.detailsBaseUrl, detailsURL);
                            imgDir = aImg.attr("src");
                            mImgDir = AppCore.resolveUrl(CloudSync.imageBaseUrl, imgDir);
                            status = AppCore.textOrDefault(aStat, "");
                            cat_details = AppCore.textOrDefault(aCat, "");

                            MangaItem aMItem = new MangaItem();
                            aMItem.title = title;
                            aMItem.url = detailsURL;
                            aMItem.cover = mImgDir;
                            aMItem.status = status;
                            aMItem.info = cat_details;
                            aMItem.favorite = arrFavorite.contains(title);

                            // In this branch duplicates are matched by title ignoring case, not by
                            // URL, so two entries with different URLs but the same title keep only
                            // the first.
                            boolean blnCheck = false;
                            for (MangaItem listItem : homeRef.get().arrManga) {
                                if (listItem.title.equalsIgnoreCase(aMItem.title)) {
                                    blnCheck = true;
                                    break;
                                }
                            }
                            if (!blnCheck) {
                                for (MangaItem listItem : mArrData) {
                                    if (listItem.title.equalsIgnoreCase(aMItem.title)) {
                                        blnCheck = true;
                                        break;
                                    }
                                }
                                if (!blnCheck) {
                                    mArrData.add(aMItem);
                                }
                            }
                        }
                    } else {
                        HtmlSource htmlSource = new HtmlSource(pageUrl);
                        Document hDoc = htmlSource.getDocument();
                        Element comLists = hDoc.getElementsByClass("comics-grid").first();
                        Elements mArrList = comLists.getElementsByClass("entry");

                        for (Element element : mArrList) {
                            Element aInfo = element.getElementsByClass("manga-title").first();
                            Element aImg = element.getElementsByTag("img").first();
                            Element aCat = element.getElementsByClass("genres").first();
                            Element aStat = element.getElementsByClass("status").first();
                            Element aAuth = element.getElementsByClass("author").first();
                            Element aSyn = element.getElementsByClass("story").first();
                            if (aInfo == null || aImg == null)
                                continue;

                            title = AppCore.textOrDefault(aInfo, "");
                            detailsURL = aInfo.attr("href");
                            detailsURL = AppCore.resolveUrl(CloudSync.detailsBaseUrl, detailsURL);
                            imgDir = aImg.attr("src");
                            mImgDir = AppCore.resolveUrl(CloudSync.imageBaseUrl, imgDir);
                            // replaceFirst drops everything up to and including the first colon,
                            // so "Genres: Action, Drama" becomes "Action, Drama"; text without a
                            // colon is left unchanged.
                            cat_details = AppCore.textOrDefault(aCat, "").replaceFirst("[^:]*:", "").trim();
                            status = AppCore.textOrDefault(aStat, "");
                            author = AppCore.textOrDefault(aAuth, "");
                            // The synopsis loses its label the same way as the genres.
                            synopsis = AppCore.textOrDefault(aSyn, "").replaceFirst("[^:]*:", "").trim();

                            MangaItem aMItem = new MangaItem();
                            aMItem.title = title;
                            aMItem.url = detailsURL;
                            aMItem.cover = mImgDir;
                            aMItem.genres = cat_details;
                            aMItem.author = author;
                            aMItem.status = status;
                            aMItem.description = synopsis;
                            aMItem.favorite = arrFavorite.contains(title);

                            // Same title-based duplicate check as the grid layout, against shown
                            // items and then this page's items.
                            boolean blnCheck = false;
                            for (MangaItem listItem : homeRef.get().arrManga) {
                                if (listItem.title.equalsIgnoreCase(aMItem.title)) {
                                    blnCheck = true;
                                    break;
                                }
                            }
                            if (!blnCheck) {
                                for (MangaItem listItem : mArrData) {
                                    if (listItem.title.equalsIgnoreCase(aMItem.title)) {
                                        blnCheck = true;
                                        break;
                                    }
                                }
                                if (!blnCheck) {
                                    mArrData.add(aMItem);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable aE) {
                aE.printStackTrace();
                // When a failure leaves nothing collected, the page number is rolled back so the
                // next scroll retries the same page; page 1 is never lowered.
                FragmentHome home = homeRef.get();
                if (mArrData.isEmpty() && home != null && home.iPage > 1)
                    home.iPage--;
            }
            return mArrData;
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            try {
                // Runs on the main thread; any throwable, including one from a fragment no longer
                // referenced, is printed instead of being thrown.
                homeRef.get().showData(result);
            } catch (Throwable aE) {
                aE.printStackTrace();
            }
        }
    }


    /**
     * Clears the adapter's isLoading flag once the last known page is reached or a page has 10 or
     * fewer items. For example, with iPage 2 and iPageCount 5, 25 items leave it set, while 8
     * items clear it.
     */
    private void showData(List<MangaItem> aDataCol) {
        if (iPage >= iPageCount || aDataCol.size() <= 10) {
            mangaAdapter.isLoading = false;
        }

        // Cleared on every result, empty or not, so the scroll listener can fire again.
        loadingMore = false;
        if (!aDataCol.isEmpty()) {
            arrManga.addAll(aDataCol);
        }
        // A full refresh is signalled rather than an insert of the appended range.
        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Section 1 is reported to the host only when no genre, filter or status search is active;
        // the cast assumes the host activity is Main.
        if (AppCore.searchGenre.isEmpty() && AppCore.searchFilter.isEmpty() && AppCore.searchStatus.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
        // Paging is reset on each view creation, and loadingMore starts true so the scroll
        // listener stays quiet until the first page arrives.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;

        mActivity = getActivity();
        // Falls back to the activity that AppCore tracks when the fragment has none.
        if (mActivity == null) {
            mActivity = AppCore.getInstance().getCurrentActivity();
        }

        /** SetUp RecyclerView **/
        mangaListView = rootView.findViewById(R.id.recycler_view);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Fires when the scroll state changes while the list cannot scroll further down,
                // no load is running, and more pages are known to exist.
                if (!recyclerView.canScrollVertically(1) && (loadingMore == false) && (iPageCount > iPage)) {
                    loadingMore = true;
                    iPage = iPage + 1;
                    String mSort;
                    // Sources 9 and 0 reuse strURL unchanged and pass the new page as a second
                    // parameter; the last source rebuilds the whole URL with the page embedded.
                    if (CloudSync.sourceId.equalsIgnoreCase("9")) {
                        loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                    } else if (CloudSync.sourceId.equalsIgnoreCase("0")) {
                        loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                    } else {
                        mSort = mActivity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE).getString("MANGA_SORT", CloudSync.sortOptions[0]);
                        // The default sort with no query, genre or status uses the plain listing
                        // URL; otherwise the archive URL is used, which the task parses with the
                        // archive layout.
                        if (mSort.equalsIgnoreCase(CloudSync.sortOptions[0]) && AppCore.isNullOrEmpty(AppCore.searchQuery) && AppCore.isNullOrEmpty(AppCore.searchGenre) && AppCore.isNullOrEmpty(AppCore.searchStatus)) {
                            strURL = String.format(Locale.US, "https://www.mangaworld.in/?page=%d", iPage);
                        } else {
                            strURL = String.format(Locale.US, "https://www.mangaworld.in/archive?keyword=%s&genre=%s&status=%s&sort=%s&page=%d",
                                    AppCore.searchQuery, AppCore.searchGenre, AppCore.searchStatus, mSort, iPage);
                        }
                        loadData().executeOnExecutor(AppCore.executor, strURL);
                    }
                }
            }
        });
        // The adapter is attached through RecyclerHelper before the layout manager and decorations
        // are set.
        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        SharedPreferences aSettingPref = mActivity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
        // For source 9 the stored sort must be one of sortUrls; otherwise the first one is used
        // and saved back.
        if (CloudSync.sourceId.equalsIgnoreCase("9")) {
            String mTempS = aSettingPref.getString("MANGA_SORT", CloudSync.sortUrls[0]);
            if (!AppCore.arrayContains(CloudSync.sortUrls, mTempS)) {
                strURL = CloudSync.sortUrls[0];
                aSettingPref.edit().putString("MANGA_SORT", CloudSync.sortUrls[0]).apply();
            } else {
                strURL = mTempS;
            }


            // A genre value that begins with "http" replaces the sort URL as the start address.
            if (AppCore.searchGenre.startsWith("http")) {
                strURL = AppCore.searchGenre;
            }

            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
        } else if (CloudSync.sourceId.equalsIgnoreCase("0")) {

            // For source 0 the sort is held in the shared CloudSync.directorySort, which the task
            // reads, and is checked against the options with index 3 as the default.
            CloudSync.directorySort = aSettingPref.getString("MANGA_SORT", CloudSync.directorySortOptions[3]);
            if (!AppCore.arrayContains(CloudSync.directorySortOptions, CloudSync.directorySort)) {
                CloudSync.directorySort = CloudSync.directorySortOptions[3];
                aSettingPref.edit().putString("MANGA_SORT", CloudSync.directorySortOptions[3]).apply();
            }
            // Kept so that later pages reuse the same URL template
            strURL = "https://mangaeden.com/it/it-directory/?title=%s%s&order=%s%s&page=%s";
            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));

        } else {
            // For other sources the stored sort is read with the first sort option as its default.
            String mTempS = aSettingPref.getString("MANGA_SORT", CloudSync.sortOptions[0]);
            if (mTempS.equalsIgnoreCase(CloudSync.sortOptions[0]) && AppCore.isNullOrEmpty(AppCore.searchQuery) && AppCore.isNullOrEmpty(AppCore.searchGenre) && AppCore.isNullOrEmpty(AppCore.searchStatus)) {
                strURL = String.format(Locale.US, "https://www.mangaworld.in/?page=%d", iPage);
            } else {
                strURL = String.format(Locale.US, "https://www.mangaworld.in/archive?keyword=%s&genre=%s&status=%s&sort=%s&page=%d",
                        AppCore.searchQuery, AppCore.searchGenre, AppCore.searchStatus, mTempS, iPage);
            }
            loadData().executeOnExecutor(AppCore.executor, strURL);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Both onDestroy and onDestroyView release whatever adapter is currently attached to the
        // list.
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (loadDataAsync != null) {
            // cancel(true) interrupts the running task, and its onPostExecute is not called. Only
            // the last created task is tracked, so earlier ones are not cancelled here.
            loadDataAsync.cancel(true);
        }
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling again on detach covers a task started after the view was destroyed.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    /**
     * An AsyncTask can run only once, so each load creates a new task and overwrites the tracked
     * one.
     */
    private LoadMangaTask loadData() {
        loadDataAsync = new LoadMangaTask(this);
        return loadDataAsync;
    }

    /**
     * Takes no arguments; search and source state come from the AppCore and CloudSync statics.
     */
    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    @Override
    public void onResume() {
        // Adds nothing beyond the superclass call; loading is driven from onCreateView and the
        // scroll listener.
        super.onResume();
    }
}
