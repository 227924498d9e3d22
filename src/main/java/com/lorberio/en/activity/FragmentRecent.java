/*
 * Shows the titles stored under the "RECENT" storage key as a list, and can narrow it to titles
 * that MangaParser reports as updated. onCreateView builds the RecyclerView around arrManga, and
 * onResume starts a load whenever that list is empty. RecentLoadTask reads the stored list off the
 * main thread, and its onPostExecute passes the items to showData, which replaces the list
 * contents. The menu either toggles the update-only filter, which reloads, or empties the stored
 * list.
 */
package com.lorberio.en.activity;

import android.app.Activity;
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
import com.lorberio.R;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.en.adapter.MangaAdap;
import com.lorberio.module.MangaItem;

import app.util.MangaParser;
import app.util.RecyclerHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class FragmentRecent extends Fragment {

	/**
	 * The adapter holds this same list object, so clearing or filling it and then notifying the
	 * adapter changes what is shown.
	 */
	private ArrayList<MangaItem> arrManga;
	private RecyclerView mangaListView;
	
	private MangaAdap mangaAdapter;
	/**
	 * Latest load task, kept so a newer load, the clear action and onDetach can cancel it.
	 */
	private RecentLoadTask loadDataAsync;

	/**
	 * Each RecentLoadTask copies this flag when it is built, so a toggle only affects loads
	 * started afterwards.
	 */
	private boolean isShowUpdateOnly = false;
	
	@Override
	public void onAttach(Activity activity) {
		// The activity is cast to Main after this call, so any other host activity throws
		// ClassCastException.
		super.onAttach(activity);
		((Main) activity).onSectionAttached(5);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_manga_recent, container, false);
		// The next statement drops tasks still queued on the shared executor, so this screen's
		// load does not wait behind them; tasks already running keep going.
		setHasOptionsMenu(true);
		((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
		
		mangaListView = (RecyclerView) rootView.findViewById(R.id.listViewMangaRecent);
		arrManga = new ArrayList<MangaItem>();

		mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
		RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
		ShadowVerticalSpaceItemDecorator mspDecoration = new ShadowVerticalSpaceItemDecorator(getContext(), 0);
		mangaListView.addItemDecoration(mspDecoration);
		VerticalSpaceItemDecorator decoration = new VerticalSpaceItemDecorator(2);
		mangaListView.addItemDecoration(decoration);
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
    	RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		if (loadDataAsync != null) {
			// A cancelled AsyncTask skips onPostExecute, so showData is not called on a detached
			// fragment.
			loadDataAsync.cancel(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.update_only){
			isShowUpdateOnly = !isShowUpdateOnly;
			
			if (isShowUpdateOnly){
				// Full alpha marks the filter as on; 100 dims the icon when it is off.
				item.getIcon().setAlpha(255);
			}else{
				item.getIcon().setAlpha(100);
			}
			showUpdateOnly();
		}
		
		if (id == R.id.clean_fav_recent) {
			if (loadDataAsync != null) {
				// Cancelled first so a load already in progress cannot refill the list after it is
				// cleared.
				loadDataAsync.cancel(true);
			}
			// Writes an empty stored list and flags the data as changed on AppCore, then empties
			// the shown list.
			AppCore.getInstance().getStorage(getActivity()).putList("RECENT", new ArrayList<String>());
			AppCore.getInstance().setDataChanged(getContext(), true);
			arrManga.clear();
			mangaAdapter.isLoading = false;
			mangaAdapter.notifyDataSetChanged();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem itemUpdateOnly = menu.findItem(R.id.update_only);
		if (itemUpdateOnly != null){
			// Sets the icon alpha to match the current filter state.
			itemUpdateOnly.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResume() {
		// Loads only when the list is empty, so returning to this screen keeps a list it already
		// has.
		if (arrManga.size() == 0) {
			loadData().executeOnExecutor(AppCore.executor);
		}

		mangaAdapter.notifyDataSetChanged();
		super.onResume();
	}
	
	private void showUpdateOnly(){
		// Both the list and the adapter's data are cleared before reloading with the new filter
		// value.
		arrManga.clear();
		mangaAdapter.cleanData();
		mangaAdapter.notifyDataSetChanged();
		loadData().executeOnExecutor(AppCore.executor);
	}
	
	private void showData(ArrayList<MangaItem> result) {
		// Replaces rather than appends, so a reload never duplicates entries.
		arrManga.clear();
		arrManga.addAll(result);
		mangaAdapter.isLoading = false;
		mangaAdapter.notifyDataSetChanged();
	}
	
	private RecentLoadTask loadData() {
		// Each call needs a new task because an AsyncTask runs only once. The latest one is kept
		// so onDetach can cancel it; an earlier one is cancelled so its result never shows.
		if (loadDataAsync != null) {
			loadDataAsync.cancel(true);
		}
		loadDataAsync = new RecentLoadTask(this);
		return loadDataAsync;
	}
	
	private static class RecentLoadTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {

        private WeakReference<FragmentRecent> fragmentRef;
        private final boolean showUpdateOnly;

		private RecentLoadTask(FragmentRecent fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            // The flag is copied here so the background thread never reads the fragment's field.
            this.showUpdateOnly = fragment.isShowUpdateOnly;
        }
		
		@Override
		protected ArrayList<MangaItem> doInBackground(String... sUrl) {
			ArrayList<MangaItem> arrData = new ArrayList<MangaItem>();
			
			try {
				List<String> titles = AppCore.getInstance().getStorage().getList("RECENT");

				for (String f : titles) {
					// Stored entries longer than 150 characters are skipped.
					if (f.length() > 150) continue;
					
					MangaItem item = new MangaItem();
					item.title = f;
					// With the filter on, a title is kept only if hasUpdate is true: stored
					// ["A","B"] where only "A" has an update gives ["A"].
					if (showUpdateOnly && !MangaParser.hasUpdate(f)) continue;
					arrData.add(item);
				}
			} catch (Throwable e) {
				// Items collected before the failure are still returned.
				e.printStackTrace();
			}
			
			return arrData;
		}

        @Override
		protected void onPostExecute(ArrayList<MangaItem> result) {
        	fragmentRef.get().showData(result);
		}
    }
	
	public static FragmentRecent newInstance() {
		FragmentRecent fragment = new FragmentRecent();
        return fragment;
    }
}
