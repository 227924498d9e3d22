package app.util;

import com.lorberio.AppCore;
import com.lorberio.HtmlSource;
import com.lorberio.module.MangaItem;

import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists of the generic sources ("source 9"), which answer in MangaParser's JSON, and page lists of
 * sites whose reader page lists every image (bato.to): "#viewer img.page-img".
 */
public class ResultMerger
{
    /**
     * One page of a generic source: params are the list URL and, when paged, the page number
     * appended to it. Titles already shown are left out; never null.
     */
    public static List<MangaItem> merge(String[] params, List<MangaItem> shown)
    {
        List<MangaItem> items = new ArrayList<>();
        for (MangaItem item : MangaParser.parseList(AppCore.fetchUrl(params[0] + (params.length > 1 ? params[1] : ""), 20000)))
            if (!shown.contains(item) && !items.contains(item))
                items.add(item);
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
