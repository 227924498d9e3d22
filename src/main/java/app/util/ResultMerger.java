package app.util;

import com.lorberio.AppCore;
import com.lorberio.HtmlSource;
import com.lorberio.module.MangaItem;

import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Page lists of sites whose reader page lists every image (bato.to): "#viewer img.page-img". List
 * and search pages of the generic sites: one "div.manga-item" per title.
 */
public class ResultMerger
{
    /**
     * One list or search page: params[0] is the page URL, to which params[1] (the page number), when
     * given, is appended. Each "div.manga-item" holds a link "a.manga-title", a cover img, and
     * optionally ".manga-chapter" and ".manga-desc". Blocked titles and titles already shown (case
     * ignored) are left out.
     */
    public static List<MangaItem> merge(String[] params, List<MangaItem> shown)
    {
        List<MangaItem> list = new ArrayList<>();
        try
        {
            List<String> blocked = AppCore.getInstance().getStorage().getList("BLOCK");
            List<String> favorites = AppCore.getInstance().getStorage().getList("FAVORITES");
            for (Element row : new HtmlSource(params.length > 1 ? params[0] + params[1] : params[0]).getDocument().select("div.manga-item"))
            {
                Element link = row.selectFirst("a.manga-title");
                if (link == null || blocked.contains(link.text()) || contains(shown, link.text()) || contains(list, link.text()))
                    continue;
                MangaItem item = new MangaItem();
                item.title = link.text();
                item.url = link.absUrl("href");
                Element img = row.selectFirst("img");
                item.cover = img == null ? "" : img.absUrl("src");
                Element chapter = row.selectFirst(".manga-chapter"), desc = row.selectFirst(".manga-desc");
                item.lastChapter = chapter == null ? "" : chapter.text();
                item.description = desc == null ? "" : desc.text();
                item.favorite = favorites.contains(item.title);
                list.add(item);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    private static boolean contains(List<MangaItem> items, String title)
    {
        synchronized (items)
        {
            for (MangaItem item : items)
                if (item.title.equalsIgnoreCase(title))
                    return true;
        }
        return false;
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
