/*
 * Shows a paged catalogue list that loads more pages as the user scrolls to the bottom.
 * onCreateView builds the listing URL from AppCore.tagId and a checked sort preference, then
 * starts HomeLoadTask. The scroll listener starts a task for the next page while loadingMore is
 * false and iPage is below iPageCount. Each task tries the configured API first, falls back to
 * fetching JSON directly, drops blocked and already shown titles, and updates iPageCount on the
 * fragment through a weak reference. showData appends the results to arrManga, the adapter's
 * backing list, and clears loadingMore so the next page can be requested.
 */
package com.lorberio.zh.activity;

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
import com.lorberio.MyApplication;
import com.lorberio.R;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.module.MangaItem;
import com.lorberio.zh.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.CloudSync5;
import app.util.MangaParser;
import app.util.RecyclerHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class FragmentHome extends Fragment
{
    /**
     * Keeps page loads from overlapping: set in onCreateView and onPreExecute, cleared in
     * showData.
     */
    private boolean loadingMore;
    /**
     * The activity handed to the adapter and RecyclerHelper, with a fallback when getActivity() is
     * null.
     */
    private Activity mActivity;
    private MangaAdap mangaAdapter;
    /**
     * The adapter's own list; pages are appended to it in place.
     */
    private ArrayList<MangaItem> arrManga;
    private RecyclerView mangaListView;
    private HomeLoadTask loadDataAsync;


    /**
     * iPage is the page last requested, and iPageCount is the bound the scroll listener compares
     * it with; the load task rewrites iPageCount.
     */
    private int iPageCount = 1, iPage = 1;
    /**
     * Listing URL ending just before the page index; each load appends params[1], the page number.
     */
    private String strURL = "";


    private void showData(List<MangaItem> mangaList)
    {
        // Clears the adapter's isLoading flag once the last page is reached or a page brings 10 or
        // fewer items. For example, page 1 with iPageCount 5 and 40 new items leaves the flag as
        // it was.
        if (iPage >= iPageCount || mangaList.size() <= 10)
            mangaAdapter.isLoading = false;

        loadingMore = false;
        // Appends rather than replaces, so pages build up in arrManga.
        if (!mangaList.isEmpty())
            arrManga.addAll(mangaList);

        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Reports section 1 only when no tag is selected, meaning the tag is empty or "0". The
        // cast requires the host to be Main.
        if(AppCore.tagId.isEmpty() || AppCore.tagId.equalsIgnoreCase("0"))
            ((Main)activity).onSectionAttached(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        ((ThreadPoolExecutor)AppCore.executor).getQueue().clear();
        // Resets paging so a recreated view starts again at page 1; loadingMore stays true until
        // the first result arrives.
        iPage = 1;
        iPageCount = 1;
        loadingMore = true;

        mActivity = getActivity();
        // Uses AppCore's current activity when the fragment has none yet.
        if (mActivity == null)
            mActivity = AppCore.getInstance().getCurrentActivity();

        mangaListView =  rootView.findViewById(R.id.recyclerViewContainer);

        arrManga = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(R.id.activity_main);
        mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);

        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                // canScrollVertically(1) is false once the list cannot move further down. For
                // example, with iPage 1, iPageCount 3 and no load running, reaching the bottom
                // raises iPage to 2 and fetches page 2.
                if (!recyclerView.canScrollVertically(1))
                {
                    if (loadingMore == false && iPageCount > iPage)
                    {
                        loadingMore = true;
                        iPage++;
                        loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
                    }
                }
            }
        });

        RecyclerHelper.attachAdapter(mActivity,mangaListView,mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // A stored sort value missing from CloudSync5.sortValues is replaced by the first entry
        // and written back, so the URL always carries a value from that array.
        SharedPreferences pre = MyApplication.getContext().getSharedPreferences("MangaChineseInfo", 0);
        String mangaSort = pre.getString("MANGA_SORT", CloudSync5.sortValues[0]);
        if(!AppCore.arrayContains(CloudSync5.sortValues, mangaSort))
        {
            mangaSort = CloudSync5.sortValues[0];
            pre.edit().putString("MANGA_SORT", CloudSync5.sortValues[0]).apply();
        }

        // The tag and sort are fixed into the URL here, so a change to either only applies in a
        // newly created view.
        strURL = String.format("http://en.dm5.com/dm5.ashx?tagid=%s&areaid=0&sort=%s&status=0&usergroup=0&pay=-1&char=&action=getclasscomics&pagesize=100&pageindex=", AppCore.tagId, mangaSort);
        loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));


        return rootView;
    }

    @Override
    public void onDestroy()
    {
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        // Cancels the in-flight load so it does not deliver into a view that is gone.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroyView();
    }

    private HomeLoadTask loadData()
    {
        // Does not cancel the previous task; repeated scroll loads are held off by loadingMore
        // instead.
        loadDataAsync = new HomeLoadTask(this);
        return loadDataAsync;
    }

    public static FragmentHome newInstance()
    {
        FragmentHome fragment = new FragmentHome();
        return fragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private static class HomeLoadTask extends AsyncTask<String, Void, List<MangaItem>>
    {

        private WeakReference<FragmentHome> fragmentRef;
        private HomeLoadTask(FragmentHome home)
        {
            fragmentRef = new WeakReference<>(home);
        }
        @Override
        protected void onPreExecute()
        {
            // Marks a load as running before the background work starts; the fragment must still
            // be reachable here.
            fragmentRef.get().loadingMore = true;
        }

        @Override
        protected List<MangaItem> doInBackground(String... params)
        {
            try
            {
                if(AppCore.useApi)
                {
                    // The URL and page are joined with ";", URL-encoded and placed into
                    // AppCore.apiUrlFormat together with the source name and iPage. The value
                    // 20000 is passed to fetchUrl as its timeout.
                    String ba = AppCore.urlEncode( AppCore.join(";", params));
                    String url = String.format(AppCore.apiUrlFormat, "MangaChinese", ba, fragmentRef.get().iPage);
                    String content = AppCore.fetchUrl(url, 20000);

                    // Null or empty content, like any exception, falls through to the direct
                    // request below.
                    if(content != null && !content.isEmpty())
                    {
                        List<MangaItem> mangaTemp = MangaParser.parseList(content);
                        // A non-empty page sets iPageCount one past iPage so that one more page
                        // can be requested, while an empty page sets them equal and stops scroll
                        // loads. For example, iPage 2 with results gives iPageCount 3.
                        if(mangaTemp.size() > 0)
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
                        else
                            fragmentRef.get().iPageCount = fragmentRef.get().iPage;
                        return mangaTemp;
                    }
                }

            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }

            List<MangaItem> mangaTemp = new ArrayList<>();
            ArrayList<String> faves = AppCore.getInstance().getStorage().getList("FAVORITES");
            ArrayList<String> blockList = AppCore.getInstance().getStorage().getList("BLOCK");

            try
            {

                // Requests the listing with params[1] appended as the page index.
                // ignoreContentType lets Jsoup accept a JSON response, and the body text is parsed
                // as JSON.
                String json = Jsoup.connect(params[0] + params[1])
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36")
                        .ignoreContentType(true)
                        .get()
                        .body().text();

                JSONObject response = new JSONObject(json);

                // The response's Count replaces iPageCount, which the scroll listener compares
                // against iPage.
                fragmentRef.get().iPageCount =response.getInt("Count");
                JSONArray updateComicItems = response.getJSONArray("UpdateComicItems");

                for (int i = 0; i < updateComicItems.length(); i++)
                {
                    JSONObject series = (JSONObject) updateComicItems.get(i);
                    // getString and getInt throw when a field is missing, which ends the loop; the
                    // catch below then returns the items collected so far.
                    String title = series.getString("Title");
                    String url = AppCore.resolveUrl("http://en.dm5.com",series.getString("UrlKey"));
                    String lastTitle = series.getString("ShowLastPartName");
                    String lastUrl = AppCore.resolveUrl("http://en.dm5.com",series.getString("LastPartUrl"));
                    String cover = series.getString("ShowConver");
                    String desc = series.getString("Content");
                    String status = String.valueOf(series.getInt("Star"));  // 更新状态
                    String lastUpdated = series.getString("LastUpdateTime");


                    String hits = series.getString("ShowReads");
                    JSONArray authors = series.getJSONArray("Author");
                    // Joins the author names with spaces and strips the JSON quote characters.
                    String author=authors.join(" ").replaceAll("\"","");
                    // A Star value of 0 gives the serial label and any other value gives the end
                    // label; the raw number is also kept as the rating text.
                    String statusText = series.getInt("Star") == 0 ? AppCore.getString(R.string.action_serial) : AppCore.getString(R.string.action_end)  ;

                    // 避免与阻止列表交叉
                    if (blockList.contains(title))
                        continue;

                    MangaItem newItem = new MangaItem();
                    newItem.title = title;
                    newItem.url = url;
                    newItem.description = desc;
                    newItem.lastUpdate = lastUpdated;
                    newItem.views = hits;
                    newItem.lastChapter = lastTitle;
                    newItem.lastChapterLink = lastUrl;
                    newItem.cover = cover;
                    newItem.rating = status;
                    newItem.author = author;
                    newItem.status = statusText;
                    // Favorite status is an exact title match against the stored favorites.
                    newItem.favorite = faves.contains(title);

                    boolean notInList = true;

                    // Skips URLs already shown in arrManga and then URLs already taken from this
                    // response, so each URL appears once across all loaded pages.
                    for (MangaItem ori : fragmentRef.get().arrManga)
                    {
                        if (ori.url.contentEquals(newItem.url))
                        {
                            notInList = false;
                            break;
                        }
                    }
                    if (notInList)
                    {
                        boolean ext = false;
                        for (MangaItem item : mangaTemp)
                        {
                            if (item.url.contentEquals(newItem.url))
                            {
                                ext = true;
                                break;
                            }
                        }

                        if (!ext)
                        {
                            mangaTemp.add(newItem);
                        }
                    }
                }
            }
            catch (Throwable ex)
            {
                // A failure mid-page returns the items parsed so far and steps the page back so it
                // is requested again on the next scroll.
                ex.printStackTrace();
                FragmentHome home = fragmentRef.get();
                if (home != null && home.iPage > 1)
                    home.iPage--;
            }

            return mangaTemp;
        }

        @Override
        protected void onPostExecute(List<MangaItem> data)
        {
            try
            {
                // If the fragment has been collected, get() returns null; the exception is caught
                // and printed, and the page is dropped.
                fragmentRef.get().showData(data);
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }
        }
    }

}
