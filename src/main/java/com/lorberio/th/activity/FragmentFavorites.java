/*
 * Shows the stored "FAVORITES" title list in a RecyclerView through a MangaAdap in favorite mode.
 * FavoritesLoadTask runs on AppCore.executor: it reads the stored list, skips over-long names and,
 * while isShowUpdateOnly is set, titles with no update, then sorts by the OTHER_SORT preference.
 * onPostExecute hands the result to showData, which refills arrManga in place. arrManga is the
 * same list object the adapter was built with, so it is cleared and refilled, never reassigned.
 * onCreateView must run before onResume and the menu handlers, because they use arrManga and
 * mangaAdapter.
 */
package com.lorberio.th.activity;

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
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.module.MangaItem;
import com.lorberio.th.adapter.MangaAdap;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.MangaParser;
import app.util.RecyclerHelper;

public class FragmentFavorites extends Fragment {
	/**
	 * Shared by reference with mangaAdapter; created in onCreateView.
	 */
	private ArrayList<MangaItem> arrManga;
	private RecyclerView mangaListView;
	private MangaAdap mangaAdapter;
	private boolean isShowUpdateOnly = false;
	/**
	 * The latest load task; loadData cancels it before replacing it, and onDetach cancels it.
	 */
	private FavoritesLoadTask loadDataAsync;
	public FragmentFavorites() {
		
	}
	
	/**
	 * Swaps in a finished load and clears the adapter's isLoading flag before redrawing.
	 */
	private void showData(ArrayList<MangaItem> result) {
		arrManga.clear();
		arrManga.addAll(result);
		mangaAdapter.isLoading = false;
		mangaAdapter.notifyDataSetChanged();
	}
    /**
     * Empties both the list and the adapter's data first, so the view stays blank until the
     * filtered load arrives.
     */
    private void showUpdateOnly() {
		arrManga.clear();
		mangaAdapter.cleanData();
		mangaAdapter.notifyDataSetChanged();
		loadData().executeOnExecutor(AppCore.executor, new String[0]);
	}
	
    /**
     * The cast means the host activity must be a Main; this fragment reports section 2.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(
                2);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View v = inflater.inflate(2131624073, container, false);
		// Turns on the options-menu callbacks below; the next line drops any executor tasks still
		// queued and not yet started.
		setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
		mangaListView = ((RecyclerView) v.findViewById(2131428020));
		// Must exist before the adapter is built, because the adapter is handed this list.
		arrManga = new ArrayList();
		mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
		mangaAdapter.editMode = false;
		mangaAdapter.favoriteMode = true;
		RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(FragmentFavorites.this.getContext()));
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(FragmentFavorites.this.getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return v;
    }
    
	@Override
	public void onDestroy() {
		// releaseAdapter also runs in onDestroyView; mangaListView is kept after the view is
		// destroyed, so both calls reach the same adapter.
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
		// Copied to a local before the null check; the task is cancelled so it does not finish
		// after detach.
		AsyncTask localAsyncTask = loadDataAsync;
		if (localAsyncTask != null) {
			localAsyncTask.cancel(true);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		int itemId = pItem.getItemId();
		
		// Toggles the update-only filter, shows the state through icon alpha (255 on, 100 off) and
		// reloads from an empty list.
		if (itemId == 2131427419) {
			isShowUpdateOnly = !isShowUpdateOnly;
			if (isShowUpdateOnly) {
				pItem.getIcon().setAlpha(255);
			} else {
				pItem.getIcon().setAlpha(100);
			}
			showUpdateOnly();
		}
		if (itemId == 2131427404) {
			mangaAdapter.editMode = true;
		}
		if (itemId == 2131427398) {
			mangaAdapter.editMode = false;
		}
		// Removes each title in editList from the stored list and writes it back. ArrayList.remove
		// drops only the first match, so a name stored twice and selected once leaves one copy.
		// The data-changed flag is then set, edit mode ends and the list reloads.
		if (itemId == 2131427416) {
			ArrayList<String> localArrayList = AppCore.getInstance().getStorage(FragmentFavorites.this.getActivity()).getList("FAVORITES");
			Iterator<String> localIterator = mangaAdapter.editList.iterator();
			while (localIterator.hasNext()) {
				localArrayList.remove(localIterator.next());
			}
			AppCore.getInstance().getStorage(getActivity()).putList("FAVORITES", localArrayList);
			AppCore.getInstance().setDataChanged(getContext(), true);
			mangaAdapter.editMode = false;
			mangaAdapter.favoriteMode = true;
			loadData().executeOnExecutor(AppCore.executor, new String[0]);
		}
		// Runs for every item, including those matched by none of the branches above.
		mangaAdapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(pItem);
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Restores the icon alpha from the flag whenever the menu is rebuilt, because the toggle's
		// alpha change alone does not survive a new menu.
		MenuItem localMenuItem = menu.findItem(2131427419);
		if (localMenuItem != null) {
			localMenuItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onResume() {
		// Loads only when the list is empty, so returning with data keeps it; an empty filtered
		// result reloads on every resume.
		if (arrManga.size() == 0) {
			loadData().executeOnExecutor(AppCore.executor, new String[0]);
		}
		mangaAdapter.notifyDataSetChanged();
		super.onResume();
	}
    /**
     * Cancels the previous task with interruption and records the new one; the caller must still
     * execute it.
     */
    private FavoritesLoadTask loadData() {
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        return loadDataAsync = new FavoritesLoadTask(this);
    }
    
