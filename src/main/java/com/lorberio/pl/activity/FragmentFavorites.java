/*
 * Lists the entries stored under the "FAVORITES" key, optionally only those with updates, and lets
 * the user remove selected entries from that list. LoadFavoritesTask builds and sorts the entries
 * on AppCore.executor and gives them to showData, which refills arrManga, the list the adapter
 * shares. loadData cancels the previous task and returns a new one that the caller executes.
 * Removing a favorite only edits the stored list; no saved data or files are touched.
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
import com.lorberio.pl.adapter.MangaAdap;

import app.util.MangaParser;
import app.util.RecyclerHelper;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

public class FragmentFavorites extends Fragment
{

    /**
     * Shared with the adapter, so it is refilled in place rather than replaced.
     */
    private ArrayList<MangaItem> arrManga;
    private MangaAdap mangaAdapter;
    private RecyclerView mangaListView;
    /**
     * Most recent load task; it is cancelled by loadData and on detach.
     */
    private LoadFavoritesTask loadDataAsync;
    /**
     * Read by the background task, so a toggle applies to the next load.
     */
    private boolean isShowUpdateOnly = false;

    /**
     * Static with a weak reference, so the task never holds the fragment alive; onPostExecute
     * skips when it has been collected.
     */
    private static class LoadFavoritesTask extends AsyncTask<String, Void, ArrayList<MangaItem>>
    {
        private WeakReference<FragmentFavorites> fragmentRef;
        private LoadFavoritesTask(FragmentFavorites context)
        {
            fragmentRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... arg)
        {
            ArrayList<MangaItem> arrManga = new ArrayList<>();

            try
            {
                ArrayList<String> arrUrl = AppCore.getInstance().getStorage().getList("FAVORITES");


                for (String url : arrUrl)
                {
                    // Stored strings longer than 150 characters are skipped.
                    if(url.length() > 150)
                        continue;

                    MangaItem item = new MangaItem();
                    item.title = url;
                    if(fragmentRef.get().isShowUpdateOnly)
                    {
                        // In update-only mode only entries for which hasUpdate is true are added.
                        if(MangaParser.hasUpdate(url))
                            arrManga.add(item);
                    }
                    else arrManga.add(item);
                }

                SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
                // The default of 3 matches no case and keeps storage order. 1 sorts by title,
                // case-sensitive, and 2 sorts by a time stored under each title.
                int otherSortType = prefs.getInt("OTHER_SORT", 3);
                switch (otherSortType) {
                    case 1:
                        Collections.sort(arrManga, (manga1, manga2) -> compareByName(manga1, manga2));
                        break;
                    case 2:
                        // One timestamp for the whole sort, used for every entry whose stored time
                        // is missing or unparsable; such entries therefore rank as newest.
                        final Date now = new Date();
                        Collections.sort(arrManga, new Comparator<MangaItem>() {
                            @Override
                            public int compare(MangaItem manga1, MangaItem manga2) {
                                String format = "dd/MM/yy, HH:mm";
                                SimpleDateFormat sdf = new SimpleDateFormat(format);
                                String dateStr1 = prefs.getString(manga1.title, "");
                                String dateStr2 = prefs.getString(manga2.title, "");
                                Date date1 = null, date2 = null;
                                try {
                                    date1 = sdf.parse(dateStr1);
                                } catch (ParseException e) {
                                    date1 = now;
                                    e.printStackTrace();
                                }
                                try {
                                    date2 = sdf.parse(dateStr2);
                                } catch (ParseException e) {
                                    date2 = now;
                                    e.printStackTrace();
                                }
                                // Reversed comparison, so later times come first.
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
                // A failure, such as the fragment being gone, stops the scan; whatever was
                // gathered is still returned.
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
            FragmentFavorites fragment = fragmentRef.get();
            if (fragment != null)
                fragment.showData(result);
        }
    }

    /**
     * Refills the shared list in place, clears the loading flag and redraws.
     */
    private void showData(ArrayList<MangaItem> result)
    {
        arrManga.clear();
        arrManga.addAll(result);

        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }
    /**
     * Clears the visible entries before reloading, so the previous filter's results are not shown
     * meanwhile.
     */
    private void showUpdateOnly()
    {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();

        loadData().executeOnExecutor(AppCore.executor);
    }

    public FragmentFavorites()
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        // Reports section number 2 to the host activity; the activity must be a Main.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(2131624073, container,false);
        setHasOptionsMenu(true);

        ((ThreadPoolExecutor)AppCore.executor).getQueue().clear();

        mangaListView = rootView.findViewById(2131428020);
        arrManga = new ArrayList<MangaItem>();
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
        // Favorite mode is set here and set again after deletion.
        mangaAdapter.favoriteMode = true;
        RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);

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
        // Cancelling stops onPostExecute from reaching a detached fragment.
        if (this.loadDataAsync != null)
            loadDataAsync.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Toggles the update filter, sets the icon alpha to 255 when on and 100 when off, and
        // reloads.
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
            mangaAdapter.editMode = true;
        }

        if (itemId == 2131427398)
        {
            mangaAdapter.editMode = false;
        }

        // Removes each selected entry from the stored list, then saves it, marks the data as
        // changed, leaves edit mode and reloads.
        if (itemId == 2131427416)
        {
            ArrayList<String> arr = AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES");

            for (String url : mangaAdapter.editList)
            {
                // Only the first occurrence of each selected string is removed.
                arr.remove(url);
            }

            AppCore.getInstance().getStorage(getActivity()).putList("FAVORITES", arr);
            AppCore.getInstance().setDataChanged(getContext(), true);

            mangaAdapter.editMode = false;

            mangaAdapter.favoriteMode = true;
            loadData().executeOnExecutor(AppCore.executor);
        }

        // Called for every item, so edit-mode changes appear at once.
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Keeps the filter icon's alpha in step with isShowUpdateOnly when the menu is rebuilt.
        MenuItem item = menu.findItem(2131427419);
        if(item!= null)
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        // Loads only when the list is empty; the redraw below runs in both cases.
        if(arrManga.size() == 0)
            loadData().executeOnExecutor(AppCore.executor);

        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private LoadFavoritesTask loadData()
    {
        // Only one load task is kept: any earlier one is cancelled before the replacement is
        // created.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
        loadDataAsync = new LoadFavoritesTask(this);
        return loadDataAsync;
    }


    /**
     * Returns a new instance of this fragment.
     */
    public static FragmentFavorites newInstance()
    {
        return new FragmentFavorites();
    }
}
