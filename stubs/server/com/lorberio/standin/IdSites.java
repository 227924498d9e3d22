// Stand-in for komik-id.example, the Indonesian variant's (com.lorberio.id) list and search site, built
// from the catalogue's "komikid" titles.
package com.lorberio.standin;

import com.lorberio.standin.StandInServer.Manga;
import com.lorberio.standin.StandInServer.Req;
import com.lorberio.standin.StandInServer.Res;

import java.util.*;
import java.util.function.*;
import java.util.regex.*;

/**
 * The list pages (/daftar-komik/page/N/?q=&amp;genre=&amp;status=&amp;type=&amp;order=) with
 * .pagination and .list-update_item rows, the search pages (/cari/?s=&amp;order=&amp;page=N) with
 * #sct_content .pgg and .node rows, and the covers. Orders: title, update (newest first), popular
 * (most viewed first). The maker's /list answers the app (MangaIndo) from the list or search page address
 * its key holds (before any ";page part"), a page of that address's titles by the page parameter.
 */
final class IdSites {
    static final String SOURCE = "komikid", HOST = "komik-id.example", SITE = "https://" + HOST, APP = "MangaIndo";
    private static final int LIST_PAGE = 5, SEARCH_PAGE = 5;
    private static final Pattern LIST = Pattern.compile("/daftar-komik/page/(\\d+)/?");

    /** What StandInServer asks of this site (see SiteFamily). */
    static final SiteFamily FAMILY = new SiteFamily() {
        @Override public List<String> hosts() { return List.of(HOST); }
        @Override public Res handle(Req r) { return IdSites.handle(r); }
        @Override public boolean owns(Manga m) { return SOURCE.equals(m.source); }
        @Override public String url(Manga m) { return IdSites.url(m); }
        @Override public String cover(Manga m) { return IdSites.cover(m); }
        @Override public String chapterLink(Manga m, int n) { return IdSites.chapterLink(m, n); }
        @Override public String chapterTitle(Manga m, int n) { return "Chapter " + n; }
        @Override public Res makerApi(Req r) { return r.q("app", "").equals(APP) && r.path.equals("/list") ? api(r) : null; }
    };

    private IdSites() {
    }

    static String url(Manga m) { return SITE + "/komik/" + m.id + "/"; }
    static String cover(Manga m) { return SITE + "/cover/" + m.id + ".png"; }
    static String chapterLink(Manga m, int n) { return SITE + "/komik/" + m.id + "/chapter-" + n + "/"; }

    static Res handle(Req r) {
        if (r.path.startsWith("/cover/"))
            return StandInServer.png(r.path);
        Matcher list = LIST.matcher(r.path);
        if (list.matches())
            return list(r, Integer.parseInt(list.group(1)));
        if (r.path.matches("/cari/?"))
            return search(r);
        return StandInServer.notFound();
    }

    private static Comparator<Manga> order(String order) {
        switch (order) {
            case "title": return StandInServer.BY_TITLE;
            case "popular": return Comparator.comparingLong((Manga m) -> m.views).reversed();
            default: return StandInServer.BY_UPDATE;
        }
    }

    private static List<Manga> titles(Predicate<Manga> filter, String order) {
        return StandInServer.titles(filter.and(m -> SOURCE.equals(m.source)), order(order));
    }

    /** Titles matching the keyword, genre, status and type (each ignored when empty). */
    private static List<Manga> listed(Req r) {
        String genre = r.q("genre", "").trim(), status = r.q("status", "").trim(), type = r.q("type", "").trim();
        return titles(StandInServer.titleContains(r.q("q", ""))
                .and(m -> genre.isEmpty() || m.genres.stream().anyMatch(genre::equalsIgnoreCase))
                .and(m -> status.isEmpty() || m.status.equalsIgnoreCase(status))
                .and(m -> type.isEmpty() || m.type.equalsIgnoreCase(type)), r.q("order", "update"));
    }

    /** Titles containing the query sent ("s"), none for an empty one. */
    private static List<Manga> found(Req r) {
        String query = r.q("s", "");
        return query.trim().isEmpty() ? List.of() : titles(StandInServer.titleContains(query), r.q("order", "update"));
    }

    /** The listed titles, a page of LIST_PAGE rows. */
    private static Res list(Req r, int pageNo) {
        List<Manga> all = listed(r);
        StringBuilder b = new StringBuilder("<div class=\"pagination\">");
        for (int p = 1; p <= StandInServer.pageCount(all.size(), LIST_PAGE); p++)
            b.append("<a href=\"").append(SITE).append("/daftar-komik/page/").append(p).append("/\">").append(p).append("</a>");
        b.append("<a href=\"#\">Berikutnya</a></div>");
        for (Manga m : StandInServer.page(all, (pageNo - 1) * LIST_PAGE, LIST_PAGE))
            b.append("<div class=\"list-update_item\"><a href=\"").append(StandInServer.esc(url(m))).append("\"><img src=\"/cover/")
                    .append(StandInServer.esc(m.id)).append(".png\"></a><h3 class=\"title\">").append(StandInServer.esc(m.title))
                    .append("</h3><div class=\"rating\"><div class=\"numscore\">").append(score(m)).append("</div></div><div class=\"chapter\">")
                    .append(m.chapterTitle(m.count)).append("</div></div>");
        return StandInServer.html("Daftar Komik", b.toString());
    }

    /** Titles containing the query sent, SEARCH_PAGE a page, numbered pages listed in .pgg. */
    private static Res search(Req r) {
        List<Manga> found = found(r);
        StringBuilder b = new StringBuilder("<div id=\"sct_content\"><h2>Hasil: ").append(StandInServer.esc(r.q("s", ""))).append("</h2><ul class=\"pgg\">");
        for (int p = 1; p <= StandInServer.pageCount(found.size(), SEARCH_PAGE); p++)
            b.append("<li>").append(p).append("</li>");
        b.append("</ul></div>");
        for (Manga m : StandInServer.page(found, (r.num("page", 1) - 1) * SEARCH_PAGE, SEARCH_PAGE))
            b.append("<div class=\"node\"><a href=\"").append(StandInServer.esc(url(m))).append("\" title=\"").append(StandInServer.esc(m.title))
                    .append("\" rel=\"").append(m.index).append("\"><img src=\"").append(StandInServer.esc(cover(m))).append("\"></a></div>");
        return StandInServer.html("Cari", b.toString());
    }

    /** The maker's /list: the titles of the list or search page address in the key, a page of them in MangaParser's JSON. */
    private static Res api(Req r) {
        String key = r.q("key", ""), address = key.contains(";") ? key.substring(0, key.lastIndexOf(';')) : key;
        Req site = new Req();
        site.target(address.startsWith(SITE) ? address.substring(SITE.length()) : "/");
        boolean list = LIST.matcher(site.path).matches();
        List<Manga> all = list ? listed(site) : site.path.matches("/cari/?") ? found(site) : List.of();
        int size = list ? LIST_PAGE : SEARCH_PAGE;
        return StandInServer.json(200, StandInServer.page(all, (r.num("page", 1) - 1) * size, size).stream().map(m -> StandInServer.item(m, false)).toList());
    }

    /** A score out of 10 from the views: 5.0 plus one point per doubling past 1,000 views, at most 9.9. */
    private static String score(Manga m) {
        double s = 5 + Math.log(Math.max(m.views, 1000) / 1000.0) / Math.log(2);
        return String.format(Locale.ROOT, "%.1f", Math.min(s, 9.9));
    }
}
