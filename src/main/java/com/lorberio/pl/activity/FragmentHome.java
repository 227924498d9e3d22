/*
 * Shows a paged list of recently updated manga that grows as the user scrolls. onCreateView starts
 * a HomeLoadTask for page 1. The scroll listener and showData each request the next page,
 * coordinated through iPage, iPageCount and the loadingMore flag. HomeLoadTask first tries
 * AppCore's API when useApi is on. Otherwise it either takes the scraper's full list as a single
 * page or reads 50 chapters per page from the chapter API, dropping blocked titles, marking
 * favorites and skipping URLs already listed. The task sets iPageCount, and on some errors iPage,
 * from its background thread; onPostExecute then appends the results through showData.
 */
package com.lorberio.pl.activity;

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
import com.lorberio.MyApplication;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.module.MangaItem;
import com.lorberio.pl.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.MangaParser;
import app.util.MangaScraper;
import app.util.RecyclerHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple Fragment subclass.
 */
public class FragmentHome extends Fragment {

    private MangaAdap mangaAdapter; //ADAPTER CHO DANH SACH
    private RecyclerView mangaListView; //DANH SACH
    private Activity mActivity; //Luu tru Activity cha
    private ArrayList<MangaItem> arrManga; //ARRAYLIST DANH SACH
    /**
     * One-based number of the page most recently requested.
     */
    private int iPage = 1; //TRANG HIEN TAI
    /**
     * The task sets it to iPage + 1 while pages return data, so paging continues until a page
     * comes back empty.
     */
    private int iPageCount = 1; //TONG TRANG
    /**
     * Keeps the scroll listener from starting a second load while one is pending; set before each
     * load and cleared in showData.
     */
    private boolean loadingMore; //CHECK DOWNLOADING MORE
    /**
     * Only the latest task is kept; loadData does not cancel the earlier one.
     */
    private HomeLoadTask loadDataAsync;
    /**
     * Passed to the task as its first parameter, with the page number as the second.
     */
    private String strURL = ""; //URL WEB

