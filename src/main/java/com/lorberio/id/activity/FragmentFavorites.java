/*
 * Shows the titles stored under the "FAVORITES" list in a vertical RecyclerView, and lets the user
 * filter, sort and delete them. FavoritesLoadTask does the loading on AppCore.executor. In the
 * background it reads the stored titles, drops entries longer than 150 characters, optionally
 * keeps only titles for which MangaParser.hasUpdate is true, and sorts them by the OTHER_SORT
 * preference. onPostExecute then passes the list to showData, which refills arrManga, the list the
 * adapter was built on. onResume starts a load when nothing is shown, and menu actions reload
 * after changing the filter or deleting entries. onCreateView has to run before the other
 * callbacks because it creates arrManga and the adapter they use.
 */
package com.lorberio.id.activity;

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
import com.lorberio.id.R;
import com.lorberio.id.adapter.MangaAdap;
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

public class FragmentFavorites extends Fragment {

    /**
     * The adapter is built on this list, so it is only ever changed in place and then announced
     * with notifyDataSetChanged, never replaced.
     */
    private ArrayList<MangaItem> arrManga;
    private MangaAdap mangaAdapter;
    private RecyclerView mangaListView;
    /**
     * Holds the latest load task so a new load or onDetach can cancel it.
     */
    private FavoritesLoadTask loadDataAsync;
    /**
     * The background task reads this flag through its weak reference, so toggling it only affects
     * the next load.
     */
    private boolean isShowUpdateOnly = false;

    /**
     * The nested class is static and reaches the fragment only through the WeakReference, so a
     * pending task holds no strong reference to the fragment.
     */
    private static class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {

        @Override
        protected ArrayList<MangaItem> doInBackground(String... arg) {

            ArrayList<MangaItem> arrTmpManga = new ArrayList<>();

            try {
                // Any exception from here onward is caught by the Throwable handler below, and the
                // method returns whatever arrTmpManga holds at that point.
                List<String> ls = AppCore.getInstance().getStorage().getList("FAVORITES");
                for (String strTitle : ls) {
                    // skip overly long entries
                    if (strTitle.length() > 150) {
                        continue;
                    }
                    MangaItem m = new MangaItem();
                    m.title = strTitle;

                    // With update-only on, each kept title costs one MangaParser.hasUpdate call;
                    // with it off, every title of at most 150 characters is kept.
                    if (ref.get().isShowUpdateOnly) {
                        if (MangaParser.hasUpdate(strTitle)) {
                            arrTmpManga.add(m);
                        }
                    } else {
                        arrTmpManga.add(m);
                    }
                }

                // extract sort
                Context appCtx = MyApplication.getContext();
                SharedPreferences prefs = appCtx.getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
                // The default of 3 matches no case, so with no stored preference the list keeps
                // the storage order.
                int iSort = prefs.getInt("OTHER_SORT", 3);
                switch (iSort) {
                    case 1: // sort by title
                        // String.compareTo orders by character code, so for example "Zeta" sorts
                        // before "alpha", because 'Z' is 90 and 'a' is 97.
                        Collections.sort(arrTmpManga, (one, other) -> one.title.compareTo(other.title));
                        break;
                    case 2: // sort by last update
                        final Date now = new Date();
                        // Sorts newest first because compare returns d2.compareTo(d1). A title
                        // with no stored date string ("" fails to parse) or an unparsable one
                        // counts as now, so it sorts ahead of every parsed earlier date.
                        Collections.sort(arrTmpManga, new Comparator<MangaItem>() {
                            @Override
                            public int compare(MangaItem i1, MangaItem i2) {
                                // A new formatter is made for every comparison, using the default
                                // locale to read month abbreviations.
                                SimpleDateFormat f = new SimpleDateFormat("dd MMM. yyyy");
                                String _d1 = prefs.getString(i1.title, "");
                                String _d2 = prefs.getString(i2.title, "");
                                Date d1;
                                Date d2;
                                try {
                                    d1 = f.parse(_d1);
                                } catch (ParseException e) {
                                    d1 = now;
                                    e.printStackTrace();
                                }
                                try {
                                    d2 = f.parse(_d2);
                                } catch (ParseException e) {
                                    d2 = now;
                                    e.printStackTrace();
                                }
                                if (d2 != null && d1 != null) {
                                    return d2.compareTo(d1);
                                }
                                return 0;
                            }
                        });
                        break;
                    default:
                        // no sort
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return arrTmpManga;
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> listData) {
            // AsyncTask does not call this for a cancelled task, which is how loadData and
            // onDetach keep a stale result off the screen.
            ref.get().showData(listData);
        }

        private FavoritesLoadTask(FragmentFavorites fragment) {
            ref = new WeakReference<>(fragment);
        }

        private final WeakReference<FragmentFavorites> ref;
    }

    public FragmentFavorites() {
    }

    /**
     * Clears before adding, so loading the same titles again shows each one once instead of
     * appending duplicates.
     */
    private void showData(ArrayList<MangaItem> listData) {
        arrManga.clear();
        arrManga.addAll(listData);
        mangaAdapter.isLoading = false;
        mangaAdapter.notifyDataSetChanged();
    }

    private FavoritesLoadTask loadData() {
        // An AsyncTask can run only once, so every load needs a new task. An earlier one is
        // cancelled here so its result never shows; the latest is kept, and onDetach cancels it.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
        loadDataAsync = new FavoritesLoadTask(this);
        return loadDataAsync;
    }

    public static FragmentFavorites newInstance() {
        return new FragmentFavorites();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        setHasOptionsMenu(true);

        // Removes tasks that are queued but not yet started on the shared executor, such as loads
        // from a screen shown earlier; tasks already running keep going.
        ThreadPoolExecutor threadPool = (ThreadPoolExecutor) AppCore.executor;
        threadPool.getQueue().clear();

        mangaListView = (RecyclerView) rootView.findViewById(R.id.rvList);
        arrManga = new ArrayList<>();
        // favoriteMode is set on the adapter right after construction, and the
        // notifyDataSetChanged calls in this class redraw rows with it.
        mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
        mangaAdapter.editMode = false;
        mangaAdapter.favoriteMode = true;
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
        // Cancelling after the fragment leaves its activity means onPostExecute will not run for
        // that task.
        if (loadDataAsync != null)
            loadDataAsync.cancel(true);
    }

    //menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_update_only) {
            // Each tap flips the filter; alpha 255 draws the icon fully opaque for on and 100 dims
            // it for off, the same values onPrepareOptionsMenu applies.
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }

