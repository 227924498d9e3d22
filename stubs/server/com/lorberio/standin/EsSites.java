// Stand-in for the Spanish variant's sites: lectortmo.com's library search and the JSON search of kuma-reader.example; built from the catalogue's "lectortmo" and "kuma" titles.
package com.lorberio.standin;

import java.util.*;
import java.util.stream.Collectors;

import com.lorberio.standin.StandInServer.Manga;
import com.lorberio.standin.StandInServer.Req;
import com.lorberio.standin.StandInServer.Res;

/**
 * lectortmo.com/library?title=QUERY: a card (class "element") per matching "lectortmo" title, its cover
 * in a style url. kuma-reader.example: POST /backend/search.php with the form field "keywords" answers
 * {"contents": [...]} for the matching "kuma" titles; /kumathumb.php?src=ID and lectortmo.com/covers/ are
 * small PNGs.
 */
final class EsSites {
    static final String TMO = "https://lectortmo.com", KUMA = "https://kuma-reader.example";

    /** What StandInServer asks of these sites (see SiteFamily). */
    static final SiteFamily FAMILY = new SiteFamily() {
        @Override public List<String> hosts() { return List.of("lectortmo.com", "kuma-reader.example"); }
        @Override public Res handle(Req r) { return EsSites.handle(r); }
        @Override public boolean owns(Manga m) { return EsSites.owns(m); }
        @Override public String url(Manga m) { return EsSites.url(m); }
        @Override public String cover(Manga m) { return EsSites.cover(m); }
        @Override public String chapterLink(Manga m, int n) { return EsSites.url(m) + "/" + n; }
        @Override public String chapterTitle(Manga m, int n) { return "Capítulo " + n; }
    };

    private EsSites() {
    }

    static boolean owns(Manga m) {
        return m.source.equals("lectortmo") || m.source.equals("kuma");
    }

    /** The kuma site numbers its titles. */
    static int number(Manga m) {
        return 100 + m.index;
    }

    static String url(Manga m) {
        return m.source.equals("kuma") ? KUMA + "/manga/" + number(m) + "/p/1/" + m.id : TMO + "/library/manga/" + number(m) + "/" + m.id;
    }

    static String cover(Manga m) {
        return m.source.equals("kuma") ? KUMA + "/kumathumb.php?src=" + number(m) : TMO + "/covers/" + m.id + ".png";
    }

    static Res handle(Req r) {
        switch (r.host) {
            case "lectortmo.com": return tmo(r);
            default: return kuma(r);
        }
    }

    private static Res tmo(Req r) {
        if (r.path.startsWith("/covers/"))
            return StandInServer.png(r.path);
        if (!r.path.equals("/library"))
            return StandInServer.notFound();
        String q = r.q("title", "");
        StringBuilder b = new StringBuilder("<div class=\"row\">");
        for (Manga m : StandInServer.search(m -> m.source.equals("lectortmo"), q))
            b.append("<div class=\"element\"><a href=\"").append(StandInServer.esc(url(m))).append("\"><div class=\"thumbnail book\"><style>.book-thumbnail-")
                    .append(number(m)).append("::before{background-image:url('").append(cover(m)).append("');}</style></div><span class=\"score\">")
                    .append(String.format(Locale.US, "%.2f", 5 + m.views % 500 / 100.0)).append("</span><h4 class=\"thumbnail-title\">")
                    .append(StandInServer.esc(m.title)).append("</h4></a></div>");
        return StandInServer.html("Biblioteca", b.append("</div>").toString());
    }

    private static Res kuma(Req r) {
        if (r.path.equals("/kumathumb.php"))
            return StandInServer.png(r.path + r.num("src", 0));
        if (!r.path.equals("/backend/search.php") || !r.post())
            return StandInServer.notFound();
        String q = r.form().q("keywords", "");
        List<Object> contents = new ArrayList<>();
        for (Manga m : StandInServer.search(m -> m.source.equals("kuma"), q))
            contents.add(StandInServer.obj("id", number(m), "name", m.title, "slug", m.id, "description", m.description,
                    "categories", m.genres.stream().map(g -> StandInServer.obj("name", g)).collect(Collectors.toList())));
        return StandInServer.json(200, StandInServer.obj("contents", contents, "totalContents", contents.size()));
    }
}
