/*
 * Shows a paged manga list for the home, category or search view, appending pages as the user
 * scrolls to the bottom. onCreateView builds the list URL from the source base or the selected
 * category plus the "MANGA_SORT" order, then starts page 1. LoadHomeTask first tries the API when
 * AppCore.useApi is set and falls back to parsing the site's HTML, where it reads the highest page
 * number and turns each list row into a MangaItem, skipping blocked titles and URLs already
 * present. The task writes iPage and iPageCount from its background thread, and showData appends
 * the page and clears loadingMore so the scroll listener can request the next one.
 */
package com.lorberio.vi.activity;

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
import com.lorberio.vi.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import app.util.MangaParser;
import app.util.MangaSourceHelper;
import app.util.RecyclerHelper;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentHome extends Fragment {
    private RecyclerView mangaListView;
    private ArrayList<MangaItem> arrManga;
    private MangaAdap mangaAdapter;
    private LoadHomeTask loadDataAsync;
    /**
     * Guards against overlapping loads: set on create and in onPreExecute, cleared in showData,
     * and checked by the scroll listener.
     */
    private boolean loadingMore;
    /**
     * Highest page number known so far; the scroll listener fetches another page only while this
     * exceeds iPage.
     */
    private int iPageCount = 1;
    /**
     * The 1-based page most recently requested.
     */
    private int iPage = 1;
    /**
     * Built once in onCreateView; the page number is passed alongside it as a separate task
     * parameter.
     */
    private String strURL = "";
    /**
     * Falls back to AppCore's current activity when getActivity returns null during creation.
     */
    private Activity mActivity;

    private void showData(List<MangaItem> newData) {
        // Clears the adapter's isLoading flag once the last known page is reached or a page brings
        // 10 items or fewer; for example page 3 of 3, or page 1 of 5 with 8 items, both clear it.
        if (iPage >= iPageCount || newData.size() <= 10) {
            mangaAdapter.isLoading = false;
        }

        loadingMore = false;

        if (!newData.isEmpty()) {
            // Pages accumulate: each result is appended to the rows already shown.
            arrManga.addAll(newData);
        }

        mangaAdapter.notifyDataSetChanged();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The section title is set only when neither a search query nor a tag filter is active.
        if (AppCore.searchQuery.isEmpty() && AppCore.filterTag.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
        // Resets paging and marks a load in progress, so the scroll listener cannot start a second
        // request before page 1 arrives.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;

        mActivity = getActivity();
        if (mActivity == null) {
            mActivity = AppCore.getInstance().getCurrentActivity();
        }

        mangaListView = rootView.findViewById(R.id.listview);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipRl = rootView.findViewById(R.id.activity_main_tooltipframelayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRl);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false at the bottom, so the next page is requested
                // only when the user reaches the end and nothing is loading.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    if (iPageCount > iPage) {
                        loadingMore = true;
                        // The page is advanced before the request; if that load fails with no
                        // items, the task rolls it back.
                        iPage = iPage + 1;
                        loadData().executeOnExecutor(AppCore.executor, new String[]{strURL, String.valueOf(iPage)});
                    }
                }
            }
        });

        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        strURL = MangaSourceHelper.searchListUrl;
        if (!AppCore.selectedCategory.isEmpty()) {
            // A selected category replaces the default list URL with its own format.
            strURL = String.format(MangaSourceHelper.categoryUrlFormat, AppCore.selectedCategory);
        }

        SharedPreferences prefs = mActivity.getSharedPreferences("MangaVietInfo", 0);
        int iMangaSort = prefs.getInt("MANGA_SORT", 5);
        // Locale.US keeps the sort number in ASCII digits whatever the device locale.
        strURL = strURL + String.format(Locale.US, MangaSourceHelper.listOrderParamFormat, iMangaSort);

        // params[0] is the list URL and params[1] the page number as a string.
        loadData().executeOnExecutor(AppCore.executor, new String[]{strURL, String.valueOf(iPage)});

        return rootView;
    }

    @Override
    public void onDestroy() {
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
      RecyclerHelper.releaseAdapter( mangaListView.getAdapter());
        // Cancelled here as well as in onDetach, so a load does not outlive the view it fills.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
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
     * Records the new task so lifecycle callbacks can cancel it; callers must execute it
     * themselves.
     */
    private LoadHomeTask loadData() {
        loadDataAsync = new LoadHomeTask(this);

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

    private static class LoadHomeTask extends AsyncTask<String, Void, List<MangaItem>> {

        private WeakReference<FragmentHome> fragmentRef;

        private LoadHomeTask(FragmentHome context) {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread, so loadingMore is set before any background
            // work begins.
            fragmentRef.get().loadingMore = true;
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {

            List<MangaItem> listMangaItem = new ArrayList<>();

            try {
                if (AppCore.useApi) {

                    // Both parameters are joined with ";" and URL-encoded into one id for the API
                    // request.
                    String id = AppCore.urlEncode(AppCore.join(
                            ";", params));

                    // The API call uses a timeout of 20 * 1000 milliseconds, 20 seconds.
                    String res = AppCore.fetchUrl(
                            String.format(
                            AppCore.apiUrlFormat, "MangaViet", id, fragmentRef.get().iPage),
                            20 * 1000);

                    // An empty API response falls back to parsing the web page below
                    if (res != null && !res.isEmpty()) {
                        List<MangaItem> remoteItems = MangaParser.parseList(res);

                        if (remoteItems.size() > 0) {
                            // The API reports no page count, so a non-empty page assumes one more
                            // exists: on page 2 with items, iPageCount becomes 3; an empty page
                            // sets it to 2 and stops further loads.
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        }
                        else {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        }

                        // API items are returned as parsed, without the block, favorite and
                        // duplicate handling applied to the HTML path.
                        return remoteItems;
                    }
                }
            } catch(Throwable e) {
                // Any API failure is printed and control continues to the HTML parse below.
                e.printStackTrace();
            }

            // Used below to drop blocked titles and to mark each item as a favorite.
            List<String> listFavor = AppCore.getInstance().getStorage().getList("FAVORITES");
            List<String> listBlock = AppCore.getInstance().getStorage().getList("BLOCK");

            try {
                // The page number string is appended directly to the list URL.
                String url = params[0] + params[1];
                Document doc = new HtmlSource(url).getDocument();

                //region Load last page

                Element elementPaging = doc.body().getElementsByClass("paging").first();
                // iPageCount only grows here, to the largest numeric page label; non-numeric
                // labels are skipped by isNumeric.
                if (elementPaging != null) {

                    Elements links = elementPaging.getElementsByClass("page");
                    for (Iterator<Element> pagingLink = links.iterator(); pagingLink.hasNext(); ) {
                        Element page = pagingLink.next();
                        String pageNumber = page.text();
                        if (StringUtil.isNumeric(pageNumber)) {
                            int iPageTemp = Integer.parseInt(pageNumber);
                            if (fragmentRef.get().iPageCount < iPageTemp) {
                                fragmentRef.get().iPageCount = iPageTemp;
                            }
                        }
                    }
                }
                //endregion

                Element elmManga = doc.getElementsByClass("list").first();

                // The first child of the list element is removed before rows are read; if the list
                // element is missing, the resulting exception reaches the outer catch.
                ArrayList<Element> listLImg = elmManga.children();
                listLImg.remove(0);
                for (Iterator<Element> img = listLImg.iterator(); img.hasNext(); ) {
                    Element imgMainPage = img.next();

                    // Only p rows are treated as manga entries.
                    if (imgMainPage.tagName().toLowerCase().equals("p")) {

                        // A row needs at least three spans, with the first carrying a data-tiptip
                        // attribute that names the element holding the cover image and full text.
                        if (imgMainPage.getElementsByTag("span").size() < 3 || imgMainPage.getElementsByTag("span").first().attr("data-tiptip").isEmpty())
                            continue;
                        String dataTipId = imgMainPage.getElementsByTag("span").first().attr("data-tiptip");
                        Element tiptipElm = doc.getElementById(dataTipId);
                        if (tiptipElm == null || tiptipElm.getElementsByTag("img").isEmpty() || imgMainPage.getElementsByTag("span").first().getElementsByTag("a").isEmpty())
                            continue;

                        Element elmThumb = tiptipElm.getElementsByTag("img").first();
                        Element elmName = imgMainPage.getElementsByTag("span").first().getElementsByTag("a").first();
                        // Chapter and views are the second and third spans. A row with fewer spans
                        // is skipped.
                        Element elmChapter = imgMainPage.getElementsByTag("span").get(1);
                        Element elmView = imgMainPage.getElementsByTag("span").get(2);

                        String name = elmName.text();
                        String linkManga = elmName.attr("href");
                        String mangaUrl = AppCore.resolveUrl(MangaSourceHelper.siteBaseUrl, linkManga);

                        // The alternative name is the tooltip text with the first occurrence of
                        // the title removed; Pattern.quote makes regex characters in the title
                        // match literally.
                        String sortName = tiptipElm.text()
                                .replaceFirst(Pattern.quote(name), "").trim();
                        String newChapter = AppCore.getString(2131886616) + ": " + elmChapter.text();
                        String thumb = elmThumb.attr("src");

                        String coverUrl = AppCore.resolveUrl(MangaSourceHelper.siteBaseUrl, thumb);
                        // Dots are stripped and the number is regrouped, so "1.234.567" becomes
                        // "1,234,567 views" under a locale with comma grouping; text that does not
                        // parse as a Long keeps its stripped form plus " views".
                        String newView = elmView.text().replace(".", "");
                        try {
                            DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
                            newView = decimalFormat.format(Long.valueOf(newView));
                            newView = newView + " views";
                        }
                        catch(Exception ex) {
                            newView += " views";
                        }
                        // The web id is the cover image's element id with the "tiptip-content-"
                        // prefix removed.
                        String idOnWeb = elmThumb.id().replaceAll("tiptip-content-", "");

                        // Blocked titles are excluded by exact name match.
                        if (!listBlock.contains(name)) {

                            MangaItem newItem = new MangaItem();
                            newItem.title = name;
                            newItem.url = mangaUrl;
                            newItem.otherName = sortName;
                            newItem.chapter = newChapter;
                            newItem.cover = coverUrl;
                            newItem.views = newView;
                            newItem.webId = idOnWeb;
                            newItem.favorite = listFavor.contains(name);

                            // A row is added only if its URL is not among the rows already shown
                            // or earlier rows of this page, so overlapping pages add no
                            // duplicates.
                            boolean itemFound = false;
                            for (MangaItem item : fragmentRef.get().arrManga) {
                                if (item.url.contentEquals(newItem.url)) {
                                    itemFound = true;
                                    break;
                                }
                            }
                            if (!itemFound) {
                                for (MangaItem item2 : listMangaItem) {
                                    if (item2.url.contentEquals(newItem.url)) {
                                        itemFound = true;
                                        break;
                                    }
                                }
                            }

                            if (!itemFound) {
                                listMangaItem.add(newItem);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                FragmentHome home = fragmentRef.get();
                // With nothing parsed, the page number steps back so the next scroll to the bottom
                // retries the same page; page 1 is never decremented.
                if (listMangaItem.isEmpty() && home != null && home.iPage > 1)
                    home.iPage--;
            }
            return listMangaItem;
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            try {
                // Errors while delivering the result, such as a fragment that has already been
                // collected, are printed instead of thrown.
                fragmentRef.get().showData(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