        if (itemId == R.id.action_more) {
            // Only sets the adapter flag; the notifyDataSetChanged at the end of this method
            // redraws the rows.
            mangaAdapter.editMode = true;
        }
        if (itemId == R.id.action_more_close) {
            mangaAdapter.editMode = false;
        }
        if (itemId == R.id.action_more_delete) {
            // List.remove(Object) drops only the first match, so each title in editList removes
            // one stored occurrence. The list is then written back and the data is flagged as
            // changed.
            ArrayList<String> ls = AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES");
            for (String item2Del : mangaAdapter.editList) {
                ls.remove(item2Del);
            }
            AppCore.getInstance().getStorage(getActivity()).putList("FAVORITES", ls);
            AppCore.getInstance().setDataChanged(getContext(), true);

            mangaAdapter.editMode = false;
            mangaAdapter.favoriteMode = true;
            // Reloads from storage instead of editing arrManga, so the view matches what was
            // saved; loadData cancels any earlier task first.
            loadData().executeOnExecutor(AppCore.executor);
        }
        // Runs for every menu item, including the update-only toggle and items this method does
        // not handle.
        mangaAdapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empties the view at once, then reloads using the current isShowUpdateOnly value.
     */
    private void showUpdateOnly() {
        arrManga.clear();
        mangaAdapter.cleanData();
        mangaAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppCore.executor);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_update_only);
        if (item != null) {
            // The menu can be rebuilt while the flag lives in the fragment, so the icon's alpha is
            // reapplied here.
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when nothing is shown, so coming back with rows on screen keeps them without
        // rereading storage; an empty favorites list is reread on every resume.
        if (arrManga.size() == 0)
            loadData().executeOnExecutor(AppCore.executor);
        mangaAdapter.notifyDataSetChanged();
        super.onResume();
    }
}
