/*
 * Shows the manga in the "FOLLOW" storage list, with an update-only filter, an edit mode and
 * removal of selected entries. FollowLoadTask builds bare MangaItem entries from the stored URLs
 * on a worker thread, filters them by update status when asked, sorts by the "OTHER_SORT"
 * preference and returns them to showData on the main thread. The adapter runs with followMode set
 * and shares arrManga, which is always refilled in place. Only the latest task from loadData is
 * tracked, and each new load cancels the one before it.
 */
package com.lorberio.ru.activity;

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

import com.lorberio.MyApplication;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.module.MangaItem;
import com.lorberio.ru.adapter.MangaAdap;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.RecyclerHelper;
import app.util.MangaParser;

public class FragmentFollow extends Fragment {

    private MangaAdap mangaAdapter;
    private RecyclerView mangaListView;
    private ArrayList<MangaItem> arrManga;
    private FollowLoadTask loadDataAsync;
    /**
     * Checked by FollowLoadTask on its worker thread; the options menu is the only place that
     * toggles it.
     */
    private boolean isShowUpdateOnly = false;

    /**
     * Reports section 3 to the host; the cast requires the host to be Main.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frag_follow, container, false);
        setHasOptionsMenu(true);

        // Clears pending runnables from the shared executor's queue before this section loads;
        // tasks already running continue, and the cast requires a ThreadPoolExecutor.
        ThreadPoolExecutor tasqExecutor = (ThreadPoolExecutor) com.lorberio.AppCore.executor;
        BlockingQueue<Runnable> workQueue = tasqExecutor.getQueue();
        workQueue.clear();

        mangaListView = (RecyclerView) v.findViewById(R.id.mangaListView);

        // showData refills this exact instance because the adapter was created with it.
        arrManga = new ArrayList<>();
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
        mangaAdapter.followMode = true;
        RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return v;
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
        // Cancels the only tracked load when the fragment detaches.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menuShowUpdateOnly) {
            isShowUpdateOnly = !isShowUpdateOnly;

            // 255 alpha marks the filter on and 100 off; onPrepareOptionsMenu restores the same
            // values.
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }

            showUpdateOnly();
        }

        if (id == R.id.menuEdit) {
            mangaAdapter.editMode = true;
        }

        if (id == R.id.menuCancel) {
            mangaAdapter.editMode = false;
        }

        // Removal only rewrites the FOLLOW list and flags the change; it deletes no files and no
        // saved manga data.
        if (id == R.id.menuRemove) {
            ArrayList<String> followList = com.lorberio.AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW");

            for (String uri : mangaAdapter.editList) {
                // remove(Object) drops only the first matching entry, so one copy of a duplicated
                // URI remains.
                followList.remove(uri);
            }

            com.lorberio.AppCore.getInstance().getStorage(getActivity()).putList("FOLLOW", followList);
            com.lorberio.AppCore.getInstance().setDataChanged(getContext(), true);

            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;
            // Unlike removal in the favorites list, the rows are cleared and redrawn before the
            // reload, so removed titles vanish at once.
            arrManga.clear();
            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();

            loadData().executeOnExecutor(com.lorberio.AppCore.executor);
        }

        mangaAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menuShowUpdateOnly);
        if (item != null) {
            // The null check covers a menu without the filter item.
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        // A load starts only while nothing is held; the redraw happens either way.
        if (arrManga.size() == 0) {
            loadData().executeOnExecutor(com.lorberio.AppCore.executor);
        }

        mangaAdapter.notifyDataSetChanged();

        super.onResume();
    }

    /**
     * Main-thread sink for the task result; it replaces the contents and clears the adapter's
     * loading flag.
     */
    private void showData(ArrayList<MangaItem> erl) {
        arrManga.clear();
        arrManga.addAll(erl);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();

    }

    /**
     * Empties the list and adapter data and redraws before the filtered load starts.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(com.lorberio.AppCore.executor);
    }

    /**
     * cancel(true) may interrupt the previous task. The new one is returned unstarted, and the
     * caller runs it with executeOnExecutor.
     */
    private FollowLoadTask loadData() {
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        loadDataAsync = new FollowLoadTask(this);
        return loadDataAsync;
    }

    /**
     * Holds the fragment only weakly so a slow load does not keep it alive.
     */
    private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {
        private WeakReference<FragmentFollow> fragmentRef;

        private FollowLoadTask(FragmentFollow fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... f_url) {
            ArrayList<MangaItem> arr = new ArrayList<>();

            try {

                ArrayList<String> followList = com.lorberio.AppCore.getInstance().getStorage().getList("FOLLOW");

                MangaItem manga;

                for (String site : followList) {
                    // URLs over 150 characters are never listed.
                    if (site.length() > 150)
                        continue;

                    manga = new MangaItem();
                    manga.url = site;

                    // hasUpdate is consulted only while the filter is on.
                    if (fragmentRef.get().isShowUpdateOnly && !MangaParser.hasUpdate(site))
                        continue;

                    arr.add(manga);
                }

                //Sort Manga
                Context context = MyApplication.getContext();
                final SharedPreferences prefs = context.getSharedPreferences("MangaRussianInfo", Activity.MODE_PRIVATE);

                // 1 sorts by URL text, 2 by each URL's stored date with the newest first, and
                // anything else, including default 3, keeps storage order.
                int order = prefs.getInt("OTHER_SORT", 3);
                if (order == 1) {
                    Collections.sort(arr, (item1, item2) -> compareByLink(item1, item2));
                }

                if (order == 2) {
                    final Date now = new Date();
                    Collections.sort(arr, new Comparator<MangaItem>() {
                        @Override
                        public int compare(MangaItem item1, MangaItem item2) {
                            // A missing or unparsable date counts as now. "Mar 05, 2020" versus
                            // "Jan 10, 2021" puts the 2021 title first because the comparison is
                            // reversed.
                            Date dateOne = null, dateTwo = null;
                            SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy");
                            String dateOneStr = prefs.getString(item1.url, "");
                            String dateTwoStr = prefs.getString(item2.url, "");
                            try {
                                dateOne = df.parse(dateOneStr);
                            } catch (ParseException e) {
                                dateOne = now;
                                e.printStackTrace();
                            }
                            try {
                                dateTwo = df.parse(dateTwoStr);
                            } catch (ParseException e) {
                                dateTwo = now;
                                e.printStackTrace();
                            }
                            if (dateTwo != null && dateOne != null) {
                                return dateTwo.compareTo(dateOne);
                            }
                            return 0;
                        }
                    });
                }
            } catch (Throwable e) {
                // Errors are printed, and the partial, possibly unsorted list is still returned.
                e.printStackTrace();
            }
            return (arr);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> res) {
            // Runs on the main thread only for a task that was not cancelled.
            fragmentRef.get().showData(res);
        }

        /**
         * Orders URLs by case-sensitive String comparison.
         */
        private static int compareByLink(MangaItem a, MangaItem b) {
            return a.url.compareTo(b.url);
        }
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
