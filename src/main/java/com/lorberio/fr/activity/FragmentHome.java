/*
 * Shows a paged list of manga entries in a RecyclerView, loading each page on AppCore.executor and
 * appending it to the list on screen. onCreateView resets paging, builds the first request from
 * the stored sort setting and AppCore's search and filter fields, and starts a LoadDataTask. A
 * scroll listener asks for the next page once the list can't scroll further down. LoadDataTask
 * either calls the API (when AppCore.useApi is set) or scrapes HTML in the way the current
 * Constants.sourceId calls for. It updates iPageCount, drops blocked and duplicate entries, and
 * hands the page to showData on the UI thread. While loadingMore is true, scrolling starts no new
 * load.
 */
package com.lorberio.fr.activity;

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
import com.lorberio.R;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.fr.adapter.MangaAdap;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.ResultMerger;
import app.util.RecyclerHelper;
import app.util.Constants;
import app.util.MangaParser;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Fragment showing a paged manga list.
 */
public class FragmentHome extends Fragment {

    private RecyclerView mangaListView;
    private Activity mActivity;

    /**
     * The same list object is given to the adapter. showData appends to it, and the background
     * task reads it to skip URLs that are already shown.
     */
    private ArrayList<MangaItem> arrManga;

    /**
     * Highest page number known to exist. It starts at 1, so scrolling loads nothing until a
     * loader raises it above iPage.
     */
    private int iPageCount = 1;
    /**
     * One-based number of the page being loaded or last loaded. A failed load steps it back in
     * onPostExecute.
     */
    private int iPage = 1;

    /**
     * Last request URL. For source id "9" it stays the base URL, and the page number travels as a
     * separate task parameter.
     */
    private String strURL = "";
    private String mSortOrder = "";

    /**
     * True from the moment a load is requested until showData runs. The scroll listener ignores
     * the bottom of the list while it is set.
     */
    private boolean loadingMore;

    private MangaAdap mangaAdapter;

    /**
     * Only the most recently started task is kept, so only that one is cancelled when the view or
     * fragment goes away.
     */
    private LoadDataTask loadDataAsync;

