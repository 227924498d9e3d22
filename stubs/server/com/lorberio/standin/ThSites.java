// Stand-in for the Thai variant's manga site (mangathai.example: the first commit names no host for
// it) and for the maker's list, catalogue and detail answers to that app ("MangaThai"), computed from
// the catalogue's titles of source "thai".
package com.lorberio.standin;

import com.lorberio.standin.StandInServer.Manga;
import com.lorberio.standin.StandInServer.Req;
import com.lorberio.standin.StandInServer.Res;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A title's category is its first genre when that is Manga (id 1), Manhwa (2) or Manhua (3); other
 * titles are only in the maker's catalogue. The site's lists: /manga-list and /genre/NAME (every
 * category) and /search ("q" needed; Manga only), ordered by "sort" (name, views, new, update) and cut
 * into pages of five by "page". A page holds #sct_content with a .pgg list (one li per page) and one
 * .nde per title: the cover (alt "title - newest chapter"), the title link last, and .vws views.
 * /api/category/ID?q=TEXT gives that category's matching titles in MangaParser's JSON. The maker's
 * /list takes the same list address from its "url;page" key; /catalog lists every title; /detail
 * finds one by link or name.
 */
final class ThSites {
    static final String SOURCE = "thai", APP = "MangaThai", HOST = "mangathai.example";
    private static final String SITE = "https://" + HOST;
    private static final List<String> CATEGORIES = List.of("Manga", "Manhwa", "Manhua");
    private static final int PAGE = 5;
    private static final Pattern GENRE = Pattern.compile("/genre/([^/]+)/?"), CATEGORY = Pattern.compile("/api/category/(\\d+)/?");

    /**
     * What StandInServer asks of this site (see SiteFamily). The shared answers give its titles the default
     * links; its own pages and its answers to the maker's list, catalogue and detail requests use url() and cover() below.
     */
    static final SiteFamily FAMILY = new SiteFamily() {
        @Override public List<String> hosts() { return List.of(HOST); }
        @Override public Res handle(Req r) { return site(r); }
        @Override public boolean owns(Manga m) { return SOURCE.equals(m.source); }

        @Override public Res makerApi(Req r) {
            return r.q("app", "").equals(APP) && List.of("/list", "/catalog", "/detail").contains(r.path) ? api(r) : null;
        }
    };

    private ThSites() {
    }

    private static String url(Manga m) { return SITE + "/manga/" + m.id; }
    private static String cover(Manga m) { return SITE + "/covers/" + m.id + ".png"; }
    private static String chapter(int n) { return "ตอนที่ " + n; }
    private static String chapterLink(Manga m, int n) { return SITE + "/manga/" + m.id + "/" + n; }
    private static String date(Manga m, int n) { return m.date(n).toLocalDate().toString(); }

    /** 1 to 3 for the site's categories, 0 for a title outside them. */
    private static int category(Manga m) {
        return m.genres.isEmpty() ? 0 : CATEGORIES.indexOf(m.genres.get(0)) + 1;
    }

    static Res site(Req r) {
        if (r.path.startsWith("/covers/"))
            return StandInServer.png(r.path);
        Matcher c = CATEGORY.matcher(r.path);
        if (c.matches()) {
            int id = Integer.parseInt(c.group(1));
            String q = r.q("q", "");
            List<Manga> found = q.trim().isEmpty() ? List.of()
                    : StandInServer.titles(m -> m.source.equals(SOURCE) && category(m) == id && StandInServer.titleContains(q).test(m), StandInServer.BY_TITLE);
            return StandInServer.json(200, found.stream().map(m -> item(m, false)).collect(Collectors.toList()));
        }
        List<Manga> all = list(r);
        if (all == null)
            return StandInServer.notFound();
        StringBuilder b = new StringBuilder("<div id=\"sct_content\"><div class=\"pgg\"><ul>");
        for (int p = 1; p <= StandInServer.pageCount(all.size(), PAGE); p++)
            b.append("<li><a href=\"?page=").append(p).append("\">").append(p).append("</a></li>");
        b.append("<li><a href=\"?page=").append(r.num("page", 1) + 1).append("\">ถัดไป</a></li></ul></div></div>");
        for (Manga m : StandInServer.page(all, (r.num("page", 1) - 1) * PAGE, PAGE))
            b.append("<div class=\"nde\"><img src=\"").append(StandInServer.esc(cover(m))).append("\" alt=\"")
                    .append(StandInServer.esc(m.title + " - " + chapter(m.count))).append("\"><a href=\"").append(StandInServer.esc(url(m))).append("\">")
                    .append(StandInServer.esc(m.title)).append("</a><span class=\"vws\">").append(String.format(Locale.US, "%,d views", m.views))
                    .append("</span></div>");
        return StandInServer.html("มังงะ", b.toString());
    }

    /** The titles a list request names, or null for a path that is no list. */
    private static List<Manga> list(Req r) {
        Matcher g = GENRE.matcher(r.path);
        boolean search = r.path.equals("/search");
        if (!g.matches() && !search && !r.path.equals("/manga-list"))
            return null;
        String q = r.q("q", "");
        if (search && q.trim().isEmpty())
            return List.of();
        Predicate<Manga> filter = m -> m.source.equals(SOURCE) && category(m) > 0 && (!search || category(m) == 1);
        if (g.matches())
            filter = filter.and(m -> m.genres.stream().anyMatch(x -> x.equalsIgnoreCase(g.group(1))));
        if (search)
            filter = filter.and(StandInServer.titleContains(q));
        return StandInServer.titles(filter, StandInServer.siteOrder(r.q("sort", "")));
    }

    static Res api(Req r) {
        List<Manga> mine = StandInServer.titles(m -> m.source.equals(SOURCE), StandInServer.BY_TITLE);
        if (r.path.equals("/catalog"))
            return StandInServer.json(200, mine.stream().map(m -> StandInServer.obj("title", m.title, "url", url(m))).collect(Collectors.toList()));
        if (r.path.equals("/detail")) {
            String link = r.q("link", "").trim(), title = r.q("title", "").trim();
            Manga found = mine.stream().filter(m -> !link.isEmpty() && url(m).equalsIgnoreCase(link)).findFirst()
                    .orElse(mine.stream().filter(m -> m.title.equals(title)).findFirst().orElse(null));
            return found == null ? StandInServer.json(404, StandInServer.obj("error", "unknown manga")) : StandInServer.json(200, item(found, true));
        }
        // The key is "list address;page"; the page also comes as its own parameter.
        String key = r.q("key", "");
        Req site = StandInServer.siteRequest(key, HOST);
        List<Manga> all = site == null ? null : list(site);
        if (all == null)
            return StandInServer.json(200, List.of());
        int pageNo = r.num("page", 1);
        return StandInServer.json(200, StandInServer.page(all, (pageNo - 1) * PAGE, PAGE).stream().map(m -> item(m, false)).collect(Collectors.toList()));
    }

    private static Object item(Manga m, boolean withChapters) {
        List<Object> chapters = new ArrayList<>();
        for (int n = m.count; withChapters && n >= 1; n--)
            chapters.add(StandInServer.obj("title", chapter(n), "link", chapterLink(m, n), "date", date(m, n)));
        return StandInServer.obj("title", m.title, "url", url(m), "cover", cover(m), "description", m.description, "author", m.author,
                "genres", m.genreText(), "status", m.statusText(), "views", String.format(Locale.US, "%,d views", m.views),
                "lastChapter", chapter(m.count), "lastChapterLink", chapterLink(m, m.count), "lastUpdate", date(m, m.count),
                "completed", m.completed(), "chapters", chapters);
    }
}
