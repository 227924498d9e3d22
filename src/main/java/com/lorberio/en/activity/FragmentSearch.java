/*
 * Searches for AppCore.searchQuery in three stages and appends every stage's results to one list.
 * MangaSearchTask runs first: it calls the API, merges alternate-site results through
 * ResultMerger, or parses the main site's HTML results, and loads further pages as the user
 * scrolls to the bottom. Once paging ends, showData starts TemplateSearchTask, which searches
 * every type-9 source in parallel, and that stage's result starts LocalFilterTask, which matches
 * the query against the local manga list. All tasks share arrManga, iPage and iPageCount with the
 * fragment and report back through showData with a stage number.
 */
package com.lorberio.en.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.HtmlSource;
import com.lorberio.R;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.en.adapter.MangaAdap;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.util.AppConfig;
import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.ResultMerger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {
	private ArrayList<MangaItem> arrManga;
	private Activity mActivity;
	private MangaAdap mangaAdapter;
	private RecyclerView mangaListView;
	
	/**
	 * Stops a second page request while one is pending; set true before each load and false in
	 * showData.
	 */
	private boolean loadingMore;
	/**
	 * Page being requested, starting at 1; iPageCount is the highest page known so far, and the
	 * scroll listener loads more only while iPageCount > iPage.
	 */
	private int iPage = 1;
	private int iPageCount = 1;
	/**
	 * Latest paged-search task, kept so onDetach can cancel it.
	 */
	private MangaSearchTask loadDataAsync;
	/**
	 * An AsyncTask executes only once, so showData creates a new task before each later stage
	 * runs.
	 */
	private TemplateSearchTask loadDataTemplate = new TemplateSearchTask(this);
	private LocalFilterTask loadDataMangaList = new LocalFilterTask(this);
	
	/**
	 * Search URL ending in "&page=", built once in onCreateView and reused for each page.
	 */
	private String strURL = "";
	
	private static class MangaSearchTask extends AsyncTask<String, Void, List<MangaItem>> {

        private WeakReference<FragmentSearch> fragmentRef;

		private MangaSearchTask(FragmentSearch fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }
		
		@Override
		protected List<MangaItem> doInBackground(String... sUrl) {
			List<MangaItem> arrData = new ArrayList<MangaItem>();

			//MangaOnline
			try {
				if (AppCore.useApi){
					// Both arguments, the URL and the page number, are joined with ";" and encoded
					// into the API query.
					String query = AppCore.join(";", sUrl);
					query = AppCore.urlEncode(query);
					String link = String.format(AppCore.apiUrlFormat, "MangaOnline", query, fragmentRef.get().iPage);
					String result = AppCore.fetchUrl(link, 20000);
					if (result != null && !result.isEmpty()){
						List<MangaItem> res = MangaParser.parseList(result);
						// A non-empty page assumes one more exists: page 3 with results sets
						// iPageCount to 4; an empty page sets it to 3, which stops paging.
						if (res.size() > 0){
		            		fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
						}else{
		            		fragmentRef.get().iPageCount = fragmentRef.get().iPage;
						}
	            		// Returns here, skipping the site paths; a null or empty response or any
	            		// exception falls through to them.
	            		return res;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			try {
				if (AppConfig.useAlternateSite){
					// The real page count is unknown here, so 100 keeps paging open until a merge
					// returns nothing, which then sets the count to the current page.
					fragmentRef.get().iPageCount = 100;
					arrData = ResultMerger.merge(sUrl, fragmentRef.get().arrManga);
					if (arrData.size() == 0){
            			fragmentRef.get().iPageCount = fragmentRef.get().iPage;
					}
				}else{
					List<String> arrMangaFav = AppCore.getInstance().getStorage().getList("FAVORITES");
					List<String> arrForHide = AppCore.getInstance().getStorage().getList("BLOCK");
					
					String pageUrl = sUrl[0] + "";
					// While the count is still 1, the URL is requested without a page number;
					// later pages append it, such as strURL + "2".
					if (fragmentRef.get().iPageCount > 1) {
						pageUrl = sUrl[0] + sUrl[1];
					}
					Document doc = new HtmlSource(pageUrl).getDocument();
					Element el = doc.body().getElementsByClass("pager-list-left").first();
					// Takes the largest numeric pager link, never less than the current count:
					// links "1","2","3","Next" give 3.
					int iPageTT = fragmentRef.get().iPageCount;
					if (el != null) {
						Elements pgr = el.getElementsByTag("a");
						for (Element item : pgr) {
							String txt = item.text();
							if (StringUtil.isNumeric(txt)) {
								int iPageNow = Integer.parseInt(txt);
								if (iPageTT < iPageNow) {
									iPageTT = iPageNow;
								}
							}
						}
					}
					fragmentRef.get().iPageCount = iPageTT;

					Element resultsUL = doc.getElementsByClass("line-list").first();
					// Results are the children of the first ul inside the first "line-list"
					// element; entries without a "-title" element are skipped.
					Elements resultsLI = resultsUL.getElementsByTag("ul").first().children();
					for (Element item : resultsLI) {
						Element img = item.getElementsByTag("img").first();
						Element header = item.getElementsByAttributeValueContaining("class", "-title").first();
						if (header == null) continue;
	
						Element txt = header.getElementsByTag("a").first();
						String title = txt.text();
						String url = txt.attr("href");
						// Relative link and cover paths are resolved against AppConfig.siteUrl.
						url = AppCore.resolveUrl(AppConfig.siteUrl, url);
						
						String thumb = img.attr("src");
						thumb = AppCore.resolveUrl(AppConfig.siteUrl, thumb);
						
						// Titles on the BLOCK list are hidden; favorite is set by exact title
						// match with the FAVORITES list.
						if (arrForHide.contains(title)){
							continue;
						}
						
						MangaItem itemA = new MangaItem();
						itemA.title = title;
						itemA.url = url;
						itemA.cover = thumb;
						itemA.favorite = arrMangaFav.contains(title);
						
						boolean exists = false;
						// Drops an item whose URL matches, ignoring case, one already shown or one
						// earlier in this batch.
						for (MangaItem objM : fragmentRef.get().arrManga) {
							if (objM.url.equalsIgnoreCase(itemA.url)) {
								exists = true;
								break;
							}
						}
						if (!exists) {
							for (MangaItem objN : arrData) {
								if (objN.url.equalsIgnoreCase(itemA.url)) {
									exists = true;
									break;
								}
							}
							if (!exists) {
								arrData.add(itemA);
							}
						}
					}
				}
				
			} catch (Throwable e) {
				// Items parsed before the failure are still returned.
				e.printStackTrace();
			}
			
			return arrData;
		}

        @Override
		protected void onPostExecute(List<MangaItem> result) {
        	// Stage 0 lets showData move on to TemplateSearchTask when paging ends.
        	fragmentRef.get().showData(result, 0);
		}
    }
	
	private static class LocalFilterTask extends AsyncTask<String, Void, List<MangaItem>> {

        private WeakReference<FragmentSearch> fragmentRef;

		private LocalFilterTask(FragmentSearch fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }
		
		@Override
		protected List<MangaItem> doInBackground(String... sUrl) {
			if (AppCore.mangaList.size() == 0) {
				// The shared list is loaded on demand when it is still empty.
				AppConfig.getInstance().loadMangaList();
			}
			List<MangaItem> arrData = new ArrayList<MangaItem>();
			
			// The loop runs over a copy, not over AppCore.mangaList directly.
			List<MangaItem> arrMangaListTmp = new ArrayList<MangaItem>(AppCore.mangaList);
			for (MangaItem objn : arrMangaListTmp){
				// Case-insensitive substring match: query "one" matches "One Piece"; titles
				// already shown or already in this batch are dropped.
				if (objn.title.toLowerCase().contains(AppCore.searchQuery.toLowerCase())){
					boolean exists = false;
					for (MangaItem objM : fragmentRef.get().arrManga) {
						if (objM.title.equalsIgnoreCase(objn.title)) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						for (MangaItem objN : arrData) {
							if (objN.title.equalsIgnoreCase(objn.title)) {
								exists = true;
								break;
							}
						}
						if (!exists) {
							arrData.add(objn);
						}
					}
				}
			}
			return arrData;
		}

        @Override
		protected void onPostExecute(List<MangaItem> result) {
        	// Negative stage marks the final stage, which ends loading and may show the
        	// empty-result toast.
        	fragmentRef.get().showData(result, -1);
		}
    }
	
	private static class TemplateSearchTask extends AsyncTask<String, Void, List<MangaItem>> {

        private WeakReference<FragmentSearch> fragmentRef;

		private TemplateSearchTask(FragmentSearch fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

		/**
		 * Searches one source by appending the encoded query to its search URL and stores the
		 * merged result under the source name; a failure leaves no entry for that source.
		 */
		private void searchAndStore(final int whichone, final Map<String, List<MangaItem>> aMap) {
			try {
				List<MangaItem> result = ResultMerger.merge(new String[] {
					AppConfig.sourceSearchUrls[whichone] + Uri.encode(AppCore.searchQuery)
				}, fragmentRef.get().arrManga);
				aMap.put(AppConfig.sourceNames[whichone], result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		protected List<MangaItem> doInBackground(String... sUrl) {
			// Synchronized because the worker threads write into the map at the same time.
			final Map<String, List<MangaItem>> aMap = Collections.synchronizedMap(new HashMap<String, List<MangaItem>>());
			// A private pool for this run; shutdown below accepts no new work but lets the
			// submitted searches finish.
			ThreadPoolExecutor executor = new ThreadPoolExecutor(AppCore.corePoolSize, AppCore.maxPoolSize, 1L, TimeUnit.MINUTES,
																new LinkedBlockingQueue<Runnable>());
			List<Future<?>> futures = new ArrayList<Future<?>>();
			for (int i = 0; i < AppConfig.sourceNames.length; ++i) {
				// Only sources of type 9 are searched, and a source whose search URL AppCore
				// excludes is skipped.
				if (AppConfig.sourceTypes[i] != 9) {
					continue;
				}
				
				if (AppConfig.sourceSearchUrls.length > i) {
					if (AppCore.isSourceExcluded(AppConfig.sourceSearchUrls[i])) {
						continue;
					}
				}
				final int whichone = i;

				futures.add(executor.submit(() -> {
					searchAndStore(whichone, aMap);
				}));
			}
			executor.shutdown();
			List<MangaItem> arrData = new ArrayList<MangaItem>();
			try {
				//wait for futures to be done
				for (Future<?> future : futures) {
					// get blocks until each search has finished, so the map is complete before
					// merging.
					future.get();
				}
				//final allDone will be only true if ALL futures are done.
				boolean allDone = false;
				while (!allDone) {
					allDone = true;
					for (Future<?> future : futures) {
						allDone &= future.isDone();
					}
					if (!allDone) {
						//check again every 0.5 seconds
						Thread.sleep(500);
					}
				}
				//preserve the search order.
				for (String name : AppConfig.sourceNames) {
					if (!aMap.containsKey(name)) {
						continue;
					}
					for (MangaItem result : aMap.get(name)) {
						boolean exists = false;
						for (MangaItem objN : arrData) {
							if (objN.title.equalsIgnoreCase(result.title)) {
								exists = true;
								break;
							}
						}
						if (!exists) {
							arrData.add(result);
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return arrData;
		}

        @Override
		protected void onPostExecute(List<MangaItem> result) {
        	// Stage 1 lets showData start LocalFilterTask next.
        	fragmentRef.get().showData(result, 1);
		}
    }
	
	/**
	 * stage is the search stage that produced the result: 0 is paged search, 1 is other sources,
	 * negative is the local list. An empty result ends paging. Once the last page is reached, the
	 * counters reset and the next stage starts. The "not found" toast appears only after the final
	 * stage.
	 */
	private void showData(List<MangaItem> result, int stage) {
		if (result.isEmpty()) {
			// An empty result makes the count equal the current page, which ends paging below.
			iPageCount = iPage;
		} else {
			arrManga.addAll(result);
		}
		loadingMore = false;
		mangaAdapter.notifyDataSetChanged();
		
		// Stages 1 and -1 never change the counters, so with iPage and iPageCount both 1 they
		// always pass straight on: stage 1 starts the local stage and stage -1 finishes.
		if (iPage >= iPageCount) {
			iPage = 1;
			iPageCount = 1;
			
			if (stage == 0) {
				loadDataTemplate = new TemplateSearchTask(this);
				loadDataTemplate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			if (stage == 1) {
				loadDataMangaList = new LocalFilterTask(this);
				loadDataMangaList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
			if (stage < 0) {
				// Clears the adapter's loading state only after the last stage.
				mangaAdapter.isLoading = false;
				mangaAdapter.notifyDataSetChanged();

				// The context is null once detached, in which case no toast is shown.
				if (arrManga.size() == 0 && getContext() != null) {
					Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_manga_search, container, false);
		iPage = 1;
		iPageCount = 1;
		// Set before the first load so scrolling cannot request page 2 before page 1 arrives.
		loadingMore = true;
		
		mActivity = getActivity();
		if (mActivity == null) {
			// Falls back to the activity AppCore tracks when the fragment has none yet.
			mActivity = AppCore.getInstance().getCurrentActivity();
		}
		mangaListView = (RecyclerView) rootView.findViewById(R.id.listViewMangaSearch);
		arrManga = new ArrayList<MangaItem>();
		ToolTipRelativeLayout toolTipRelayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);
		mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelayout);
		mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				// canScrollVertically(1) is false at the bottom of the list, so reaching the end
				// while more pages remain requests the next one.
				if (!recyclerView.canScrollVertically(1) && !loadingMore
						&& iPageCount > iPage) {
					loadingMore = true;
					iPage++;
					loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
				}
			}
		});
		RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
		ShadowVerticalSpaceItemDecorator mspDecoration = new ShadowVerticalSpaceItemDecorator(getContext(), 0);
		mangaListView.addItemDecoration(mspDecoration);
		VerticalSpaceItemDecorator decoration = new VerticalSpaceItemDecorator(2);
		mangaListView.addItemDecoration(decoration);

		// The query is URL-encoded, so spaces become '+'. strURL ends in "&page=" so the page
		// number can be appended.
		String sQuery = AppCore.urlEncode(AppCore.searchQuery);
		// Both branches differ only in the base search URL.
		if (AppConfig.useAlternateSite){
			strURL = AppConfig.alternateSearchUrl + sQuery + "&page=";
			loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
		}else{
			strURL = AppConfig.searchUrl + sQuery + "&page=";
			loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
		}
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Each of the three stages is cancelled so none calls showData after detach.
		if (loadDataAsync != null) {
			loadDataAsync.cancel(true);
		}
		if (loadDataTemplate != null) {
			loadDataTemplate.cancel(true);
		}
		if (loadDataMangaList != null) {
			loadDataMangaList.cancel(true);
		}
	}
	
	private MangaSearchTask loadData() {
		// Overwrites the reference without cancelling the previous task, so onDetach cancels only
		// the latest paged task.
		loadDataAsync = new MangaSearchTask(this);
		return loadDataAsync;
	}

	public static FragmentSearch newInstance() {
		FragmentSearch fragment = new FragmentSearch();
        return fragment;
    }
}
