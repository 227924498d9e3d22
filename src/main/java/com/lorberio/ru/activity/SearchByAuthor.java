/*
 * Shows one page of works for an author link in the same list layout used by search. onCreate
 * restores the manga source when AppCore.mangaSource is unset, sets up the action bar and list,
 * and starts AuthorSearchTask with the "AuthorLink" extra. The task tries the JSON API when
 * AppCore.useApi is set; otherwise it scrapes tile elements from the author page. onPostExecute
 * passes the items to showData, which appends them to the list shared with the adapter. No scroll
 * listener is attached, so no further pages are requested.
 */
package com.lorberio.ru.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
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

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Lists the works behind the "AuthorLink" intent extra, with AppCore.searchAuthor in the title bar.
 */
public class SearchByAuthor extends AppCompatActivity {

	private RecyclerView mangaListView;

	private MangaAdap mangaAdapter;

	/**
	 * Shared with MangaAdap and read by the task to skip links already shown.
	 */
	private ArrayList<MangaItem> arrManga;

	private AuthorSearchTask loadDataAsync;

	/**
	 * Nothing here raises iPage above 1, and iPageCount is only set equal to iPage or left at 1.
	 */
	private int iPageCount = 1, iPage = 1;

	private String strURL = "";

	private boolean loadingMore;



