/*
 * Shows a paged, growing list of manga items in a RecyclerView, loading each page on a background
 * task that either queries a JSON API or scrapes the site's HTML. onCreateView resets paging,
 * chooses the start URL from saved preferences, search or category, and launches the first
 * MangaLoadTask. The scroll listener starts the next page when the list reaches its bottom. Each
 * task updates iPageCount on the fragment from the background thread, then hands its items to
 * showData, which appends them and notifies the adapter. The flag loadingMore is set while a load
 * runs, so the scroll listener does not start a second one; iPage and iPageCount decide whether
 * more pages are requested.
 */
package com.lorberio.pt.activity;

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
import com.lorberio.R;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.module.MangaItem;
import com.lorberio.pt.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.ResultMerger;
import app.util.RecyclerHelper;
import app.util.SyncManager;
import app.util.MangaParser;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentHome extends Fragment {
    private MangaAdap mangaAdapter;
    /**
     * The list handed to MangaAdap at creation. showData appends each page to it, and background
     * tasks read it to drop items already shown.
     */
    private ArrayList<MangaItem> arrManga;
    private Activity mActivity;
    private RecyclerView mangaListView;
    /**
     * True from onCreateView or onPreExecute until showData runs. The scroll listener starts no
     * load while it is set.
     */
    private boolean loadingMore;
    /**
     * Highest page believed to exist. The next page is requested only while this exceeds iPage.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    /**
     * Listing URL passed as params[0] to every task of this view.
     */
    private String strURL = "";
    /**
     * Most recent task, kept so that onDestroyView and onDetach can cancel it.
     */
    private MangaLoadTask loadDataAsync;

    /**
     * Being static, the task holds no implicit reference to the fragment and reaches it only
     * through the weak reference.
     */
    private static class MangaLoadTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentHome> homeRef;

        private MangaLoadTask(FragmentHome home) {
            homeRef = new WeakReference<>(home);
        }

        @Override
        protected void onPreExecute() {
            homeRef.get().loadingMore = true;
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            List<MangaItem> arrManga = new ArrayList<>();
            // Try the remote API first; fall back to parsing the site's HTML
            try {
                if(AppCore.useApi) {
                    FragmentHome frgHome = homeRef.get();
                    String nameTable = "MangaBrasil";
                    // The params are joined with ";" and URL-encoded, so {url, "2"} is sent as the
                    // encoded form of "url;2", together with the table name and the current page.
                    String url = String.format(AppCore.apiUrlFormat, nameTable, AppCore.urlEncode(AppCore.join(";",params)), frgHome.iPage);
                    String strJSON = AppCore.fetchUrl(url, 20000);
                    if (strJSON != null && !strJSON.isEmpty()) {
                        arrManga = MangaParser.parseList(strJSON);
                        // A non-empty page means another may follow: at iPage 3, iPageCount
                        // becomes 4. An empty page sets iPageCount to iPage, so scrolling stops
                        // requesting pages.
                        if(arrManga.size()>0){
                            frgHome.iPageCount = frgHome.iPage + 1;
                        }else{
                            frgHome.iPageCount = frgHome.iPage;
                        }
                        // Returns only when the response had content. A null or empty response, or
                        // any exception, falls through to HTML scraping below.
                        return arrManga;
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            try {
                // Favorites and blocked titles are matched against scraped titles by exact,
                // case-sensitive equality.
                List<String> FAV = AppCore.getInstance().getStorage().getList("FAVORITES");
                List<String> BLOCK = AppCore.getInstance().getStorage().getList("BLOCK");

                if (SyncManager.sourceId.equalsIgnoreCase("9")) {
                    // For this source, iPageCount is set high so scrolling continues until a merge
                    // yields nothing, which pins it back to iPage.
                    homeRef.get().iPageCount = 100;
                    arrManga = ResultMerger.merge(params, homeRef.get().arrManga);
                    if (arrManga.size()==0){
                        homeRef.get().iPageCount = homeRef.get().iPage;
                    }
                } else {
                    FragmentHome frgHome = homeRef.get();
                    String url = params[0];
                    // The page segment goes before any query string
                    if (url.indexOf("?")>0){
                        url = url.substring(0,url.indexOf("?")) +
                                String.format(new Locale("en"), SyncManager.pageFormat, Integer.valueOf(params[1])) +
                                url.substring(url.indexOf("?"));
                    }else{
                        int iPage = Integer.valueOf(params[1]);
                        // Page 1 uses the bare URL with no page segment.
                        if (iPage > 1) {
                            url += String.format(new Locale("en"), SyncManager.pageFormat, iPage);
                        }
                    }
                    Document document = new HtmlSource(url).getDocument();
                    // Every numeric link text in the pagination bar raises iPageCount to the
                    // largest number seen; it is never lowered here. With links "1", "2", "5" and
                    // "Next", iPageCount becomes 5 if it was smaller.
                    Element eElement = document.body().getElementsByClass("wp-pagenavi").first();
                    if (eElement != null) {
                        Elements aElements = eElement.getElementsByTag("a");
                        Iterator<Element> it = aElements.iterator();
                        while (it.hasNext()) {
                            String strNumber = it.next().text();
                            if (StringUtil.isNumeric(strNumber)) {
                                int iPageNumber = Integer.parseInt(strNumber);
                                if (frgHome.iPageCount < iPageNumber) {
                                    frgHome.iPageCount = iPageNumber;
                                }
                            }
                        }
                    }
                    // URLs starting with the second sort URL use a layout whose entries are
                    // children of the element with id "dados". All other URLs use "manga-block
                    // w-row" blocks.
                    if (url.startsWith(SyncManager.sortUrls[1])) {
                        // If "dados" is absent, the resulting exception is caught below, and the
                        // page counter may be rolled back.
                        Elements elements = document.getElementById("dados").children();
                        Iterator<Element> it = elements.iterator();
                        boolean isFavorite;
                        while (it.hasNext()) {
                            Element arti = it.next();
                            Element eImg = arti.getElementsByTag("img").first();
                            Element ePublishInfo = arti.getElementsByClass("title-1").first();
                            // Entries without an image, title block or title link are skipped
                            // rather than failing the page.
                            if (eImg == null || ePublishInfo == null || ePublishInfo.getElementsByTag("a").isEmpty())
                                continue;
                            Element eTag = ePublishInfo.getElementsByTag("a").first();
                            String title = eTag.text();
                            String strLink = eTag.attr("href"), imageURL = eImg.attr("data-path");
                            strLink = AppCore.resolveUrl(SyncManager.baseUrl, strLink);
                            // data-path is preferred; src is the fallback when it is missing or
                            // empty.
                            if (AppCore.isNullOrEmpty(imageURL))
                                imageURL = eImg.attr("src");
                            imageURL = AppCore.resolveUrl(SyncManager.imageBaseUrl, imageURL);
                            // Defaults to today's date. It is replaced only when the date text
                            // exceeds 8 characters, and then everything except digits and slashes
                            // is stripped.
                            String pubDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
                            Element eDate = arti.getElementsByClass("muted pull-left").first();
                            if (eDate != null) {
                                if (eDate.text().trim().length() > 8) {
                                    pubDate = eDate.text().replaceAll("[^\\d\\/]+", "").trim();
                                }
                            }
                            boolean isIgnore = false;
                            // Ignored titles match case-insensitively, while BLOCK matches
                            // exactly.
                            for (String ign : SyncManager.ignoredTitles) {
                                if (ign.equalsIgnoreCase(title)) {
                                    isIgnore = true;
                                    break;
                                }
                            }

                            if (isIgnore || BLOCK.contains(title)) {
                                continue;
                            }

                            MangaItem manga = new MangaItem();
                            manga.title = title;
                            manga.url = strLink;
                            manga.description = "";
                            manga.cover = imageURL;
                            manga.date = pubDate;
                            isFavorite = FAV.contains(title);
                            manga.favorite = isFavorite;

                            // Skip titles already shown or already collected from this page
                            boolean isRepeat = false;
                            // Compared by URL against the fragment's list, read from this
                            // background thread, so items from earlier pages are not added twice.
                            for (MangaItem mv : homeRef.get().arrManga) {
                                if (mv.url.contentEquals(manga.url)) {
                                    isRepeat = true;
                                    break;
                                }
                            }
                            if (!isRepeat) {
                                // Also checks this page's own items, so a listing that repeats a
                                // link keeps only its first occurrence.
                                for (MangaItem mv : arrManga) {
                                    if (mv.url.contentEquals(manga.url)) {
                                        isRepeat = true;
                                        break;
                                    }
                                }
                            }
                            if (!isRepeat)
                                arrManga.add(manga);
                        }
                    } else {
                        // In this layout, the h3 link gives the title and URL, the block's last
                        // anchor gives the latest chapter, and text-block-3 gives the info text.
                        Elements artic = document.getElementsByClass("manga-block w-row");
                        Iterator<Element> it = artic.iterator();
                        while (it.hasNext()) {
                            Element arti = it.next();
                            Element eImg = arti.getElementsByTag("img").first();
                            if (eImg == null || arti.getElementsByTag("h3").isEmpty() || arti.getElementsByTag("h3").first().getElementsByTag("a").isEmpty())
                                continue;
                            Element eTag = arti.getElementsByTag("h3").first().getElementsByTag("a").first();
                            Element eInfo = arti.getElementsByClass("text-block-3").first();
                            // Never null here, since the title link found above is itself an
                            // anchor inside this block.
                            Element eChap = arti.getElementsByTag("a").last();
                            String strTitle = eTag.text(), strLink = eTag.attr("href"), strEpisode = eChap.text(), imageURL = eImg.attr("data-path");
                            strLink = AppCore.resolveUrl(SyncManager.baseUrl, strLink);
                            if (AppCore.isNullOrEmpty(imageURL))
                                imageURL = eImg.attr("src");
                            imageURL = AppCore.resolveUrl(SyncManager.imageBaseUrl, imageURL);
                            // Info falls back to "" when the text-block-3 element is absent.
                            String anotacao = AppCore.textOrDefault(eInfo, "");

                            boolean isIgnore = false;
                            for (String ign : SyncManager.ignoredTitles) {
                                if (ign.equalsIgnoreCase(strTitle)) {
                                    isIgnore = true;
                                    break;
                                }
                            }

                            if (isIgnore || BLOCK.contains(strTitle)) {
                                continue;
                            }

                            MangaItem manga = new MangaItem();
                            manga.title = strTitle;
                            manga.url = strLink;
                            manga.description = "";
                            manga.author = "";
                            manga.lastChapter = strEpisode;
                            manga.cover = imageURL;
                            manga.info = anotacao;

                            boolean isFavorite = FAV.contains(strTitle);
                            manga.favorite = isFavorite;

                            // Skip titles already shown or already collected from this page
                            boolean isRepeat = false;
                            for (MangaItem mv : homeRef.get().arrManga) {
                                if (mv.url.contentEquals(manga.url)) {
                                    isRepeat = true;
                                    break;
                                }
                            }
                            if (!isRepeat) {
                                for (MangaItem mv : arrManga) {
                                    if (mv.url.contentEquals(manga.url)) {
                                        isRepeat = true;
                                        break;
                                    }
                                }
                            }
                            if (!isRepeat)
                                arrManga.add(manga);
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                // If the failure left nothing collected, iPage is rolled back so the next scroll
                // asks for the same page again. For example, a failure at page 3 resets iPage to
                // 2, and the next scroll requests 3. Page 1 is never rolled back.
                FragmentHome home = homeRef.get();
                if (arrManga.isEmpty() && home != null && home.iPage > 1)
                    home.iPage--;
            }
            // After an exception partway through parsing, the items collected before it are still
            // returned.
            return arrManga;
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            try {
                homeRef.get().showData(result);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clears the adapter's isLoading flag when the last known page is reached or the batch has 10
     * items or fewer. At iPage 2 and iPageCount 5, 25 items leave it set and 8 items clear it. It
     * also releases loadingMore so scrolling can request again.
     */
    private void showData(List<MangaItem> arrManga) {
        if (iPage >= iPageCount || arrManga.size() <= 10) {
            mangaAdapter.isLoading = false;
        }
        loadingMore = false;
        if (!arrManga.isEmpty()) {
            this.arrManga.addAll(arrManga);
        }
        if (SyncManager.sourceId.equalsIgnoreCase("0")) {
            // For source "0", listings other than the first sort URL with no search active are
            // limited to the pages already loaded.
            if (!strURL.equals(SyncManager.sortUrls[0]) && AppCore.searchQuery.isEmpty()) {
                iPageCount = iPage;
            }
        }
        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (AppCore.searchQuery.isEmpty() && AppCore.categoryUrl.isEmpty() && AppCore.genreFilter.isEmpty() && AppCore.authorFilter.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recycler_list_manga, container, false);

        // Drops tasks still queued on the shared executor, so stale loads from an earlier view do
        // not delay this view's first page.
        ThreadPoolExecutor exe = (ThreadPoolExecutor) AppCore.executor;
        exe.getQueue().clear();

        iPage = 1;
        iPageCount = 1;
        // Set before the first load so the scroll listener cannot start a second request before
        // that load runs.
        loadingMore = true;

        mActivity = getActivity();
        if (mActivity == null) {
            mActivity = AppCore.getInstance().getCurrentActivity();
        }

        mangaListView = rootView.findViewById(R.id.my_recycler_view);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout tipLayoutMain = rootView.findViewById(R.id.tip_relLayM);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, tipLayoutMain);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list cannot scroll further down,
                // meaning its end is visible.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loadingMore && iPageCount > iPage) {
                        loadingMore = true;
                        // iPage is incremented before the task starts, so the task reads the new
                        // page number both from params and from the fragment.
                        iPage++;
                        if (SyncManager.sourceId.equalsIgnoreCase("9")) {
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

        ShadowVerticalSpaceItemDecorator dividerItemDecoration = new ShadowVerticalSpaceItemDecorator(getContext(), 0);
        mangaListView.addItemDecoration(dividerItemDecoration);
        VerticalSpaceItemDecorator itemDecoration = new VerticalSpaceItemDecorator(2);
        mangaListView.addItemDecoration(itemDecoration);

        // The stored sort URL is checked against the allowed list for the active source. An
        // unknown value is replaced by the first entry and saved back.
        SharedPreferences preferences = mActivity.getSharedPreferences("MangaBrasilInfo", 0);
        if (SyncManager.sourceId.equalsIgnoreCase("9")) {
            strURL = preferences.getString("MANGA_SORT", SyncManager.altSortUrls[0]);
            if (!AppCore.arrayContains(SyncManager.altSortUrls, strURL)) {
                strURL = SyncManager.altSortUrls[0];
                preferences.edit().putString("MANGA_SORT", SyncManager.altSortUrls[0]).apply();
            }
            // For source "9", a category URL starting with "http" overrides the saved sort.
            if (AppCore.categoryUrl.startsWith("http"))
                strURL = AppCore.categoryUrl;
            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
        } else {
            strURL = preferences.getString("MANGA_SORT", SyncManager.sortUrls[0]);
            if (!AppCore.arrayContains(SyncManager.sortUrls, strURL)) {
                strURL = SyncManager.sortUrls[0];
                preferences.edit().putString("MANGA_SORT", SyncManager.sortUrls[0]).apply();
            }
            // For other sources, an active search replaces the sort URL with the search URL built
            // from the query.
            if (!AppCore.searchQuery.isEmpty())
                strURL = AppCore.resolveUrl(SyncManager.searchBaseUrl, AppCore.searchQuery);
            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the adapter from the list again at destruction, after onDestroyView has already
        // done so.
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // cancel(true) may interrupt the running task, and a cancelled AsyncTask does not deliver
        // onPostExecute, so showData is not called after the view is torn down.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels again on detach, covering a task started after onDestroyView.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    /**
     * Creates a new task on each call, because an AsyncTask can run only once. It keeps the
     * reference so the task can be cancelled later.
     */
    private MangaLoadTask loadData() {
        loadDataAsync = new MangaLoadTask(this);
        return loadDataAsync;
    }

    public static FragmentHome newInstance() {
        FragmentHome fragment = new FragmentHome();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