    /**
     * Hien thi ket qua len view
     */
    private void showData(List<MangaItem> result) {
        //THONG BAO DA HET DU LIEU
        if (iPage >= iPageCount)
            mangaAdapter.isLoading = false;
        // Cleared so the scroll listener may request the next page.
        loadingMore = false;
        //THEM DU LIEU
        if (!result.isEmpty())
            arrManga.addAll(result);
        mangaAdapter.notifyDataSetChanged();
        //LOAD THEM DU LIEU
        if (arrManga.size() <= 10)
            if (iPage < iPageCount) {
                // Fills short lists without waiting for a scroll: if page 1 yields 4 items after
                // filtering and more pages remain, page 2 loads at once, and this repeats until
                // the list exceeds 10 items or iPage reaches iPageCount.
                loadingMore = true;
                iPage++;
                loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
            }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reports section 1 to Main only when no tag, source or query filter is active.
        if (AppCore.tagFilter.isEmpty() && AppCore.filterSource.isEmpty() && AppCore.filterQuery.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //add content
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        //NOT SHOW OLD QUERIES
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
        //SET DEFAULT
        iPage = 1;
        iPageCount = 1;
        // Stays true until the first page arrives, so scrolling cannot start a parallel load
        // meanwhile.
        loadingMore = true;
        mActivity = getActivity();
        // Falls back to AppCore's current activity when the fragment has none yet.
        if (mActivity == null)
            mActivity = AppCore.getInstance().getCurrentActivity();
        mangaListView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        arrManga = new ArrayList<>();
        ToolTipRelativeLayout rlTool = (ToolTipRelativeLayout) rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);
        //set adapter
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, rlTool);
        // On any scroll state change, loads the next page if the list cannot scroll further down,
        // no load is pending, and iPageCount says more pages exist.
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (!recyclerView.canScrollVertically(1))
                    if (!loadingMore)
                        if (iPageCount > iPage) {
                            loadingMore = true;
                            iPage++;
                            loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                        }
            }
        });
        RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // The first load below starts right away with page 1.
        strURL = "https://mangadex.org/titles/latest?page=";
        //FIRST LOAD DATA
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
        // Cancelled before the adapter is released so a late result is not applied afterwards.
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

    /**
     * Returns an unstarted task; callers pass the base URL and the page number as strings to
     * executeOnExecutor.
     */
    private HomeLoadTask loadData() {
        loadDataAsync = new HomeLoadTask(this);
        return loadDataAsync;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FragmentHome.
     */
    public static FragmentHome newInstance() {
        FragmentHome fragment = new FragmentHome();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * LOAD DATA FROM WEB
     */
    private static class HomeLoadTask extends AsyncTask<String, Void, List<MangaItem>> {

        private WeakReference<FragmentHome> fragmentRef;

        private HomeLoadTask(FragmentHome fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so the flag is already set when
            // the scroll listener next checks it.
            fragmentRef.get().loadingMore = true;
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            try {
                if (AppCore.useApi) {
                    // The task parameters are joined with ";", URL-encoded and formatted into
                    // AppCore.apiUrlFormat along with the current page.
                    String pars = AppCore.join(";", params);
                    String src = AppCore.urlEncode(pars);
                    String url = String.format(AppCore.apiUrlFormat, "MangaPolish", src, Integer.valueOf(fragmentRef.get().iPage));
                    String doc = AppCore.fetchUrl(url, 20000);
                    if (doc != null && !doc.isEmpty()) {
                        List<MangaItem> newManga = MangaParser.parseList(doc);
                        // A non-empty page allows one more page and an empty one ends paging. A
                        // null or empty response, or an exception, falls through to the local path
                        // below.
                        if (newManga.size() > 0)
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        else
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        return newManga;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            List<MangaItem> arr = new ArrayList<>();
            List<String> favoriteList = AppCore.getInstance().getStorage().getList("FAVORITES");
            List<String> blackList = AppCore.getInstance().getStorage().getList("BLOCK");
            SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
            // Defaults to the second sort key when nothing is saved.
            String sort = preferences.getString("MANGA_SORT", MangaScraper.sortKeys[1]);
            try {
                // With the first sort key and no tag filter, the scraper's whole list is shown as
                // one page, so iPageCount is fixed at 1.
                if (sort.equalsIgnoreCase(MangaScraper.sortKeys[0]) && AppCore.tagFilter.isEmpty()) {
                    List<MangaItem> mangaList = MangaScraper.getInstance().getMangaList();
                    fragmentRef.get().iPageCount = 1;
                    for (MangaItem a : mangaList) {
                        if (blackList.contains(a.title))
                            continue;
                        a.favorite = favoriteList.contains(a.title);
                        arr.add(a);
                    }
                } else {
                    // Requests 50 Polish chapters newest first, with the related manga included;
                    // the offset is (iPage - 1) * 50, so page 3 starts at 100. Several chapters
                    // can belong to one manga, which is why duplicates are filtered below.
                    String newUrl = String.format(Locale.US, "https://api.mangadex.org/chapter?limit=%d&offset=%d&translatedLanguage[]=pl&includes[]=manga&order[createdAt]=desc",
                            Integer.valueOf(50), Integer.valueOf((fragmentRef.get().iPage - 1) * 50));
                    String mangadex_page = new HtmlSource(newUrl).getContent(false);
                    // Replaces each "chapter" type value followed by a flat attributes object with
                    // just "chapter", removing the chapter attributes before the JSON is parsed.
                    mangadex_page = mangadex_page.replaceAll("\"chapter\",\"attributes\":\\{[^\\{]*\\}", "\"chapter\"");
                    JSONObject manga;

                    JSONArray chapters = new JSONObject(mangadex_page).getJSONArray("data");
                    for (int i = 0; i < chapters.length(); i++) {
                        JSONArray relationships = chapters.getJSONObject(i).getJSONArray("relationships");
                        //find the relationship entry of type manga
                        manga = relationships.optJSONObject(1);
                        for (int j = 0; j < relationships.length(); j++)
                        {
                            manga = relationships.getJSONObject(j);
                            if (manga.optString("type").equalsIgnoreCase("manga"))
                                break;
                        }
                        JSONObject attributes = manga.getJSONObject("attributes");

                        //get tag informations about MangaDex
                        if (!AppCore.tagFilter.isEmpty()) {
                            JSONArray list_tag = attributes.getJSONArray("tags");
                            boolean isCheck = false;
                            for (int k = 0; k < list_tag.length(); k++) {
                                JSONObject tag = list_tag.getJSONObject(k);
                                if (tag.optString("id").equalsIgnoreCase(AppCore.tagFilter)) {
                                    isCheck = true;
                                    break;
                                }
                            }
                            if (!isCheck) {
                                continue;
                            }
                        }

                        String link = manga.optString("id");
                        // Uses the English title; optString gives "" when it is absent.
                        String title = attributes.getJSONObject("title").optString("en");
                        String mangaUrl = String.format("https://mangadex.org/title/%s", link);

                        //datas title
                        if (blackList.contains(title))
                            continue;
                        MangaItem newManga = new MangaItem();
                        newManga.title = title;
                        newManga.url = mangaUrl;
                        newManga.favorite = favoriteList.contains(title);

                        //CHECK CONDITION
                        boolean isCheck = false;
                        // Skips a manga whose URL is already shown from earlier pages or already
                        // added from this page.
                        for (MangaItem a : fragmentRef.get().arrManga) {
                            if (a.url.contentEquals(newManga.url)) {
                                isCheck = true;
                                break;
                            }
                        }
                        if (!isCheck)
                            for (MangaItem a : arr)
                                if (a.url.contentEquals(newManga.url)) {
                                    isCheck = true;
                                    break;
                                }
                        if (!isCheck)
                            arr.add(newManga);
                    }
                    // Any chapters returned allow another page, even if all were filtered out. If
                    // page 3 is empty, iPageCount stays 3 from the previous load and showData
                    // stops paging.
                    if (chapters.length() > 0)
                        fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                }
            } catch (Throwable e) {
                // When nothing was gathered past page 1, iPage steps back so the same page is
                // requested again; partial results are still returned.
                e.printStackTrace();
                FragmentHome home = fragmentRef.get();
                if (arr.isEmpty() && home != null && home.iPage > 1)
                    home.iPage--;
            }
            return arr;
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            try {
                // Errors raised while showing results are printed and do not propagate.
                fragmentRef.get().showData(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