    public static FragmentFavorites newInstance() {
        return new FragmentFavorites();
    }
	private static class FavoritesLoadTask extends AsyncTask<String,Void,ArrayList<MangaItem>> {
		/**
		 * Weak, so a pending task does not keep the fragment alive.
		 */
		private WeakReference<FragmentFavorites> fragmentRef;
		protected ArrayList<MangaItem> doInBackground(String... pParams) {
			ArrayList<MangaItem> localArrayList = new ArrayList();
			try {
				Iterator<String> localIterator = AppCore.getInstance().getStorage().getList("FAVORITES").iterator();
				while (localIterator.hasNext()) {
					String name = localIterator.next();
					// Names longer than 150 characters are skipped.
					if (name.length() > 150) {
						continue;
					}
					MangaItem item = new MangaItem();
					item.title = name;
					if ((fragmentRef.get().isShowUpdateOnly) && (!MangaParser.hasUpdate(name))) {
						continue;
					}
					localArrayList.add(item);

				}
				// Mode 0 is Context.MODE_PRIVATE. OTHER_SORT defaults to 3, which matches no case
				// below.
				final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaThaiInfo", 0);
				// 1 sorts by name, 2 by the stored date, newest first; anything else keeps list order
				switch (prefs.getInt("OTHER_SORT", 3)) {
					case 1: 
						// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
						Collections.sort(localArrayList, (o1, o2) -> compareByName(o1, o2));
						break;
					case 2: 
						// Titles with no stored date or an unparsable one get this single instant.
						// Against "Jan 05, 2020" such a title counts as newer and comes first, and
						// such titles compare equal to each other.
						final Date sortNow = new Date();
						Collections.sort(localArrayList, new Comparator<MangaItem>() {
							@Override
							public int compare(MangaItem o1, MangaItem o2) {
								int i = 0;
								String str1 = "MMM dd, yyyy";
								SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat(str1);
								String str2 = prefs.getString(o1.title, "");
								String str3 = prefs.getString(o2.title, "");
								Date localDate1;
								try {
									localDate1 = localSimpleDateFormat.parse(str2);
								}
								catch (ParseException localParseException1) {
									localDate1 = sortNow;
									localParseException1.printStackTrace();
								}
								Date localDate2;
								try {
									localDate2 = localSimpleDateFormat.parse(str3);
								}
								catch (ParseException localParseException2) {
									localDate2 = sortNow;
									localParseException2.printStackTrace();
								}
								if ((localDate2 != null) && (localDate1 != null)) {
									// Reversed operands give newest first. With Mar 01 against Jan
									// 05, the result is positive, so Jan 05 is placed after Mar
									// 01.
									i = localDate2.compareTo(localDate1);
								}
								return i;
							}
						});
						break;
				}
			}
			catch (Throwable localThrowable) {
				// On any failure the items gathered so far are returned, possibly unsorted.
				localThrowable.printStackTrace();
			}
			return localArrayList;
		}
		
		private FavoritesLoadTask(FragmentFavorites context) {
			fragmentRef = new WeakReference(context);
		}
		
		private static int compareByName(MangaItem o1, MangaItem o2) {
			return o1.title.compareTo(o2.title);
		}

		protected void onPostExecute(ArrayList<MangaItem> result) {
			// Runs on the UI thread with the background result.
			fragmentRef.get().showData(result);
		}
	}
}
