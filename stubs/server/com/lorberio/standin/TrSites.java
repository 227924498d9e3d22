// Stand-in for the Turkish variant's sites: mangaoku.example (list pages numbered by ".pagination"
// links) and cizgiroman.example (list pages with a "Sayfa x / n" button), each with a search page in
// "#sct_content .pgg" / ".nde" form, built from the catalogue titles whose source is that host.
package com.lorberio.standin;

import com.lorberio.standin.StandInServer.Manga;
import com.lorberio.standin.StandInServer.Req;
import com.lorberio.standin.StandInServer.Res;

import java.util.*;
import java.util.function.Predicate;

/**
 * List pages: mangaoku.example/manga-list and cizgiroman.example/seri-listesi, with filter=genre|status
 * and value, sort=name|last_update|views|relevance, order=ASC|DESC and page, 12 titles a page as
 * "span.thumbnail" items. Search pages: /search (mangaoku) and /ara (cizgiroman) with q, sort and
 * page, 5 titles a page. Covers are small PNGs.
 */
final class TrSites {
    static final int LIST_PAGE = 12, SEARCH_PAGE = 5;

    /** What StandInServer asks of these sites (see SiteFamily): they own the titles whose source is one of them. */
    static final SiteFamily FAMILY = new SiteFamily() {
        @Override public List<String> hosts() { return List.of("mangaoku.example", "cizgiroman.example"); }
        @Override public Res handle(Req r) { return TrSites.handle(r); }
        @Override public String chapterTitle(Manga m, int n) { return "Bölüm " + n; }
    };

    private TrSites() {
    }

    static Res handle(Req r) {
        if (r.path.startsWith("/covers/"))
            return StandInServer.png(r.path);
        boolean alternate = r.host.equals("cizgiroman.example");
        Predicate<Manga> here = m -> m.source.equals(r.host);
        if (r.path.equals(alternate ? "/seri-listesi" : "/manga-list")) {
            String filter = r.q("filter", ""), value = r.q("value", "").toLowerCase(Locale.ROOT);
            Predicate<Manga> match = filter.equals("genre") ? m -> m.genres.stream().anyMatch(g -> g.toLowerCase(Locale.ROOT).equals(value))
                    : filter.equals("status") ? m -> m.status.equalsIgnoreCase(value) : m -> true;
            List<Manga> all = StandInServer.titles(here.and(match), order(r.q("sort", ""), r.q("order", "DESC")));
            int pageNo = r.num("page", 1), pages = StandInServer.pageCount(all.size(), LIST_PAGE);
            StringBuilder b = new StringBuilder();
            if (alternate)
                b.append("<div class=\"row\"><button>Sayfa ").append(pageNo).append(" / ").append(pages).append("</button></div>");
            else {
                b.append("<ul class=\"pagination\">");
                for (int p = 1; p <= pages; p++)
                    b.append("<li><a href=\"?page=").append(p).append("\">").append(p).append("</a></li>");
                b.append("</ul>");
            }
            for (Manga m : StandInServer.page(all, (pageNo - 1) * LIST_PAGE, LIST_PAGE)) {
                String views = "<span>" + m.views + "</span>", name = "<a href=\"/manga/" + StandInServer.esc(m.id) + "\">" + StandInServer.esc(m.title) + "</a>";
                b.append("<span class=\"thumbnail\"").append(alternate ? " manga-slug=\"" + StandInServer.esc(m.id) + "\"" : "").append("><img src=\"/covers/")
                        .append(StandInServer.esc(m.id)).append(".png\"><div class=\"media-body\">").append(alternate ? views : "").append(name)
                        .append("<small>").append(StandInServer.esc(m.author)).append("</small><a href=\"/tur/").append(StandInServer.esc(m.genres.get(0).toLowerCase(Locale.ROOT)))
                        .append("\">").append(StandInServer.esc(m.genres.get(0))).append("</a>").append(alternate ? "" : views).append("</div></span>");
            }
            return StandInServer.html("Manga Listesi", b.toString());
        }
        if (r.path.equals(alternate ? "/ara" : "/search")) {
            String q = r.q("q", "");
            List<Manga> found = q.trim().isEmpty() ? List.of() : StandInServer.titles(here.and(StandInServer.titleContains(q)), order(r.q("sort", ""), "DESC"));
            StringBuilder b = new StringBuilder("<div id=\"sct_content\"><h2>Sonuçlar: ").append(StandInServer.esc(q)).append("</h2><ul class=\"pgg\">");
            for (int p = 1; p <= StandInServer.pageCount(found.size(), SEARCH_PAGE); p++)
                b.append("<li>").append(p).append("</li>");
            b.append("</ul></div>");
            for (Manga m : StandInServer.page(found, (r.num("page", 1) - 1) * SEARCH_PAGE, SEARCH_PAGE))
                b.append("<div class=\"nde\"><img src=\"").append(StandInServer.esc(m.cover())).append("\" alt=\"").append(StandInServer.esc(m.title + " - " + m.author))
                        .append("\"><span class=\"vws\">").append(String.format(Locale.GERMANY, "%,d", m.views)).append(" okunma</span><a href=\"")
                        .append(StandInServer.esc(m.url())).append("\">").append(StandInServer.esc(m.title)).append("</a></div>");
            return StandInServer.html("Ara", b.toString());
        }
        return StandInServer.notFound();
    }

    /** name by title, last_update by date, views by views, each reversed for DESC; anything else (relevance) by title. */
    private static Comparator<Manga> order(String sort, String order) {
        Comparator<Manga> up = sort.equals("last_update") ? Comparator.comparing((Manga m) -> m.last).thenComparing(StandInServer.BY_TITLE)
                : sort.equals("views") ? Comparator.comparingLong((Manga m) -> m.views) : StandInServer.BY_TITLE;
        return List.of("name", "last_update", "views").contains(sort) && order.equalsIgnoreCase("DESC") ? up.reversed() : up;
    }
}
