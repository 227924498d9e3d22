/*
 * Shows the manga recorded in the "DOWNLOAD" storage list and lets the user filter them to titles
 * with updates or delete selected downloads from disk. DownloadLoadTask runs on the shared AppCore
 * executor. It reads the stored URLs, wraps each in a bare MangaItem, optionally drops titles
 * without updates, sorts by the "OTHER_SORT" preference and hands the list to showData on the main
 * thread. arrManga is the list given to the adapter, so it is refilled in place rather than
 * replaced. loadData tracks a single task and cancels the previous one before any new load starts.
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
import com.lorberio.ru.adapter.DownloadAdap;

import java.io.File;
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

import org.apache.commons.io.FileUtils;

public class FragmentDownload extends Fragment {

    private DownloadAdap downloadAdapter;
    private RecyclerView mangaListView;
    private ArrayList<MangaItem> arrManga;
    private DownloadLoadTask loadDataAsync;

    /**
     * Read by the background task from its worker thread to decide whether to skip titles without
     * updates; only the options menu toggles it.
     */
    private boolean isShowUpdateOnly = false;

    /**
     * Tells the hosting Main activity that section 4 is showing; the cast throws
     * ClassCastException if the host is any other activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((Main) activity).onSectionAttached(4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frag_download, container, false);
        setHasOptionsMenu(true);

        // Empties the shared executor's waiting queue so runnables submitted earlier do not delay
        // this list's load; tasks already running keep running. The cast requires AppCore.executor
        // to be a ThreadPoolExecutor.
        ThreadPoolExecutor tasqExecutor = (ThreadPoolExecutor) com.lorberio.AppCore.executor;
        BlockingQueue<Runnable> workQueue = tasqExecutor.getQueue();
        workQueue.clear();

        mangaListView = (RecyclerView) v.findViewById(R.id.mangaListView);

        // This instance is the one handed to the adapter, which is why showData clears and refills
        // it instead of assigning a new list.
        arrManga = new ArrayList<>();
        downloadAdapter = new DownloadAdap(getActivity(), arrManga, -1);
        downloadAdapter.editMode = false;

        RecyclerHelper.attachAdapter(getActivity(), mangaListView, downloadAdapter);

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
        // Only the most recent load task is tracked; loadData cancelled the earlier ones.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    /**
     * Each menu id is tested separately, and notifyDataSetChanged runs after any item so rows
     * redraw with the adapter's new editMode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menuShowUpdateOnly) {
            isShowUpdateOnly = !isShowUpdateOnly;

            // Full alpha (255) marks the filter as on and 100 as off; onPrepareOptionsMenu
            // reapplies the same values.
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }

            showUpdateOnly();
        }

        if (id == R.id.menuEdit) {
            downloadAdapter.editMode = true;
        }

        if (id == R.id.menuCancel) {
            downloadAdapter.editMode = false;
        }

        // Each selected download is undone: removed from AppCore, its saved chapter state reset,
        // its folder emptied and its URI dropped from the DOWNLOAD list, which is written back
        // once after the loop.
        if (id == R.id.menuRemove) {
            ArrayList<String> downList = com.lorberio.AppCore.getInstance().getStorage(getActivity()).getList("DOWNLOAD");

            for (String uri : downloadAdapter.editList) {

                com.lorberio.AppCore.getInstance().removeDownload(uri);

                MangaItem manga = MangaParser.load(uri);

                // load returns null when nothing is saved for the URI; the folder and the list
                // entry are still removed.
                if (manga != null) {
                    manga.downloaded = false;
                    for (MangaItem.MangaChapter chapter : manga.chapters) {
                        chapter.downloadedPages = 0;
                        chapter.downloadStatus = 0;
                        chapter.pages.clear();
                    }
                    manga.downloadPath = "";

                    MangaParser.save(manga);
                }

                String mangaPath = (com.lorberio.AppCore.downloadDir + "/" + uri).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File mangaDir = new File(mangaPath);

                // cleanDirectory deletes the folder's contents but keeps the folder; any failure,
                // such as a missing folder, is only printed, and the loop moves on to the next
                // URI.
                try {
                    FileUtils.cleanDirectory(mangaDir);
                } catch (Throwable e) {
                    e.printStackTrace();
                }


                downList.remove(uri);
            }

            // A single write stores the list with all removed URIs gone, then AppCore is told the
            // data changed.
            com.lorberio.AppCore.getInstance().getStorage(getActivity()).putList("DOWNLOAD", downList);
            com.lorberio.AppCore.getInstance().setDataChanged(getContext(), true);

            downloadAdapter.editMode = false;

            // Reloads from the updated storage; loadData first cancels any load still running.
            loadData().executeOnExecutor(com.lorberio.AppCore.executor);
        }

        downloadAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reapplies the filter state to the icon whenever the menu is prepared; the null check covers
     * a menu without that item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menuShowUpdateOnly);
        if (item != null) {
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        // An empty list means no load has delivered items yet, or the last one found none, so a
        // load starts; otherwise the held items are only redrawn.
        if (arrManga.size() == 0) {
            loadData().executeOnExecutor(com.lorberio.AppCore.executor);
        } else {
            downloadAdapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    /**
     * Called on the main thread from onPostExecute; it also clears the adapter's loading flag
     * before redrawing.
     */
    private void showData(ArrayList<MangaItem> erl) {
        arrManga.clear();
        arrManga.addAll(erl);
        downloadAdapter.isLoading = false;
        downloadAdapter.notifyDataSetChanged();

    }

    /**
     * Clears the list and calls cleanData before redrawing, so old rows disappear while the
     * filtered load runs.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        downloadAdapter.cleanData();
        downloadAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(com.lorberio.AppCore.executor);
    }

    /**
     * cancel(true) may interrupt the old task's thread, and a cancelled AsyncTask never reaches
     * onPostExecute. The new task is returned unstarted, so each caller must call
     * executeOnExecutor itself.
     */
    private DownloadLoadTask loadData() {
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        loadDataAsync = new DownloadLoadTask(this);
        return loadDataAsync;
    }

    /**
     * Holds the fragment only through a WeakReference, so a running load does not keep a destroyed
     * fragment in memory.
     */
    private static class DownloadLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {
        private WeakReference<FragmentDownload> fragmentRef;

        private DownloadLoadTask(FragmentDownload fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... f_url) {
            ArrayList<MangaItem> arr = new ArrayList<>();

            try {

                ArrayList<String> downList = com.lorberio.AppCore.getInstance().getStorage().getList("DOWNLOAD");
                MangaItem manga;

                for (String site : downList) {

                    // URLs longer than 150 characters are skipped and never shown.
                    if (site.length() > 150)
                        continue;

                    manga = new MangaItem();
                    manga.url = site;

                    // hasUpdate runs only while the filter is on; with the filter off, no update
                    // lookups are made.
                    if (fragmentRef.get().isShowUpdateOnly && !MangaParser.hasUpdate(site))
                        continue;

                    arr.add(manga);
                }

                Context context = MyApplication.getContext();
                final SharedPreferences prefs = context.getSharedPreferences("MangaRussianInfo", Activity.MODE_PRIVATE);

                // OTHER_SORT picks the order: 1 sorts by URL text, 2 by a date stored under each
                // URL in the same preferences, newest first. Any other value, including the
                // default 3, keeps storage order.
                int order = prefs.getInt("OTHER_SORT", 3);

                if (order == 1) {
                    Collections.sort(arr, (item1, item2) -> compareByLink(item1, item2));
                }

                if (order == 2) {
                    final Date now = new Date();
                    Collections.sort(arr, new Comparator<MangaItem>() {
                        @Override
                        public int compare(MangaItem item1, MangaItem item2) {
                            // Dates use the pattern "MMM dd, yyyy" in the default locale; a
                            // missing or unparsable value counts as now. Example: item1 "Mar 05,
                            // 2020" and item2 "Jan 10, 2021" give dateTwo.compareTo(dateOne) > 0,
                            // so the 2021 title comes first.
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
                // Any error while reading or sorting is only printed; the items gathered so far
                // are still returned, possibly unsorted.
                e.printStackTrace();
            }
            return (arr);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> res) {
            // The fragment may already have been collected, in which case the result is dropped.
            FragmentDownload fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showData(res);
            }
        }

        /**
         * Plain String order, which is case-sensitive: "B" sorts before "a".
         */
        private static int compareByLink(MangaItem a, MangaItem b) {
            return a.url.compareTo(b.url);
        }
    }

    public static FragmentDownload newInstance() {
        FragmentDownload fragment = new FragmentDownload();
        return fragment;
    }

    /**
     * Lets other code reload the list; like every other caller, it goes through loadData, so a
     * running load is cancelled first.
     */
    public void refreshData() {
        loadData().executeOnExecutor(com.lorberio.AppCore.executor);
    }
}
