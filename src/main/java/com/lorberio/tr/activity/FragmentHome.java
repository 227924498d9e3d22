/*
 * Shows a paged, endlessly scrolling list of manga items. onCreateView builds the list URL from
 * the stored sort option and the current filter, then starts a MangaLoadTask. The task either
 * fetches JSON from an API or scrapes HTML thumbnails, updates the fragment's page count, and
 * hands its batch to showData on the UI thread. showData appends the batch to the list the adapter
 * shares. Reaching the bottom of the list starts the next page only when no load is running and
 * more pages are known; loadingMore is set before a load starts and cleared only in showData.
 */
package com.lorberio.tr.activity;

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
import com.lorberio.tr.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.RecyclerHelper;
import app.util.CloudSync4;
import app.util.MangaParser;

import org.jsoup.internal.StringUtil;
import org.jsoup.select.Elements;

public class FragmentHome extends Fragment {

    /**
     * Guards against overlapping loads; the scroll listener starts a new page only while this is
     * false.
     */
    private boolean loadingMore;
    /**
     * Highest page number known to exist. Pagination parsing only raises it; the API path sets it
     * from whether the current page returned items.
     */
    private int iPageCount = 1;
    /**
     * One-based page currently requested; showData steps it back when a load fails.
     */
    private int iPage = 1;
    /**
     * List URL without the page number; the task appends the page string to it as strings[0] +
     * strings[1].
     */
    private String strURL = "";
    private Activity mActivity;

    /**
     * Backing list shared with the adapter; the background task also reads it to skip URLs already
     * shown.
     */
    private ArrayList<MangaItem> arrManga;
    private MangaAdap mangaAdapter;
    /**
     * Most recent task, kept so onDestroyView can cancel it.
     */
    private MangaLoadTask loadDataAsync;
    private RecyclerView mangaListView;

    /**
     * Holds the fragment only through a WeakReference, and reaches it through homeRef.get() on
     * every access.
     */
    private static class MangaLoadTask extends AsyncTask<String, Void, List<MangaItem>> {

        private WeakReference<FragmentHome> homeRef;
        
        @Override
        protected void onPreExecute() {
            homeRef.get().loadingMore = true;
        }
        
