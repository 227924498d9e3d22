// Stand-in for the Russian variant's site chitat-mangu.example and its mirror zerkalo-mangi.example:
// its title list (genre, sort, offset and page size), its search and its author pages, all as
// "tiles row" pages, built from the catalogue's titles of source chitat.
package com.lorberio.standin;

import com.lorberio.standin.StandInServer.Manga;
import com.lorberio.standin.StandInServer.Req;
import com.lorberio.standin.StandInServer.Res;

import java.util.*;
import java.util.function.Predicate;

import static com.lorberio.standin.StandInServer.*;

final class RuSites {
    static final String SITE = "https://chitat-mangu.example";
    /** The label the app strips from the search page's view counts, as its source writes it. */
    private static final String VIEWS_LABEL = "\u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u043e\u0432:";
    private static final Map<String, Comparator<Manga>> SORTS = Map.of("name", BY_TITLE,
            "rate", Comparator.comparingDouble(RuSites::rating).reversed().thenComparing(BY_TITLE), "updated", BY_UPDATE,
            "views", Comparator.comparingLong((Manga m) -> m.views).reversed());

    /** What StandInServer asks of this site (see SiteFamily). */
    static final SiteFamily FAMILY = new SiteFamily() {
        @Override public List<String> hosts() { return List.of("chitat-mangu.example", "zerkalo-mangi.example"); }
        @Override public Res handle(Req r) { return RuSites.handle(r); }
        @Override public boolean owns(Manga m) { return RuSites.owns(m.source); }
        @Override public String url(Manga m) { return RuSites.url(m); }
        @Override public String cover(Manga m) { return SITE + "/covers/" + m.id + ".png"; }
        @Override public String chapterLink(Manga m, int n) { return RuSites.url(m) + "/vol1/" + n; }
        @Override public String chapterTitle(Manga m, int n) { return "Глава " + n; }
    };

    private RuSites() {
    }

    static boolean owns(String source) {
        return source.equals("chitat");
    }

    static String url(Manga m) {
        return SITE + "/" + m.id;
    }

    /** A mark out of 10 computed from the views. */
    static double rating(Manga m) {
        return 5 + (m.views * 7 + m.count) % 50 / 10.0;
    }

    static Res handle(Req r) {
        if (r.path.startsWith("/covers/"))
            return png(r.path);
        Predicate<Manga> own = m -> owns(m.source);
        if (r.path.equals("/list")) {
            String genre = r.q("genre", "");
            List<Manga> all = titles(own.and(m -> genre.isEmpty() || m.genres.contains(genre)), SORTS.getOrDefault(r.q("sortType", ""), BY_TITLE));
            int max = Math.max(1, r.num("max", 70)), offset = Math.max(0, r.num("offset", 0));
            StringBuilder b = new StringBuilder("<ul class=\"pagination\">");
            for (int p = 1; p <= pageCount(all.size(), max); p++)
                b.append("<li><a href=\"/list?offset=").append((p - 1) * max).append("\">").append(p).append("</a></li>");
            b.append("<li><a>→</a></li></ul><div class=\"tiles row\">");
            for (Manga m : page(all, offset, max))
                b.append("<div class=\"tile col-sm-6\"><div class=\"desc\"><h3><a href=\"/").append(m.id).append("\">").append(esc(m.title))
                        .append("</a></h3></div><h4>").append(original(m)).append("</h4><img data-original=\"/covers/").append(m.id)
                        .append(".png\"><span class=\"small\">").append(m.views).append("</span><div class=\"rating\" title=\"")
                        .append(String.format(Locale.US, "%.1f", rating(m))).append(" / 10\"></div><div class=\"tile-info\">")
                        .append(esc(m.genreText())).append("</div></div>");
            return html("Каталог", b.append("</div>").toString());
        }
        if (r.path.equals("/search")) {
            String q = r.q("q", "");
            return tiles(search(own, q), true);
        }
        if (r.path.startsWith("/list/person/")) {
            String author = r.path.substring("/list/person/".length()).replace('+', ' ');
            return tiles(titles(own.and(m -> m.author.equalsIgnoreCase(author)), BY_TITLE), false);
        }
        return notFound();
    }

    /** The Latin name shown as the original title. */
    private static String original(Manga m) {
        StringBuilder b = new StringBuilder();
        for (String word : m.id.split("-"))
            b.append(b.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return b.toString();
    }

    /** Search results carry author, genres and a labelled view count in their info block; author pages the bare count. */
    private static Res tiles(List<Manga> list, boolean search) {
        StringBuilder b = new StringBuilder("<div class=\"tiles row\">");
        for (Manga m : list) {
            b.append("<div class=\"tile col-sm-6\"><div class=\"desc\"><h3><a href=\"/").append(m.id).append("\">").append(esc(m.title))
                    .append("</a></h3></div><h4>").append(esc(m.description)).append("</h4><img data-original=\"").append(SITE).append("/covers/")
                    .append(m.id).append(".png\">");
            if (search) {
                b.append("<div class=\"tile-info\"><a class=\"person-link\" href=\"/list/person/").append(esc(m.author)).append("\">")
                        .append(esc(m.author)).append("</a>");
                for (String g : m.genres)
                    b.append("<a class=\"element-link\">").append(esc(g)).append("</a>");
                b.append("<span class=\"small\">").append(VIEWS_LABEL).append(" ").append(m.views).append("</span></div>");
            } else
                b.append("<span class=\"small\">").append(m.views).append("</span>");
            b.append("</div>");
        }
        return html("Поиск", b.append("</div>").toString());
    }
}
