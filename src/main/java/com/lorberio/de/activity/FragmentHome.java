/*
 * Shows a paged list of titles for the selected sort URL or a custom URL. onCreateView chooses the
 * URL and loads page 1; a scroll listener asks for the next page once the list reaches its bottom.
 * HomeLoadTask fetches each page through the API, or through ResultMerger when the API gives
 * nothing, and updates iPageCount to say whether another page may follow. showData appends each
 * page to arrManga and clears loadingMore, which keeps the scroll listener to one page request at
 * a time.
 */
package com.lorberio.de.activity;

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
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.de.adapter.MangaAdap;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.CloudSync6;
import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.ResultMerger;

public class FragmentHome extends Fragment {
    private ArrayList<MangaItem> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;


    /**
     * iPageCount is the highest page the scroll listener may request: a non-empty API page raises
     * it to iPage + 1, the fallback path first sets it to 100, and an empty page lowers it to
     * iPage.
     */
    private int iPageCount = 1;
    private int iPage = 1;
    /**
     * True while a page request is outstanding; the scroll listener starts nothing until showData
     * clears it.
     */
    private boolean loadingMore;

    private String strURL = "";
    /**
     * Copied into the adapter's showChapter in onCreateView.
     */
    private boolean isSortUpdated = false;
    private Activity mActivity;
    private HomeLoadTask loadDataAsync;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Section 1 is reported only when no custom URL, title or keyword is set.
        if (AppCore.customUrl.isEmpty() && AppCore.customTitle.isEmpty() && AppCore.customKeyword.isEmpty())
            ((Main) activity).onSectionAttached(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        //Drop queued load tasks
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();

        // Paging restarts at page 1 for each new view; loadingMore starts true so scrolling cannot
        // ask for page 2 before the first page is shown.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;
        mActivity = getActivity();
        // Falls back to the app's current activity when the fragment has none, since mActivity is
        // dereferenced for the adapter and preferences below.
        if (mActivity == null) mActivity = AppCore.getInstance().getCurrentActivity();

        mangaListView = view.findViewById(R.id.manga_list);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout toolTipLayout = view.findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list cannot move further down; a page
                // is requested only then, with no load running and iPageCount above iPage.
                // Example: iPage 3 and iPageCount 4 loads page 4 with strURL and "4".
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loadingMore) {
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

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mangaListView.setLayoutManager(linearLayoutManager);
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        SharedPreferences prefs = mActivity.getSharedPreferences("MangaDeutschInfo", 0);
        int srtPos = CloudSync6.sortIndex;
        String sort = prefs.getString("MANGA_SORT", CloudSync6.sortUrls[srtPos]);
        // The stored sort must be one of CloudSync6.sortUrls. Otherwise the default entry is used
        // for this load and saved.
        if (!AppCore.arrayContains(CloudSync6.sortUrls, sort)) {
            sort = CloudSync6.sortUrls[srtPos];
            prefs.edit().putString("MANGA_SORT", CloudSync6.sortUrls[srtPos]).apply();
        }
        strURL = sort;

        // A custom URL beginning with http replaces the sort URL for every page of this view.
        if (AppCore.customUrl.startsWith("http")) strURL = AppCore.customUrl;

        mangaAdapter.showChapter = isSortUpdated;

        // Task parameters are the URL and the page number as a string; the API path joins them
        // with ";".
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
        // Cancelling first keeps a pending page from being appended after the view's adapter is
        // released.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
    }

    private HomeLoadTask loadData() {
        // Records only the latest task, which onDestroyView and onDetach cancel.
        loadDataAsync = new HomeLoadTask(this);
        return loadDataAsync;
    }

    private void showData(List<MangaItem> chList) {
        // The adapter's isLoading flag is cleared on the last known page or when a page has 10
        // items or fewer: page 2 of 3 with 25 items leaves it set, while 8 items clear it. Items
        // are appended to earlier pages, not replacing them.
        if (iPage >= iPageCount || chList.size() <= 10) {
            mangaAdapter.isLoading = false;
        }
        loadingMore = false;
        if (!chList.isEmpty()) arrManga.addAll(chList);
        mangaAdapter.notifyDataSetChanged();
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

        private HomeLoadTask(FragmentHome fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            // Also set here so the first load from onCreateView blocks the scroll listener too.
            fragmentRef.get().loadingMore = true;
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            try {
                if (AppCore.useApi) {
                    // The joined params are URL-encoded and formatted into AppCore.apiUrlFormat
                    // with "MangaDeutsch" and the current page; fetchUrl is given 20000.
                    String url = AppCore.urlEncode(AppCore.join(";", params));
                    String result = AppCore.fetchUrl(String.format(AppCore.apiUrlFormat, "MangaDeutsch", url, fragmentRef.get().iPage), 20000);

                    if (result != null && !result.isEmpty()) {
                        List<MangaItem> items = MangaParser.parseList(result);
                        // A non-empty page allows one more (page 3 sets iPageCount to 4), while an
                        // empty page stops paging; a null or empty response falls through to the
                        // fallback.
                        if (items.size() > 0) {
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        } else fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        return items;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Reached when the API is off, threw, or returned nothing; the page limit is opened to
            // 100 before ResultMerger builds the page from params and the rows already shown.
            fragmentRef.get().iPageCount = 100;

            // Fall back to loading the page directly
            List<MangaItem> items = ResultMerger.merge(params, fragmentRef.get().arrManga);
            // An empty fallback page ends paging at the current page.
            if (items.size() == 0) {
                fragmentRef.get().iPageCount = fragmentRef.get().iPage;
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<MangaItem> chList) {
            // Any exception while showing, including one from a collected fragment, is printed and
            // the page is dropped.
            try {
                fragmentRef.get().showData(chList);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
