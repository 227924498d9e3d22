/*
 * Shows the titles stored under the "FOLLOW" list in a RecyclerView, with a filter for titles that
 * have updates, a sort choice and deletion. FollowLoadTask reads and filters the stored titles on
 * AppCore.executor and sorts them by the OTHER_SORT preference; its onPostExecute then refills
 * arrManga through showData. onResume, the update-only toggle and deletion all start a new load
 * through loadData, which cancels the task before it. onCreateView must run first, since it
 * creates the list and adapter that the other callbacks use.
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

public class FragmentFollow extends Fragment {

	/**
	 * The adapter reads this list directly, so it is refilled in place and followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<MangaItem> arrManga;
	private MangaAdap mangaAdapter;
	private RecyclerView mangaListView;
	private FollowLoadTask loadDataAsync;
	private boolean isShowUpdateOnly = false;

	/**
	 * Reaches the fragment only through the WeakReference, so a pending task holds no strong
	 * reference to it.
	 */
	private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {

		@Override
		protected ArrayList<MangaItem> doInBackground(String... arg) {

			ArrayList<MangaItem> arrTmpManga = new ArrayList<>();

			try {
				// Any exception from here on is caught below, and the method returns whatever
				// arrTmpManga holds by then.
				List<String> ls = AppCore.getInstance().getStorage().getList("FOLLOW");
				for (String strTitle : ls) {
					// skip overly long entries
					if (strTitle.length() > 150) {
						continue;
					}
					MangaItem m = new MangaItem();
					m.title = strTitle;

					// Titles are checked one by one with MangaParser.hasUpdate only while
					// update-only is on.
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
				// The default of 3 matches no case, so the storage order is kept unless a sort was
				// chosen.
				int iSort = prefs.getInt("OTHER_SORT", 3);
				switch (iSort) {
					case 1: // sort by title
						// Orders by character code, so uppercase initials come before lowercase
						// ones.
						Collections.sort(arrTmpManga, (one, other) -> one.title.compareTo(other.title));
						break;
					case 2: // sort by last update
						final Date now = new Date();
						// Sorts newest first. A missing date (the "" default fails to parse) or an
						// unparsable one is treated as now, which places that title before every
						// title with a parsed earlier date.
						Collections.sort(arrTmpManga, new Comparator<MangaItem>() {
							@Override
							public int compare(MangaItem i1, MangaItem i2) {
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
			// AsyncTask skips this for a cancelled task, so a load superseded by loadData or cut
			// off by onDetach never shows.
			ref.get().showData(listData);
		}

		private FollowLoadTask(FragmentFollow fr) {
			ref = new WeakReference<>(fr);
		}

		private final WeakReference<FragmentFollow> ref;
	}

	public FragmentFollow() {
	}

	private FollowLoadTask loadData() {
		// Each call makes a fresh task because an AsyncTask runs once. An earlier one is cancelled
		// here so its result never shows, and onDetach cancels the latest one.
		if (loadDataAsync != null)
			loadDataAsync.cancel(true);
		loadDataAsync = new FollowLoadTask(this);
		return loadDataAsync;
	}

	/**
	 * Clears before adding, so a reload never duplicates rows.
	 */
	private void showData(ArrayList<MangaItem> listData) {
		arrManga.clear();
		arrManga.addAll(listData);
		mangaAdapter.isLoading = false;
		mangaAdapter.notifyDataSetChanged();
	}

	public static FragmentFollow newInstance() {
		return new FragmentFollow();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Main) activity).onSectionAttached(3);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
		setHasOptionsMenu(true);

		// Removes queued, not yet started tasks from the shared executor; running tasks are not
		// stopped.
		ThreadPoolExecutor threadPool = (ThreadPoolExecutor) AppCore.executor;
		threadPool.getQueue().clear();

		mangaListView = (RecyclerView) rootView.findViewById(R.id.rvList);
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

	@Override
	public void onDetach() {
		super.onDetach();
		// After cancelling, the task's result is not delivered to this fragment.
		if (loadDataAsync != null)
			loadDataAsync.cancel(true);
	}

	//menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.action_update_only) {
			// Alpha 255 shows the filter is on and 100 shows it is off, the same values
			// onPrepareOptionsMenu uses.
			isShowUpdateOnly = !isShowUpdateOnly;
			if (isShowUpdateOnly) {
				item.getIcon().setAlpha(255);
			} else {
				item.getIcon().setAlpha(100);
			}
			showUpdateOnly();
		}
		if (itemId == R.id.action_more) {
			mangaAdapter.editMode = true;
		}
		if (itemId == R.id.action_more_close) {
			mangaAdapter.editMode = false;
		}
		if (itemId == R.id.action_more_delete) {
			ArrayList<String> ls = AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW");
			// List.remove(Object) removes only the first matching entry for each selected title
			// before the list is saved back.
			for (String item2Del : mangaAdapter.editList) {
				ls.remove(item2Del);
			}
			AppCore.getInstance().getStorage(getActivity()).putList("FOLLOW", ls);
			AppCore.getInstance().setDataChanged(getContext(), true);

			mangaAdapter.editMode = false;
			mangaAdapter.followMode = true;
			// The list and adapter data are cleared before the reload, so the deleted rows vanish
			// at once instead of staying until the new load finishes.
			arrManga.clear();
			mangaAdapter.cleanData();
			mangaAdapter.notifyDataSetChanged();
			loadData().executeOnExecutor(AppCore.executor);
		}
		// Runs for every selected item, including the ones handled above.
		mangaAdapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_update_only);
		if (item != null) {
			item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Empties the list on screen first, then loads again with the flipped filter.
	 */
	private void showUpdateOnly() {
		arrManga.clear();
		mangaAdapter.cleanData();
		mangaAdapter.notifyDataSetChanged();
		loadData().executeOnExecutor(AppCore.executor);
	}

	@Override
	public void onResume() {
		// Loads only when the list is empty, so rows already shown are kept across resumes.
		if (arrManga.size() == 0)
			loadData().executeOnExecutor(AppCore.executor);
		mangaAdapter.notifyDataSetChanged();
		super.onResume();
	}
}
