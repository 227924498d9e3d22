/*
 * Shows a paged list of manga for a sort or list URL, loading one page at a time as the user
 * scrolls to the bottom. LoadHomeTask fetches a page from the API when AppCore.useApi is set and
 * parses it with MangaParser, or otherwise falls back to ResultMerger.merge. The fragment and its
 * task share iPage, iPageCount and loadingMore: the task sets iPageCount to decide whether another
 * page may exist, and the scroll listener starts the next page only when iPageCount is greater
 * than iPage and no load is running. showData appends each page to arrManga, the list the adapter
 * was built with.
 */
package com.lorberio.es.activity;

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
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.es.R;
import com.lorberio.es.adapter.MangaAdap;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.ResultMerger;
import app.util.RecyclerHelper;
import util.SourceConfig;
import app.util.MangaParser;

public class FragmentHome extends Fragment {

    /**
     * Page currently loaded or being loaded; it starts at 1 and the scroll listener raises it by
     * one for each further page.
     */
    private int iPage = 1;
    /**
     * Source URL passed as the first parameter of every load: the saved sort URL, or
     * AppCore.listUrl when that starts with "http".
     */
    private String strURL = "";

    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private ArrayList<MangaItem> arrManga;
    private boolean isSortUpdated = false;

    /**
     * True from the start of a load until showData runs; it keeps the scroll listener from
     * starting overlapping page loads.
     */
    private boolean loadingMore;

    // track and control the lazy loading
    private int iPageCount = 1;
    private Activity mActivity;

    private LoadHomeTask loadDataAsync;


    private static class LoadHomeTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<FragmentHome> fragmentRef;

        private LoadHomeTask(final FragmentHome fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            // Also set here, so a load that does not come from the scroll listener still blocks
            // further scroll-triggered loads.
            fragmentRef.get().loadingMore = true;
        }

        @Override
        protected List<MangaItem> doInBackground(final String... params) {
            try {
                // retrieve data from the server
                if (AppCore.useApi) {
                    // Asks the API for page iPage with the parameters joined by ";" and
                    // URL-encoded; 20000 is passed as fetchUrl's second argument.
                    final String serverResponse = AppCore.fetchUrl(String.format(AppCore.apiUrlFormat, "MangaSpanish", AppCore.urlEncode(AppCore.join(";", params)), fragmentRef.get().iPage), 20000);

                    if ((serverResponse != null) && !serverResponse.isEmpty()) {
                        // parse it
                        List<MangaItem> resultList = MangaParser.parseList(serverResponse);

                        // A non-empty page allows one more: with iPage 2 and 20 items, iPageCount
                        // becomes 3, while an empty page leaves it at 2 and stops paging.
                        if (resultList.size() > 0) {
                            fragmentRef.get().iPageCount = (fragmentRef.get().iPage + 1);
                        } else {
                            fragmentRef.get().iPageCount = (fragmentRef.get().iPage);
                        }

                        return resultList;
                    }
                }
            } catch (final Throwable ex) {
                ex.printStackTrace();
            }

            // Reached when the API is off, gives an empty response or throws. Paging may then
            // continue up to page 100 unless the merged result is empty, which stops it at the
            // current page.
            fragmentRef.get().iPageCount = 100;
            final List<MangaItem> arrListManga = ResultMerger.merge(params, fragmentRef.get().arrManga);

            if (arrListManga.size() == 0) {
                fragmentRef.get().iPageCount = fragmentRef.get().iPage;
            }

            return arrListManga;

        }

        @Override
        protected void onPostExecute(final List<MangaItem> result) {
            try {
                // A null fragment or a failure inside showData is caught and logged here instead
                // of crashing the UI thread.
                fragmentRef.get().showData(result);
            } catch (final Throwable ex) {
                ex.printStackTrace();
            }
        }
    }


    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Reports section 1 to the host only when no list URL, filter or keyword is set in
        // AppCore.
        if (AppCore.listUrl.isEmpty() && AppCore.listFilter.isEmpty() && AppCore.listKeyword.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
        iPage = 1;
        iPageCount = 1;
        // Set before the first load so the scroll listener cannot request another page before page
        // 1 arrives.
        loadingMore = true;

        mActivity = getActivity();

        if (mActivity == null) {
            // Falls back to AppCore's current activity when getActivity() returns null, because
            // the adapter and the preferences need one.
            mActivity = AppCore.getInstance().getCurrentActivity();
        }

        mangaListView = rootView.findViewById(R.id.lstManga);
        arrManga = new ArrayList<>();

        final ToolTipRelativeLayout toolTip = rootView.findViewById(R.id.anchor_layout);

        mangaAdapter = new MangaAdap(mActivity, this.arrManga, -1, toolTip);
        // handle lazy loading
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                // canScrollVertically(1) being false means the list is at its bottom edge.
                if (!recyclerView.canScrollVertically(1) && !loadingMore) {
                    // check if there are more data
                    if (iPageCount > iPage) {
                        // load more data
                        loadingMore = true;
                        iPage++;
                        // Passes strURL and the new page number as the task parameters.
                        loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));

                    }
                }
            }
        });


        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));


        final SharedPreferences pref = mActivity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
        strURL = pref.getString("MANGA_SORT", SourceConfig.sortUrls[SourceConfig.defaultSortIndex]);

        // A stored sort URL that is not in sortUrls is replaced by the default entry for this load,
        // and the default entry is saved for later loads.
        if (!AppCore.arrayContains(SourceConfig.sortUrls, strURL)) {
            strURL = SourceConfig.sortUrls[SourceConfig.defaultSortIndex];
            pref.edit().putString("MANGA_SORT", SourceConfig.sortUrls[SourceConfig.defaultSortIndex]).apply();
        }

        // A list URL from AppCore overrides the sort URL for this screen only; it is not saved to
        // the preferences.
        if (AppCore.listUrl.startsWith("http")) {
            strURL = AppCore.listUrl;
        }

        loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
        return rootView;
    }

    @Override
    public void onDestroy() {
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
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

    private LoadHomeTask loadData() {
        // The previous task is not cancelled; loadingMore is what keeps the scroll listener from
        // starting overlapping loads.
        loadDataAsync = new LoadHomeTask(this);
        return loadDataAsync;
    }

    public static FragmentHome newInstance() {
        return new FragmentHome();
    }

    @Override
    public void onResume() {
        
        super.onResume();
    }

    private void showData(final List<MangaItem> result) {
        // isLoading stays unchanged only when more pages may follow and the page had more than 10
        // items; otherwise it is cleared.
        if ((iPage < iPageCount) && (result.size() > 10)) {
        } else {
            mangaAdapter.isLoading = false;
        }

        // Reopens scroll-triggered loading for the next page.
        loadingMore = false;

        if (!result.isEmpty()) {
            // append the new data to the existing list
            arrManga.addAll(result);
        }

        // notify the adapter that data has been updated
        mangaAdapter.notifyDataSetChanged();
    }
}
