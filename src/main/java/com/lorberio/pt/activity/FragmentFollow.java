/*
 * Shows the stored followed titles as a RecyclerView list. A background FollowLoadTask reads the
 * "FOLLOW" list, can keep only titles that MangaParser reports as updated, orders them by the
 * shared OTHER_SORT preference and passes them to showData on the main thread. showData refills
 * arrManga in place, which is the same list given to MangaAdap, then notifies the adapter.
 * loadData cancels any earlier task before each reload, and the options menu toggles the update
 * filter, switches edit mode and removes the selected titles from storage.
 */
package com.lorberio.pt.activity;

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
import com.lorberio.pt.adapter.MangaAdap;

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

public class FragmentFollow extends Fragment {

    /**
     * Same list object as the one given to the adapter; it stays null until onCreateView.
     */
    private ArrayList<MangaItem> arrManga;
    /**
     * Background loader for the followed titles. It reaches the fragment only through a
     * WeakReference so that a slow load cannot keep it alive.
     */
    private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {
        private WeakReference<FragmentFollow> hostFragment;

        @Override
        protected ArrayList<MangaItem> doInBackground(String... params) {
            // Declared before the try so that a failure still returns the titles collected up to
            // that point.
            ArrayList<MangaItem> mangaList = new ArrayList();
            try {
                ArrayList<String> followTitles = AppCore.getInstance().getStorage().getList("FOLLOW");

                for (String item : followTitles) {
                    // Titles over 150 characters are left out.
                    if (item.length()>150) continue;
                    MangaItem mangaItem = new MangaItem();
                    mangaItem.title = item;

                    // When the fragment's filter flag is on, a title is kept only if
                    // MangaParser.hasUpdate returns true for it.
                    if(hostFragment.get().isShowUpdateOnly){
                        if(MangaParser.hasUpdate(item)){
                            mangaList.add(mangaItem);
                        }
                    }else{
                        mangaList.add(mangaItem);
                    }
                }

                // Get Manga Info
                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
                // Reads the same sort preference as the favorites list: 1 sorts by title, 2 by
                // stored date, and any other value (default 3) keeps the stored order.
                int sortType = prefs.getInt("OTHER_SORT", 3);

                if (sortType==1){
                    // Case-sensitive code-unit order, so uppercase initials come before lowercase
                    // ones.
                    Comparator comparator = (Comparator<MangaItem>) (first, second) -> first.title.compareTo(second.title);

                    Collections.sort(mangaList,comparator);
                }else if (sortType==2){
                    // One shared fallback instant for all unreadable dates in this sort.
                    final Date now = new Date();
                    Comparator comparator = new Comparator<MangaItem>() {
                        @Override
                        public int compare(MangaItem first, MangaItem second) {
                            // The stored string is tried as "Mar 14, 2021" and then as
                            // "14/03/2021"; month names use the default locale because no Locale
                            // is given.
                            SimpleDateFormat df1 = new SimpleDateFormat("MMM dd, yyyy");
                            SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yyyy");

                            // The date is looked up with the title as the key in the same
                            // preferences file. An absent entry gives "", which both formats
                            // reject, so it becomes now.
                            String s1 = prefs.getString(first.title,"");
                            String s2 = prefs.getString(second.title,"");

                            Date date1=null;
                            Date date2=null;

                            try {
                                date1 = df1.parse(s1);
                            } catch (ParseException e1) {
                                try{
                                    date1 = df2.parse(s1);
                                }catch (ParseException e2){
                                date1 = now;
                                e1.printStackTrace();
                                }
                            }

                            try {
                                date2 = df1.parse(s2);
                            } catch (ParseException el) {
                                try {
                                    date2 = df2.parse(s2);
                                } catch (ParseException e2) {
                                    date2 = now;
                                    el.printStackTrace();
                                }
                            }

                            if(date2==null||date1==null){
                                return 0;
                            }

                            // Newest first. For example, "Mar 14, 2021" against "01/04/2021" (1
                            // April) places the April title first, and an undated title, treated
                            // as now, goes above both.
                            return date2.compareTo(date1);
                        }
                    };

                    Collections.sort(mangaList,comparator);
                }

            } catch (Throwable th) {
                th.printStackTrace();
            }
            return mangaList;
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> mangaList) {
            // Null after the fragment is garbage-collected. A cancelled task never reaches
            // onPostExecute, so a superseded load cannot overwrite newer data.
            FragmentFollow host = hostFragment.get();
            if (host != null) {
                host.showData(mangaList);
            }
        }

        private FollowLoadTask(FragmentFollow context) {
            hostFragment = new WeakReference(context);
        }
    }



