// Stand-in for en.dm5.com, the Chinese variant's (com.lorberio.zh) list server, built from the
// catalogue's "dm5" titles.
package com.lorberio.standin;

import com.lorberio.standin.StandInServer.Manga;
import com.lorberio.standin.StandInServer.Req;
import com.lorberio.standin.StandInServer.Res;

import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;

/**
 * /dm5.ashx?action=getclasscomics&amp;tagid=&amp;sort=&amp;pageindex=N answers JSON {"Count": pages,
 * "UpdateComicItems": [...]} as the app reads it (Count is the number of pages); a page holds at most
 * LIST_PAGE titles whatever pagesize asks, so that the small catalogue still pages. tagid "" or "0"
 * lists every title, another value the titles of that genre. Sorts: update (newest first), hits
 * (most read first), title. Covers are served as PNGs.
 */
final class ZhSites {
    static final String SOURCE = "dm5", HOST = "en.dm5.com", SITE = "http://" + HOST;
    private static final int LIST_PAGE = 5;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** What StandInServer asks of this site (see SiteFamily). */
    static final SiteFamily FAMILY = new SiteFamily() {
        @Override public List<String> hosts() { return List.of(HOST); }
        @Override public Res handle(Req r) { return ZhSites.handle(r); }
        @Override public boolean owns(Manga m) { return SOURCE.equals(m.source); }
        @Override public String url(Manga m) { return ZhSites.url(m); }
        @Override public String cover(Manga m) { return ZhSites.cover(m); }
        @Override public String chapterLink(Manga m, int n) { return ZhSites.chapterLink(m, n); }
        @Override public String chapterTitle(Manga m, int n) { return ZhSites.chapterTitle(n); }
        @Override public String chapterDate(Manga m, int n) { return ZhSites.chapterDate(m, n); }
    };

    private ZhSites() {
    }

    static String url(Manga m) { return SITE + "/manhua-" + m.id + "/"; }
    static String cover(Manga m) { return SITE + "/cover/" + m.id + ".png"; }
    static String chapterLink(Manga m, int n) { return SITE + "/m" + m.chapterId(n) + "/"; }
    static String chapterTitle(int n) { return "第" + n + "话"; }
    static String chapterDate(Manga m, int n) { return m.date(n).format(TIME); }

    static Res handle(Req r) {
        if (r.path.startsWith("/cover/"))
            return StandInServer.png(r.path);
        if (!r.path.equals("/dm5.ashx") || !"getclasscomics".equals(r.q("action")))
            return StandInServer.notFound();
        String tag = r.q("tagid", "").trim();
        Comparator<Manga> order = "title".equals(r.q("sort")) ? StandInServer.BY_TITLE
                : "hits".equals(r.q("sort")) ? Comparator.comparingLong((Manga m) -> m.views).reversed() : StandInServer.BY_UPDATE;
        Predicate<Manga> inTag = m -> tag.isEmpty() || tag.equals("0") || m.genres.stream().anyMatch(tag::equalsIgnoreCase);
        List<Manga> all = StandInServer.titles(inTag.and(m -> SOURCE.equals(m.source)), order);
        List<Object> items = StandInServer.page(all, (r.num("pageindex", 1) - 1) * LIST_PAGE, LIST_PAGE).stream()
                .map(m -> StandInServer.obj("Title", m.title, "UrlKey", "/manhua-" + m.id + "/", "ShowLastPartName", chapterTitle(m.count),
                        "LastPartUrl", "/m" + m.chapterId(m.count) + "/", "ShowConver", cover(m), "Content", m.description,
                        "Star", m.completed() ? 1 : 0, "LastUpdateTime", chapterDate(m, m.count), "ShowReads", String.valueOf(m.views),
                        "Author", List.of(m.author.split("、"))))
                .collect(Collectors.toList());
        return StandInServer.json(200, StandInServer.obj("Count", StandInServer.pageCount(all.size(), LIST_PAGE), "UpdateComicItems", items));
    }
}
