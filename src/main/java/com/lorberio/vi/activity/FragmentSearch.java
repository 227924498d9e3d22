/*
 * Runs a manga title search in three stages and shows the merged results in one list. PageLoadTask
 * loads pages of the main search, from an API or from the site's HTML, as the user scrolls to the
 * bottom. Once no pages remain, showData starts AllSourcesLoadTask, which scrapes every enabled
 * source in parallel; that result in turn starts LocalSearchTask, which filters the cached manga
 * list. Each task posts back through showData with a state code that picks the next stage, and the
 * counters iPage, iPageCount and the loadingMore flag are shared by the scroll listener, the tasks
 * and showData to control paging.
 */
package com.lorberio.vi.activity;

import android.app.Activity;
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
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.module.MangaItem;
import com.lorberio.vi.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.util.MangaParser;
import app.util.MangaSourceHelper;
import app.util.RecyclerHelper;

import org.jsoup.Jsoup;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {
    private Activity mActivity;
    private MangaAdap mangaAdapter;
    private RecyclerView mangaListView;
    /**
     * Backing list of the adapter. Only showData appends to it, from onPostExecute on the main
     * thread, and the tasks scan it to skip entries already shown.
     */
    private ArrayList<MangaItem> arrManga;
    /**
     * Number of pages known for the current stage; paging continues only while it exceeds iPage.
     * Both counters reset to 1 whenever a stage ends.
     */
    private int iPageCount = 1;
    /**
     * 1-based page of the paged stage; the scroll listener increments it before each extra load.
     */
    private int iPage = 1;
    private String strURL = "";
    /**
     * True while a page load is in flight; the scroll listener starts no new load until showData
     * clears it.
     */
    private boolean loadingMore;
    /**
     * These instances are never executed; showData replaces each with a new task when its stage
     * starts, so onDetach always has an object to cancel.
     */
    private AllSourcesLoadTask loadDataTemplate = new AllSourcesLoadTask(this);
    private LocalSearchTask loadDataMangaList = new LocalSearchTask(this);
    /**
     * Most recent page task, kept so onDetach can cancel it.
     */
    private PageLoadTask loadDataAsync;

    /**
     * Appends a stage's result and decides what runs next. An empty result sets iPageCount to
     * iPage, which ends paging. When iPage has reached iPageCount, the counters reset and state
     * picks the next stage: 0 starts the all-sources task, 1 starts the local search, a negative
     * value ends the chain. Example: page 3 returns items and PageLoadTask has set iPageCount to
     * 4, so nothing starts until the user scrolls; page 4 returns none, iPageCount becomes 4 and
     * the all-sources stage begins.
     */
    private void showData(List<MangaItem> result, int state) {
        if (result.isEmpty()) {
            iPageCount = iPage; // end of list
        } else {
            arrManga.addAll(result);
        }
        // Cleared before the stage check so the scroll listener may request the next page once
        // this one is shown.
        loadingMore = false;
        mangaAdapter.notifyDataSetChanged();

        // hien thi ghi get het tat ca source
        if (iPage >= iPageCount) {
            // With both at 1 the scroll listener's iPageCount > iPage test fails, so no further
            // pages load during the later stages.
            iPage = 1;
            iPageCount = 1;

            //load search source khac
            if (state == 0) {
                // An AsyncTask instance can run only once, so a new task object is created each
                // time this stage starts.
                loadDataTemplate = new AllSourcesLoadTask(this);
                loadDataTemplate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            //search local
            if (state == 1) {
                loadDataMangaList = new LocalSearchTask(this);
                loadDataMangaList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Final stage: the adapter's loading flag is cleared and the list refreshed, and a
            // toast appears only if all stages together found nothing and the fragment still has a
            // context.
            if (state < 0) {
                mangaAdapter.isLoading = false;
                mangaAdapter.notifyDataSetChanged();


                if (arrManga.size() == 0 && getContext() != null) {
                    Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds the list, wires bottom-of-list paging and starts page 1 of the paged search for
     * AppCore.searchQuery.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manga_search, container, false);
        iPage = 1;
        iPageCount = 1;
        // Set before the first load so a scroll event arriving before page 1 returns cannot start
        // a second load.
        loadingMore = true;
        mActivity = getActivity();
        // Falls back to the activity AppCore reports as current when the fragment has none.
        if (mActivity == null) {
            mActivity = AppCore.getInstance().getCurrentActivity();
        }
        mangaListView = v.findViewById(R.id.mangaList);
        arrManga = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelLayout = v.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false only when the list cannot move further down; a
                // load then starts only if none is running and more pages are known.
                if (!recyclerView.canScrollVertically(1)) {
                    // last item
                    if (!loadingMore) {
                        if (iPageCount > iPage) {
                            loadingMore = true;
                            iPage++;
                            // Passes the base URL and the new page number; PageLoadTask appends
                            // the number to the URL or joins both for the API.
                            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                        }
                    }
                }
            }
        });
        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new com.lorberio.VerticalSpaceItemDecorator(2));
        // The query is URL-encoded into the search URL format; the page number is not part of
        // strURL and is added per request.
        strURL = String.format(MangaSourceHelper.searchUrlFormat, AppCore.urlEncode(AppCore.searchQuery));
        // Loads page 1 of the paged stage; its result reaches showData with state 0.
        loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
        return v;
    }

    /**
     * Cancels all three tasks when the fragment leaves its activity. A cancelled AsyncTask calls
     * onCancelled instead of onPostExecute, so its result never reaches showData.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
        if (loadDataTemplate != null) loadDataTemplate.cancel(true);
        if (loadDataMangaList != null) loadDataMangaList.cancel(true);
    }

    /**
     * Creates a fresh task on every call, since an AsyncTask can be executed only once, and
     * records it for onDetach.
     */
    private PageLoadTask loadData() {
        loadDataAsync = new PageLoadTask(this);
        return loadDataAsync;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FragmentSearch.
     */
    public static FragmentSearch newInstance() {
        FragmentSearch fragment = new FragmentSearch();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Last stage: filters the app-wide manga list by a case-insensitive substring match of each
     * title against the query. Its result goes to showData with state -1, which ends the chain.
     */
    private static class LocalSearchTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentSearch> fragmentRef;

        private LocalSearchTask(FragmentSearch context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected List<MangaItem> doInBackground(final String... para) {
            //Load data neu manga list dang bi rong
            if (AppCore.mangaList.size() == 0)
                MangaSourceHelper.getInstance().getMangaList();

            final List<MangaItem> arr = new ArrayList<>();
            // Iterates over a copy, so additions to the shared list during the scan cannot disturb
            // this loop.
            final List<MangaItem> mangaList0 = new ArrayList<>(AppCore.mangaList);
            for (MangaItem mangaItem : mangaList0) {
                // Both sides are lower-cased, so query "One" matches the title "one piece" as well
                // as any title containing "one" inside a word.
                boolean can = mangaItem.title.toLowerCase().contains(AppCore.searchQuery.toLowerCase());
                if (can) {
                    boolean exist = false;
                    // A title is skipped if it is already on screen or already taken earlier in
                    // this scan, both compared ignoring case, so the result holds each title at
                    // most once.
                    for (MangaItem tls : fragmentRef.get().arrManga) {
                        if (tls.title.equalsIgnoreCase(mangaItem.title)) {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist) {
                        for (MangaItem it : arr) {
                            if (it.title.equalsIgnoreCase(mangaItem.title)) {
                                exist = true;
                                break;
                            }
                        }
                    }

                    //add manga neu chua co trong item
                    if (!exist) {
                        arr.add(mangaItem);
                    }
                }
            }
            return arr;
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            fragmentRef.get().showData(result, -1);
        }
    }

    /**
     * Second stage: scrapes the search page of every enabled source at once and merges the
     * results. Each source is parsed by one of three layout-specific methods chosen by its
     * template type; all write into a shared map keyed by host, and doInBackground merges them in
     * hostList order.
     */
    private static class AllSourcesLoadTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentSearch> fragmentRef;

        private AllSourcesLoadTask(FragmentSearch context) {
            fragmentRef = new WeakReference<>(context);
        }

        /**
         * Parses a source whose results are li elements. A row is used only if its first anchor
         * contains an h4; the title comes from the anchor's h3, and when the h4 has at least three
         * children the first gives lastChapter and the third genres. Any exception, even from one
         * bad row, is caught and the source then adds no map entry, because the put comes after
         * the loop.
         */
        private void parseListSource(final int silist, Map<String, List<MangaItem>> listMap) {
            try {
                final List<String> lfav = AppCore.getInstance().getStorage().getList("FAVORITES");
                final List<String> lblock = AppCore.getInstance().getStorage().getList("BLOCK");
                final String mfold = MangaSourceHelper.hostList[silist];
                final List<MangaItem> al = new ArrayList<>();

                // linkList and hostList are indexed by the same source position; the URL-encoded
                // query is appended to the source's search link.
                final String urls = MangaSourceHelper.linkList[silist] + AppCore.urlEncode(AppCore.searchQuery);

                Document html = new HtmlSource(urls).getDocument();

                Elements cats = html.getElementsByTag("li");

                for (Element el : cats) {
                    Element manga_name = el.getElementsByTag("a").first();
                    Element manga_thumb = el.getElementsByTag("img").first();
                    if (manga_name == null || manga_name.getElementsByTag("h4").first() == null)
                        continue;

                    Elements newsHeadlines = manga_name.getElementsByTag("h4").first().children();

                    MangaItem mi = new MangaItem();
                    mi.title = manga_name.getElementsByTag("h3").first().text().trim();

                    // Blocked titles match only exactly, while the duplicate check below ignores
                    // case.
                    if (lblock.contains(mi.title))
                        continue;
                    mi.url = manga_name.attr("href");
                    // Relative href and src values are resolved against the source host.
                    mi.url = AppCore.resolveUrl(mfold, mi.url);
                    mi.cover = manga_thumb.attr("src");
                    mi.cover = AppCore.resolveUrl(mfold, mi.cover);

                    if (newsHeadlines.size() >= 3) {
                        mi.lastChapter = newsHeadlines.get(0).text().trim();
                        mi.genres = newsHeadlines.get(2).text().trim();
                    }

                    mi.favorite = lfav.contains(mi.title);

                    //Find exist mangaitem
                    boolean exist = false;
                    for (MangaItem it : fragmentRef.get().arrManga)
                        if (it.title.equalsIgnoreCase(mi.title)) {
                            exist = true;
                            break;
                        }

                    if (!exist) {
                        for (MangaItem it : al)
                            if (it.title.equalsIgnoreCase(mi.title)) {
                                exist = true;
                                break;
                            }
                    }
                    if (!exist) al.add(mi);
                }
                // The synchronized map lets parallel parsers write at the same time.
                listMap.put(mfold, al);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Parses a source whose results sit in col-md-6 blocks inside the first manga-result
         * element. Title and link come from the first anchor of media-body; the description block
         * is converted to text and split into lines. As in parseListSource, any error leaves the
         * source without a map entry.
         */
        private void parseResultSource(final int silist, Map<String, List<MangaItem>> listHashMap) {
            try {
                final List<String> lfav = AppCore.getInstance().getStorage().getList("FAVORITES");
                final List<String> lblock = AppCore.getInstance().getStorage().getList("BLOCK");
                final String mfold = MangaSourceHelper.hostList[silist];
                final List<MangaItem> al = new ArrayList<>();

                final String urls = MangaSourceHelper.linkList[silist] + AppCore.urlEncode(AppCore.searchQuery);

                Document html = new HtmlSource(urls).getDocument();

                Element manga_list = html.getElementsByClass("manga-result").first();
                Elements cats = manga_list.getElementsByClass("col-md-6");

                for (Element el : cats) {
                    Element manga_thumb = el.getElementsByTag("img").first();
                    Element manga_name = el.getElementsByClass("media-body").first();
                    Element manga_link = manga_name.getElementsByTag("a").first();
                    Element manga_desc = manga_name.getElementsByClass("description").first();
                    String[] descs = AppCore.htmlToText(manga_desc.html()).split("\n");

                    MangaItem mi = new MangaItem();
                    mi.title = manga_link.text().trim();

                    if (lblock.contains(mi.title))
                        continue;
                    mi.url = manga_link.attr("href");
                    mi.url = AppCore.resolveUrl(mfold, mi.url);
                    mi.cover = manga_thumb.attr("src");
                    mi.cover = AppCore.resolveUrl(mfold, mi.cover);

                    // Lines starting with one of three labels fill genres, author and description.
                    // The greedy ".*:" removes everything up to the last colon, so a line "X: a:
                    // b" yields "b".
                    for (String ts : descs) {
                        if (ts.startsWith("Thể loại:")) mi.genres = ts.replaceAll(".*:", "").trim();
                        if (ts.startsWith("Tác giả:")) mi.author = ts.replaceAll(".*:", "").trim();
                        if (ts.startsWith("Nội dung:")) mi.description = ts.replaceAll(".*:", "").trim();
                    }

                    mi.favorite = lfav.contains(mi.title);

                    //Find exist mangaitem
                    boolean exist = false;
                    for (MangaItem it : fragmentRef.get().arrManga)
                        if (it.title.equalsIgnoreCase(mi.title)) {
                            exist = true;
                            break;
                        }

                    if (!exist) {
                        for (MangaItem it : al)
                            if (it.title.equalsIgnoreCase(mi.title)) {
                                exist = true;
                                break;
                            }
                    }
                    if (!exist) al.add(mi);
                }
                listHashMap.put(mfold, al);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Parses a source that lists results as rows of the tblChap table. In each row the first
         * anchor gives title and link, the last anchor the latest chapter and its link, and the
         * time element's datetime attribute the update time.
         */
        private void parseChapterSource(final int silist, Map<String, List<MangaItem>> listHashMap) {
            try {
                final List<String> lfav = AppCore.getInstance().getStorage().getList("FAVORITES");
                final List<String> lblock = AppCore.getInstance().getStorage().getList("BLOCK");
                final String mfold = MangaSourceHelper.hostList[silist];
                final List<MangaItem> al = new ArrayList<>();

                final String urls = MangaSourceHelper.linkList[silist] + AppCore.urlEncode(AppCore.searchQuery);

                Document html = new HtmlSource(urls).getDocument();

                Element manga_table = html.getElementById("tblChap");
                Element manga_body = manga_table.getElementsByTag("tbody").first();
                Elements cats = manga_body.getElementsByTag("tr");

                for (Element el : cats) {
                    Element manga_name = el.getElementsByTag("a").first();
                    Element manga_chap = el.getElementsByTag("time").first();
                    Element manga_last = el.getElementsByTag("a").last();
                    // The first anchor's title attribute holds HTML markup; parsing it as a body
                    // fragment yields the description text and the cover image.
                    Document manga_des = Jsoup.parseBodyFragment(manga_name.attr("title"));
                    Element dbody = manga_des.body();

                    MangaItem mi = new MangaItem();
                    mi.title = manga_name.text().trim();

                    if (lblock.contains(mi.title))
                        continue;
                    mi.url = manga_name.attr("href");
                    mi.url = AppCore.resolveUrl(mfold, mi.url);
                    mi.lastChapter = manga_last.text().trim();
                    mi.lastChapterLink = manga_last.attr("href");
                    mi.lastChapterLink = AppCore.resolveUrl(mfold, mi.lastChapterLink);
                    mi.lastUpdate = manga_chap.attr("datetime");
                    mi.description = dbody.text().trim();
                    mi.cover = dbody.getElementsByTag("img").first().attr("src");
                    mi.cover = AppCore.resolveUrl(mfold, mi.cover);

                    mi.favorite = lfav.contains(mi.title);

                    //Find exist mangaitem
                    boolean exist = false;
                    for (MangaItem it : fragmentRef.get().arrManga)
                        if (it.title.equalsIgnoreCase(mi.title)) {
                            exist = true;
                            break;
                        }

                    if (!exist) {
                        for (MangaItem it : al)
                            if (it.title.equalsIgnoreCase(mi.title)) {
                                exist = true;
                                break;
                            }
                    }
                    if (!exist) al.add(mi);
                }
                listHashMap.put(mfold, al);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Submits one pool task per enabled source, waits for all of them and returns their titles
         * merged without case-insensitive duplicates.
         */
        @Override
        protected List<MangaItem> doInBackground(final String... para) {

            // Synchronized because parser tasks put their lists from pool threads concurrently.
            Map<String, List<MangaItem>> listMap = Collections.synchronizedMap(new HashMap<>());

            // A pool used only for this run. With an unbounded LinkedBlockingQueue,
            // ThreadPoolExecutor grows to corePoolSize threads and further tasks wait in the
            // queue.
            ThreadPoolExecutor threadPool_template = new ThreadPoolExecutor(AppCore.corePoolSize, AppCore.maxPoolSize,
                    1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            List<Future> tasks = new ArrayList<>();

            for (int ii = 0; ii < MangaSourceHelper.hostList.length; ii++) {
                final int pos = ii;
                // templateList gives the layout: 1 for li lists, 2 for manga-result blocks, 3 for
                // the chapter table; any other value submits nothing for that source.
                int sourceType = MangaSourceHelper.templateList[pos];

                // skip disabled sources
                if (MangaSourceHelper.linkList.length > pos
                        && AppCore.isSourceExcluded(MangaSourceHelper.linkList[pos]))
                    continue;

                if (sourceType == 1) {
                    tasks.add(threadPool_template.submit((Runnable) () -> parseListSource(pos, listMap)));
                } else if (sourceType == 2) {
                    tasks.add(threadPool_template.submit((Runnable) () -> parseResultSource(pos, listMap)));
                } else if (sourceType == 3) {
                    tasks.add(threadPool_template.submit((Runnable) () -> parseChapterSource(pos, listMap)));
                }

            }

            // shutdown lets the queued parsers finish but accepts no new tasks, so the pool
            // threads end after this run.
            threadPool_template.shutdown();

            List<MangaItem> arr = new ArrayList<>();
            try {
                // get blocks until each parser ends. Parsers catch their own errors, so a failed
                // source only leaves no map entry; an interrupt from cancel lands in the catch
                // below and the list built so far is returned.
                for (Future task : tasks) task.get();

                boolean allDone = false;
                while (!allDone) {
                    boolean done = true;
                    for (final Future task : tasks) done &= task.isDone();
                    allDone = done;
                    if (!allDone) Thread.sleep(500);
                }

                // Merging follows hostList order, so when two sources share a title, ignoring
                // case, the earlier source's item is kept: if sources A then B both return
                // "Naruto", B's item is dropped.
                for (String source : MangaSourceHelper.hostList) {
                    if (listMap.containsKey(source)) {
                        List<MangaItem> m = listMap.get(source);

                        for (MangaItem manga : m) {

                            boolean exist = false;
                            for (MangaItem it : arr) {
                                if (it.title.equalsIgnoreCase(manga.title)) {
                                    exist = true;
                                    break;
                                }
                            }
                            //add manga neu chua co trong item
                            if (!exist) {
                                arr.add(manga);
                            }
                        }
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }

            return arr;
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            // State 1 tells showData to start the local search next.
            fragmentRef.get().showData(result, 1);
        }
    }

    /**
     * First stage: loads one page of the main search, from the API when AppCore.useApi is set and
     * otherwise from the site HTML; para[0] is the base URL and para[1] the page number.
     */
    private static class PageLoadTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentSearch> fragmentRef;

        private PageLoadTask(FragmentSearch context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected List<MangaItem> doInBackground(final String... para) {

            try {
                // Both parameters are joined with ";" and URL-encoded into apiUrlFormat together
                // with the current page, then fetched with a 20000 timeout value. A null or empty
                // response, or any exception, falls through to the HTML path.
                if (AppCore.useApi) {
                    final String fixstr = AppCore.urlEncode(AppCore.join(";", para));
                    final String links = String.format(AppCore.apiUrlFormat, "MangaViet", fixstr, fragmentRef.get().iPage);
                    final String responses = AppCore.fetchUrl(links, 20000);

                    if (responses != null && !responses.isEmpty()) {
                        final List<MangaItem> listTS = MangaParser.parseList(responses);
                        // The API path gives no page count, so a non-empty page assumes one more
                        // (iPageCount = iPage + 1) and an empty one ends paging. Example: page 2
                        // returns items, iPageCount becomes 3 and scrolling can load page 3.
                        if (listTS.size() > 0) {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        } else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }

                        // The block, favourite and duplicate checks of the HTML path are not
                        // applied to these items in this method.
                        return listTS;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            final List<MangaItem> newItems = new ArrayList<>();
            final List<String> lfav = AppCore.getInstance().getStorage().getList("FAVORITES");
            final List<String> lblocks = AppCore.getInstance().getStorage().getList("BLOCK");
            try {
                // The page number string is appended directly to the base URL.
                String url = para[0] + para[1];
                final Document html = new HtmlSource(url).getDocument();

                // paging
                final Element paging = html.body().getElementsByClass("paging-new").first();
                if (paging != null) {
                    Elements pages = paging.getElementsByTag("a");
                    for (Element p : pages) {
                        String pnum = p.text();
                        if (StringUtil.isNumeric(pnum)) {
                            int num = Integer.parseInt(pnum);
                            if (fragmentRef.get().iPageCount < num) fragmentRef.get().iPageCount = num;
                        }
                    }
                }

                // manga list
                final ArrayList<Element> news = html.getElementsByClass("list").first().children();
                // The first child of the list element is dropped, and of the rest only p elements
                // are read as manga rows.
                news.remove(0);
                for (Element mdata : news) {
                    if (mdata.tagName().toLowerCase().equals("p")) {
                        // The first span's data-tiptip value is the id of a tooltip element
                        // elsewhere in the page holding the cover image and, in its last div, the
                        // description.
                        Element tooltip = html.getElementById(mdata.getElementsByTag("span").first().attr("data-tiptip"));
                        Element mthumb = tooltip.getElementsByTag("img").first();
                        Element mname = mdata.getElementsByTag("span").first().getElementsByTag("a").first();
                        Element mdes = tooltip.getElementsByTag("div").last();
                        // The second and third spans give the category and the view count.
                        Element mcat = mdata.getElementsByTag("span").get(1);
                        Element minfo = mdata.getElementsByTag("span").get(2);
                        String title = mname.text();
                        String murl = MangaSourceHelper.siteBaseUrl + mname.attr("href");
                        String mdess = mdes.text();
                        // The category is stored in lastChapter, prefixed with the localized
                        // category label.
                        String mcats = AppCore.getString(R.string.category) + ": " + mcat.text();
                        String mthumbs = mthumb.attr("src");
                        // Dots become commas, so "1.234" shows as "1,234 views".
                        String minfos = minfo.text().replace(".", ",") + " views";
                        // The tooltip id is the thumbnail id without "tiptip-content-", e.g.
                        // "tiptip-content-42" gives "42".
                        String mtooltip = mthumb.id().replaceAll("tiptip-content-", "");

                        boolean block = lblocks.contains(title);
                        if (block)
                            continue;

                        final MangaItem mi = new MangaItem();
                        mi.title = title;
                        mi.url = murl;
                        mi.description = mdess;
                        mi.lastChapter = mcats;
                        mi.cover = mthumbs;
                        mi.views = minfos;
                        mi.tooltipId = mtooltip;
                        mi.favorite = lfav.contains(title);

                        //Find exist mangaitem
                        boolean exist = false;
                        // Unlike the other stages, duplicates here are matched by url, ignoring
                        // case, against arrManga and this page's earlier rows.
                        for (MangaItem it : fragmentRef.get().arrManga)
                            if (it.url.equalsIgnoreCase(mi.url)) {
                                exist = true;
                                break;
                            }

                        if (!exist) {
                            for (MangaItem it : newItems)
                                if (it.url.equalsIgnoreCase(mi.url)) {
                                    exist = true;
                                    break;
                                }
                        }

                        if (!exist) newItems.add(mi);
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }

            // After a parse error the rows collected before it are still returned; an empty list
            // makes showData end paging.
            return newItems;
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            // State 0 makes showData start the all-sources stage once the last page is reached.
            fragmentRef.get().showData(result, 0);
        }
    }
}
