/*
 * Shows the user's favorite entries as a list. A background task reads the "FAVORITES" id list
 * from app storage, can keep only ids that MangaParser reports as updated, sorts them by a stored
 * preference, and hands the result to showData on the main thread. loadData cancels any running
 * task before making a new one, and callers must then execute the returned task on
 * AppCore.executor. The filter menu flips isShowUpdateOnly, which the task reads while building
 * the list. The edit menu items switch the adapter's selection mode and remove the selected ids
 * from storage before reloading.
 */
package com.lorberio.tr.activity;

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
import com.lorberio.tr.R;
import com.lorberio.tr.adapter.MangaAdap;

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

public class FragmentFavorites extends Fragment {

	/**
	 * Refilled in place by showData, so the object passed to the adapter in onCreateView stays the
	 * one being updated.
	 */
	private ArrayList<MangaItem> arrManga;
	private RecyclerView mangaListView;
	private MangaAdap mangaAdapter;
	/**
	 * Most recent load task, kept so loadData and onDetach can cancel it.
	 */
	private FavoritesLoadTask loadDataAsync;
	/**
	 * When true, the load task keeps only ids for which MangaParser.hasUpdate is true. The filter
	 * menu item flips it.
	 */
	private boolean isShowUpdateOnly = false;

	/**
	 * Called from onPostExecute on the main thread. It clears the adapter's isLoading flag before
	 * the refresh.
	 */
	private void showData(ArrayList<MangaItem> data) {
		arrManga.clear();
		arrManga.addAll(data);
		mangaAdapter.isLoading = false;
		mangaAdapter.notifyDataSetChanged();
	}
	/**
	 * Empties both the list and the adapter's own data first, so old rows disappear while the
	 * filtered reload runs.
	 */
	private  void showUpdateOnly() {
		arrManga.clear();
		mangaAdapter.cleanData();
		mangaAdapter.notifyDataSetChanged();
		loadData().executeOnExecutor(AppCore.executor, new String[0]);
	}
	public FragmentFavorites() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onAttach(Activity activity) {
		// Tells the hosting Main activity that section 2 is attached. The cast requires the host
		// to be Main.
		super.onAttach(activity);
		((Main) activity).onSectionAttached(2);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_manga,
				container, false);
		// Registers for menu callbacks, then discards any tasks still waiting in the shared
		// executor's queue. The cast requires AppCore.executor to be a ThreadPoolExecutor.
		setHasOptionsMenu(true);
		((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
		mangaListView = rootView.findViewById(R.id.mangaListView);
		arrManga = new ArrayList<>();
		mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
		mangaAdapter.editMode = false;
		mangaAdapter.favoriteMode = true;
		RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);
		LinearLayoutManager llManager = new LinearLayoutManager(getContext());
		mangaListView.setLayoutManager(llManager);
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(),0));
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
		if (loadDataAsync != null)
			loadDataAsync.cancel(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// The icon's alpha shows the filter state: 255 (opaque) when only updated entries are
		// shown, 100 (dimmed) otherwise.
		if (id == R.id.iconFilter) {
			isShowUpdateOnly = !isShowUpdateOnly;
			if (isShowUpdateOnly)
				item.getIcon().setAlpha(255);
			else
				item.getIcon().setAlpha(100);
			showUpdateOnly();
		}
		if (id == R.id.menuEdit) {
			mangaAdapter.editMode = true;
		}
		if (id == R.id.menuDone) {
			mangaAdapter.editMode = false;
		}
		// Removes each id in the adapter's editList from the stored list and writes the list back.
		// It then flags the data as changed, leaves edit mode and reloads.
		if (id == R.id.menuRemove) {
			ArrayList<String> arrFavorites = AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES");
			for (String id_manga : mangaAdapter.editList)
				arrFavorites.remove(id_manga);
			AppCore.getInstance().getStorage(getActivity()).putList("FAVORITES", arrFavorites);
			AppCore.getInstance().setDataChanged(getContext(), true);
			mangaAdapter.editMode = false;
			mangaAdapter.favoriteMode = true;
			loadData().executeOnExecutor(AppCore.executor, new String[0]);
		}
		// Runs for every menu item, so edit-mode changes are redrawn.
		mangaAdapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.iconFilter);
		// Reapplies the alpha so a rebuilt menu matches isShowUpdateOnly.
		if (item != null)
			item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onResume() {
		// Loads only when the list is empty, so returning to a filled screen keeps its rows
		// without reading storage again.
		if (arrManga.size() == 0)
			loadData().executeOnExecutor(AppCore.executor, new String[0]);
		mangaAdapter.notifyDataSetChanged();
		super.onResume();
	}
	/**
	 * Cancels the previous task with interruption before replacing it. AsyncTask then calls
	 * onCancelled instead of onPostExecute, so a superseded result is not shown. The new task is
	 * not started here.
	 */
	private FavoritesLoadTask loadData() {
		if (loadDataAsync != null)
			loadDataAsync.cancel(true);
		loadDataAsync = new FavoritesLoadTask(this);
		return loadDataAsync;
	}

	public static FragmentFavorites newInstance() {
		return new FragmentFavorites();
	}

	/**
	 * Holds the fragment weakly so a pending task does not keep a destroyed fragment alive.
	 */
	private static class FavoritesLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {
		private WeakReference<FragmentFavorites> fragmentRef;

		private FavoritesLoadTask(FragmentFavorites fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected ArrayList<MangaItem> doInBackground(String... params) {
			ArrayList<MangaItem> arrManga = new ArrayList<>();
			try {
				ArrayList<String> arrItem = AppCore.getInstance().getStorage().getList("FAVORITES");
				for (String id : arrItem) {
					// Ids longer than 150 characters are skipped.
					if (id.length() > 150) continue;
					MangaItem mangaItem = new MangaItem();
					mangaItem.title = id;
					if (fragmentRef.get().isShowUpdateOnly && !MangaParser.hasUpdate(id))
						continue;
					arrManga.add(mangaItem);
				}
				final SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
				// OTHER_SORT picks the order: 1 sorts by title, 2 sorts by a stored date with the
				// newest first, and any other value (the default is 3) keeps storage order.
				int OtherSort = prefs.getInt("OTHER_SORT", 3);
				if (OtherSort == 1) {
					Collections.sort(arrManga, (current, diff) -> compareByName(current, diff));
				} else if (OtherSort == 2) {
					final Date now = new Date();
					Collections.sort(arrManga, new Comparator<MangaItem>() {
						public int compare(MangaItem current, MangaItem diff) {
							// Each item's date string is read from the same preferences file,
							// keyed by its title.
							String sCurrent = prefs.getString(current.title, "");
							String sDiff = prefs.getString(diff.title, "");
							Date dCurrent, dDiff;
							try {
								// A string without a slash is parsed as day.month.four-digit-year,
								// otherwise as day/month/two-digit-year, both followed by a comma
								// and hour:minute. An unparseable string becomes now, so that
								// entry sorts ahead of every past date.
								dCurrent = (!sCurrent.contains("/")) ? new SimpleDateFormat("dd.MM.yyyy, HH:mm").parse(sCurrent) : new SimpleDateFormat("dd/MM/yy, HH:mm").parse(sCurrent);
							} catch (ParseException e) {
								dCurrent = now;
								e.printStackTrace();
							}
							try {
								dDiff = (!sDiff.contains("/")) ? new SimpleDateFormat("dd.MM.yyyy, HH:mm").parse(sDiff) : new SimpleDateFormat("dd/MM/yy, HH:mm").parse(sDiff);
							} catch (ParseException e) {
								dDiff = now;
								e.printStackTrace();
							}
							if (dDiff != null && dCurrent != null) {
								// Comparing diff against current gives descending order, so a
								// later date comes first.
								return dDiff.compareTo(dCurrent);
							}
							return 0;
						}
					});
				}
			} catch (Throwable e) {
				// On any failure the items gathered so far are returned, possibly unsorted.
				e.printStackTrace();
			}
			return arrManga;
		}
		/**
		 * Uses String.compareTo, so the order is case-sensitive: "Z" sorts before "a".
		 */
		private static int compareByName(MangaItem p1, MangaItem p2) {
			String x1 = p1.title;
			String x2 = p2.title;
			return x1.compareTo(x2);
		}
		@Override
		protected void onPostExecute(ArrayList<MangaItem> result) {
			FragmentFavorites fragment = fragmentRef.get();
			// A fragment that has already been collected gets no result.
			if (fragment == null)
				return;
			fragment.showData(result);
		}

	}
}
