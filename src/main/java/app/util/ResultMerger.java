package app.util;

import com.lorberio.AppCore;
import com.lorberio.HtmlSource;
import com.lorberio.module.MangaItem;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Page lists of sites whose reader page lists every image (bato.to): "#viewer img.page-img"; and one
 * page of a generic source's list, where each ".manga-item" holds the title link "a.manga-title" and
 * an "img" cover.
 */
public class ResultMerger
{
    /**
     * Loads params[0] + params[1] (the page number, when given) and returns its items that are
     * neither blocked nor already shown (same link or same title, ignoring case), favourites marked;
     * empty when the page cannot be read.
     */
    public static List<MangaItem> merge(String[] params, List<MangaItem> shown)
    {
        List<MangaItem> items = new ArrayList<>();
        List<String> block = AppCore.getInstance().getStorage().getList("BLOCK");
        List<String> favorites = AppCore.getInstance().getStorage().getList("FAVORITES");
        try
        {
            Document doc = new HtmlSource(params.length > 1 ? params[0] + params[1] : params[0]).getDocument();
            for (Element row : doc.select(".manga-item"))
            {
                Element link = row.selectFirst("a.manga-title"), img = row.selectFirst("img");
                if (link == null)
                    continue;
                MangaItem item = new MangaItem();
                item.title = link.text();
                item.url = link.absUrl("href");
                item.cover = img == null ? "" : img.absUrl("src");
                item.favorite = favorites.contains(item.title);
                boolean known = block.contains(item.title);
                for (MangaItem other : new ArrayList<>(shown))
                    known |= other.url.equalsIgnoreCase(item.url) || other.title.equalsIgnoreCase(item.title);
                if (!known)
                    items.add(item);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return items;
    }

    public static List<MangaItem.MangaPage> loadPages(String host, String chapter, String link) throws Exception
    {
        List<MangaItem.MangaPage> pages = new ArrayList<>();
        for (Element img : new HtmlSource(link).getDocument().select("#viewer img.page-img"))
        {
            MangaItem.MangaPage page = new MangaItem.MangaPage();
            page.index = pages.size() + 1;
            page.name = (host + "/" + chapter + "/" + page.index + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
            page.url = img.absUrl("src");
            pages.add(page);
        }
        return pages;
    }
}