        @Override
        protected List<MangaItem> doInBackground(String... strings) {
            // The API path is tried first when AppCore.useApi is set; an exception or an empty
            // response falls through to HTML scraping.
            try {
                if (AppCore.useApi) {
                    // Both parameters are joined into one key, so list URL "X" and page "2" give
                    // "X;2", which is then URL-encoded.
                    final String key = AppCore.join(";", strings);
                    final String encodedKey = AppCore.urlEncode(key);
                    String mangaJSON = AppCore.fetchUrl(String.format(AppCore.apiUrlFormat, "MangaTurkish", encodedKey, homeRef.get().iPage), 20000);
                    if ((mangaJSON != null) && (!mangaJSON.isEmpty())) {
                        List<MangaItem> allManga = MangaParser.parseList(mangaJSON);
                        // The API gives no page total, so a non-empty page implies another may
                        // follow. With iPage 3 and items returned, iPageCount becomes 4 and
                        // scrolling may request page 4; an empty page sets it to 3, which stops
                        // further loads.
                        if (allManga.size() > 0) {
                            homeRef.get().iPageCount = homeRef.get().iPage + 1;
                        } else {
                            homeRef.get().iPageCount = homeRef.get().iPage;
                        }
                        return allManga;
                    }
                }
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }

            // Favorites and blocked titles are read once per task and matched against item titles.
            List<String> savedList = AppCore.getInstance().getStorage().getList("FAVORITES");
            List<String> blockList = AppCore.getInstance().getStorage().getList("BLOCK");
            List<MangaItem> arrManga = new ArrayList<>();

            try {
                String myURL = strings[0] + strings[1];

                HtmlSource source = new HtmlSource(myURL);

                org.jsoup.nodes.Element page = source.getDocument();
                Elements mangas = page.getElementsByClass("thumbnail");
                // With no thumbnails on the first fetch, the page is loaded again, waiting for
                // markup that contains the thumbnail class.
                if (mangas.size() == 0) {
                    page = new HtmlSource(myURL).loadWaitingFor("class=\"thumbnail\"");
                }

                mangas = page.getElementsByClass("thumbnail");
                // If there are still none, the alternate source is applied and the activity is
                // recreated on the UI thread. The empty list returned here makes showData append
                // nothing.
                if (mangas.size() == 0) {
                    AppCore.applySource(CloudSync4.alternateSource);
                    homeRef.get().mActivity.runOnUiThread(this::recreateActivity);
                    return arrManga;
                }

                // pageType selects between two page layouts: 0 reads the pagination links, and any
                // other value reads numbers from the first button inside the first "row" element.
                int pageType = CloudSync4.getPageType(myURL);

                String baseUrl = AppCore.getBaseUrl(myURL, CloudSync4.baseUrlPattern);
                if (pageType == 0) {
                    org.jsoup.nodes.Element nav = page.getElementsByClass("pagination").first();
                    if (nav != null) {
                        Elements anchor = nav.getElementsByTag("a");
                        for (org.jsoup.nodes.Element pageNum : anchor) {
                            String strPageNumber = pageNum.text();
                            // Only numeric link texts count, so links "1 2 3 Next" raise
                            // iPageCount to at most 3.
                            if (StringUtil.isNumeric(strPageNumber)) {
                                int pageNumber = Integer.parseInt(strPageNumber);
                                if (homeRef.get().iPageCount < pageNumber) {
                                    homeRef.get().iPageCount = pageNumber;
                                }
                            }
                        }
                    }

                } else {
                    org.jsoup.nodes.Element nav = page.getElementsByClass("row").first();
                    if (nav != null) {
                        org.jsoup.nodes.Element button = nav.getElementsByTag("button").first();
                        if (button != null) {
                            // The button text is split on spaces and its largest number is kept,
                            // e.g. "Page 2 of 9" gives 9.
                            String[] arr = button.text().split(" ");
                            for (String verifyNumber : arr) {
                                if (StringUtil.isNumeric(verifyNumber)) {
                                    int pageNumber = Integer.parseInt(verifyNumber);
                                    if (homeRef.get().iPageCount < pageNumber) {
                                        homeRef.get().iPageCount = pageNumber;
                                    }
                                }
                            }
                        }

                    }
                }



                Iterator<org.jsoup.nodes.Element> div = mangas.iterator();
                while (div.hasNext()) {
                    org.jsoup.nodes.Element thumbnail = div.next();
                    // Only span elements carrying the thumbnail class are list entries; other
                    // matches are skipped.
                    if (!thumbnail.tagName().equalsIgnoreCase("span")) {
                        continue;
                    }

                    // A missing child element throws inside this try, which drops only that entry
                    // and keeps the rest of the batch.
                    try {
                        org.jsoup.nodes.Element imgElement = thumbnail.getElementsByTag("img").first();
                        org.jsoup.nodes.Element media = thumbnail.getElementsByClass("media-body").first();


                        org.jsoup.nodes.Element namePart = media.getElementsByTag("a").first();
                        org.jsoup.nodes.Element dataPart = media.getElementsByTag("small").first();
                        // Views come from the last span on pageType 0 layouts and from the first
                        // span otherwise.
                        org.jsoup.nodes.Element viewsPart = media.getElementsByTag("span").last();

                        if (pageType != 0) {
                            viewsPart = media.getElementsByTag("span").first();
                        }

                        // Genres come from the first anchor inside the last anchor of the media
                        // body.
                        org.jsoup.nodes.Element categoryPart = media.getElementsByTag("a").last();

                        // MANGA NAME
                        String name = namePart.ownText();

                        // MANGA URL
                        String url = AppCore.resolveUrl(baseUrl, namePart.attr("href"));

                        // COVER URL
                        String cover = AppCore.resolveUrl(baseUrl, imgElement.attr("src"));

                        String genres = categoryPart.getElementsByTag("a").first().ownText();

                        String writer = dataPart.text().trim();

                        // VIEW COUNTS
                        String views = viewsPart.ownText().trim().replaceAll("[^\\d]", "");
                        // Non-digits are stripped first, so "1.234.567 okunma" becomes "1234567"
                        // and then "1,234,567 views", using the default locale's grouping
                        // separator. If parsing fails, the stripped digit string is kept as is.
                        try {
                            DecimalFormat formatter = new DecimalFormat("#,###,###");
                            String viewsString = formatter.format(Long.valueOf(views));
                            views = viewsString + " views";
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }

                        // The slug is the last path segment of the link, e.g. "/manga/abc" gives
                        // "abc"; other layouts read the manga-slug attribute instead.
                        String slug = namePart.attr("href").replaceAll(".*/", "");
                        if (pageType != 0) {
                            slug = thumbnail.attr("manga-slug");
                        }

                        // Blocked titles are dropped before an item is built.
                        if (blockList.contains(name)) {
                            continue;
                        }

                        MangaItem newItem = new MangaItem();
                        newItem.title = name;
                        newItem.url = url;
                        newItem.cover = cover;
                        newItem.genres = genres;
                        newItem.subtitle = writer;
                        newItem.views = views;
                        newItem.slug = slug;
                        newItem.favorite = savedList.contains(name);

                        // Items are de-duplicated by URL, first against items already displayed
                        // and then within this batch.
                        boolean hasIn = false;
                        for (MangaItem item : homeRef.get().arrManga) {
                            if (item.url.contentEquals(newItem.url)) {
                                hasIn = true;
                                break;
                            }
                        }
                        if (hasIn) {
                            continue;
                        }

                        boolean hasInBatch = false;
                        for (MangaItem item : arrManga) {
                            if (item.url.contentEquals(newItem.url)) {
                                hasInBatch = true;
                                break;
                            }
                        }
                        if (hasInBatch) {
                            continue;
                        }
                        arrManga.add(newItem);
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                        continue;
                    }
                }

            } catch (Throwable ignore) {
                ignore.printStackTrace();
                // A failure outside the per-item block returns null, which showData treats as a
                // failed page.
                return null;
            }

            return arrManga;
        }

