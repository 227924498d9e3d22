/*
 * Lists the entries stored under the "DOWNLOAD" key, optionally only those with updates, and lets
 * the user delete selected entries along with their saved data and files. Loading runs in
 * LoadDownloadTask on AppCore.executor: doInBackground builds and sorts the list, and
 * onPostExecute passes it to showData, which refills arrManga, the list the adapter shares.
 * loadData cancels any earlier task and returns a new one that the caller must execute.
 * onCreateView clears tasks still queued on that shared executor, and the cast there requires it
 * to be a ThreadPoolExecutor.
 */
package com.lorberio.pl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.MyApplication;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.module.MangaItem;
import com.lorberio.pl.adapter.DownloadAdap;

import app.util.MangaParser;
import app.util.RecyclerHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment
{
    /**
     * The same list instance is given to the adapter, so it is always refilled in place and never
     * reassigned.
     */
    private ArrayList<MangaItem>    arrManga;
    private DownloadAdap            downloadAdapter;
    private RecyclerView            mangaListView;
    /**
     * Most recent load task; it is cancelled when a new load starts and on detach.
     */
    private LoadDownloadTask loadDataAsync;
    /**
     * Read by the background task when it runs, so a toggle only affects loads started afterwards.
     */
    private boolean isShowUpdateOnly = false;

    /**
     * Static and holding only a weak reference, so a running task does not keep a destroyed
     * fragment in memory.
     */
    private static class LoadDownloadTask extends AsyncTask<String, Void, ArrayList<MangaItem>>
    {
        private WeakReference<FragmentDownload> fragmentRef;

        private LoadDownloadTask(FragmentDownload context)
        {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... arg)
        {
            // Returned even after a failure partway through, so any entries gathered before the
            // failure are still shown.
            ArrayList<MangaItem> arrManga = new ArrayList<>();

            try
            {
                ArrayList<String> arrUrl = AppCore.getInstance().getStorage().getList("DOWNLOAD");

                for (String url : arrUrl)
                {
                    // Stored strings longer than 150 characters are skipped and never listed.
                    if(url.length() > 150)
                        continue;

                    MangaItem item = new MangaItem();
                    // The stored string becomes the title, which later serves as a preferences key
                    // for the sort date and as part of the file path when deleting.
                    item.title = url;
                    if(fragmentRef.get().isShowUpdateOnly)
                    {
                        // In update-only mode each entry is checked with hasUpdate, one call per
                        // stored string.
                        if(MangaParser.hasUpdate(url))
                            arrManga.add(item);
                    }
                    else arrManga.add(item);
                }

                SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
                // The default of 3 matches no case, so the list keeps storage order. 1 sorts by
                // title and 2 sorts newest first by a stored time.
                int otherSortType = prefs.getInt("OTHER_SORT", 3);
                switch (otherSortType) {
                    case 1:
                        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                        Collections.sort(arrManga, (manga1, manga2) -> compareByName(manga1, manga2));
                        break;
                    case 2:
                        // Taken once per sort, so every entry without a valid time gets the same
                        // value and those entries compare equal to each other.
                        final Date now = new Date();
                        Collections.sort(arrManga, new Comparator<MangaItem>() {
                            @Override
                            public int compare(MangaItem manga1, MangaItem manga2) {
                                // Times are stored under each title in the pattern "dd/MM/yy,
                                // HH:mm". A new parser is made for each comparison.
                                String format = "dd/MM/yy, HH:mm";
                                SimpleDateFormat sdf = new SimpleDateFormat(format);
                                String dateStr1 = prefs.getString(manga1.title, "");
                                String dateStr2 = prefs.getString(manga2.title, "");
                                Date date1 = null, date2 = null;
                                try {
                                    date1 = sdf.parse(dateStr1);
                                } catch (ParseException e) {
                                    // A missing key yields "", which fails to parse, so entries
                                    // with no stored time count as the present moment and sort at
                                    // the top.
                                    date1 = now;
                                    e.printStackTrace();
                                }
                                try {
                                    date2 = sdf.parse(dateStr2);
                                } catch (ParseException e) {
                                    date2 = now;
                                    e.printStackTrace();
                                }
                                if (date2 != null && date1 != null)
                                    return date2.compareTo(date1);
                                return 0;
                            }
                        });
                        break;
                }
            }
            catch (Throwable e)
            {
                // Any failure, including the fragment no longer being reachable, ends the scan
                // early instead of crashing the task.
                e.printStackTrace();
            }
            return arrManga;
        }

        private static int compareByName(MangaItem m1, MangaItem m2) {
            String name1 = m1.title;
            String name2 = m2.title;
            return name1.compareTo(name2);
        }


        @Override
        protected void onPostExecute(ArrayList<MangaItem> result)
        {
            FragmentDownload fragment = fragmentRef.get();
            // Skips the update when the fragment has been collected.
            if (fragment != null)
                fragment.showData(result);
        }
    }

    /**
     * Replaces the shared list's contents and clears the adapter's loading flag before redrawing.
     */
    private void showData(ArrayList<MangaItem> result)
    {
        arrManga.clear();
        arrManga.addAll(result);

        downloadAdapter.isLoading = false;
        downloadAdapter.notifyDataSetChanged();
    }

    private void showUpdateOnly()
    {
        // Emptying the list first means the old, differently filtered entries are not shown while
        // the new load runs.
        arrManga.clear();
        downloadAdapter.cleanData();
        downloadAdapter.notifyDataSetChanged();

        loadData().executeOnExecutor(AppCore.executor);
    }

    public FragmentDownload()
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        // Reports section number 4 to the host activity.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(2131624072, container,false);
        setHasOptionsMenu(true);

        ((ThreadPoolExecutor)AppCore.executor).getQueue().clear();

        mangaListView = rootView.findViewById(2131428020);
        arrManga = new ArrayList<MangaItem>();
        // Edit mode starts off; the menu switches it on and off.
        downloadAdapter = new DownloadAdap(getActivity(), arrManga, -1);
        downloadAdapter.editMode = false;
        RecyclerHelper.attachAdapter(getActivity(), mangaListView, downloadAdapter);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mangaListView.setLayoutManager(mLayoutManager);
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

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
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // A cancelled task runs onCancelled instead of onPostExecute, so showData is not called
        // after detach.
        if (this.loadDataAsync != null)
            loadDataAsync.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Toggles the update-only filter. The icon is fully opaque (255) when the filter is on and
        // dimmed (100) when it is off. onPrepareOptionsMenu restores the same alpha when the menu
        // is rebuilt.
        if (itemId == 2131427419)
        {
            isShowUpdateOnly = !isShowUpdateOnly;
            if(isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);
            showUpdateOnly();
        }

        if (itemId == 2131427404)
        {
            downloadAdapter.editMode = true;
        }

        if (itemId == 2131427398)
        {
            downloadAdapter.editMode = false;
        }

        // Deletes every entry selected in editList, then stores the list, marks the data as
        // changed, leaves edit mode and reloads.
        if (itemId == 2131427416)
        {
            // Read once, changed in the loop and written back once after it.
            ArrayList<String> arr = AppCore.getInstance().getStorage(getActivity()).getList("DOWNLOAD");

            for (String url : downloadAdapter.editList)
            {
                AppCore.getInstance().removeDownload(url);

                // When no saved data loads, only the folder and list cleanup run. Otherwise
                // chapter counts and pages are reset and lastChapter is emptied before saving.
                MangaItem currentManga = MangaParser.load(url);
                if (currentManga != null)
                {
                    currentManga.updated = false;
                    for (MangaItem.MangaChapter chapter : currentManga.chapters)
                    {
                        chapter.downloadedPages = 0;
                        chapter.totalPages = 0;

                        chapter.pages.clear();
                    }
                    currentManga.lastChapter = "";

                    MangaParser.save(currentManga);
                }

                // Strip characters that are not allowed in the folder path
                String path = (AppCore.downloadDir + "/" + url).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                // The whole path is filtered, including downloadDir. For example, a stored "Two
                // Words!" ends the path in "/TwoWords", because the space and the "!" are removed.
                File file = new File(path);

                try
                {
                    // cleanDirectory empties the folder but keeps it. A missing folder or any
                    // other failure is logged so that the remaining selected entries are still
                    // processed.
                    FileUtils.cleanDirectory(file);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }

                // List.remove(Object) removes only the first matching entry.
                arr.remove(url);
            }

            AppCore.getInstance().getStorage(getActivity()).putList("DOWNLOAD", arr);
            AppCore.getInstance().setDataChanged(getContext(), true);
            downloadAdapter.editMode = false;


            loadData().executeOnExecutor(AppCore.executor);
        }

        // Runs on every menu selection, so edit-mode changes are redrawn.
        downloadAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Restores the filter icon's alpha whenever the menu is prepared, because a rebuilt menu
        // would otherwise lose it.
        MenuItem item = menu.findItem(2131427419);
        if(item!= null)
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        // Reloads only when the list is empty; otherwise it just redraws the existing entries.
        if(arrManga.size() == 0)
            loadData().executeOnExecutor(AppCore.executor);
        else
            downloadAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private LoadDownloadTask loadData()
    {
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
        loadDataAsync = new LoadDownloadTask(this);
        return loadDataAsync;
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static FragmentDownload newInstance()
    {
        return new FragmentDownload();
    }

    public void refreshData()
    {
        // Public entry point that restarts the load through loadData, cancelling any task still
        // running.
        loadData().executeOnExecutor(AppCore.executor);
    }
}
