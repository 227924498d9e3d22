// Stand-in for the Arabic variant's manga site (mangaarab.example: the first commit names no host for
// it) and for the maker's list and detail answers to that app ("MangaArab"), computed from the
// catalogue's titles of source "arab".
package com.lorberio.standin;

import com.lorberio.standin.StandInServer.Manga;
import com.lorberio.standin.StandInServer.Req;
import com.lorberio.standin.StandInServer.Res;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The site's lists: /manga-list, /genre/NAME (genre, optional "q") and /search ("q" needed), each
 * ordered by "sort" (name, views, new, update) and cut into pages of five by "page". Every page holds
 * a .pagination block with a link per page and one .mangacontainer per title: an a.manga link, the
 * cover, and two .details blocks (newest chapter and its date; on /search the status and genres).
 * The maker's /list takes the same list address from its "url;page part" key and answers in
 * MangaParser's JSON; /detail finds a title by link or name.
 */
final class ArSites {
    static final String SOURCE = "arab", APP = "MangaArab", HOST = "mangaarab.example";
    private static final String SITE = "https://" + HOST;
    private static final int PAGE = 5;
    private static final Pattern GENRE = Pattern.compile("/genre/([^/]+)/?");

    /**
     * What StandInServer asks of this site (see SiteFamily). The shared answers give its titles the default
     * links; its own pages and its answers to the maker's list and detail requests use url() and cover() below.
     */
    static final SiteFamily FAMILY = new SiteFamily() {
        @Override public List<String> hosts() { return List.of(HOST); }
        @Override public Res handle(Req r) { return site(r); }
        @Override public boolean owns(Manga m) { return SOURCE.equals(m.source); }

        @Override public Res makerApi(Req r) {
            return r.q("app", "").equals(APP) && (r.path.equals("/list") || r.path.equals("/detail")) ? api(r) : null;
        }
    };

    private ArSites() {
    }

    private static String url(Manga m) { return SITE + "/manga/" + m.id + "/"; }
    private static String cover(Manga m) { return SITE + "/covers/" + m.id + ".png"; }
    private static String chapter(int n) { return "الفصل " + n; }
    private static String chapterLink(Manga m, int n) { return SITE + "/manga/" + m.id + "/" + n + "/"; }
    private static String date(Manga m, int n) { return m.date(n).toLocalDate().toString(); }
    private static String status(Manga m) { return m.completed() ? "مكتملة" : "مستمرة"; }

    static Res site(Req r) {
        if (r.path.startsWith("/covers/"))
            return StandInServer.png(r.path);
        List<Manga> all = list(r);
        if (all == null)
            return StandInServer.notFound();
        int pageNo = r.num("page", 1);
        boolean search = r.path.equals("/search");
        StringBuilder b = new StringBuilder("<div class=\"pagination\">");
        for (int p = 1; p <= StandInServer.pageCount(all.size(), PAGE); p++)
            b.append("<a href=\"?page=").append(p).append("\">").append(p).append("</a>");
        b.append("<a href=\"?page=").append(pageNo + 1).append("\">التالي</a></div>");
        for (Manga m : StandInServer.page(all, (pageNo - 1) * PAGE, PAGE))
            b.append("<div class=\"mangacontainer\"><a class=\"manga\" href=\"").append(StandInServer.esc(url(m))).append("\">")
                    .append(StandInServer.esc(m.title)).append("</a><img src=\"").append(StandInServer.esc(cover(m))).append("\"><div class=\"details\">")
                    .append(search ? status(m) : chapter(m.count)).append("</div><div class=\"details\">")
                    .append(StandInServer.esc(search ? m.genreText() : date(m, m.count))).append("</div></div>");
        return StandInServer.html("مانجا", b.toString());
    }

    /** The titles a list request names, or null for a path that is no list. */
    private static List<Manga> list(Req r) {
        Matcher g = GENRE.matcher(r.path);
        if (!g.matches() && !r.path.equals("/manga-list") && !r.path.equals("/search"))
            return null;
        String q = r.q("q", "");
        if (r.path.equals("/search") && q.trim().isEmpty())
            return List.of();
        Predicate<Manga> filter = m -> m.source.equals(SOURCE);
        if (g.matches())
            filter = filter.and(m -> m.genres.stream().anyMatch(x -> x.equalsIgnoreCase(g.group(1))));
        if (!q.trim().isEmpty())
            filter = filter.and(StandInServer.titleContains(q));
        return StandInServer.titles(filter, StandInServer.siteOrder(r.q("sort", "")));
    }

    static Res api(Req r) {
        if (r.path.equals("/detail")) {
            String link = r.q("link", "").trim(), title = r.q("title", "").trim();
            Manga found = null;
            for (Manga m : StandInServer.titles(m -> m.source.equals(SOURCE), StandInServer.BY_TITLE))
                if ((!link.isEmpty() && url(m).equalsIgnoreCase(link)) || (found == null && m.title.equals(title)))
                    found = m;
            return found == null ? StandInServer.json(404, StandInServer.obj("error", "unknown manga")) : StandInServer.json(200, item(found, true));
        }
        // The key is "list address;page part"; the page comes as its own parameter.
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
                "genres", m.genreText(), "status", status(m), "views", String.valueOf(m.views), "lastChapter", chapter(m.count),
                "lastChapterLink", chapterLink(m, m.count), "lastUpdate", date(m, m.count), "completed", m.completed(), "chapters", chapters);
    }
}
