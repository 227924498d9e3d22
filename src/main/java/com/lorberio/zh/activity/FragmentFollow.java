/*
 * Shows the stored follow list in a RecyclerView and lets the user filter it to updated entries or
 * remove entries. Each load runs in a static AsyncTask that reads the "FOLLOW" list from storage
 * and builds one MangaItem per name. It can skip names with no update, sorts by a stored
 * preference and delivers the result to showData on the UI thread. The task reads isShowUpdateOnly
 * through a weak reference to the fragment, and showData refills arrManga, the list the adapter
 * holds. Every load is started through loadData, so the previous task is cancelled first.
 */
package com.lorberio.zh.activity;

import android.app.Activity;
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
import com.lorberio.R;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.module.MangaItem;
import com.lorberio.zh.adapter.MangaAdap;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.MangaParser;
import app.util.RecyclerHelper;

public class FragmentFollow extends Fragment
{
    /**
     * Flipped by the action_updated menu item; the background task reads it while filtering, so a
     * change applies from the next load.
     */
    private boolean isShowUpdateOnly = false;
    private MangaAdap mangaAdapter;
    /**
     * The adapter keeps this exact list, so it is cleared and refilled in place, never reassigned
     * after onCreateView.
     */
    private ArrayList<MangaItem> arrManga;
    private RecyclerView mangaListView;
    /**
     * Most recent load task, kept so that a newer load or detaching can cancel it.
     */
    private FollowLoadTask loadDataAsync;

