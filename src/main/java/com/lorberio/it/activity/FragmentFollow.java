/*
 * Shows the titles stored in the "FOLLOW" storage list, loading and sorting them on a nested
 * AsyncTask with the "OTHER_SORT" preference. arrManga is created in onCreateView, passed to the
 * adapter, and refilled in place by showData whenever a load finishes. Each loadData call replaces
 * loadDataAsync, and only that newest task may push its result into the view. The menu toggles an
 * updates-only filter, switches the adapter between edit and normal mode, or deletes checked
 * titles from storage and clears the view before reloading.
 */
package com.lorberio.it.activity;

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
import com.lorberio.it.adapter.MangaAdap;
import com.lorberio.module.MangaItem;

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

    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    private ArrayList<MangaItem> arrManga;
    private boolean isShowUpdateOnly = false;

    /**
     * Swaps the contents of the existing list object, since that object is the one the adapter was
     * built with, then clears the loading flag and notifies.
     */
    private void showData(ArrayList<MangaItem> result) {
        arrManga.clear();
        arrManga.addAll(result);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    /**
     * Blanks the view and starts a new load; isShowUpdateOnly must be toggled first, because the
     * task reads it in the background.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppCore.executor);
    }

    /**
     * The host must be Main, or this cast throws ClassCastException; this screen reports section
     * 3.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_follow, container, false);
        // The next statement clears jobs waiting on the shared AppCore executor and requires it to
        // be a ThreadPoolExecutor; jobs already running keep going.
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
        mangaListView = rootView.findViewById(R.id.mangaListView);
        arrManga = new ArrayList<>();
        // The list stays empty until a load delivers rows; -1 and null are passed as they stand.
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
        mangaAdapter.followMode = true;
        RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return rootView;

    }

    @Override
    public void onDestroy() {
        RecyclerView.Adapter adapter = mangaListView.getAdapter();
        RecyclerHelper.releaseAdapter(adapter);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        RecyclerView.Adapter adapter = mangaListView.getAdapter();
        RecyclerHelper.releaseAdapter(adapter);
        super.onDestroyView();
    }

    /**
     * Holds the newest load task; onPostExecute checks identity against it, and onDetach cancels
     * it.
     */
    private FollowLoadTask loadDataAsync;

    @Override
    public void onDetach() {
        super.onDetach();
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a detached
        // fragment never receives rows.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_update) {
            // The icon is fully opaque (255) while only updated titles are shown, and dimmed to
            // 100 otherwise.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }
        if (id == R.id.menu_edit) {
            mangaAdapter.editMode = true;
        }

        if (id == R.id.menu_close) {
            mangaAdapter.editMode = false;
        }

        if (id == R.id.menu_edit_delete) {
            // Each title checked in editList is removed from the stored list once, since
            // remove(Object) takes only the first match, and the list is written back.
            ArrayList<String> followList = AppCore.getInstance().getStorage(getActivity())
                    .getList("FOLLOW");
            for (String fileName : mangaAdapter.editList) {
                followList.remove(fileName);
            }
            AppCore.getInstance().getStorage(getActivity())
                    .putList("FOLLOW", followList);

            AppCore.getInstance().setDataChanged(getContext(), true);
            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;
            // The view is cleared before the reload, so deleted titles disappear at once instead
            // of staying until the load finishes.
            arrManga.clear();
            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();
            loadData().executeOnExecutor(AppCore.executor);
        }
        // Runs for every selected item, whichever branch matched.
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem dr = menu.findItem(R.id.action_update);
        if (dr != null) {
            // The icon alpha follows the current filter state on every menu preparation.
            dr.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // A load starts only when nothing is shown, so resuming keeps the existing rows.
        if (arrManga.size() == 0) {
            loadData().executeOnExecutor(AppCore.executor);
        }
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Tasks cannot be re-executed, so a new one is built each time and recorded as the only task
     * allowed to deliver results.
     */
    private FollowLoadTask loadData() {
        this.loadDataAsync = new FollowLoadTask(this);
        return loadDataAsync;
    }

    public static FragmentFollow newInstance() {
        FragmentFollow fragment = new FragmentFollow();
        return fragment;
    }

    private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {
        /**
         * Weakly held so an unfinished task does not pin the fragment.
         */
        private WeakReference<FragmentFollow> activityRef;

        @Override
        protected ArrayList<MangaItem> doInBackground(String... name) {
            // Anything thrown below, including a NullPointerException once the fragment reference
            // is cleared, is caught, and the partial list is returned.
            ArrayList<MangaItem> arrManga = new ArrayList<>();
            try {
                final ArrayList<String> followMangaList = AppCore.getInstance().getStorage()
                        .getList("FOLLOW");
                for (String manga : followMangaList) {
                    // Titles longer than 150 characters are skipped.
                    if (manga.length() > 150) {
                        continue;
                    }
                    MangaItem m = new MangaItem();
                    m.title = manga;
                    // Titles are kept unconditionally unless the filter is on, in which case only
                    // those that MangaParser.hasUpdate reports are kept.
                    if (!activityRef.get().isShowUpdateOnly || MangaParser.hasUpdate(manga)) {
                        arrManga.add(m);
                    }
                }

                final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
                // Default mode 3 leaves storage order. Mode 1 orders by title and mode 2 orders by
                // stored date, newest first.
                int sortOrder = prefs.getInt("OTHER_SORT", 3);

                if (sortOrder == 1) {
                    // Case-sensitive ordering, so an uppercase initial sorts before any lowercase
                    // one.
                    Collections.sort(arrManga, (left, right) -> compareByKey(left, right));
                } else if (sortOrder == 2) {
                    final Date now = new Date();
                    // Each title's date string comes from these preferences under the title key
                    // and is parsed as "MMM dd, yyyy" in the default locale. An unparseable or
                    // missing value counts as now, so such titles come first;
                    // rightDate.compareTo(leftDate) gives descending order.
                    Collections.sort(arrManga, new Comparator<MangaItem>() {
                        public int compare(MangaItem left, MangaItem right) {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");
                            String leftUpdateDate =
                                    prefs.getString(left.title, "");
                            String rightUpdateDate =
                                    prefs.getString(right.title, "");
                            Date leftDate;
                            try {
                                leftDate = simpleDateFormat.parse(leftUpdateDate);
                            } catch (ParseException e) {
                                leftDate = now;
                                e.printStackTrace();
                            }
                            Date rightDate;
                            try {
                                rightDate = simpleDateFormat.parse(rightUpdateDate);
                            } catch (ParseException e) {
                                rightDate = now;
                                e.printStackTrace();
                            }
                            if (rightDate != null && leftDate != null) {
                                return rightDate.compareTo(leftDate);
                            }
                            return 0;
                        }
                    });
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
            return arrManga;
        }

        private FollowLoadTask(FragmentFollow activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        private static int compareByKey(MangaItem left, MangaItem right) {
            return left.title.compareTo(right.title);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> result) {
            // Applies the rows only if the fragment still exists and this task was not superseded
            // by a later loadData call.
            FragmentFollow fragment = activityRef.get();
            if (fragment != null && fragment.loadDataAsync == this) {
                fragment.showData(result);
            }
        }
    }

}
