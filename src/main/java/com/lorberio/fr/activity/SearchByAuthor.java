/*
 * Shows a paged list of manga for the author stored in AppCore.searchAuthor. onCreate builds the
 * first request URL according to Constants.sourceId and starts a LoadDataTask. A scroll listener
 * starts the next page's task when the list hits bottom. Each task first tries AppCore's API and
 * otherwise scrapes HTML or calls ResultMerger, raising or capping the activity's iPageCount as it
 * goes. Back on the main thread, showData or showLoadError appends the results to arrManga, the
 * list the adapter displays, and clears loadingMore so that one page request at a time can follow.
 */
package com.lorberio.fr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.HtmlSource;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.fr.R;
import com.lorberio.fr.adapter.MangaAdap;
import com.lorberio.module.MangaItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util.Constants;
import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.ResultMerger;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchByAuthor extends AppCompatActivity {
   /**
    * The same list instance is handed to MangaAdap, so appending to it and calling
    * notifyDataSetChanged updates the screen. The background task also reads it to drop items
    * whose url is already shown.
    */
   private ArrayList<MangaItem> arrManga;
   /**
    * Guards against overlapping page loads: set true before every task starts and cleared only in
    * showData or showLoadError.
    */
   private boolean loadingMore;
   private RecyclerView mangaListView;
   /**
    * Highest page number known to exist. The background task rewrites it from pagination links,
    * from API result sizes, or to a fixed 100 for source "9". Paging continues only while it is
    * greater than iPage.
    */
   private int iPageCount = 1;
   /**
    * Page most recently requested: incremented before a scroll-triggered request and decremented
    * again when that request fails.
    */
   private int iPage = 1;
   private MangaAdap mangaAdapter;
   /**
    * Holds only the newest task, which is the one onDestroy cancels.
    */
   private SearchByAuthor.LoadDataTask loadDataAsync;
   /**
    * For source "9" this is a prefix ending in "&page=" and the page number travels as a separate
    * task argument. For the other sources it is the full URL, rebuilt for every page.
    */
   private String strURL = "";
   /**
    * Used only by the source "4" search URL and read from the "MANGA_SORT" preference.
    */
   private String mSortOrder = "";
   private String mFilter = "";

   /**
    * Runs on the main thread after a successful load. An empty page ends paging by setting
    * iPageCount to iPage: with iPage 3 it becomes 3, and the scroll check 3 > 3 then fails.
    */
   private void showData(List<MangaItem> result) {
      if (result.isEmpty()) {
         iPageCount = iPage;

         if (this.getApplicationContext() != null) {
            Toast.makeText(this.getApplicationContext(), "No manga found!", Toast.LENGTH_SHORT).show();
         }
      }
      else {
         arrManga.addAll(result);
      }

      // Once the last known page is reached, the adapter's isLoading flag is cleared.
      if (iPage >= iPageCount) {
         mangaAdapter.isLoading = false;
      }

      mangaAdapter.notifyDataSetChanged();
      loadingMore = false;
   }

   /**
    * Runs on the main thread when a page failed to load. Paging stays open so the same page can
    * be requested again.
    */
   private void showLoadError(List<MangaItem> result) {
      // The list may hold items collected before the exception, and these are still shown.
      // Stepping iPage back means the next bottom scroll asks for the same page: a failed page 4
      // leaves iPage at 3, and the next scroll raises it to 4 again.
      arrManga.addAll(result);
      iPage--;

      if (this.getApplicationContext() != null) {
         Toast.makeText(this.getApplicationContext(), "Loading failed!", Toast.LENGTH_SHORT).show();
      }

      mangaAdapter.notifyDataSetChanged();
      loadingMore = false;
   }
    @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      final Activity activity = this;

      // The theme is applied before setContentView so the layout is inflated with it.
      com.lorberio.AppCore.applyTheme(activity, com.lorberio.AppCore.getInstance().getThemeId(this));

      // When no source is set in AppCore yet, it is restored from the "MANGA-SOURCE" preference,
      // lower-cased. A missing preference gives an empty string.
      if (com.lorberio.AppCore.mangaSource == null) {
         SharedPreferences sp = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
         final String source = sp.getString("MANGA-SOURCE", "").toLowerCase();
         com.lorberio.AppCore.initSource(getApplicationContext(), source);
         com.lorberio.AppCore.mangaSource = source;
      }

      setContentView(R.layout.activity_search_by_author);

      // Any failure while setting orientation is printed and ignored, so the screen still opens.
      try {
         int iRotate = com.lorberio.AppCore.getInstance().getOrientation(activity);
         activity.setRequestedOrientation(iRotate);
      } catch (Throwable e) {
         e.printStackTrace();
      }

      // set up the ActionBar
      final ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);

      // set up the title
      actionBar.setTitle(com.lorberio.AppCore.getString(R.string.author) + " " + com.lorberio.AppCore.searchAuthor);

      // iPageCount starts equal to iPage, so scrolling cannot trigger a load until the first task
      // raises it. loadingMore is true because the first load starts at the end of this method.
      iPage = 1;
      iPageCount = 1;
      loadingMore = true;

      this.mangaListView = this.findViewById(R.id.recycler_view);
      arrManga = new ArrayList<>();

      ToolTipRelativeLayout toolTipLayout = this.findViewById(R.id.activity_main_tooltipRelativeLayout);
      mangaAdapter = new MangaAdap(activity, arrManga, -1, toolTipLayout);

      mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
         @Override
         public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            // canScrollVertically(1) is false once the list cannot move further down, which means
            // it is at the bottom.
            if (!recyclerView.canScrollVertically(1)) {
               if (!loadingMore && iPageCount > iPage) {
                  loadingMore = true;
                  iPage++;
                  // These three branches must build the same request shape as the initial load at
                  // the end of onCreate.
                  if (Constants.sourceId.equalsIgnoreCase("9")) {
                     // The stored prefix is reused unchanged, and only the page argument changes.
                     loadData().executeOnExecutor(com.lorberio.AppCore.executor, strURL, String.valueOf(iPage));
                  } else if (Constants.sourceId.equalsIgnoreCase("4")) {
                     // The whole search URL is rebuilt from the current AppCore search fields, the
                     // new page and mSortOrder.
                     strURL = String.format(Locale.getDefault(), Constants.searchUrlFormat, iPage,
                             com.lorberio.AppCore.urlEncode(com.lorberio.AppCore.searchQuery), com.lorberio.AppCore.searchFilter,
                             com.lorberio.AppCore.urlEncode(com.lorberio.AppCore.searchAuthor), com.lorberio.AppCore.searchOption, mSortOrder);
                     loadData().executeOnExecutor(com.lorberio.AppCore.executor, strURL);
                  } else {
                     // The author name goes into authorPageFormat as it is, without urlEncode.
                     strURL = String.format(Locale.getDefault(), Constants.authorPageFormat, com.lorberio.AppCore.searchAuthor, iPage);
                     loadData().executeOnExecutor(com.lorberio.AppCore.executor, strURL);
                  }

               }
            }
         }
      });

      // Paired with RecyclerHelper.releaseAdapter in onDestroy.
      RecyclerHelper.attachAdapter(this, mangaListView, mangaAdapter);

      final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
      mangaListView.setLayoutManager(mLayoutManager);
      mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
      mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

      SharedPreferences sMangaInfo = getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);

      if (Constants.sourceId.equalsIgnoreCase("9")) {
         String author = com.lorberio.AppCore.searchAuthor;
         // The author name is URL-encoded as a query value. The page number is appended later, after
         // the trailing "&page=".
         author = com.lorberio.AppCore.urlEncode(author);
         strURL = Constants.authorSearchPrefix + author + "&page=";

         loadData().executeOnExecutor(com.lorberio.AppCore.executor, strURL, String.valueOf(iPage));
      } else if (Constants.sourceId.equalsIgnoreCase("4")) {
         // The default, and the fallback for unknown stored values, is searchSortOrders[3].
         mSortOrder = sMangaInfo.getString("MANGA_SORT", Constants.searchSortOrders[3]);
         // A stored sort order not found in searchSortOrders is replaced by searchSortOrders[3]. The
         // replacement is saved so later reads agree.
         if (!com.lorberio.AppCore.arrayContains(Constants.searchSortOrders, mSortOrder)) {
            mSortOrder = Constants.searchSortOrders[3];
            sMangaInfo.edit().putString("MANGA_SORT", Constants.searchSortOrders[3]).apply();
         }

         strURL = String.format(Locale.getDefault(), Constants.searchUrlFormat, iPage,
                 com.lorberio.AppCore.urlEncode(com.lorberio.AppCore.searchQuery), com.lorberio.AppCore.searchFilter,
                 com.lorberio.AppCore.urlEncode(com.lorberio.AppCore.searchAuthor), com.lorberio.AppCore.searchOption, mSortOrder);
         loadData().executeOnExecutor(com.lorberio.AppCore.executor, strURL);
      } else {
         strURL = String.format(Locale.getDefault(), Constants.authorPageFormat, com.lorberio.AppCore.searchAuthor, iPage);
         loadData().executeOnExecutor(com.lorberio.AppCore.executor, strURL);
      }
   }

    @Override
   protected void onDestroy() {
      super.onDestroy();

      // Only the most recent task is cancelled. With cancel(true), AsyncTask skips onPostExecute
      // for that task.
      RecyclerHelper.releaseAdapter(mangaListView.getAdapter());

      if (loadDataAsync != null) {
         loadDataAsync.cancel(true);
      }
   }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // The action bar's up arrow behaves like the back button.
      if (item.getItemId() == android.R.id.home) {
         this.onBackPressed();
         return true;
      }

      return super.onOptionsItemSelected(item);

    }

    /**
     * An AsyncTask can be executed only once, so every request builds a new one. It is stored so
     * onDestroy can cancel the newest.
     */
    private SearchByAuthor.LoadDataTask loadData() {
        loadDataAsync = new SearchByAuthor.LoadDataTask(this);

        return loadDataAsync;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu. This adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_by_author, menu);
        return true;
    }

   /**
    * The activity is held through a WeakReference, so a running task does not keep it alive.
    * failed is set only when the scraping stage throws; API errors fall through to scraping
    * instead.
    */
   private static class LoadDataTask extends AsyncTask<String, Void, List<MangaItem>> {
      private WeakReference<SearchByAuthor> activityRef;
      private boolean failed;

      private LoadDataTask(SearchByAuthor activityInstance) {
         activityRef = new WeakReference<>(activityInstance);
      }

       @Override
       protected List<MangaItem> doInBackground(String... paths) {
          // API path: all arguments are joined with ";" and encoded into the key, and the current
          // iPage is added. A non-empty list sets iPageCount to iPage + 1, so 15 items on page 2
          // give 3 and allow one more page. An empty list caps it at iPage. A null or empty
          // response, or any exception, falls through to scraping below.
          try {
             if (AppCore.useApi) {
                final String key = com.lorberio.AppCore.urlEncode(AppCore.join(";", paths));
                final String url = String.format(AppCore.apiUrlFormat, "MangaFrench", key, activityRef.get().iPage);
                final String response = AppCore.fetchUrl(url, 20000);

                if (response != null && !response.isEmpty()) {
                   final List<MangaItem> apiList = MangaParser.parseList(response);

                   if (apiList.size() > 0) {
                      activityRef.get().iPageCount = activityRef.get().iPage + 1;
                   } else {
                      activityRef.get().iPageCount = activityRef.get().iPage;
                   }

                   return apiList;
                }
             }
          } catch (Throwable e) {
             e.printStackTrace();
          }

          // This list is returned even when scraping throws, so partial results reach
          // showLoadError.
          List<MangaItem> mangaList = new ArrayList<>();
          try {
             // Favorites and blocked entries are matched against item titles.
             final List<String> favorites = AppCore.getInstance().getStorage().getList("FAVORITES");
             final List<String> blocked = AppCore.getInstance().getStorage().getList("BLOCK");

             if (Constants.sourceId.equalsIgnoreCase("9")) {
                // The count is set to 100 before merging, so paging runs until a page merges to
                // nothing, and then it is capped at the current page.
                activityRef.get().iPageCount = 100;
                mangaList = ResultMerger.merge(paths, activityRef.get().arrManga);

                if (mangaList.size() == 0) {
                   activityRef.get().iPageCount = activityRef.get().iPage;
                }
             } else if (Constants.sourceId.equalsIgnoreCase("4")) {
                String url = paths[0];

                // If the first fetch has no item elements, the page is loaded again through
                // loadWaitingFor with that class name, and the second document replaces the first
                // for everything below.
                Element body = new HtmlSource(url).getDocument();
                Elements mangaItems = body.getElementsByAttributeValueContaining("class", "c-tabs-item__content");

                if (mangaItems.size() == 0) {
                   body = new HtmlSource(url).loadWaitingFor("c-tabs-item__content");
                }

                // Every numeric link text is a page number, and iPageCount is raised to the
                // largest one but never lowered. Links "1", "2", "5" and "Next" give 5, and "Next"
                // fails isNumeric.
                final Element pagination = body.getElementsByClass("wp-pagenavi").first();

                if (pagination != null) {
                   Elements pages = pagination.getElementsByTag("a");

                   for (Element page : pages) {
                      String pageNumber = page.text().trim();

                      if (StringUtil.isNumeric(pageNumber)) {
                         final int iNumber = Integer.parseInt(pageNumber);

                         if (activityRef.get().iPageCount < iNumber) {
                            activityRef.get().iPageCount = iNumber;
                         }
                      }
                   }
                }

                // Items are read again from body, which may be the reloaded document.
                mangaItems = body.getElementsByClass("c-tabs-item__content");

                for (Element mangaItem : mangaItems) {
                   final Element imgTag;
                   final Element aTag;
                   Element authorTag;
                   Element genreTag;

                   Element statusTag;
                   final Element ratingTag;
                   final Element chapterTag;
                   final Element releaseTag;

                   imgTag = mangaItem.getElementsByTag("img").first();
                   aTag = mangaItem.getElementsByTag("a").first();
                   // Author, genres and status each sit in a wrapper with a summary-content child.
                   // A missing wrapper leaves the tag null, which goes to textOrDefault with an
                   // empty default.
                   authorTag = mangaItem.getElementsByClass("post-content_item mg_author").first();

                   if (authorTag != null) {
                      authorTag = authorTag.getElementsByClass("summary-content").first();
                   }

                   genreTag = mangaItem.getElementsByClass("post-content_item mg_genres").first();

                   if (genreTag != null) {
                      genreTag = genreTag.getElementsByClass("summary-content").first();
                   }
                   statusTag = mangaItem.getElementsByClass("post-content_item mg_status").first();

                   if (statusTag != null) {
                      statusTag = statusTag.getElementsByClass("summary-content").first();
                   }
                   ratingTag = mangaItem.getElementsByClass("score font-meta total_votes").first();

                   chapterTag = mangaItem.getElementsByClass("font-meta chapter").first();
                   releaseTag = mangaItem.getElementsByClass("meta-item post-on").first();

                   final String title = AppCore.attr(aTag, "title");
                   final String path = AppCore.resolveUrl(Constants.searchBaseUrl, AppCore.attr(aTag, "href"));
                   // data-src is used first, and src is used when data-src is empty.
                   String imgTemp = AppCore.attr(imgTag, "data-src");

                   if (imgTemp.isEmpty()) {
                      imgTemp = AppCore.attr(imgTag, "src");
                   }

                   final String imgURL = AppCore.resolveUrl(Constants.searchBaseUrl, imgTemp);
                   final String authorName = AppCore.textOrDefault(authorTag, "");
                   final String tagsList = AppCore.textOrDefault(genreTag, "");
                   final String ongoingStatus = AppCore.textOrDefault(statusTag, "");
                   String mangaRating = AppCore.textOrDefault(ratingTag, "");
                   // The suffix is added even when no rating was found, so "4.5" becomes "4.5/5"
                   // and a missing rating becomes "/5".
                   mangaRating += "/5";

                   final String chapter = AppCore.textOrDefault(chapterTag, "");
                   // Only the text before the first space is kept: "3 days ago" becomes "3".
                   final String releaseDate = AppCore.textOrDefault(releaseTag, "").replaceAll(" .*", "");

                   // Blocked titles are matched exactly, before trimming.
                   if (blocked.contains(title)) {
                      continue;
                   }

                   // Non-admin users skip any item whose genre text contains one of
                   // Constants.adultGenres as a substring.
                   if (!AppCore.getInstance().isAdmin(activityRef.get())) {
                      boolean mustContinue = false;

                      for (final String blockTag : Constants.adultGenres) {
                         if (tagsList.contains(blockTag)) {
                            mustContinue = true;
                            break;
                         }
                      }

                      if (mustContinue) {
                         continue;
                      }
                   }

                   final MangaItem mangaItem1 = new MangaItem();
                   mangaItem1.title = title.trim();
                   mangaItem1.url = path;
                   mangaItem1.cover = imgURL;
                   mangaItem1.author = authorName;
                   mangaItem1.genres = tagsList;
                   mangaItem1.status = ongoingStatus;
                   mangaItem1.rating = mangaRating;
                   mangaItem1.chapter = chapter;
                   mangaItem1.releaseDate = releaseDate;
                   // Favorite status is looked up by the untrimmed title.
                   mangaItem1.favorite = favorites.contains(title);
                   boolean duplicated = false;

                   // An item is kept only if its url is new both to the shown list and to this
                   // page's earlier items, so the first occurrence wins.
                   for (final MangaItem rItem : activityRef.get().arrManga) {
                      if (rItem.url.contentEquals(mangaItem1.url)) {
                         duplicated = true;
                         break;
                      }
                   }

                   if (!duplicated) {
                      for (final MangaItem rItem : mangaList) {
                         if (rItem.url.contentEquals(mangaItem1.url)) {
                            duplicated = true;
                            break;
                         }
                      }

                      if (!duplicated) {
                         mangaList.add(mangaItem1);
                      }
                   }
                }
             } else {
                // Any other source is a single fetch with "pagination" links and a different item
                // markup. Ratings here are suffixed with "/10".
                final String url = paths[0];
                final Document html = new HtmlSource(url).getDocument();

                Element pagination = html.body().getElementsByClass("pagination").first();

                if (pagination != null) {
                   Elements pages = pagination.getElementsByTag("a");

                   for (Element page : pages) {
                      String pageNumber = page.text().trim();

                      if (StringUtil.isNumeric(pageNumber)) {
                         final int iNumber = Integer.parseInt(pageNumber);

                         if (activityRef.get().iPageCount < iNumber) {
                            activityRef.get().iPageCount = iNumber;
                         }
                      }
                   }
                }

                final Elements mangaItems = html.getElementsByClass("col-12 col-lg-6 border-bottom my-3");

                for (Element mangaItem : mangaItems) {
                   final Element imgTag;
                   final Element aTag;
                   final Element ratingTag;
                   final Element infoTag;

                   imgTag = mangaItem.getElementsByTag("img").first();
                   aTag = mangaItem.getElementsByClass("ml-1 text-truncate font-weight-bold").first();

                   ratingTag = mangaItem.getElementsByClass("text-primary").first();
                   infoTag = mangaItem.getElementsByClass("text-info").first();

                   final String title = AppCore.textOrDefault(aTag, "").trim();
                   // The href is trimmed before it is resolved against Constants.baseUrl.
                   final String href = AppCore.attr(aTag, "href").trim();
                   final String path = AppCore.resolveUrl(Constants.baseUrl, href);
                   final String imgSrc = AppCore.attr(imgTag, "src").trim();
                   final String imgURL = AppCore.resolveUrl(Constants.baseUrl, imgSrc);
                   String mangaRating = AppCore.textOrDefault(ratingTag, "").trim();
                   mangaRating += "/10";

                   final String info = AppCore.textOrDefault(infoTag, "").trim();

                   // Blocked titles are skipped here too, but this source has no adult-genre
                   // filter.
                   if (blocked.contains(title)) {
                      continue;
                   }

                   final MangaItem mangaItem1 = new MangaItem();
                   mangaItem1.title = title.trim();
                   mangaItem1.url = path;
                   mangaItem1.cover = imgURL;
                   mangaItem1.rating = mangaRating;
                   mangaItem1.info = info;
                   mangaItem1.favorite = favorites.contains(title);
                   boolean duplicated = false;

                   // Same url-based de-duplication as the source "4" branch.
                   for (final MangaItem rItem : activityRef.get().arrManga) {
                      if (rItem.url.contentEquals(mangaItem1.url)) {
                         duplicated = true;
                         break;
                      }
                   }

                   if (!duplicated) {
                      for (final MangaItem rItem : mangaList) {
                         if (rItem.url.contentEquals(mangaItem1.url)) {
                            duplicated = true;
                            break;
                         }
                      }

                      if (!duplicated) {
                         mangaList.add(mangaItem1);
                      }
                   }
                }
             }
          } catch (Throwable e) {
             e.printStackTrace();
             failed = true;
          }

          return mangaList;
       }

       @Override
        protected void onPostExecute(final List<MangaItem> mangaList) {
            try {
               if (failed) {
                  activityRef.get().showLoadError(mangaList);
               } else {
                  activityRef.get().showData(mangaList);
               }
            } catch (Throwable e) {
               e.printStackTrace();
            }
        }
    }
}