    @Override
    public void onAttach(Activity activity)
    {
        // Requires a Main host, since the cast throws ClassCastException otherwise; it reports
        // section number 3 to that host.
        super.onAttach(activity);
        ((Main)activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
        setHasOptionsMenu(true);

        ((ThreadPoolExecutor)AppCore.executor).getQueue().clear();

        mangaListView =  rootView.findViewById(R.id.recyclerViewContainer);

        arrManga = new ArrayList<>();

        // The adapter is put in follow mode with edit mode off; the menu items switch edit mode
        // later.
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
        mangaAdapter.followMode = true;

        RecyclerHelper.attachAdapter(getActivity(),mangaListView,mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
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
        // Cancelling stops onPostExecute from running for this task, so no result arrives after
        // detach.
        if(loadDataAsync != null)
            loadDataAsync.cancel(true);
    }

    /**
     * Swaps the displayed rows for the task result and clears the adapter's isLoading flag; an
     * empty result shows an empty list.
     */
    private void showData(ArrayList<MangaItem> mangaList)
    {
        arrManga.clear();
        arrManga.addAll(mangaList);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The item checks are independent ifs, and notifyDataSetChanged runs at the end for every
        // menu item.
        int itemID = item.getItemId();

        if (itemID == R.id.action_updated) {
            // The icon is fully opaque (255) while the filter is on and dimmed (100) while it is
            // off; onPrepareOptionsMenu reapplies this mapping.
            isShowUpdateOnly = !isShowUpdateOnly;

            if(isShowUpdateOnly)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);

            showUpdateOnly();
        }
        if (itemID == R.id.action_remove)
        {
            //remove followed
            mangaAdapter.editMode = true;
        }

        if (itemID == R.id.action_done)
        {
            mangaAdapter.editMode = false;
        }

        if (itemID == R.id.action_rd_db)
        {
            // Removes each entry in the adapter's editList from the stored follow list, first
            // match only, with absent entries ignored. It then writes the list back and marks the
            // data changed.
            ArrayList<String> mangaList = AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW");
            for(String eid : mangaAdapter.editList)
            {
                mangaList.remove(eid);
            }

            AppCore.getInstance().getStorage(getActivity()).putList("FOLLOW", mangaList);
            AppCore.getInstance().setDataChanged(getContext(), true);
            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;
            // Clears the shown rows before reloading, so the list is empty until the new result
            // arrives, unlike a removal in the favorites screen.
            arrManga.clear();
            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();
            loadData().executeOnExecutor(AppCore.executor,new String[]{});
        }

        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    private void showUpdateOnly()
    {
        // Empties the view immediately, then reloads using the newly toggled isShowUpdateOnly.
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppCore.executor,new String[]{});
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem updatedMenu = menu.findItem(R.id.action_updated);

        // Every menu preparation sets the icon to match the current filter state.
        if(updatedMenu != null)
            updatedMenu.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        // Reloads only when the list is empty, so a filled list survives a pause and resume; an
        // empty follow list is reloaded on each resume.
        if(arrManga.size() == 0)
            loadData().executeOnExecutor(AppCore.executor,new String[]{});

        mangaAdapter.notifyDataSetChanged();

        super.onResume();
    }

    private FollowLoadTask loadData()
    {
        // A task cancelled with cancel(true) never calls onPostExecute, so an older load finishing
        // late cannot replace newer data.
        if(loadDataAsync != null)
            loadDataAsync.cancel(true);
        loadDataAsync = new FollowLoadTask(this);
        return loadDataAsync;
    }

    public static FragmentFollow newInstance()
    {
        FragmentFollow fragment = new FragmentFollow();
        return fragment;
    }

    /**
     * Keeps only a weak reference to the fragment, so a pending load does not keep it in memory.
     */
    private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>>
    {
        private WeakReference<FragmentFollow> fragmentRef;
        private FollowLoadTask(FragmentFollow context)
        {
            fragmentRef = new WeakReference<>(context);
        }
        @Override
        protected ArrayList<MangaItem> doInBackground(String... params)
        {
            ArrayList<MangaItem> mangaList = new ArrayList<MangaItem>();

            try
            {
                ArrayList<String> follows = AppCore.getInstance().getStorage().getList("FOLLOW");
                for (String mangaName : follows)
                {
                    // Entries longer than 150 characters are skipped.
                    if(mangaName.length() > 150)
                        continue;
                    MangaItem mangaItem = new MangaItem();
                    mangaItem.title = mangaName;

                    // Fetched for each entry through the weak reference. A collected fragment
                    // makes get() return null, the exception is caught below, and the entries
                    // collected so far are returned.
                    boolean onlyUpdated = fragmentRef.get().isShowUpdateOnly;
                    if (onlyUpdated && !MangaParser.hasUpdate(mangaName))
                        continue;
                    mangaList.add(mangaItem);
                }
                // "OTHER_SORT" selects the order: 1 sorts by title, 2 by each title's stored time,
                // and anything else, including the default 3, keeps the stored order.
                SharedPreferences pre = MyApplication.getContext().getSharedPreferences("MangaChineseInfo", 0);
                int sortType = pre.getInt("OTHER_SORT", 3); // 排序方式
                switch (sortType)
                {
                    case 1:
                        Collections.sort(mangaList, (o1, o2) -> compareByName(o1, o2));
                        break;
                    case 2:
                        final Date now = new Date();
                        Collections.sort(mangaList, new Comparator<MangaItem>()
                        {
                            @Override
                            public int compare(MangaItem o1, MangaItem o2)
                            {
                                // The time string for each title is looked up in the same
                                // preferences, using the title as the key, and parsed with this
                                // pattern.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String time1 = pre.getString(o1.title, "");
                                String time2 = pre.getString(o2.title, "");
                                Date date1 ;
                                try {
                                    date1 = sdf.parse(time1);
                                } catch (ParseException e) {
                                    // An absent or malformed time becomes now, so that title sorts
                                    // before titles whose stored times are in the past.
                                    date1 = now;
                                    e.printStackTrace();
                                }
                                Date date2 ;
                                try {
                                    date2 = sdf.parse(time2);
                                } catch (ParseException e) {
                                    date2 = now;
                                    e.printStackTrace();
                                }
                                if (date2 != null && date1 != null) {
                                    // Comparing date2 against date1 reverses the natural order,
                                    // putting the most recent time first.
                                    return date2.compareTo(date1);
                                }
                                return 0;
                            }
                        });

                        break;
                }
            }
            catch (Throwable ex)
            {
                // Errors during reading or sorting are printed, and the partly built, possibly
                // unsorted list is still returned.
                ex.printStackTrace();
            }

            return mangaList;
        }



        @Override
        protected void onPostExecute(ArrayList<MangaItem> data)
        {
            FragmentFollow fragment = fragmentRef.get();
            // Nothing is delivered once the fragment has been collected.
            if (fragment != null)
                fragment.showData(data);
        }
        private static int compareByName(MangaItem o1, MangaItem o2)
        {
            // Case-sensitive comparison by UTF-16 code units, from String.compareTo.
            return o1.title.compareTo(o2.title);
        }
    }
}
