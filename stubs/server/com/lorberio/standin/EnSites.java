// Stand-in for the English variant's sites: english-reader.example (its own search pages), and
// english-mirror.example and comic-shelf.example (the sources it reads through ResultMerger), computed
// from the catalogue's "english" and "comic-shelf" titles.
package com.lorberio.standin;

import com.lorberio.standin.StandInServer.Manga;
import com.lorberio.standin.StandInServer.Req;
import com.lorberio.standin.StandInServer.Res;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class EnSites {
    static final String SITE = "https://english-reader.example", MIRROR = "https://english-mirror.example", SHELF = "https://comic-shelf.example";
    static final List<String> SOURCES = List.of("english", "comic-shelf");
    private static final int PAGE = 4;

    /** What StandInServer asks of these sites (see SiteFamily). */
    static final SiteFamily FAMILY = new SiteFamily() {
        @Override public List<String> hosts() { return List.of("english-reader.example", "english-mirror.example", "comic-shelf.example"); }

        @Override public Res handle(Req r) {
            switch (r.host) {
                case "english-reader.example": return site(r);
                case "english-mirror.example": return source(r, "english");
                default: return source(r, "comic-shelf");
            }
        }

        @Override public boolean owns(Manga m) { return SOURCES.contains(m.source); }
        @Override public String url(Manga m) { return EnSites.url(m); }
        @Override public String cover(Manga m) { return EnSites.cover(m); }
        @Override public String chapterLink(Manga m, int n) { return EnSites.url(m) + "chapter-" + n + "/"; }
        @Override public String chapterTitle(Manga m, int n) { return "Chapter " + n; }
    };

    private EnSites() {
    }

    static String url(Manga m) {
        return m.source.equals("english") ? SITE + "/manga/" + m.id + "/" : SHELF + "/comic/" + m.id;
    }

    static String cover(Manga m) {
        return (m.source.equals("english") ? SITE : SHELF) + "/covers/" + m.id + ".png";
    }

    /**
     * The site's search "/search?title=Q&page=N" (an empty page is page 1): a pager of numbered links
     * in ".pager-list-left" and one li per title in ".line-list ul", with relative links.
     */
    static Res site(Req r) {
        if (r.path.startsWith("/covers/"))
            return StandInServer.png(r.path);
        if (!r.path.equals("/search"))
            return StandInServer.notFound();
        List<Manga> found = StandInServer.search(m -> m.source.equals("english"), r.q("title", ""));
        StringBuilder b = new StringBuilder("<div class=\"pager-list-left\">");
        int pages = StandInServer.pageCount(found.size(), PAGE), pageNo = r.num("page", 1);
        for (int p = 1; p <= pages; p++)
            b.append("<a href=\"/search?title=").append(StandInServer.esc(r.q("title", ""))).append("&amp;page=").append(p).append("\">").append(p).append("</a>");
        if (pageNo < pages)
            b.append("<a href=\"#\">Next</a>");
        b.append("</div><div class=\"line-list\"><ul>");
        for (Manga m : StandInServer.page(found, (pageNo - 1) * PAGE, PAGE)) {
            String link = "/manga/" + m.id + "/";
            b.append("<li><a href=\"").append(link).append("\"><img src=\"/covers/").append(m.id).append(".png\"></a><p class=\"manga-list-title\"><a href=\"")
                    .append(link).append("\">").append(StandInServer.esc(m.title)).append("</a></p><p class=\"manga-list-info\">")
                    .append(m.chapterTitle(m.count)).append("</p></li>");
        }
        return StandInServer.html("Search", b.append("</ul></div>").toString());
    }

    /** A source read through ResultMerger, "/search?q=Q[&page=N]": the source's titles as a JSON list in MangaParser's form. */
    static Res source(Req r, String source) {
        if (r.path.startsWith("/covers/"))
            return StandInServer.png(r.path);
        if (!r.path.equals("/search"))
            return StandInServer.notFound();
        String base = source.equals("english") ? MIRROR : SHELF;
        List<Manga> found = StandInServer.page(StandInServer.search(m -> m.source.equals(source), r.q("q", "")), (r.num("page", 1) - 1) * PAGE, PAGE);
        return StandInServer.json(200, found.stream().map(m -> {
            Map<String, Object> item = StandInServer.item(m, false);
            item.put("url", source.equals("english") ? base + "/manga/" + m.id + "/" : url(m));
            item.put("cover", base + "/covers/" + m.id + ".png");
            return item;
        }).collect(Collectors.toList()));
    }
}
