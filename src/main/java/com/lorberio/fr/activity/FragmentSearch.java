/*
 * Shows search results for the current manga source as a paged list that loads more as it scrolls.
 * onCreateView resets the paging state, builds a first-page URL in one of three formats chosen by
 * Constants.sourceId, and runs a FragmentSearchLoader on AppCore.executor. Each later page starts
 * when the list is scrolled to its bottom. The loader first tries the API when AppCore.useApi is
 * set, and scrapes the site HTML when that is off or yields nothing; it then hands its list to
 * showData on the main thread. iPage, iPageCount and arrManga are shared with the loader's
 * background thread, and loadingMore lets only one scroll-started load run at a time.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import app.util.Constants;
import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.ResultMerger;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {

    //States
    private boolean loadingMore;
    /**
     * Current 1-based page. A scroll load increments it before the request, and showData
     * decrements it again when that request fails.
     */
    private int iPage = 1;
    /**
     * Last page known to exist. A scroll load runs only while this exceeds iPage. With both at 1,
     * nothing more loads until the loader raises it from pagination links, the API result or the
     * fixed 100 of source 9.
     */
    private int iPageCount = 1;

    /**
     * Last request URL built. For source 9 it ends before the page number, which is passed to the
     * loader as a second parameter.
     */
    private String strURL = "";
    /**
     * Sort value from the MANGA_SORT preference. The source-4 scroll branch reuses the value read
     * in onCreateView instead of reading it again.
     */
    private String mSortOrder = "";
    private String mFilter = "";
    /**
     * Context for the adapter and preferences. It falls back to AppCore's current activity when
     * the fragment has no activity yet.
     */
    private Activity mActivity;


    private MangaAdap mangaAdapter;
    /**
     * Shown items in display order. The adapter is built on this same list, so showData appends to
     * it and only has to notify.
     */
    private ArrayList<MangaItem> arrManga;
    private RecyclerView mangaListView;

    /**
     * Most recently started loader, and the only one onDetach cancels.
     */
    private FragmentSearchLoader loadDataAsync;


    /**
     * Runs on the main thread with the loader's result: null means the load failed, an empty list
     * means there are no more pages, and anything else is appended. Every path clears both loading
     * flags, so the next scroll can start a load.
     */
    private void showData(List<MangaItem> result) {
        mangaAdapter.isLoading = false;
        loadingMore = false;
        if (result == null) {
            // A failed load leaves the page to be requested again on the next scroll.
            iPage--;
            if (getContext() != null) {
                Toast.makeText(getContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
            }
            mangaAdapter.notifyDataSetChanged();
            return;
        }
        if (result.isEmpty()) {
            // An empty page marks the end: with iPageCount equal to iPage, the scroll listener
            // stops asking for more. The toast appears only when nothing has been shown at all.
            iPageCount = iPage;
            if (getContext() != null && arrManga.size() == 0) {
                Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            arrManga.addAll(result);
        }
        mangaAdapter.notifyDataSetChanged();
    }

    public FragmentSearch() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        // Reset each time the view is created, because a recreated view starts with a new empty
        // list.
        iPage = 1;
        iPageCount = 1;
        // Set before the first request so that a scroll while page 1 is loading cannot start a
        // second load. showData clears it.
        loadingMore = true;

        mActivity = getActivity();
        if (mActivity == null) {
            mActivity = AppCore.getInstance().getCurrentActivity();
        }

        mangaListView = v.findViewById(R.id.rc_manga_list);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = v.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list cannot move further down, that is,
                // when its bottom is visible.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    // Example: page 1 of source 4 shows links 1, 2 and 3, so iPageCount becomes 3.
                    // Scrolling then loads pages 2 and 3 and stops.
                    if (iPageCount > iPage) {
                        loadingMore = true;
                        iPage++;
                        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
                        // Source 9 passes the URL prefix and the page as two parameters. The
                        // loader joins them for its API cache key and passes both to ResultMerger.
                        if (Constants.sourceId.equalsIgnoreCase("9")) {
                            String encodedQuery = AppCore.urlEncode(AppCore.searchQuery);
                            strURL = Constants.searchUrlPrefix + encodedQuery + "&page=";
                            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                        } else if (Constants.sourceId.equalsIgnoreCase("4")) {
                            // The source-4 format takes the page first. The default format below
                            // takes it last.
                            strURL = String.format(Locale.getDefault(), Constants.searchUrlFormat, iPage, AppCore.urlEncode(AppCore.searchQuery), AppCore.searchFilter, AppCore.urlEncode(AppCore.searchAuthor), AppCore.searchOption, mSortOrder);
                            loadData().executeOnExecutor(AppCore.executor, strURL);
                        } else {
                            // MANGA_SORT is read again on every scroll here, defaulting to
                            // sortOrders[3], and the page goes last in this format.
                            mSortOrder = sharedPreferences.getString("MANGA_SORT", Constants.sortOrders[3]);
                            strURL = String.format(Locale.getDefault(), Constants.listUrlFormat, AppCore.urlEncode(AppCore.searchQuery), AppCore.searchFilter, AppCore.searchOption, mSortOrder, iPage);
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
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
        // The same three source branches as the scroll listener, here building the request for
        // page 1.
        if (Constants.sourceId.equalsIgnoreCase("9")) {
            String encodedQuery = AppCore.urlEncode(AppCore.searchQuery);
            strURL = Constants.searchUrlPrefix + encodedQuery + "&page=";
            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
        } else if (Constants.sourceId.equalsIgnoreCase("4")) {
            // MANGA_SORT is also read against sortOrders by the other branch. The stored value may
            // therefore not belong to searchSortOrders. In that case it is replaced with
            // searchSortOrders[3] and saved.
            mSortOrder = sharedPreferences.getString("MANGA_SORT", Constants.searchSortOrders[3]);
            if (!AppCore.arrayContains(Constants.searchSortOrders, mSortOrder)) {
                mSortOrder = Constants.searchSortOrders[3];
                sharedPreferences.edit().putString("MANGA_SORT", Constants.searchSortOrders[3]).apply();
            }
            strURL = String.format(Locale.getDefault(), Constants.searchUrlFormat, iPage, AppCore.urlEncode(AppCore.searchQuery), AppCore.searchFilter, AppCore.urlEncode(AppCore.searchAuthor), AppCore.searchOption, mSortOrder);
            loadData().executeOnExecutor(AppCore.executor, strURL);
        } else {
            mSortOrder = sharedPreferences.getString("MANGA_SORT", Constants.sortOrders[3]);
            strURL = String.format(Locale.getDefault(), Constants.listUrlFormat, AppCore.urlEncode(AppCore.searchQuery), AppCore.searchFilter, AppCore.searchOption, mSortOrder, iPage);
            loadData().executeOnExecutor(AppCore.executor, strURL);
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A cancelled AsyncTask skips onPostExecute, so showData is not called for a detached
        // fragment. The true argument also interrupts the background thread.
        if (null != loadDataAsync) loadDataAsync.cancel(true);
    }

    private FragmentSearchLoader loadData() {
        // Creates a new task on every call, because an AsyncTask can be executed only once. It
        // also records the task so onDetach can cancel it.
        return loadDataAsync = new FragmentSearchLoader(this);
    }

    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Loads one page off the main thread. The fragment is held weakly so a pending task does not
     * keep it alive. Once the reference is cleared, get() returns null, and the resulting
     * exception is caught below.
     */
    private static class FragmentSearchLoader extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentSearch> fragmentRef;

        @Override
        protected List<MangaItem> doInBackground(String... param) {
            // Stays empty, and is returned empty, when a page yields no new items.
            List<MangaItem> result = new ArrayList<>();
            try {
                if (AppCore.useApi) {
                    // Cache key example: the source-9 parameters prefix and "2" are joined as
                    // "prefix;2" before encoding. The key, "MangaFrench" and iPage then fill
                    // apiUrlFormat.
                    String cacheKey = AppCore.urlEncode(AppCore.join(";", param));
                    String data = AppCore.fetchUrl(String.format(AppCore.apiUrlFormat, "MangaFrench", cacheKey, fragmentRef.get().iPage), 20000);
                    // Null or empty data falls through to scraping the site directly, as does any
                    // exception here.
                    if (data != null && !data.isEmpty()) {
                        List<MangaItem> listMangaCached = MangaParser.parseList(data);
                        // The API gives no page count, so a non-empty page allows one more page
                        // (iPage 2 gives iPageCount 3), and an empty page ends the list.
                        if (listMangaCached.size() > 0) {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        } else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }
                        return listMangaCached;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                List<String> listFavorites = AppCore.getInstance().getStorage().getList("FAVORITES");
                List<String> listBlock = AppCore.getInstance().getStorage().getList("BLOCK");
                if (Constants.sourceId.equalsIgnoreCase("9")) {
                    // Source 9 assumes up to 100 pages. The first empty merge sets iPageCount back
                    // to iPage and ends scrolling.
                    fragmentRef.get().iPageCount = 100;
                    result = ResultMerger.merge(param, fragmentRef.get().arrManga);
                    if (result.size() == 0) {
                        fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                    }
                    return result;
                } else if (Constants.sourceId.equalsIgnoreCase("4")) {
                    Element tabs = new HtmlSource(param[0]).getDocument();
                    // When the first document has no result blocks, the page is fetched again
                    // through loadWaitingFor.
                    if (tabs.getElementsByAttributeValueContaining("class", "c-tabs-item__content").size() == 0) {
                        tabs = new HtmlSource(param[0]).loadWaitingFor("c-tabs-item__content");
                    }
                    // Only numeric link texts count, and iPageCount only grows: links "1", "2",
                    // "5" and "»" give 5 if it was lower.
                    Element pagination = tabs.getElementsByClass("wp-pagenavi").first();
                    if (null != pagination) {
                        Elements pageList = pagination.getElementsByTag("a");
                        for (Element page : pageList) {
                            String number = page.text().trim();
                            if (StringUtil.isNumeric(number)) {
                                int p = Integer.parseInt(number);
                                if (fragmentRef.get().iPageCount < p) {
                                    fragmentRef.get().iPageCount = p;
                                }
                            }
                        }
                    }
                    Elements elements = tabs.getElementsByClass("c-tabs-item__content");
                    for (Element block : elements) {
                        Element cover = block.getElementsByTag("img").first();
                        Element link = block.getElementsByTag("a").first();
                        // Author, genres and status each sit in an outer item with an inner
                        // summary-content element. If either is missing the value stays null, and
                        // it is then passed to textOrDefault with an empty default.
                        Element author = block.getElementsByClass("post-content_item mg_author").first();
                        if (null != author) {
                            author = author.getElementsByClass("summary-content").first();
                        }
                        Element genres = block.getElementsByClass("post-content_item mg_genres").first();
                        if (null != genres) {
                            genres = genres.getElementsByClass("summary-content").first();
                        }
                        Element status = block.getElementsByClass("post-content_item mg_status").first();
                        if (null != status) {
                            status = status.getElementsByClass("summary-content").first();
                        }
                        Element score = block.getElementsByClass("score font-meta total_votes").first();
                        Element chapter = block.getElementsByClass("font-meta chapter").first();
                        Element date = block.getElementsByClass("meta-item post-on").first();
                        String title = AppCore.attr(link, "title");
                        String urlManga = AppCore.resolveUrl(Constants.searchBaseUrl, AppCore.attr(link, "href"));
                        // The data-src attribute is used when it is non-empty; otherwise src is
                        // used.
                        String cUrl = AppCore.attr(cover, "data-src");
                        if (cUrl.isEmpty()) {
                            cUrl = AppCore.attr(cover, "src");
                        }
                        String coverUrl = AppCore.resolveUrl(Constants.searchBaseUrl, cUrl);
                        String authorTxt = AppCore.textOrDefault(author, "");
                        String genresTxt = AppCore.textOrDefault(genres, "");
                        String statusTxt = AppCore.textOrDefault(status, "");
                        // "/5" is appended even when the score is empty, which gives just "/5".
                        String scoreTxt = AppCore.textOrDefault(score, "") + "/5";
                        String chapterTxt = AppCore.textOrDefault(chapter, "");
                        // Keeps only the text before the first space, so "3 days ago" becomes "3".
                        String dateTxt = AppCore.textOrDefault(date, "").replaceAll(" .*", "");

                        // Blocked and favourite titles are matched against the untrimmed title,
                        // while the stored title is trimmed.
                        if (listBlock.contains(title)) {
                            continue;
                        }

                        // Non-admins skip any item whose genres text contains an entry of
                        // adultGenres as a substring. Admins see every item.
                        boolean isAdmin = AppCore.getInstance().isAdmin(AppCore.getInstance().getCurrentActivity());
                        if (!isAdmin) {
                            boolean hasBlocked = false;
                            for (String blockWord : Constants.adultGenres) {
                                if (genresTxt.contains(blockWord)) {
                                    hasBlocked = true;
                                    break;
                                }
                            }

                            if (hasBlocked) {
                                continue; //Skipped
                            }
                        }
                        MangaItem w = new MangaItem();
                        w.title = title.trim();
                        w.url = urlManga;
                        w.cover = coverUrl;
                        w.author = authorTxt;
                        w.genres = genresTxt;
                        w.status = statusTxt;
                        w.rating = scoreTxt;
                        w.chapter = chapterTxt;
                        w.date = dateTxt;
                        w.favorite = listFavorites.contains(title);
                        // Items are deduplicated by URL, first against everything already shown
                        // and then against this page's earlier items, so the first occurrence is
                        // kept.
                        boolean existed = false;
                        for (MangaItem ww : fragmentRef.get().arrManga) {
                            if (ww.url.contentEquals(w.url)) {
                                existed = true;
                                break;
                            }
                        }
                        if (!existed) {
                            for (MangaItem ww : result) {
                                if (ww.url.contentEquals(w.url)) {
                                    existed = true;
                                    break;
                                }
                            }
                            if (!existed) result.add(w);
                        }
                    }
                } else {
                    // Default source: pages come from the "pagination" element and items from its
                    // grid blocks. The title comes from the link text, the rating is out of 10,
                    // and a type is stored instead of author, genres, status, chapter and date. No
                    // genre filter applies here.
                    Document doc = new HtmlSource(param[0]).getDocument();
                    Element pagination = doc.body().getElementsByClass("pagination").first();
                    if (null != pagination) {
                        Elements pageList = pagination.getElementsByTag("a");
                        for (Element page : pageList) {
                            String number = page.text().trim();
                            if (StringUtil.isNumeric(number)) {
                                int p = Integer.parseInt(number);
                                if (fragmentRef.get().iPageCount < p) {
                                    fragmentRef.get().iPageCount = p;
                                }
                            }
                        }
                    }
                    Elements elements = doc.getElementsByClass("col-12 col-lg-6 border-bottom my-3");
                    for (Element block : elements) {
                        Element cover = block.getElementsByTag("img").first();
                        Element link = block.getElementsByAttributeValueContaining("class", "text-truncate font-weight-bold").first();
                        Element score = block.getElementsByClass("text-primary").first();
                        Element type = block.getElementsByClass("text-info").first();
                        String title = AppCore.textOrDefault(link, "");
                        String urlManga = AppCore.resolveUrl(Constants.baseUrl, AppCore.attr(link, "href"));
                        String cUrl = AppCore.attr(cover, "data-src");
                        if (cUrl.isEmpty()) {
                            cUrl = AppCore.attr(cover, "src");
                        }
                        String coverUrl = AppCore.resolveUrl(Constants.baseUrl, cUrl);
                        String scoreTxt = AppCore.textOrDefault(score, "") + "/10";
                        String typeTxt = AppCore.textOrDefault(type, "");

                        if (listBlock.contains(title)) {
                            continue;
                        }

                        MangaItem w = new MangaItem();
                        w.title = title.trim();
                        w.url = urlManga;
                        w.cover = coverUrl;
                        w.rating = scoreTxt;
                        w.type = typeTxt;
                        w.favorite = listFavorites.contains(title);

                        boolean existed = false;
                        for (MangaItem ww : fragmentRef.get().arrManga) {
                            if (ww.url.contentEquals(w.url)) {
                                existed = true;
                                break;
                            }
                        }
                        if (!existed) {
                            for (MangaItem ww : result) {
                                if (ww.url.contentEquals(w.url)) {
                                    existed = true;
                                    break;
                                }
                            }
                            if (!existed) result.add(w);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // Any scraping failure returns null, which showData treats as a failed page.
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            try {
                // Runs on the main thread. An exception, such as one from a cleared fragment
                // reference, is printed and the list is left unchanged.
                fragmentRef.get().showData(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private FragmentSearchLoader(FragmentSearch fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }
    }
}
