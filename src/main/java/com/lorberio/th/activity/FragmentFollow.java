/*
 * Shows the stored "FOLLOW" title list in a RecyclerView through a MangaAdap in follow mode.
 * FollowLoadTask runs on AppCore.executor: it reads the stored list, skips names over 150
 * characters and, while isShowUpdateOnly is set, titles with no update, then orders them by the
 * OTHER_SORT preference. onPostExecute passes the list to showData, which refills arrManga in
 * place. The adapter holds that same list object, so it is cleared and refilled, never replaced.
 * onCreateView must run first, because onResume and the menu handlers use arrManga and
 * mangaAdapter. loadData keeps at most one recorded task, cancelling the earlier one.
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

public class FragmentFollow extends Fragment {
	
	/**
	 * The list handed to mangaAdapter; later loads fill this same object.
	 */
	private ArrayList<MangaItem> arrManga;
	/**
	 * Latest load task; cancelled when replaced or when the fragment detaches.
	 */
	private FollowLoadTask loadDataAsync;
	private MangaAdap mangaAdapter;
	private RecyclerView mangaListView;
	private boolean isShowUpdateOnly = false;
	
	public FragmentFollow() {
		
	}
	
	/**
	 * Replaces the contents with a finished load, then clears the adapter's isLoading flag before
	 * redrawing.
	 */
	private void showData(ArrayList<MangaItem> result) {
		this.arrManga.clear();
        this.arrManga.addAll(result);
        this.mangaAdapter.isLoading = false;
        this.mangaAdapter.notifyDataSetChanged();
	}
    /**
     * Clears both the list and the adapter's own data before the filtered reload, leaving the view
     * empty until results arrive.
     */
    private void showUpdateOnly() {
		this.arrManga.clear();
        this.mangaAdapter.cleanData();
        this.mangaAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppCore.executor, new String[0]);
	}
	
    /**
     * Casting requires the host to be a Main; this fragment reports section 3.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(
                3);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View v = inflater.inflate(2131624074, container, false);
		// Enables the menu callbacks; the next line empties the executor queue of tasks that have
		// not started.
		setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppCore.executor).getQueue().clear();
		mangaListView = (RecyclerView) v.findViewById(2131428020);
		// Built before the adapter, which keeps a reference to it.
		arrManga = new ArrayList();
		mangaAdapter = new MangaAdap(getActivity(), arrManga, -1, null);
		mangaAdapter.editMode = false;
		mangaAdapter.followMode = true;
		RecyclerHelper.attachAdapter(getActivity(), mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(FragmentFollow.this.getContext()));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(FragmentFollow.this.getContext(), 0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));  
        return v;
    }
    
	@Override
	public void onDestroy() {
		// Also called from onDestroyView; the retained mangaListView reference lets both calls
		// reach the same adapter.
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
        // The pending load is cancelled so it does not deliver results after detach.
        AsyncTask localAsyncTask = loadDataAsync;
        if (localAsyncTask != null) {
            localAsyncTask.cancel(true);
		}
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		int itemId = pItem.getItemId();
		// Flips the update-only filter, sets icon alpha to 255 when on and 100 when off, and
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
		// Removes every title in editList from the stored "FOLLOW" list and saves it.
		// ArrayList.remove drops only the first match, so a title stored twice keeps one copy. It
		// then flags the data as changed, leaves edit mode, empties the list and adapter, and
		// reloads.
		if (itemId == 2131427416) {
			ArrayList<String> localArrayList = AppCore.getInstance().getStorage(FragmentFollow.this.getActivity()).getList("FOLLOW");
			Iterator<String> localIterator = mangaAdapter.editList.iterator();
			while (localIterator.hasNext()) {
				localArrayList.remove(localIterator.next());
			}
			AppCore.getInstance().getStorage(getActivity()).putList("FOLLOW", localArrayList);
			AppCore.getInstance().setDataChanged(getContext(), true);
			mangaAdapter.editMode = false;
			mangaAdapter.followMode = true;
			arrManga.clear();
			mangaAdapter.cleanData();
			mangaAdapter.notifyDataSetChanged();
			loadData().executeOnExecutor(AppCore.executor, new String[0]);
		}
		// Redraws after any menu item, including ones handled by no branch above.
		mangaAdapter.notifyDataSetChanged();
		return super.onOptionsItemSelected(pItem);
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Rebuilt menus get their icon alpha back from isShowUpdateOnly.
		MenuItem localMenuItem = menu.findItem(2131427419);
		if (localMenuItem != null) {
			localMenuItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onResume() {
		// A load starts only when nothing is shown; a filter that yields nothing reloads on every
		// resume.
		if (arrManga.size() == 0) {
			loadData().executeOnExecutor(AppCore.executor, new String[0]);
		}
		mangaAdapter.notifyDataSetChanged();
		super.onResume();
	}
    /**
     * Cancels any earlier task with interruption and records the new one, which the caller
     * executes.
     */
    private FollowLoadTask loadData() {
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        return loadDataAsync = new FollowLoadTask(this);
    }
    
    public static FragmentFollow newInstance() {
        return new FragmentFollow();
    }
	
	private static class FollowLoadTask extends AsyncTask<String,Void,ArrayList<MangaItem>> {
        
		/**
		 * Weak so an unfinished task does not keep the fragment in memory.
		 */
		private WeakReference<FragmentFollow> fragmentRef;
		
        private FollowLoadTask(FragmentFollow context) {
            fragmentRef = new WeakReference(context);
        }
		/**
		 * Case-sensitive String ordering: uppercase letters precede lowercase, so "Zeta" comes
		 * before "alpha".
		 */
		private static int compareByName(MangaItem o1, MangaItem o2) {
			return o1.title.compareTo(o2.title);
		}
        @Override
        protected ArrayList<MangaItem> doInBackground( String...pParams) {
            ArrayList<MangaItem> ret = new ArrayList();
            try {
                // The loops run their body once: the return below ends the method after the first
                // pass over the stored list.
                while(true) {
                    Iterator<String> iterator = AppCore.getInstance().getStorage().getList("FOLLOW").iterator();
                    while (true) {
                        while (iterator.hasNext()) {
                            String mName = iterator.next();
                            // Titles longer than 150 characters are left out.
                            if (mName.length() > 150) {
                                continue;
                            }
                            MangaItem mItem = new MangaItem();
                            mItem.title = mName;
                            // The filter flag is read from the background thread through the weak
                            // reference.
                            if (fragmentRef.get().isShowUpdateOnly && !MangaParser.hasUpdate(mName)) {
                                continue;
                            }
                            ret.add(mItem);
                        }
                        
                        // Mode 0 is Context.MODE_PRIVATE; OTHER_SORT defaults to 3, which no case
                        // handles, so the stored order is kept.
                        SharedPreferences pref = MyApplication.getContext().getSharedPreferences("MangaThaiInfo", 0);
                        // 1 sorts by name, 2 by the stored date, newest first; anything else keeps list order
                        switch (pref.getInt("OTHER_SORT", 3)) {
                            case 1: 
							    Collections.sort(ret, (o1, o2) -> compareByName(o1, o2));
                                break;
                            case 2: 
                                Collections.sort(ret, new Comparator<MangaItem>() {
                                    // Created once per sort, so every title whose date is missing
                                    // or unparsable gets this same instant and counts as newer
                                    // than any stored past date.
                                    private final Date now = new Date();
                                    public int compare(MangaItem o1, MangaItem o2) {
                                        int times = 0;
                                        // The pattern's month abbreviations follow the default
                                        // locale, so dates saved in another language fail to parse
                                        // and fall back to now.
                                        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
                                        String dateFrom = pref.getString(o1.title, "");
                                        String dateTo = pref.getString(o2.title, "");
                                        Date date1 ;
                                        try {
                                            date1 = formatter.parse(dateFrom);
                                        } catch (ParseException e1) {
                                            date1 = now;
                                            e1.printStackTrace();
                                        }
                                        Date date2;
                                        try {
                                            date2 = formatter.parse(dateTo);
                                        } catch (ParseException e1) {
                                            date2 = now;
                                            e1.printStackTrace();
                                        }
                                        if (date2 != null && date1 != null) {
                                            // Reversed operands sort newest first. For Mar 01
                                            // against Jan 05 the result is negative, so Mar 01 is
                                            // placed first.
                                            times = date2.compareTo(date1);
                                        }
                                        
                                        return times;
                                    }
                                });
                                    break;
                        }
                        return ret;
                    }
                }
            } catch (Throwable e) {
                // On failure, whatever was collected so far is returned unsorted.
                e.printStackTrace();
            }
            return ret;
        }
        
        
        protected void onPostExecute(ArrayList<MangaItem> result) {
            // Checked because the fragment may already have been collected by the time the task
            // finishes.
            FragmentFollow fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showData(result);
            }
        }
    }
}