        @Override
        protected void onPostExecute(List<MangaItem> list) {
            try {
                homeRef.get().showData(list);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        private MangaLoadTask(FragmentHome fragmentHome) {
            this.homeRef = new WeakReference<>(fragmentHome);
        }


        private void recreateActivity() {
            homeRef.get().mActivity.recreate();
        }
    }

    /**
     * A null batch means the load failed. iPage is stepped back so the next bottom scroll retries
     * the same page.
     */
    private void showData(List<MangaItem> arrListManga) {
        if (arrListManga == null) {
            iPage--;
            arrListManga = new ArrayList<>();
        }
        // The adapter's isLoading flag is cleared on the last known page or for a batch of 10 or
        // fewer, e.g. 8 items.
        if ((iPage >= iPageCount) || (arrListManga.size() <= 10)) mangaAdapter.isLoading = false;
        loadingMore = false;
        if (!arrListManga.isEmpty()) arrManga.addAll(arrListManga);
        mangaAdapter.notifyDataSetChanged();
    }


    // Executed when the fragment is attached to the activity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The section index is reported only when no filter key or value is set.
        if (AppCore.filterKey.isEmpty() && AppCore.filterValue.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
        // Paging state is reset for each new view. loadingMore starts true so scrolling cannot
        // start a load before the first page returns.
        iPageCount = 1;
        iPage = 1;
        loadingMore = true;
        mActivity = getActivity();
        // Falls back to the activity tracked by AppCore when the fragment has none.
        if (mActivity == null) {
            mActivity = AppCore.getInstance().getCurrentActivity();
        }

        mangaListView = view.findViewById(R.id.listView);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) view.findViewById(R.id.main_activity_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) returning false means the list is at its bottom edge.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loadingMore) {
                        // For example, with iPage 2 and iPageCount 5, page 3 is requested.
                        if (iPageCount > iPage) {
                            loadingMore = true;
                            iPage++;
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

        SharedPreferences sp = mActivity.getSharedPreferences("MangaTurkishInfo", 0);
        // The sort option defaults to sortOptions[2]; a stored value that is not among the options
        // is replaced with that default and saved.
        String mangaSort = sp.getString("MANGA_SORT", CloudSync4.sortOptions[2]);
        if (!AppCore.arrayContains(CloudSync4.sortOptions, mangaSort)) {
            mangaSort = CloudSync4.sortOptions[2];
            sp.edit().putString("MANGA_SORT", CloudSync4.sortOptions[2]).apply();
        }
        // Only the first sort option sorts ascending; every other option sorts descending.
        if (mangaSort.equalsIgnoreCase(CloudSync4.sortOptions[0])) {
            strURL = String.format(CloudSync4.listUrlFormat, AppCore.filterKey, AppCore.filterValue) + String.format(CloudSync4.sortUrlFormat, mangaSort, "ASC");
        } else {
            strURL = String.format(CloudSync4.listUrlFormat, AppCore.filterKey, AppCore.filterValue) + String.format(CloudSync4.sortUrlFormat, mangaSort, "DESC");
        }
        // Starts the initial load of page 1 with the URL built above.
        loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));

        return view;
    }

    @Override
    public void onDestroy() {
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancels the running task, so AsyncTask will not call onPostExecute on it.
        if (loadDataAsync != null) loadDataAsync.cancel(true);
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroyView();
    }

    /**
     * Creates a new task on each call because an AsyncTask instance can be executed only once.
     */
    private MangaLoadTask loadData() {
        loadDataAsync = new MangaLoadTask(this);
        return loadDataAsync;
    }

    public FragmentHome() {
        // Required empty public constructor
    }


    /**
     * Takes no arguments; all list state is set up in onCreateView.
     */
    public static FragmentHome newInstance() {
        FragmentHome mainFragment = new FragmentHome();
        return mainFragment;
    }
    
    
    /**
     * Adds nothing beyond the superclass call; loading is started only from onCreateView and the
     * scroll listener.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
