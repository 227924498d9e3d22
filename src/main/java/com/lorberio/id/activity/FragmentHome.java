/*
 * Shows a paged catalogue list that grows as the user scrolls to the bottom. HomeLoadTask fetches
 * one page on AppCore.executor. When AppCore.useApi is set, it first tries the API. If that gives
 * no non-empty response or throws, it loads the HTML page at arg[0], reads the page count from the
 * pagination links, and turns each "list-update_item" element into a MangaItem, skipping untitled,
 * blocked and already listed URLs. showData appends each result to arrManga. The scroll listener
 * starts the next page only while loadingMore is false and iPageCount exceeds iPage; the task and
 * the UI thread both read and write these three fields.
 */
package com.lorberio.id.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.HtmlSource;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.id.R;
import com.lorberio.id.adapter.MangaAdap;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.CloudSync7;
import app.util.MangaParser;
import app.util.RecyclerHelper;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentHome extends Fragment {

	private ArrayList<MangaItem> arrManga;
	private MangaAdap mangaAdapter;
	private RecyclerView mangaListView;
	private Activity mActivity;
	private HomeLoadTask loadDataAsync;
	/**
	 * True from the start of a load until showData runs; while set, the scroll listener will not
	 * start another page.
	 */
	private boolean loadingMore;
	/**
	 * Highest page known to exist. It is raised from the pagination links, or on the API path set
	 * to iPage + 1 while pages still return items.
	 */
	private int iPageCount = 1;
	/**
	 * The page currently requested or last requested, counting from 1.
	 */
	private int iPage = 1;
	private String strURL = "";

	/**
	 * Static, and reaches the fragment only through the WeakReference.
	 */
	private static class HomeLoadTask extends AsyncTask<String, Void, List<MangaItem>> {

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, marking a load in progress for the
			// scroll listener.
			ref.get().loadingMore = true;
		}

		@Override
		protected List<MangaItem> doInBackground(String... arg) {
			// try the API first, fall back to parsing the page
			try {
				if (AppCore.useApi) {
					String sQP = AppCore.join(";", arg);
					sQP = AppCore.urlEncode(sQP);
					// The query is built from all the arguments and the current iPage, so each
					// page is its own request.
					String strURL = String.format(AppCore.apiUrlFormat, "MangaIndo", sQP, ref.get().iPage);
					String response = AppCore.fetchUrl(strURL, 20000);
					if (response != null && !response.isEmpty()) {
						List<MangaItem> ls = MangaParser.parseList(response);
						// A page with items allows one more page; an empty page sets iPageCount
						// equal to iPage, which stops further scroll loads. For example, iPage 3
						// with items gives iPageCount 4.
						if (ls.size() > 0) {
							ref.get().iPageCount = ref.get().iPage + 1;
						} else {
							ref.get().iPageCount = ref.get().iPage;
						}
						// Only a non-empty response returns here; a null or empty response, or any
						// exception, falls through to HTML parsing.
						return ls;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			List<MangaItem> listMangaItem = new ArrayList<>();
			// Read once per load: the favorites set each item's favorite flag, and titles in BLOCK
			// are skipped.
			List<String> arrFav = AppCore.getInstance().getStorage().getList("FAVORITES");
			List<String> arrBlock = AppCore.getInstance().getStorage().getList("BLOCK");

			try {
				String strURL = arg[0];

				HtmlSource doc = new HtmlSource(strURL);
				Element d = doc.getDocument();
				// One retry: loadWaitingFor waits for the "list-update_item" class to appear.
				if (d.getElementsByClass("list-update_item").size() == 0) {
					d = new HtmlSource(strURL).loadWaitingFor("list-update_item");
				}
				if (d.getElementsByClass("list-update_item").size() == 0) {
					AppCore.showMessage(CloudSync7.rebuildMessage);
					// The activity is recreated through runOnUiThread because this method runs on
					// a worker thread.
					ref.get().mActivity.runOnUiThread(this::recreateActivity);

					return listMangaItem;
				}

				// hitung total Page
				Element element = d.getElementsByClass("pagination").first();
				// Each numeric link text raises iPageCount if it is larger and never lowers it, so
				// links 1, 2, 3 and 10 give at least 10.
				if (element != null) {
					Elements elements = element.getElementsByTag("a");
					for (Element ePage : elements) {
						String sCount = ePage.text();
						if (StringUtil.isNumeric(sCount)) {
							int iPage = Integer.parseInt(sCount);
							if (ref.get().iPageCount < iPage) {
								ref.get().iPageCount = iPage;
							}
						}
					}
				}

				Elements mList = d.getElementsByClass("list-update_item");
				for (Element e : mList) {
					Element eTitle = e.getElementsByClass("title").first();
					Element eUrl = e.getElementsByTag("a").first();
					Element eImg = e.getElementsByTag("img").first();
					Element eRating = e.getElementsByClass("rating").first();
					Element eRank = eRating != null ? eRating.getElementsByClass("numscore").first() : null;
					Element eChapter = e.getElementsByClass("chapter").first();

					String sTitle = AppCore.textOrDefault(eTitle, "");
					String sUrl = AppCore.attr(eUrl, "href");
					String sImageUrl = AppCore.attr(eImg, "src");
					sImageUrl = AppCore.resolveUrl(CloudSync7.imageHost, sImageUrl);
					String sRank = AppCore.textOrDefault(eRank, "") + "/10";
					String sChapInfo = AppCore.textOrDefault(eChapter, "");

					// Items without a title or on the block list are dropped before any MangaItem
					// is created.
					if (sTitle.isEmpty() || arrBlock.contains(sTitle)) {
						continue;
					}

					MangaItem m = new MangaItem();
					m.title = sTitle;
					m.url = sUrl;
					m.cover = sImageUrl;
					m.extraInfo = "";
					m.rating = sRank;
					m.info = sChapInfo;
					m.lastChapter = sChapInfo;
					m.favorite = arrFav.contains(sTitle);
					// URLs are checked against the rows already shown and then against items
					// gathered in this load, so a URL repeated across pages or within one page is
					// added once.
					boolean isExist = false;
					for (MangaItem mItem : ref.get().arrManga) {
						if (mItem.url.contentEquals(m.url)) {
							isExist = true;
							break;
						}
					}
					if (!isExist) {
						for (MangaItem mItem : listMangaItem) {
							if (mItem.url.contentEquals(m.url)) {
								isExist = true;
								break;
							}
						}
						if (!isExist)
							listMangaItem.add(m);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				// When a failure leaves no items past page 1, iPage steps back so the next scroll
				// to the end asks for the same page again.
				FragmentHome home = ref.get();
				if (listMangaItem.isEmpty() && home != null && home.iPage > 1)
					home.iPage--;
			}

			return listMangaItem;
		}

		@Override
		protected void onPostExecute(List<MangaItem> result) {
			try {
				// Any exception from showData is caught and only printed.
				ref.get().showData(result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		private HomeLoadTask(FragmentHome fragment) {
			ref = new WeakReference<>(fragment);
		}

		/**
		 * Passed as a method reference to runOnUiThread from doInBackground.
		 */
		private void recreateActivity() {
			ref.get().mActivity.recreate();
		}

		private final WeakReference<FragmentHome> ref;
	}

	public FragmentHome() {
	}

	private void showData(List<MangaItem> listData) {
		// Clears the adapter's isLoading flag when the last known page is reached or a page brings
		// 10 or fewer items; for example, page 2 of 5 with 20 items leaves it set.
		if (iPage >= iPageCount || listData.size() <= 10) {
			mangaAdapter.isLoading = false;
		}
		loadingMore = false;
		// Appends instead of replacing, because each page adds to the rows before it; duplicates
		// were already filtered in the task.
		if (!listData.isEmpty()) {
			arrManga.addAll(listData);
		}
		mangaAdapter.notifyDataSetChanged();
	}

	private HomeLoadTask loadData() {
		// No earlier task is cancelled here; the loadingMore check in the scroll listener keeps
		// page loads from overlapping.
		loadDataAsync = new HomeLoadTask(this);
		return loadDataAsync;
	}

	public static FragmentHome newInstance() {
		return new FragmentHome();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The section is reported only when all three filters are empty.
		if (AppCore.isNullOrEmpty(AppCore.primaryFilter) && AppCore.isNullOrEmpty(AppCore.tertiaryFilter) && AppCore.isNullOrEmpty(AppCore.secondaryFilter)) {
			((Main) activity).onSectionAttached(1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_home, container, false);
		// Drops queued, not yet started tasks on the shared executor before this screen queues its
		// own first page.
		ThreadPoolExecutor threadPool = (ThreadPoolExecutor) AppCore.executor;
		threadPool.getQueue().clear();
		// Paging restarts for each new view; with iPageCount at 1, the listener will not page
		// until a load raises it.
		iPage = 1;
		iPageCount = 1;
		loadingMore = true;
		// Kept so the task can reach an activity; falls back to AppCore's current activity when
		// getActivity returns null.
		mActivity = getActivity();
		if (mActivity == null) {
			mActivity = AppCore.getInstance().getCurrentActivity();
		}

		// utility
		mangaListView = (RecyclerView) rootView.findViewById(R.id.rvList);
		arrManga = new ArrayList<>();

		ToolTipRelativeLayout mTooltipFrameLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.fragHome_root);
		mangaAdapter = new MangaAdap(mActivity, arrManga, -1, mTooltipFrameLayout);

		// listener
		mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				// canScrollVertically(1) is false at the bottom edge, including when the content
				// is too short to scroll at all.
				if (!recyclerView.canScrollVertically(1)) {
					// reached the end of the list, load the next page
					if (!loadingMore && iPageCount > iPage) {
						loadingMore = true;
						iPage++;
						String sMangaSort = getActivity().getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE).getString("MANGA_SORT", CloudSync7.sortOptions[1]);
						// Uses the same format as the first load in onCreateView; only the page
						// number from iPage differs.
						strURL = String.format(Locale.ENGLISH, CloudSync7.listUrlFormat, iPage, "", AppCore.primaryFilter, AppCore.secondaryFilter, AppCore.tertiaryFilter, sMangaSort);
						loadData().executeOnExecutor(AppCore.executor, strURL);
					}
				}
			}
		});

		RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
		SharedPreferences pref = getActivity().getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
		String sMangaSort = pref.getString("MANGA_SORT", CloudSync7.sortOptions[1]);
		// A stored sort value that is not in sortOptions is replaced by sortOptions[1] and saved,
		// so the URL always uses a listed option.
		if (!AppCore.arrayContains(CloudSync7.sortOptions, sMangaSort)) {
			sMangaSort = CloudSync7.sortOptions[1];
			pref.edit().putString("MANGA_SORT", sMangaSort).apply();
		}
		strURL = String.format(Locale.ENGLISH, CloudSync7.listUrlFormat, iPage, "", AppCore.primaryFilter, AppCore.secondaryFilter, AppCore.tertiaryFilter, sMangaSort);
		// The first page starts right away, and loadingMore, set above, keeps the scroll listener
		// idle until showData runs.
		loadData().executeOnExecutor(AppCore.executor, strURL);

		return rootView;
	}

	@Override
	public void onDestroy() {
		RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Cancelled as the view goes, so onPostExecute does not run for this task.
		if (loadDataAsync != null) {
			loadDataAsync.cancel(true);
		}
		RecyclerHelper.releaseAdapter(mangaListView.getAdapter());
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