    private MangaAdap mangaAdapter;
    private FollowLoadTask loadDataAsync;
    private RecyclerView mangaListView;
    /**
     * Toggled from the menu on the main thread and read by the loader on its worker thread.
     */
    private boolean isShowUpdateOnly = false;

    /**
     * Swaps the contents of arrManga rather than the list object, then clears isLoading before
     * notifying.
     */
    private void showData(ArrayList<MangaItem> mangaList) {
        this.arrManga.clear();
        this.arrManga.addAll(mangaList);
        this.mangaAdapter.isLoading = false;
        this.mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the rows first so that stale entries vanish while the filtered reload runs.
     */
    private void showUpdateOnly(){
        // Clear
        this.arrManga.clear();
        this.mangaAdapter.cleanData();
        this.mangaAdapter.notifyDataSetChanged();

        // Start load again
        loadData().executeOnExecutor(AppCore.executor, new String[]{});
    }

    @Override
    public void onAttach(Activity activity) {
        // Only a Main host works here; any other activity causes a ClassCastException.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(2131624074, viewGroup, false);

        setHasOptionsMenu(true);

        // Remove Old Actions
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AppCore.executor;
        // Discards every queued task that has not started on the shared executor; running ones
        // continue. The cast requires AppCore.executor to be a ThreadPoolExecutor.
        executor.getQueue().clear(); // Clean!

        mangaListView = view.findViewById(R.id.listView);


        arrManga = new ArrayList<>();
        // The values -1 and null are passed to MangaAdap as they stand.
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
        mangaAdapter.followMode = true;
        RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        mangaListView.setLayoutManager(layoutManager);
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return view;
    }

    @Override
    public void onDestroy() {
        // The adapter is passed to RecyclerHelper.releaseAdapter from both onDestroyView and
        // onDestroy.
        RecyclerHelper.releaseAdapter(this.mangaListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        RecyclerHelper.releaseAdapter(this.mangaListView.getAdapter());
        super.onDestroyView();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadDataAsync != null) {
            // Stops an in-flight load once the fragment leaves its activity.
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Flips the update filter, shows the icon at full alpha when it is on and at 100 when it
        // is off, then starts a fresh load.
        if (id == R.id.filter) {
            isShowUpdateOnly = !isShowUpdateOnly;
            if(isShowUpdateOnly){
                item.getIcon().setAlpha(255);
            }else{
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }

        if (id == R.id.edit) {
            mangaAdapter.editMode = true;
        }

        if (id == R.id.normal) {
            mangaAdapter.editMode = false;
        }

        // Removes each title in the adapter's editList from the stored list and saves it. Only the
        // first copy of a duplicated title is removed per selection.
        if (id == R.id.delete) {
            ArrayList<String> arrString = AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW");

            for (String title : mangaAdapter.editList) {

                if (arrString.contains(title)) {
                    arrString.remove(title);
                }

            }

            AppCore.getInstance().getStorage(getActivity()).putList("FOLLOW", arrString);


            // Flags the shared data as changed once the new list is saved.
            AppCore.getInstance().setDataChanged(getContext(), true);

            // Clean!
            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;
            // Unlike the filter path, the rows are cleared here before the reload, so the removed
            // titles disappear at once.
            this.arrManga.clear();
            this.mangaAdapter.cleanData();
            this.mangaAdapter.notifyDataSetChanged();
            loadData().executeOnExecutor(AppCore.executor, new String[]{});
        }

        // Reached for every menu item, so the edit and normal mode switches redraw immediately.
        this.mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.filter);
        if (item != null) {
            // Keeps the filter icon's alpha in step with isShowUpdateOnly when the menu is
            // recreated.
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100); // 0-255
        }
        super.onPrepareOptionsMenu(menu);


    }

    @Override
    public void onResume() {
        // Reloads only when nothing is shown, so returning to the fragment keeps the current list.
        if (arrManga.size() == 0) {
            loadData().executeOnExecutor(AppCore.executor, new String[]{});
        }
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    // Async Task
    private FollowLoadTask loadData() {
        // Cancels the earlier task so that only the newest load can post results. The new task is
        // returned unstarted, and every caller executes it on AppCore.executor.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        FollowLoadTask task = new FollowLoadTask(this);
        loadDataAsync = task;
        return task;
    }

    public static FragmentFollow newInstance() {
        FragmentFollow fragment = new FragmentFollow();
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
