package app.util;

import com.lorberio.AppCore;
import com.lorberio.HtmlSource;
import com.lorberio.module.MangaItem;

import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a merged source, answered as a JSON array in MangaParser's form; and page lists of
 * sites whose reader page lists every image (bato.to): "#viewer img.page-img".
 */
public class ResultMerger {
    /**
     * params are the list URL and, when given, the page number, joined into one address. Returns the
     * page's titles that are neither blocked nor already shown (same link, or same title ignoring
     * case); empty when the page is empty or cannot be read.
     */
    public static List<MangaItem> merge(String[] params, List<MangaItem> shown) {
        List<MangaItem> items = new ArrayList<>();
        List<String> blocked = AppCore.getInstance().getStorage().getList("BLOCK");
        List<MangaItem> seen = new ArrayList<>(shown);
        for (MangaItem item : MangaParser.parseList(AppCore.fetchUrl(String.join("", params), 20000))) {
            boolean known = blocked.contains(item.title);
            for (MangaItem other : seen)
                known |= other.url.equals(item.url) || other.title.equalsIgnoreCase(item.title);
            if (!known)
                items.add(item);
        }
        return items;
    }

    public static List<MangaItem.MangaPage> loadPages(String host, String chapter, String link) throws Exception {
        List<MangaItem.MangaPage> pages = new ArrayList<>();
        for (Element img : new HtmlSource(link).getDocument().select("#viewer img.page-img")) {
            MangaItem.MangaPage page = new MangaItem.MangaPage();
            page.index = pages.size() + 1;
            page.name = (host + "/" + chapter + "/" + page.index + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
            page.url = img.absUrl("src");
            pages.add(page);
        }
        return pages;
    }
}
