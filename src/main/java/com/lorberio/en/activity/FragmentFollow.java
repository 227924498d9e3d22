/*
 * Shows the user's stored followed list in a RecyclerView and reloads it on a worker thread when
 * the screen resumes empty, when the update filter is toggled, or after entries are removed. Each
 * reload goes through loadData, which cancels any running LoadFollowTask before it starts a new
 * one on the shared AppCore executor. The task reads the FOLLOW list, can keep only titles with
 * updates, sorts by a preference, and passes the result back through onPostExecute to showData.
 * The fragment and task share arrManga, the adapter, the isShowUpdateOnly flag and the
 * loadDataAsync reference.
 */
package com.lorberio.en.activity;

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
import com.lorberio.R;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.en.adapter.MangaAdap;
import com.lorberio.module.MangaItem;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.MangaParser;
import app.util.RecyclerHelper;

public class FragmentFollow extends Fragment {
    /**
     * Holds the most recent task; loadData cancels it before replacing it, and onDetach cancels it
     * as well.
     */
    private LoadFollowTask loadDataAsync;
    /**
     * This is the list handed to the adapter at creation; showData and the removal path clear and
     * refill this same instance.
     */
    private ArrayList<MangaItem> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * Read by the worker thread during each load to decide whether titles without updates are
     * skipped.
     */
    private boolean isShowUpdateOnly = false;

    /**
     * Called on the main thread with the finished result; it clears the adapter's isLoading flag
     * and redraws.
     */
    private void showData(ArrayList<MangaItem> data) {
        arrManga.clear();
        arrManga.addAll(data);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Blanks the list and adapter data first, so the old rows disappear before the filtered reload
     * arrives.
     */
    private void showUpdateOnly(){
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppCore.executor);
    }

    /**
     * The host activity must be Main; this screen reports section number 3 to it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_follow, container, false);

        // Drops loads still queued on the shared executor before this view starts its own; the
        // cast requires AppCore.executor to be a ThreadPoolExecutor.
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
        mangaListView = rootView.findViewById(R.id.recycler_view);
        arrManga = new ArrayList<>();

        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
        // followMode is set here and set again after a removal, so the adapter stays in follow
        // mode after leaving edit mode.
        mangaAdapter.followMode = true;
        RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);

        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));

        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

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
        // cancel(true) may interrupt a running load, and a cancelled task never delivers its
        // result to onPostExecute.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_showupdate_follow) {
            // Toggles the filter, sets the icon alpha to 255 for on or 100 for off, and reloads;
            // onPrepareOptionsMenu reapplies the same alpha when the menu is rebuilt.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }

        if (id == R.id.action_edit_follow) {
            mangaAdapter.editMode = true;
        }
        if (id == R.id.action_cancel_follow) {
            mangaAdapter.editMode = false;
        }

        if (id == R.id.action_remove_follow) {
            // Each title in editList is removed once from the stored list with ArrayList.remove,
            // which drops only the first match.
            ArrayList<String> books = AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW");
            for (String s : mangaAdapter.editList) {
                books.remove(s);
            }
            AppCore.getInstance().getStorage(getActivity()).putList("FOLLOW", books);
            // After saving, this raises the app's data-changed flag, leaves edit mode and blanks
            // the rows before reloading, so removed titles vanish at once.
            AppCore.getInstance().setDataChanged(getContext(), true);
            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;
            arrManga.clear();
            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();
            loadData().executeOnExecutor(AppCore.executor);
        }

        // Runs for every menu id so that edit-mode changes are redrawn.
        mangaAdapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_showupdate_follow);
        if (item != null) {
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when the list is empty, so a screen that already has rows keeps them on
        // resume.
        if (arrManga.size() == 0) {
            loadData().executeOnExecutor(AppCore.executor);
        }
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private LoadFollowTask loadData() {
        // Cancelling the previous task means only the newest load can reach onPostExecute, because
        // AsyncTask skips onPostExecute for a cancelled task.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        loadDataAsync = new LoadFollowTask(this);
        return loadDataAsync;
    }

    public static FragmentFollow newInstance() {
        return new FragmentFollow();
    }

    /**
     * Loads the followed titles in the background and holds the fragment weakly, so the task does
     * not keep a destroyed screen alive.
     */
    private static class LoadFollowTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {
        private WeakReference<FragmentFollow> followRef;

        private LoadFollowTask(FragmentFollow fragment) {
            followRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... params) {
            ArrayList<MangaItem> mangaArray = new ArrayList<>();
            try {
                List<String> books = AppCore.getInstance().getStorage().getList("FOLLOW");

                for (String s : books) {
                    // Titles longer than 150 characters are left out: a length of 150 passes and
                    // 151 is skipped.
                    if (s.length()>150) continue;
                    MangaItem item = new MangaItem();
                    item.title = s;
                    if (followRef.get().isShowUpdateOnly) {
                        if (!MangaParser.hasUpdate(s))
                            continue;
                    }
                    mangaArray.add(item);
                }
                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
                // OTHER_SORT 1 sorts by title, 2 sorts by stored date with the newest first, and
                // any other value, including the default 3, leaves storage order unchanged.
                int sortType = prefs.getInt("OTHER_SORT", 3);
                switch (sortType) {
                    case 1:
                        // Title order uses String.compareTo, which is case-sensitive.
                        Collections.sort(mangaArray, (a, b) ->compareByTitle(a,b));
                        break;
                    case 2:
                        final Date now = new Date();
                        Collections.sort(mangaArray, new Comparator<MangaItem>() {
                            @Override
                            public int compare(MangaItem lhs, MangaItem rhs) {
                                // A new formatter is built for each comparison; each title's date
                                // is read from preferences under the title itself, and an empty or
                                // unparseable value falls back to now.
                                SimpleDateFormat sdFormar = new SimpleDateFormat("MMM dd, yyyy");

                                String l = prefs.getString(lhs.title, "");
                                String r = prefs.getString(rhs.title, "");

                                Date lDate, rDate;

                                try {
                                    lDate = sdFormar.parse(l);
                                } catch (ParseException e) {
                                    lDate = now;
                                    e.printStackTrace();
                                }
                                try {
                                    rDate = sdFormar.parse(r);
                                } catch (ParseException e) {
                                    rDate = now;
                                    e.printStackTrace();
                                }

                                if (rDate != null && lDate != null) {
                                    // The reversed comparison puts later dates first; a title with
                                    // no parseable date counts as the current time, so it comes
                                    // before any title with a past date.
                                    return rDate.compareTo(lDate);
                                }
                                return 0;
                            }
                        });
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
                // Errors anywhere in the load are logged, and the partial list built so far is
                // still returned.
                e.printStackTrace();
            }
            return mangaArray;
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> result) {
            FragmentFollow fragment = followRef.get();
            // There is no check against loadDataAsync here; results from older loads are stopped
            // by the cancel in loadData instead.
            if (fragment != null) {
                fragment.showData(result);
            }
        }
        private static int compareByTitle(MangaItem l, MangaItem r){
            return l.title.compareTo(r.title);
        }
    }
    /**
     * Only calls through to the base class; loads keep running while the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
    }
}
