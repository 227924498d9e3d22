/*
 * Shows paged search results for AppCore.searchQuery in a RecyclerView, fetching each page on
 * AppCore.executor through SearchTask. onCreateView builds the list and starts the first page. A
 * scroll listener asks for the next page once the list cannot scroll further down, gated by
 * loadingMore and by iPage being below iPageCount. SearchTask tries the JSON API when
 * AppCore.useApi is set; otherwise it merges results for source "9" or scrapes HTML tiles, and it
 * sets the fragment's iPageCount from the background thread. showData then runs on the main
 * thread, appends to the list shared with the adapter and clears the loading flags.
 */
package com.lorberio.ru.activity;

import android.app.Activity;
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
import com.lorberio.module.MangaItem;
import com.lorberio.ru.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.util.CloudSync2;
import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.ResultMerger;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment {
	
	/**
	 * The same list is handed to MangaAdap, so addAll plus notifyDataSetChanged updates the
	 * screen; SearchTask also reads it to drop titles already shown.
	 */
	private ArrayList<MangaItem> arrManga;
	private RecyclerView mangaListView;
	private MangaAdap mangaAdapter;
	private SearchTask loadDataAsync;
	private Activity mActivity;
	/**
	 * iPage is the last requested page and iPageCount is the ceiling: scrolling loads more only
	 * while iPageCount > iPage, so with both at 1 no second page is requested until a task raises
	 * iPageCount.
	 */
	private int iPageCount = 1, iPage = 1;
	private String strURL = "";
	/**
	 * Set before every request and cleared in showData, so repeated bottom-of-list scroll events
	 * start at most one request at a time.
	 */
	private boolean loadingMore;


	/**
	 * An empty result ends paging by pinning iPageCount to iPage; the toast shows only when the
	 * list is still empty, not when a later page comes back empty.
	 */
	private void showData (final List<MangaItem> result) {
		mangaAdapter.isLoading = false;
		loadingMore = false;

		if (result.isEmpty()) {
			// For example, if page 3 returns nothing, iPageCount becomes 3 and the scroll check 3
			// > 3 fails from then on.
			iPageCount = iPage;
			if (getContext() != null) {
				if (arrManga.size() == 0)
				{
					Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			arrManga.addAll(result);
		}

		mangaAdapter.notifyDataSetChanged();
	}


	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Set the view layout resource to use.
		View rootView = inflater.inflate(R.layout.content_main, container, false);

		// Paging state is reset each time the view is built; loadingMore starts true so scrolling
		// before the first page arrives cannot start a second request.
		iPage = 1;
		iPageCount = 1;
		loadingMore = true;

		// When not attached yet, the adapter gets AppCore's current activity instead.
		mActivity = getActivity();
		if (mActivity == null) {
			mActivity = AppCore.getInstance().getCurrentActivity();
		}

		mangaListView = rootView.findViewById(R.id.list);
		arrManga = new ArrayList<>();

		ToolTipRelativeLayout toolTipRelativeLayout = rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);
		mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);

		final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

		mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged (@NonNull RecyclerView recyclerView, int newState)
			{
				// A false canScrollVertically(1) means the bottom has been reached; this runs on
				// every scroll state change, which is why loadingMore guards it.
				if (recyclerView.canScrollVertically(1)) {

				} else {
					// Bottom reached: load the next page if there is one.
					if (!loadingMore) {
						// For example, after the API path set iPageCount = 2 on page 1, this
						// raises iPage to 2 and requests page "2".
						if (iPageCount > iPage) {
							loadingMore = true;
							iPage++;

							if (CloudSync2.sourceId.equalsIgnoreCase("9")) {
								// Encoding the search-text with url.
								String urlEncoded = AppCore.urlEncode(AppCore.searchQuery);
								// The query is URL-encoded. For example, "one piece" gives
								// pagedSearchUrl + "one+piece&page=", and the page number goes to
								// the task as a second parameter.
								strURL = CloudSync2.pagedSearchUrl + urlEncoded + "&page=";

								loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
							} else {
								// Other sources reuse strURL from onCreateView; the page number
								// only takes effect where the task joins all params into the API
								// request, since the HTML path reads params[0] alone.
								loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
							}
						}
					}
				}
			}
		});

		RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);

		mangaListView.setLayoutManager(layoutManager);

		ShadowVerticalSpaceItemDecorator verticalSpaceItemDecorator = new ShadowVerticalSpaceItemDecorator(getContext(), 0);
		mangaListView.addItemDecoration(verticalSpaceItemDecorator);

		VerticalSpaceItemDecorator itemDecorator = new VerticalSpaceItemDecorator(2);
		mangaListView.addItemDecoration(itemDecorator);

		// Source "9" gets the paged URL plus the page number as a second parameter; other sources
		// get searchUrl plus the query as the only parameter.
		if (CloudSync2.sourceId.equalsIgnoreCase("9")) {
			// Encoding the search-text with url.
			String urlEncoded = AppCore.urlEncode(AppCore.searchQuery);
			strURL = CloudSync2.pagedSearchUrl + urlEncoded + "&page=";

			loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
		} else {
			// Encoding the search-text with url.
			String urlEncoded = AppCore.urlEncode(AppCore.searchQuery);
			strURL = CloudSync2.searchUrl + urlEncoded;

			loadData().executeOnExecutor(AppCore.executor, strURL);
		}

		return rootView;
	}

	/**
	 * cancel(true) stops the task last started, and a cancelled AsyncTask does not call
	 * onPostExecute, so showData is not run for a detached fragment.
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();

		if (loadDataAsync != null) {
			loadDataAsync.cancel(true);
		}
	}

	/**
	 * Each call replaces loadDataAsync, so only the newest task is cancelled in onDetach.
	 */
	private SearchTask loadData ()
	{
		loadDataAsync = new SearchTask(this);
		return loadDataAsync;
	}

	/**
	 * Static with a WeakReference so a pending request does not hold the fragment in memory.
	 */
	private static class SearchTask extends AsyncTask<String, Void, List<MangaItem>> {

		private WeakReference<FragmentSearch> fragmentRef;


		private SearchTask (FragmentSearch fragmentRef)
		{
			this.fragmentRef = new WeakReference<>(fragmentRef);
		}

		@Override
		protected List<MangaItem> doInBackground(String... params)
		{
			List<MangaItem> result = new ArrayList<>();

			try
			{
				// The API result also sets the page ceiling: a non-empty list sets iPageCount to
				// iPage + 1, allowing one more page, and an empty list stops paging.
				if (AppCore.useApi)
				{
					// For example, params (url, "2") become "url;2", are URL-encoded, and are
					// formatted into apiUrlFormat with "MangaRussian" and the current iPage.
					String joinedParams = AppCore.join(";", params);
					String encodedParams = AppCore.urlEncode(joinedParams);
					String url = String.format(AppCore.apiUrlFormat, "MangaRussian", encodedParams, fragmentRef.get().iPage);

					String json = AppCore.fetchUrl(url, 20000);
					// A null or empty body, or any exception above, falls through to the merge or
					// scrape path below.
					if ((json != null) && (!json.isEmpty()))
					{
						List<MangaItem> results = MangaParser.parseList(json);
						if (results.size() > 0) {
							fragmentRef.get().iPageCount = fragmentRef.get().iPage + 1;
						} else {
							fragmentRef.get().iPageCount = fragmentRef.get().iPage;
						}
						return results;
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			try
			{
				// Favorite titles mark items, and titles on the block list are skipped.
				List arrFav = AppCore.getInstance().getStorage().getList("FAVORITES");
				List arrBlock = AppCore.getInstance().getStorage().getList("BLOCK");

				if (CloudSync2.sourceId.equalsIgnoreCase("9")) {
					// Source "9" allows up to 100 pages, and an empty merge result pins the
					// ceiling back to iPage.
					fragmentRef.get().iPageCount = 100;
					result = ResultMerger.merge(params, fragmentRef.get().arrManga);

					if (result.size() == 0) {
						fragmentRef.get().iPageCount = fragmentRef.get().iPage;
					}
				} else {
					String mUrl = params[0];
					Document doc = new HtmlSource(mUrl).getDocument();

					// If the first load has no tile container, the page is loaded again waiting
					// for that class before the body is queried.
					Elements tiles = doc.getElementsByClass("tiles row");
					if (tiles.size() == 0)
					{
						doc = new HtmlSource(mUrl).loadWaitingFor("tiles row");
					}

					tiles = doc.body().getElementsByClass("tiles row");
					// Keeps elements whose class starts with "tile col-"; any exception while
					// scraping is caught below and the items collected so far are returned.
					tiles = tiles.first().getElementsByAttributeValueStarting("class", "tile col-");
					for (Element parsedElement : tiles)
					{
						Element descBlock = parsedElement.getElementsByClass("desc").first();
						Element infoBlock = parsedElement.getElementsByClass("tile-info").first();
						Element contentLink = (descBlock == null) ? null : descBlock.getElementsByTag("a").first();
						// Tiles without a title link or info block are skipped.
						if ((contentLink == null) || (infoBlock == null)) {
							continue;
						}
						Element desc = parsedElement.getElementsByTag("h4").first();
						Element imageElement = parsedElement.getElementsByTag("img").first();
						Element authorLink = infoBlock.getElementsByClass("person-link").first();
						Elements genresElement = infoBlock.getElementsByClass("element-link");
						Element viewsElement = infoBlock.getElementsByClass("small").first();
						String strTitle = contentLink.text();
						String strDesc = "";

						if (desc != null) {
							strDesc = desc.text();
						}

						String strViewCount = "";
						String strLink = "";
						String strAuthor = "";
						String strGenre = "";

						String strImageURL = "";

						// Only tiles that have both a views element and an author link become
						// items.
						if ((viewsElement != null) && (authorLink != null))
						{
							// A fixed label prefix is removed so only the count remains.
							strViewCount = viewsElement.text().replace("\u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u043e\u0432:", "").trim();
							strAuthor = authorLink.text().trim();

							for (Element element : genresElement) {
								// Genres are joined with a trailing space, for example "A B ".
								strGenre = strGenre + element.text().trim() + " ";
							}

							strLink = contentLink.attr("href");

							// Relative links such as "/x" become CloudSync2.baseUrl + "/x".
							if (!strLink.startsWith("http")) {
								strLink = CloudSync2.baseUrl + strLink;
							}

							try {
								strImageURL = imageElement.attr("data-original");
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (!arrBlock.contains(strTitle))
							{
								MangaItem mp = new MangaItem();

								mp.title = strTitle;
								mp.description = strDesc;
								mp.url = strLink;
								mp.extraInfo = "";
								mp.genres = strGenre;
								mp.author = strAuthor;

								mp.cover = strImageURL;
								mp.views = strViewCount;

								// Numeric views are regrouped, so "1234567" becomes "1,234,567";
								// non-numeric text makes Long.valueOf throw, and mp.views keeps
								// the raw text.
								try {
									DecimalFormat formatter = new DecimalFormat("#,###,###");
									strViewCount = formatter.format(Long.valueOf(strViewCount));
									mp.views = strViewCount;
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}

								mp.favorite = arrFav.contains(strTitle);

								// Titles are de-duplicated case-insensitively, against both the
								// displayed list and this batch.
								boolean isDup = false;
								for (MangaItem manga : fragmentRef.get().arrManga) {
									if (manga.title.equalsIgnoreCase(mp.title)) {
										isDup = true;
										break;
									}
								}

								if (!isDup) {
									for (MangaItem manga : result) {
										if (manga.title.equalsIgnoreCase(mp.title)) {
											isDup = true;
											break;
										}
									}

									if (!isDup) {
										result.add(mp);
									}
								}
							}
						}
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(List<MangaItem> result)
		{
			// Runs on the main thread, where showData may touch the adapter.
			fragmentRef.get().showData(result);
		}
	}


	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public FragmentSearch ()
	{
	}

	public static FragmentSearch newInstance ()
	{
		FragmentSearch fragment = new FragmentSearch();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
}
