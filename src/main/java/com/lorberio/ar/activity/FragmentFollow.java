/*
 * Displays the stored followed titles as a list and lets the user filter it to entries with
 * updates, sort it by the shared "OTHER_SORT" preference and remove selected entries.
 * FollowLoadTask reads the "FOLLOW" list from AppCore storage on AppCore.executor and builds one
 * MangaItem per title. It can filter with MangaParser.hasUpdate, sorts by title or saved date, and
 * passes the list to showData on the main thread. The fragment keeps a reference to the newest
 * task so that only its result is shown and onDetach can cancel it.
 */
package com.lorberio.ar.activity;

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
import com.lorberio.ar.adapter.MangaAdap;
import com.lorberio.module.MangaItem;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.RecyclerHelper;
import app.util.MangaParser;

public class FragmentFollow extends Fragment {

    /**
     * Shared with the adapter from onCreateView onward, so it is cleared and refilled, never
     * reassigned.
     */
    private ArrayList<MangaItem> arrManga;
    private MangaAdap mangaAdapter;
    /**
     * The background task reads this when it runs; toggling it alone changes nothing until
     * showUpdateOnly reloads.
     */
    private boolean isShowUpdateOnly = false;
    private RecyclerView mangaListView;

    /**
     * Identifies the one task whose result may be shown; any older task still running is ignored
     * on completion.
     */
    private FollowLoadTask loadDataAsync;

    private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {
        private WeakReference<FragmentFollow> fragmentRef;

        private FollowLoadTask(FragmentFollow fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... arg) {
            ArrayList<MangaItem> favs = new ArrayList<>();
            try {
                // Any failure while reading, filtering or sorting is caught below and returns what
                // was built so far.
                ArrayList<String> fav = AppCore.getInstance().getStorage().getList("FOLLOW");
                for (String f : fav) {
                    // A title of 151 or more UTF-16 chars is skipped, and one of exactly 150
                    // stays.
                    if (f.length() > 150) {// skip overly long entries
                        continue;
                    }
                    final MangaItem mangaItem = new MangaItem();
                    mangaItem.title = f;
                    // only entries with updates
                    if (fragmentRef.get().isShowUpdateOnly) {
                        // Only applied while the filter is on; each title then needs a
                        // MangaParser.hasUpdate call before it is kept.
                        if (!MangaParser.hasUpdate(f)) {
                            continue;
                        }
                    }

                    favs.add(mangaItem);
                }


                final SharedPreferences prefs = MyApplication.getContext()
                        .getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
                // Shares the "OTHER_SORT" key with the favorites screen; the default 3 leaves
                // storage order untouched.
                int lastSort = prefs.getInt("OTHER_SORT", 3);

                if (lastSort == 1) {// by title
                    // Case-sensitive ordering by char code: uppercase titles come before lowercase
                    // ones.
                    Collections.sort(favs, (o1, o2) -> compareByTitle(o1, o2));
                } else if (lastSort == 2) {// by saved date, newest first
                    final Date now = new Date();
                    Collections.sort(favs, new Comparator<MangaItem>() {
                        @Override
                        public int compare(MangaItem o1, MangaItem o2) {
                            // The saved date text is looked up with the title as the key, and an
                            // absent key gives "", which cannot be parsed.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy ,MMM dd");
                            String strdate1 = prefs.getString(o1.title, "");
                            String strdate2 = prefs.getString(o2.title, "");
                            Date date1;
                            Date date2;
                            try {
                                date1 = format.parse(strdate1);
                            } catch (ParseException e) {
                                // Unparsable dates count as now, which places those titles before
                                // all titles with earlier valid dates.
                                date1 = now;
                                e.printStackTrace();
                            }
                            try {
                                date2 = format.parse(strdate2);
                            } catch (ParseException e) {
                                date2 = now;
                                e.printStackTrace();
                            }
                            if (date2 != null && date1 != null) {
                                // date2 before date1 makes the order newest first; equal dates
                                // return 0 and keep their relative order, since Collections.sort
                                // is stable.
                                return date2.compareTo(date1);
                            }
                            return 0;
                        }
                    });
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return favs;
        }

        private static int compareByTitle(MangaItem o1, MangaItem o2) {
            return o1.title.compareTo(o2.title);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> result) {
            FragmentFollow fragment = fragmentRef.get();
            // Skips output from superseded tasks and from a fragment already garbage-collected.
            if (fragment != null && fragment.loadDataAsync == this) {
                fragment.showData(result);
            }
        }

    }

    /**
     * Each task reloads the whole list, so the contents are replaced rather than appended.
     */
    private void showData(ArrayList<MangaItem> result) {

        arrManga.clear();
        arrManga.addAll(result);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if the fragment is hosted by an activity other than Main.
        Main mMainActivity = (Main) activity;
        mMainActivity.onSectionAttached(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
        mangaListView = rootView.findViewById(R.id.list_mangas);
        arrManga = new ArrayList<>();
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
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
        super.onDestroyView();
    }

    private FollowLoadTask loadData() {
        loadDataAsync = new FollowLoadTask(this);
        return loadDataAsync;
    }

    public static FragmentFollow newInstance() {
        return new FragmentFollow();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadDataAsync != null) {
            // An interrupted or finished task is never delivered after this, because cancelled
            // tasks skip onPostExecute.
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_show_update) {
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                // Opaque icon means the filter is on and alpha 100 means off; onPrepareOptionsMenu
                // keeps the icon in line with the flag.
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }
        if (id == R.id.action_edit) {
            mangaAdapter.editMode = true;
        }
        if (id == R.id.action_close) {
            mangaAdapter.editMode = false;
        }
        if (id == R.id.action_delete) {
            ArrayList<String> fav = AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW");
            // Removes one occurrence per selected title, so a duplicated stored title keeps a
            // copy.
            for (String title : mangaAdapter.editList) {
                fav.remove(title);
            }
            AppCore.getInstance().getStorage(getActivity()).putList("FOLLOW", fav);
            AppCore.getInstance().setDataChanged(getContext(), true);
            mangaAdapter.editMode = false;
            mangaAdapter.followMode = true;
            // Rows are emptied before the reload, so deleted titles vanish at once instead of
            // waiting for showData.
            arrManga.clear();

            mangaAdapter.cleanData();
            mangaAdapter.notifyDataSetChanged();
            loadData().executeOnExecutor(AppCore.executor);
        }
        // Called for every menu item, so the edit-mode changes made above are redrawn.
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_show_update);
        if (item != null) {
            // Reapplies the alpha from isShowUpdateOnly each time the menu is prepared.
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    private void showUpdateOnly() {
        // Hides the current rows while the newly filtered list loads.
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppCore.executor);
    }


    @Override
    public void onResume() {
        // The first resume after onCreateView loads the list; an empty result, such as a filter
        // with no matches, is reloaded on each resume.
        if (arrManga.size() == 0) {
            loadData().executeOnExecutor(AppCore.executor);
        }
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }
}