    /**
     * Returns a new instance of this fragment.
     */
    public static FragmentHome newInstance() {

        return new FragmentHome();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {

        super.onAttach(activity);

        // The section index is reported only when no genre, status or type filter is active. The
        // cast requires the host activity to be Main.
        if (AppCore.filterGenre.isEmpty() && AppCore.filterStatus.isEmpty() && AppCore.filterType.isEmpty())
            ((Main) activity).onSectionAttached(1);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_manga_list, container, false);

        // The cast requires AppCore.executor to be a ThreadPoolExecutor. Clearing its queue drops
        // tasks that were queued but never started, such as page loads from an earlier view.
        ThreadPoolExecutor taskExecutor = (ThreadPoolExecutor) AppCore.executor;

        taskExecutor.getQueue().clear();

        // The list below starts empty, so paging restarts at page 1 with a single known page.
        iPage = 1;
        iPageCount = 1;

        // Set before the first request so a scroll event can't start page 2 before page 1 has
        // arrived.
        loadingMore = true;

        mActivity = getActivity();

        // getActivity() can return null here, so the activity tracked by AppCore is used
        // instead.
        if (mActivity == null) {

            mActivity = AppCore.getInstance().getCurrentActivity();
        }

        mangaListView = rootView.findViewById(R.id.recyclerView);

        arrManga = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(R.id.activity_main);
        // The adapter holds arrManga itself, so addAll followed by notifyDataSetChanged in
        // showData is enough to show new rows.
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int nScrollState) {

                // canScrollVertically(1) being false means the bottom has been reached. Example:
                // with iPage 1 and iPageCount 5, iPage becomes 2 and page 2 is requested.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {

                    if (iPageCount > iPage) {

                        loadingMore = true;

                        iPage++;

                        // Source "9" reuses strURL and passes the page as a second parameter. The
                        // other sources format a new URL with the page inside it: first argument
                        // of searchUrlFormat, last argument of listUrlFormat.
                        if (Constants.sourceId.equalsIgnoreCase("9")) {

                            loadData().executeOnExecutor(AppCore.executor,
                                    strURL, String.valueOf(iPage));

                        } else if (Constants.sourceId.equalsIgnoreCase("4")) {

                            strURL = String.format(Locale.US, Constants.searchUrlFormat, iPage,
                                    AppCore.urlEncode(AppCore.searchQuery), AppCore.filterGenre,
                                    AppCore.urlEncode(AppCore.searchAuthor), AppCore.filterStatus,
                                    mSortOrder);

                            loadData().executeOnExecutor(AppCore.executor, strURL);

                        } else {

                            strURL = String.format(Locale.US, Constants.listUrlFormat,
                                    AppCore.urlEncode(AppCore.searchQuery),
                                    AppCore.filterGenre, AppCore.filterStatus, mSortOrder,
                                    iPage);

                            loadData().executeOnExecutor(AppCore.executor, strURL);
                        }
                    }
                }
            }
        });

        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Every source uses the "MANGA_SORT" key, but each checks the stored value against its own
        // list. A value saved under another source is therefore replaced by that source's default
        // and written back.
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);

        if (Constants.sourceId.equalsIgnoreCase("9")) {

            // For source "9" the stored sort value is itself the list URL. An unknown value falls
            // back to sortUrls[0].
            strURL = sharedPreferences.getString("MANGA_SORT", Constants.sortUrls[0]);

            if (!AppCore.arrayContains(Constants.sortUrls, strURL)) {

                strURL = Constants.sortUrls[0];

                sharedPreferences.edit().putString("MANGA_SORT", Constants.sortUrls[0]).apply();
            }

            // A genre filter that starts with "http" is used as the list URL and overrides the
            // sort choice.
            if (AppCore.filterGenre.startsWith("http")) {

                strURL = AppCore.filterGenre;
            }

            loadData().executeOnExecutor(AppCore.executor,
                    strURL, String.valueOf(iPage));

        } else if (Constants.sourceId.equalsIgnoreCase("4")) {

            // Here the sort value is only a URL component. The default is entry 3 of
            // searchSortOrders, and that default is also written back when the stored value is not
            // in the list.
            mSortOrder = sharedPreferences.getString("MANGA_SORT", Constants.searchSortOrders[3]);

            if (!AppCore.arrayContains(Constants.searchSortOrders, mSortOrder)) {

                mSortOrder = Constants.searchSortOrders[3];

                sharedPreferences.edit().putString("MANGA_SORT", Constants.searchSortOrders[3]).apply();
            }

            strURL = String.format(Locale.US, Constants.searchUrlFormat, iPage,
                    AppCore.urlEncode(AppCore.searchQuery), AppCore.filterGenre,
                    AppCore.urlEncode(AppCore.searchAuthor), AppCore.filterStatus,
                    mSortOrder);

            loadData().executeOnExecutor(AppCore.executor, strURL);

        } else {

            mSortOrder = sharedPreferences.getString("MANGA_SORT", Constants.sortOrders[3]);

            if (!AppCore.arrayContains(Constants.sortOrders, mSortOrder)) {

                mSortOrder = Constants.sortOrders[3];

                sharedPreferences.edit().putString("MANGA_SORT", Constants.sortOrders[3]).apply();
            }

            strURL = String.format(Locale.US, Constants.listUrlFormat,
                    AppCore.urlEncode(AppCore.searchQuery),
                    AppCore.filterGenre, AppCore.filterStatus, mSortOrder,
                    iPage);

            loadData().executeOnExecutor(AppCore.executor, strURL);
        }

        return rootView;
    }

    /**
     * Called on the UI thread with a page that is never null, though it may be empty. It clears
     * the adapter's isLoading flag once the last known page is reached or the page has 10 or fewer
     * entries. Example: iPage 2, iPageCount 5 and 24 entries leave it set. loadingMore is cleared
     * even for an empty page, so a later scroll can try again.
     */
    private void showData(List<MangaItem> listLoaded) {

        if (iPage >= iPageCount || listLoaded.size() <= 10) {

            mangaAdapter.isLoading = false;
        }

        loadingMore = false;

        if (!listLoaded.isEmpty()) {

            arrManga.addAll(listLoaded);
        }

        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {

        // The adapter is handed to RecyclerHelper.releaseAdapter here as well as in onDestroyView.
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // cancel(true) interrupts the background work, and AsyncTask skips onPostExecute for a
        // cancelled task, so no page is delivered into a destroyed view.
        if (loadDataAsync != null) {

            loadDataAsync.cancel(true);
        }

        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());

        super.onDestroyView();
    }

    @Override
    public void onDetach() {

        super.onDetach();

        if (loadDataAsync != null) {

            loadDataAsync.cancel(true);
        }
    }

    /**
     * Each call makes a fresh task, because an AsyncTask can run only once. It also replaces
     * loadDataAsync with the new task.
     */
    private LoadDataTask loadData() {

        loadDataAsync = new LoadDataTask(this);
        return loadDataAsync;
    }

    /**
     * Holds the fragment through a WeakReference so a running task does not keep it in memory.
     * Every step reads and writes the fragment's paging fields through fragmentRef.get().
     */
    private static class LoadDataTask extends AsyncTask<String, Void, List<MangaItem>> {

        private WeakReference<FragmentHome> fragmentRef;

        /**
         * Set when scraping throws. onPostExecute then steps iPage back so the same page is asked
         * for again.
         */
        private boolean failed;

        private LoadDataTask(FragmentHome fragment) {

            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before the background work, so the first load, which has no
            // scroll listener call, also holds the loadingMore guard.
            fragmentRef.get().loadingMore = true;
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {

            List<MangaItem> listLoaded = new ArrayList<>();

            try {

                if (AppCore.useApi) {

                    // All task parameters are joined with ";", URL-encoded, and placed in
                    // apiUrlFormat together with the current page.
                    String strUrl = AppCore.urlEncode(AppCore.join(";", params));
                    strUrl = String.format(AppCore.apiUrlFormat, "MangaFrench", strUrl,
                            fragmentRef.get().iPage);

                    String strSource = AppCore.fetchUrl(strUrl, 20000);

                    if (strSource != null && !strSource.isEmpty()) {

                        List<MangaItem> listParsed = MangaParser.parseList(strSource);

                        // The API gives no page total. Any entries mean one more page is assumed,
                        // and none means paging stops. Example: iPage 3 with results sets
                        // iPageCount to 4.
                        if (listParsed.size() > 0) {

                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;

                        } else {

                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }

                        // A null or empty response, or an exception, falls through to scraping
                        // below rather than returning.
                        return listParsed;
                    }
                }

            } catch (Throwable th) {

                th.printStackTrace();
            }

            try {

                // Both lists are matched against entry titles. Blocked titles are skipped and
                // favorite titles are flagged.
                List<String> arrFavorites = AppCore.getInstance().getStorage().getList("FAVORITES");
                List<String> arrBlocked = AppCore.getInstance().getStorage().getList("BLOCK");


                if (Constants.sourceId.equalsIgnoreCase("9")) {

                    // Source "9" has no page count, so a ceiling of 100 is set. An empty merge
                    // result lowers it to the current page, which stops further loads.
                    fragmentRef.get().iPageCount = 100;

                    listLoaded = ResultMerger.merge(params, fragmentRef.get().arrManga);

                    if (listLoaded.size() == 0)
                        fragmentRef.get().iPageCount = fragmentRef.get().iPage;

                } else if (Constants.sourceId.equalsIgnoreCase("4")) {

                    HtmlSource htmlSource = new HtmlSource(params[0]);
                    Element eleTab;

                    eleTab = htmlSource.getDocument();

                    // If the first fetch lacks entry elements, the page is fetched again with
                    // loadWaitingFor on that class.
                    if (eleTab.getElementsByClass("c-tabs-item__content").size() == 0) {

                        eleTab = new HtmlSource(params[0]).loadWaitingFor("c-tabs-item__content");
                    }

                    // If entries are still missing, the app switches to Constants.defaultSource
                    // and the activity is recreated on the UI thread. An empty page is returned
                    // meanwhile.
                    if (eleTab.getElementsByClass("c-tabs-item__content").size() == 0) {

                        AppCore.applySource(Constants.defaultSource);

                        fragmentRef.get().mActivity.runOnUiThread(this::recreateActivityForTabs);
                        return listLoaded;
                    }

                    Elements eleEntries;
                    Element eleAuthor;
                    Element eleGenres;
                    Element eleStatus;
                    Element eleScore;
                    Element eleChapter;
                    Element eleDate;
                    Element eleImage;
                    Element eleHref;
                    Element elePageNav;
                    Elements eleAllA;

                    // Scans every numeric link in the "wp-pagenavi" block and keeps the largest
                    // number, so iPageCount only grows. Example: links "2", "3" and "12" raise a
                    // count of 1 to 12. Text that is not a number is skipped.
                    Element eleAllIn1 = eleTab.getElementsByClass("wp-pagenavi").first();

                    if (eleAllIn1 != null) {

                        eleAllA = eleAllIn1.getElementsByTag("a");

                        for (Element a : eleAllA) {

                            elePageNav = a;

                            String strPageNum = elePageNav.text().trim();

                            if (StringUtil.isNumeric(strPageNum)) {

                                int iPageNum = Integer.parseInt(strPageNum);

                                if (fragmentRef.get().iPageCount < iPageNum) {

                                    fragmentRef.get().iPageCount = iPageNum;
                                }
                            }
                        }
                    }

                    eleEntries = eleTab.getElementsByClass("c-tabs-item__content");

                    for (Element element : eleEntries) {

                        eleAllIn1 = element;

                        eleImage = eleAllIn1.getElementsByTag("img").first();

                        eleHref = eleAllIn1.getElementsByTag("a").first();

                        // Author, genre and status each sit in a "summary-content" child of their
                        // own labelled block. A block that is missing leaves the element null, and
                        // the text then becomes "".
                        eleAuthor = eleAllIn1.getElementsByClass("post-content_item mg_author").first();

                        if (eleAuthor != null)
                            eleAuthor = eleAuthor.getElementsByClass("summary-content").first();

                        eleGenres = eleAllIn1.getElementsByClass("post-content_item mg_genres").first();

                        if (eleGenres != null)
                            eleGenres = eleGenres.getElementsByClass("summary-content").first();

                        eleStatus = eleAllIn1.getElementsByClass("post-content_item mg_status").first();

                        if (eleStatus != null)
                            eleStatus = eleStatus.getElementsByClass("summary-content").first();

                        eleScore = eleAllIn1.getElementsByClass("score font-meta total_votes").first();
                        eleChapter = eleAllIn1.getElementsByClass("font-meta chapter").first();
                        eleDate = eleAllIn1.getElementsByClass("meta-item post-on").first();

                        // Title and link come from the first anchor's attributes. The link is
                        // resolved against searchBaseUrl, so relative hrefs become absolute.
                        String title = AppCore.attr(eleHref, "title");
                        String href = AppCore.attr(eleHref, "href");
                        href = AppCore.resolveUrl(Constants.searchBaseUrl, href);

                        // The "data-src" attribute is preferred, and "src" is used only when it is
                        // empty.
                        String image = AppCore.attr(eleImage, "data-src");

                        if (image.isEmpty())
                            image = AppCore.attr(eleImage, "src");

                        image = AppCore.resolveUrl(Constants.searchBaseUrl, image);

                        String author = AppCore.textOrDefault(eleAuthor, "");
                        String genres = AppCore.textOrDefault(eleGenres, "");
                        String status = AppCore.textOrDefault(eleStatus, "");
                        // "/5" is appended even when no score is found, which gives just "/5".
                        String rating = AppCore.textOrDefault(eleScore, "") + "/5";
                        String chapter = AppCore.textOrDefault(eleChapter, "");

                        String date = AppCore.textOrDefault(eleDate, "");
                        // Keeps only the text before the first space of the date element.
                        date = date.replaceAll(" .*", "");

                        // Blocking and favorite checks use the untrimmed title, while the stored
                        // item title is trimmed.
                        if (arrBlocked.contains(title))
                            continue;

                        // Without admin rights for the current activity, any entry whose genre
                        // text contains one of Constants.adultGenres is skipped. Entries with no
                        // genre text are kept.
                        boolean adultAllowed = AppCore.getInstance()
                                .isAdmin(AppCore.getInstance().getCurrentActivity());

                        // Skip entries with a filtered genre unless adult content is allowed
                        if (!adultAllowed && !genres.isEmpty()) {

                            boolean contain = false;

                            for (String adultGenre : Constants.adultGenres) {

                                if (genres.contains(adultGenre)) {

                                    contain = true;
                                    break;
                                }
                            }

                            if (contain) continue;
                        }

                        MangaItem item = new MangaItem();
                        item.title = title.trim();
                        item.url = href;
                        item.cover = image;
                        item.author = author;
                        item.genres = genres;
                        item.status = status;
                        item.rating = rating;
                        item.lastChapter = chapter;
                        item.date = date;
                        item.favorite = arrFavorites.contains(title);

                        // An entry is added only if its URL is neither in the displayed list nor
                        // earlier in this page. Repeated rows across pages therefore appear once.
                        boolean foundMatchingURL_1 = false;

                        for (MangaItem itemToCheck : fragmentRef.get().arrManga) {

                            if (itemToCheck.url.contentEquals(item.url)) {

                                foundMatchingURL_1 = true;
                                break;
                            }
                        }

                        if (!foundMatchingURL_1) {

                            boolean foundMatchingURL_2 = false;

                            for (MangaItem itemToCheck : listLoaded) {

                                if (itemToCheck.url.contentEquals(item.url)) {

                                    foundMatchingURL_2 = true;
                                    break;
                                }
                            }

                            if (!foundMatchingURL_2)
                                listLoaded.add(item);
                        }
                    }

                } else {

                    HtmlSource htmlSource = new HtmlSource(params[0]);
                    Element eleAll = htmlSource.getDocument();

                    // Entry rows are detected by a class attribute containing this text. There is
                    // the same retry and fallback to the default source as in the "4" branch.
                    if (eleAll.getElementsByAttributeValueContaining("class", "text-truncate font-weight-bold").size() == 0) {

                        eleAll = new HtmlSource(params[0]).loadWaitingFor("text-truncate font-weight-bold");
                    }

                    if (eleAll.getElementsByAttributeValueContaining("class", "text-truncate font-weight-bold").size() == 0) {

                        AppCore.applySource(Constants.defaultSource);

                        fragmentRef.get().mActivity.runOnUiThread(this::recreateActivityForPage);
                        return listLoaded;
                    }

                    Element elePageNav;

                    // Same largest-number scan, over links in the "pagination" block.
                    Element eleAllIn1 = eleAll.getElementsByClass("pagination").first();

                    if (eleAllIn1 != null) {

                        Elements eleAllA = eleAllIn1.getElementsByTag("a");

                        for (Element a : eleAllA) {

                            elePageNav = a;

                            String strPageNum = elePageNav.text().trim();

                            if (StringUtil.isNumeric(strPageNum)) {

                                int iPageNum = Integer.parseInt(strPageNum);

                                if (fragmentRef.get().iPageCount < iPageNum) {

                                    fragmentRef.get().iPageCount = iPageNum;
                                }
                            }
                        }
                    }

                    Elements eleEntries;
                    Element eleRating;
                    Element eleInfo;
                    Element eleImage;
                    Element eleHref;

                    eleEntries = eleAll.getElementsByClass("col-12 col-lg-6 border-bottom my-3");

                    for (Element element : eleEntries) {

                        eleAllIn1 = element;

                        eleImage = eleAllIn1.getElementsByTag("img").first();

                        eleHref = eleAllIn1.getElementsByAttributeValueContaining("class", "text-truncate font-weight-bold").first();

                        eleRating = eleAllIn1.getElementsByClass("text-primary").first();
                        eleInfo = eleAllIn1.getElementsByClass("text-info").first();

                        // The title here is the link's text rather than a title attribute. Both
                        // URLs are resolved against Constants.baseUrl.
                        String title = AppCore.textOrDefault(eleHref, "");
                        String href = AppCore.attr(eleHref, "href");
                        href = AppCore.resolveUrl(Constants.baseUrl, href);

                        String image = AppCore.attr(eleImage, "data-src");

                        if (image.isEmpty())
                            image = AppCore.attr(eleImage, "src");

                        image = AppCore.resolveUrl(Constants.baseUrl, image);

                        // The rating gets the suffix "/10", giving just "/10" when no rating
                        // element exists.
                        String rating = AppCore.textOrDefault(eleRating, "") + "/10";
                        String info = AppCore.textOrDefault(eleInfo, "");

                        if (arrBlocked.contains(title))
                            continue;

                        MangaItem item = new MangaItem();
                        item.title = title.trim();
                        item.url = href;
                        item.cover = image;
                        item.rating = rating;
                        item.info = info;
                        item.favorite = arrFavorites.contains(title);

                        // Same two-step duplicate check by URL, against the displayed list and
                        // then this page.
                        boolean foundMatchingURL_1 = false;

                        for (MangaItem itemToCheck : fragmentRef.get().arrManga) {

                            if (itemToCheck.url.contentEquals(item.url)) {

                                foundMatchingURL_1 = true;
                                break;
                            }
                        }

                        if (!foundMatchingURL_1) {

                            boolean foundMatchingURL_2 = false;

                            for (MangaItem itemToCheck : listLoaded) {

                                if (itemToCheck.url.contentEquals(item.url)) {

                                    foundMatchingURL_2 = true;
                                    break;
                                }
                            }

                            if (!foundMatchingURL_2)
                                listLoaded.add(item);
                        }
                    }
                }

            } catch (Throwable th) {

                th.printStackTrace();

                // Entries gathered before the exception are still returned and shown.
                failed = true;
            }

            return listLoaded;
        }

        @Override
        protected void onPostExecute(List<MangaItem> arrLoaded) {

            try {

                // Page 1 is never stepped back, so a failed first load leaves iPage at 1.
                if (failed && fragmentRef.get().iPage > 1)
                    fragmentRef.get().iPage--;

                // Exceptions while delivering the page are only printed, so the task ends quietly.
                fragmentRef.get().showData(arrLoaded);

            } catch (Throwable th) {

                th.printStackTrace();
            }
        }

        /**
         * Recreating the activity rebuilds its fragments, which then load from the source just set
         * by AppCore.applySource.
         */
        private void recreateActivityForTabs() {

            fragmentRef.get().mActivity.recreate();
        }

        /**
         * Same as recreateActivityForTabs, used by the branch for sources other than "4" and "9".
         */
        private void recreateActivityForPage() {

            fragmentRef.get().mActivity.recreate();
        }
    }
}
