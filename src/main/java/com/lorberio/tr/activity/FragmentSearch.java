/*
 * Shows search results as an endlessly scrolling list, loading one page at a time on a background
 * task and appending each page to the list backing the adapter. onCreateView builds the search URL
 * from the stored sort preference and AppCore.searchQuery, then starts page 1. Reaching the bottom
 * of the list starts the next page, but only while iPageCount is above iPage. The task reads JSON
 * from the API when enabled, otherwise it scrapes the HTML page, and its result goes to showData
 * on the main thread. The loadingMore flag keeps one request running at a time.
 */
package com.lorberio.tr.activity;

import android.app.Activity;
import android.content.Context;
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
import com.lorberio.module.MangaItem;
import com.lorberio.tr.adapter.MangaAdap;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.CloudSync4;
import app.util.MangaParser;
import app.util.RecyclerHelper;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class FragmentSearch extends Fragment
{
	private Activity mActivity;
	/**
	 * True while a page request is running; set before the first load and cleared in showData.
	 */
	private boolean loadingMore;
	private RecyclerView mangaListView;
	private ArrayList<MangaItem> arrManga;
	/**
	 * iPage is the last page requested and iPageCount is the highest page known to exist;
	 * scrolling loads more only while iPageCount > iPage.
	 */
	private int iPage = 1;
	private int iPageCount = 1;
	private MangaAdap mangaAdapter;
	private SearchLoadTask loadDataAsync;
	/**
	 * Base search URL with sort suffix; the page number is passed separately as the task's second
	 * argument.
	 */
	private String strURL = "";

	/**
	 * Static with a WeakReference so the task holds no strong reference to the fragment.
	 */
	private static class SearchLoadTask extends AsyncTask<String, Void, List<MangaItem>>
	{

		private WeakReference<FragmentSearch> fragmentRef;

		private SearchLoadTask(FragmentSearch context) {
			this.fragmentRef = new WeakReference<>(context);
		}

		@Override
		protected List<MangaItem> doInBackground(String... strings) {
			try {
				// The API path advances iPageCount one past iPage for a non-empty page, else sets
				// it to iPage, which stops paging: page 3 with items gives 4, without items gives
				// 3.
				if (AppCore.useApi) {
					String query = AppCore.urlEncode(AppCore.join(";", strings));
					String url = String.format(AppCore.apiUrlFormat, "MangaTurkish", query, this.fragmentRef.get().iPage);

					String json = AppCore.fetchUrl(url, 20000);
					// A null or empty reply, or any exception, falls through to HTML scraping
					// below.
					if (json != null && !json.isEmpty()) {
						List<MangaItem> items = MangaParser.parseList(json);
						if(items.size() > 0) {
							this.fragmentRef.get().iPageCount = this.fragmentRef.get().iPage + 1;
						} else
							this.fragmentRef.get().iPageCount = this.fragmentRef.get().iPage;
						return items;
					}
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
			final List<MangaItem> newManga = new ArrayList<>();

			final List<String> favorites = AppCore.getInstance().getStorage().getList("FAVORITES");
			final List<String> blocked = AppCore.getInstance().getStorage().getList("BLOCK");

			try {
				// Base URL plus page number string, e.g. strURL followed by "2".
				String urlString = strings[0] + strings[1];

				HtmlSource html = new HtmlSource(urlString);
				Document doc = html.getDocument();
				Element table = doc.body().getElementById("sct_content");
				if (table != null) {
					Element pager = table.getElementsByClass("pgg").first();
					Elements pages;
					Iterator<Element> itr;
					if (pager != null) {
						pages = pager.getElementsByTag("li");
						itr = pages.iterator();
						Element a;

						while (itr.hasNext()) {
							a = itr.next();
							String text = a.text();
							if (StringUtil.isNumeric(text)) {
								int value = Integer.parseInt(text);
								// iPageCount only ever grows to the largest numeric pager entry,
								// so a pager listing 1, 2, 3 and 12 gives 12.
								if (this.fragmentRef.get().iPageCount < value)
									this.fragmentRef.get().iPageCount = value;
							}
						}
					}
				} else {
					// With no content table, a count of 1 is raised to 2 so one more page may be
					// tried; an empty result later caps it in showData.
					if(this.fragmentRef.get().iPageCount == 1)
						this.fragmentRef.get().iPageCount++;
				}

				Elements mangas = doc.getElementsByClass("nde");
				Iterator<Element> it = mangas.iterator();
				Elements items;
				Node img;
				Element a;
				Element viewsElement;
				Element item;
				String mangaTitle;
				String url;
				String imgUrl;
				String viewText;
				NumberFormat format;
				boolean foundManga;

				while (it.hasNext()) {
					item = it.next();

					items = item.getElementsByTag("img");
					img = items.first();

					items = item.getElementsByTag("a");
					a = items.last();
					viewsElement = item.getElementsByClass("vws").first();

					// Title and link come from the last anchor and the cover from the first image;
					// blocked titles are skipped before any item is built.
					mangaTitle = a.text();
					url = a.attr("href");
					imgUrl = img.attr("src");
					if (blocked.contains(mangaTitle))
						continue;

					MangaItem manga = new MangaItem();
					manga.title = mangaTitle;
					manga.url = url;
					manga.cover = imgUrl;
					// Drops everything up to the last " - " in the alt text, so "Name - Writer"
					// becomes "Writer".
					manga.author = (img.attr("alt")).replaceAll(".* - ", "");
					// Keeps only digits, then regroups them: "1.234" becomes "1234" and then
					// "1,234 views".
					String views = viewsElement != null ? viewsElement.text().replaceAll("[^\\d]", "") : "";
					format = new DecimalFormat("#,###,###");
					viewText = views.isEmpty() ? "" : format.format(Long.valueOf(views)) + " views";
					manga.views = viewText;
					manga.description = "";
					manga.favorite = favorites.contains(mangaTitle);

					// Drops items whose URL, compared case-insensitively, is already shown or
					// already in this batch.
					foundManga = false;
					for (MangaItem m : this.fragmentRef.get().arrManga)
						if (m.url.equalsIgnoreCase(manga.url)) {
							foundManga = true;
							break;
						}
					if (!foundManga) {
						foundManga = false;
						for (MangaItem m : newManga)
							if (m.url.equalsIgnoreCase(manga.url)) {
								foundManga = true;
								break;
							}
						if (!foundManga)
							newManga.add(manga);
					}
				}
			} catch (Throwable th) {
				th.printStackTrace();
				// Null tells showData the load failed, unlike an empty list, which means no more
				// results.
				return null;
			}
			return newManga;
		}

		@Override
		protected void onPostExecute(List<MangaItem> result) {
			try {
				// Exceptions here are only logged, including when the fragment reference has
				// already been cleared.
				this.fragmentRef.get().showData(result);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	private void showData(List<MangaItem> result) {
		mangaAdapter.isLoading = false;
		loadingMore = false;

		// A failed load keeps paging open so the same page can be requested again.
		if (result == null) {
			// Rolling iPage back makes the next bottom scroll request the same page again.
			if (iPage > 1)
				iPage--;
			if (getContext() != null)
				Toast.makeText(getContext(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
			mangaAdapter.notifyDataSetChanged();
			return;
		}

		// An empty page ends paging; the toast shows only when nothing has been listed at all.
		if (result.isEmpty()) {
			iPageCount = iPage;
			if(getContext() != null)
				if (arrManga.size() == 0)
					Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_SHORT).show();
		}
		else
			arrManga.addAll(result);

		mangaAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View mRootView = inflater.inflate(R.layout.fragment_search2, container, false);
		iPage = 1;
		iPageCount = 1;

		loadingMore = true;
		mActivity = getActivity();
		if (mActivity == null)
			mActivity = AppCore.getInstance().getCurrentActivity();

		mangaListView = mRootView.findViewById(R.id.lst_manga);

		arrManga = new ArrayList<>();
		ToolTipRelativeLayout tooltipView = mRootView.findViewById(R.id.tooltip);
		mangaAdapter = new MangaAdap(mActivity, arrManga, -1, tooltipView);

		mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				// Reached the bottom of the list
				if (!recyclerView.canScrollVertically(1) && !loadingMore) {
					// canScrollVertically(1) returning false means the list cannot scroll further
					// down.
					if (iPageCount > iPage) {
						loadingMore = true;
						iPage++;
						loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
					}
				}
			}
		});

		RecyclerHelper.attachAdapter(mActivity, mangaListView, mangaAdapter);
		mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
		mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

		// Falls back to the fourth sort option when no sort has been saved.
		String sort = mActivity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE).getString("MANGA_SORT", CloudSync4.sortOptions[3]);
		strURL = String.format(CloudSync4.searchUrlFormat, Uri.encode(AppCore.searchQuery));
		strURL += String.format(CloudSync4.sortFormat, sort);
		loadData().executeOnExecutor(AppCore.executor, strURL, String.valueOf(iPage));
		return mRootView;
	}

	public static FragmentSearch newInstance() {
		return new FragmentSearch();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops a running load; a cancelled AsyncTask does not call onPostExecute.
		if (loadDataAsync != null)
			loadDataAsync.cancel(true);
	}

	private SearchLoadTask loadData() {
		// Keeps the most recent task so onDetach can cancel it.
		return loadDataAsync = new SearchLoadTask(this);
	}
}