	/**
	 * Unlike the search fragment, any empty result shows the toast.
	 */
	private void showData (final List<MangaItem> result)
	{
		if (result.isEmpty())
		{
			iPageCount = iPage;

			if (getApplicationContext() != null)
			{
				Toast.makeText(getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			arrManga.addAll(result);
		}

		// With iPage and iPageCount both at 1 after each load, this holds and the adapter's
		// loading flag is cleared.
		if (iPage >= iPageCount) {
			mangaAdapter.isLoading = false;
		}
		mangaAdapter.notifyDataSetChanged();

		loadingMore = false;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppCore.applyTheme(this, AppCore.getInstance().getThemeId(this));

		// After a process restart the source is reloaded from the "MANGA-SOURCE" preference,
		// lower-cased, before the layout and the task use it.
		if (AppCore.mangaSource == null)
		{
			SharedPreferences rootInfo = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);

			String strSource = rootInfo.getString("MANGA-SOURCE", "").toLowerCase();

			AppCore.initSource(getApplicationContext(), strSource);

			AppCore.mangaSource = strSource;
		}

		setContentView(R.layout.content_main);

		try
		{
			// An orientation failure is only logged, so the screen still opens.
			setRequestedOrientation(AppCore.getInstance().getOrientation(this));
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		Intent intent = getIntent();

		String strAuthorLink = intent.getStringExtra("AuthorLink");

		strURL = strAuthorLink;

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle(AppCore.getString(R.string.author_label) + " " + AppCore.searchAuthor);

		loadingMore = true;

		mangaListView = findViewById(R.id.list);
		arrManga = new ArrayList<>();

		ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);

		mangaAdapter = new MangaAdap(this, arrManga, -1, toolTipRelativeLayout);

		RecyclerHelper.attachAdapter(this, mangaListView, mangaAdapter);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		mangaListView.setLayoutManager(layoutManager);

		ShadowVerticalSpaceItemDecorator verticalSpaceItemDecorator = new ShadowVerticalSpaceItemDecorator(this, 0);
		mangaListView.addItemDecoration(verticalSpaceItemDecorator);

		VerticalSpaceItemDecorator itemDecorator = new VerticalSpaceItemDecorator(2);
		mangaListView.addItemDecoration(itemDecorator);

		// A single request whose only parameter is the author URL.
		loadData().executeOnExecutor(AppCore.executor, strURL);
	}



	@Override
	protected void onDestroy ()
	{
		super.onDestroy();

		// The adapter is released and the pending task cancelled, so showData is not called on a
		// destroyed activity.
		RecyclerHelper.releaseAdapter(mangaListView.getAdapter());

		if (loadDataAsync != null) {
			loadDataAsync.cancel(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		// The up arrow acts like back.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private AuthorSearchTask loadData ()
	{
		loadDataAsync = new AuthorSearchTask(this);
		return loadDataAsync;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_search, menu);
		return true;
	}

	private static class AuthorSearchTask extends AsyncTask<String, Void, List<MangaItem>>
	{
		private WeakReference<SearchByAuthor> activityRef;

		private AuthorSearchTask (SearchByAuthor activityRef)
		{
			this.activityRef = new WeakReference<>(activityRef);
		}

		@Override
		protected List<MangaItem> doInBackground(String... params)
		{
			try
			{
				if (AppCore.useApi)
				{
					String joinedParams = AppCore.join(";", params);
					String encodedParams = AppCore.urlEncode(joinedParams);
					String url = String.format(AppCore.apiUrlFormat, "MangaRussian", encodedParams, activityRef.get().iPage);

					String json = AppCore.fetchUrl(url, 20000);
					if ((json != null) && (!json.isEmpty()))
					{
						List<MangaItem> results = MangaParser.parseList(json);
						// This screen loads one page only, so iPageCount is set to iPage, which
						// lets showData clear the adapter's loading flag.
						activityRef.get().iPageCount = activityRef.get().iPage;
						return results;
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			List<MangaItem> result = new ArrayList<>();

			// Favorite titles are used to set each item's favorite flag.
			List arrFav = AppCore.getInstance().getStorage().getList("FAVORITES");

			try
			{
				String mUrl = params[0];
				Document doc = new HtmlSource(mUrl).getDocument();

				// Only tiles whose class starts with "tile col-sm-6" are read, with no
				// reload-and-wait step as in search.
				Elements tiles = doc.getElementsByClass("tiles row").first().getElementsByAttributeValueStarting("class", "tile col-sm-6");

				for (Element parsedElement : tiles)
				{
					Element descBlock = parsedElement.getElementsByClass("desc").first();
					Element contentLink = (descBlock == null) ? null : descBlock.getElementsByTag("a").first();
					// Only the title link is required here; author and genres are never filled in.
					if (contentLink == null) {
						continue;
					}
					Element desc = parsedElement.getElementsByTag("h4").first();

					String strTitle = contentLink.text();
					String strDesc = "";

					if (desc != null) {
						strDesc = desc.text();
					}

					String strViewCount = "";
					String strLink = contentLink.attr("href");

					if (!strLink.startsWith("http")) {
						strLink = CloudSync2.baseUrl + strLink;
					}

					String strImageURL = "";

					try {
						Element imageElement = parsedElement.getElementsByTag("img").first();
						strImageURL = imageElement.attr("data-original");
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						Element viewsElement = parsedElement.getElementsByClass("small").first();
						// Views come from the own text of the first "small" element; if it is
						// missing, the exception is logged and views stays empty.
						strViewCount = viewsElement.ownText();
					} catch (Exception e) {
						e.printStackTrace();
					}

					MangaItem mp = new MangaItem();

					mp.title = strTitle;
					mp.description = strDesc;
					mp.url = strLink;
					mp.extraInfo = "";
					mp.genres = "";

					mp.cover = strImageURL;
					mp.views = strViewCount;

					try {
						DecimalFormat formatter = new DecimalFormat("#,###,###");
						strViewCount = formatter.format(Long.valueOf(strViewCount));
						mp.views = strViewCount;
					} catch (Exception e) {
						e.printStackTrace();
					}

					mp.favorite = arrFav.contains(strTitle);

					// De-duplication compares exact URLs, not titles, against the shown list and
					// this batch.
					boolean isDup = false;

					for (MangaItem manga : activityRef.get().arrManga)
					{
						if (manga.url.contentEquals(mp.url))
						{
							isDup = true;
							break;
						}
					}

					if (!isDup) {
						for (MangaItem manga : result) {
							if (manga.url.contentEquals(mp.url)) {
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
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(List<MangaItem> result)
		{
			// Failures in showData, including a collected activity, are logged instead of thrown.
			try {
				activityRef.get().showData(result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
