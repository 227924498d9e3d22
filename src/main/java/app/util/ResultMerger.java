package app.util;

import com.lorberio.HtmlSource;
import com.lorberio.module.MangaItem;

import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

/** Page lists of sites whose reader page lists every image (bato.to): "#viewer img.page-img". */
public class ResultMerger
{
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
