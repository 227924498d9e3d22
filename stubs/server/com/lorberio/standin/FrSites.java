// Stand-in for the French variant's sites: lecture-scan.example (its default source: list, search and
// author pages), madara-fr.example (its source "4": search pages), multi-fr.example (its source "9":
// merged lists as JSON) and the maker's list and detail answers for app=MangaFrench, all computed from
// the fr-scan and fr-madara titles of stubs/server/catalogue.json.
package com.lorberio.standin;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.text.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;

/** Answers the French variant's hosts; StandInServer routes them here. */
final class FrSites {
    static final String SCAN = "https://lecture-scan.example", MADARA = "https://madara-fr.example", MULTI = "https://multi-fr.example";
    private static final int SCAN_PAGE = 10, MADARA_PAGE = 5, MULTI_PAGE = 10;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static List<Title> titles;

    /** What StandInServer asks of these sites (see SiteFamily); the fr- titles are read here, not as StandInServer's Manga. */
    static final SiteFamily FAMILY = new SiteFamily() {
        @Override public List<String> hosts() { return List.of("lecture-scan.example", "madara-fr.example", "multi-fr.example"); }
        @Override public StandInServer.Res handle(StandInServer.Req r) { return FrSites.handle(r); }
        @Override public boolean owns(StandInServer.Manga m) { return false; }
        @Override public StandInServer.Res makerApi(StandInServer.Req r) { return api(r); }
    };

    private FrSites() {
    }

    record Title(String source, String id, String title, String author, List<String> genres, String status, long views, int chapters, LocalDateTime last) {
        boolean scan() { return source.equals("fr-scan"); }
        String site() { return scan() ? SCAN : MADARA; }
        String url() { return site() + "/manga/" + id + (scan() ? "" : "/"); }
        String cover() { return site() + "/covers/" + id + ".png"; }
        String statusText() { return status.equals("completed") ? "Terminé" : "En cours"; }
        String genreText() { return String.join(", ", genres); }
        String lastChapter() { return "Chapitre " + chapters; }
        /** Out of 10 on lecture-scan.example, out of 5 on madara-fr.example. */
        String rating() { return scan() ? String.format(Locale.ROOT, "%.1f", 5 + views / 1000 % 50 / 10.0) : String.format(Locale.ROOT, "%.1f", 2.5 + views / 1000 % 25 / 10.0); }
    }

    @SuppressWarnings("unchecked")
    private static synchronized List<Title> titles() {
        if (titles != null)
            return titles;
        try {
            Map<String, Object> root = (Map<String, Object>) StandInServer.Json.parse(Files.readString(Paths.get(System.getProperty("standin.data", "stubs/server/catalogue.json")), StandardCharsets.UTF_8));
            List<Title> list = new ArrayList<>();
            for (Object o : (List<Object>) root.get("manga")) {
                Map<String, Object> e = (Map<String, Object>) o;
                String source = (String) e.get("source");
                if (source.equals("fr-scan") || source.equals("fr-madara"))
                    list.add(new Title(source, (String) e.get("id"), (String) e.get("title"), (String) e.get("author"),
                            ((List<Object>) e.get("genres")).stream().map(String::valueOf).collect(Collectors.toList()), (String) e.get("status"),
                            ((Number) e.get("views")).longValue(), ((Number) e.get("chapters")).intValue(), LocalDateTime.parse((String) e.get("last"))));
            }
            return titles = list;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Lower case without accents or spaces, as the sites take genre and status values: "Comédie" is "comedie". */
    static String slug(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim().replace(' ', '-');
    }

    private static List<Title> select(Predicate<Title> filter, Comparator<Title> order) {
        return titles().stream().filter(filter).sorted(order).collect(Collectors.toList());
    }

    /** Empty values match everything; the query and the author match by contained text, genre and status by slug. */
    private static Predicate<Title> matching(String query, String author, String genre, String status) {
        String q = query.trim().toLowerCase(Locale.ROOT), a = author.trim().toLowerCase(Locale.ROOT);
        return t -> t.title.toLowerCase(Locale.ROOT).contains(q) && t.author.toLowerCase(Locale.ROOT).contains(a)
                && (genre.isEmpty() || t.genres.stream().anyMatch(g -> slug(g).equals(genre)))
                && (status.isEmpty() || slug(t.statusText()).equals(status));
    }

    private static final Comparator<Title> BY_TITLE = Comparator.comparing(t -> t.title.toLowerCase(Locale.ROOT));

    /** Sort values of both sites: views, rating and latest update go down, the name goes up. */
    private static Comparator<Title> order(String sort) {
        switch (sort) {
            case "views": return Comparator.comparingLong((Title t) -> t.views).reversed();
            case "name": case "alphabet": case "title": return BY_TITLE;
            case "rating": return Comparator.comparing((Title t) -> Double.parseDouble(t.rating())).reversed().thenComparing(BY_TITLE);
            default: return Comparator.comparing((Title t) -> t.last).reversed();
        }
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = (page - 1) * size;
        return page < 1 || from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));
    }

    private static int pages(int total, int size) {
        return Math.max(1, (total + size - 1) / size);
    }

    static StandInServer.Res handle(StandInServer.Req r) {
        if (r.path.matches("/covers/[^/]+\\.png"))
            return StandInServer.png(r.path);
        switch (r.host) {
            case "lecture-scan.example": return scan(r);
            case "madara-fr.example": return madara(r);
            default: return multi(r);
        }
    }

    /** lecture-scan.example: /manga-list?q&genre&status&sort&page and /author/NAME?page, ten titles a page. */
    private static StandInServer.Res scan(StandInServer.Req r) {
        List<Title> all;
        if (r.path.equals("/manga-list"))
            all = select(t -> t.scan() && matching(r.q("q", ""), "", r.q("genre", ""), r.q("status", "")).test(t), order(r.q("sort", "update")));
        else if (r.path.startsWith("/author/"))
            all = select(t -> t.scan() && t.author.equalsIgnoreCase(r.path.substring("/author/".length()).trim()), BY_TITLE);
        else
            return StandInServer.notFound();
        int n = r.num("page", 1);
        StringBuilder b = new StringBuilder("<ul class=\"pagination\">");
        for (int p = 1; p <= pages(all.size(), SCAN_PAGE); p++)
            b.append("<li class=\"page-item\"><a class=\"page-link\" href=\"?page=").append(p).append("\">").append(p).append("</a></li>");
        b.append("<li class=\"page-item\"><a class=\"page-link\" href=\"?page=").append(n + 1).append("\">»</a></li></ul><div class=\"row\">");
        for (Title t : page(all, n, SCAN_PAGE))
            b.append("<div class=\"col-12 col-lg-6 border-bottom my-3\"><img src=\"/covers/").append(t.id).append(".png\" data-src=\"/covers/").append(t.id)
                    .append(".png\"><a class=\"ml-1 text-truncate font-weight-bold\" href=\"/manga/").append(t.id).append("\">").append(StandInServer.esc(t.title))
                    .append("</a><span class=\"text-primary\">").append(t.rating()).append("</span><span class=\"text-info\">")
                    .append(t.statusText()).append("</span></div>");
        return StandInServer.html("Lecture Scan", b.append("</div>").toString());
    }

    /** madara-fr.example: /page/N/?s&genre&author&status&m_orderby, five titles a page. */
    private static StandInServer.Res madara(StandInServer.Req r) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/page/(\\d+)/?").matcher(r.path);
        if (!m.matches())
            return StandInServer.notFound();
        int n = Integer.parseInt(m.group(1));
        List<Title> all = select(t -> !t.scan() && matching(r.q("s", ""), r.q("author", ""), r.q("genre", ""), r.q("status", "")).test(t),
                order(r.q("m_orderby", "latest")));
        StringBuilder b = new StringBuilder("<div class=\"wp-pagenavi\">");
        for (int p = 1; p <= pages(all.size(), MADARA_PAGE); p++)
            b.append("<a class=\"page\" href=\"/page/").append(p).append("/\">").append(p).append("</a>");
        b.append("<a class=\"nextpostslink\" href=\"/page/").append(n + 1).append("/\">»</a></div>");
        for (Title t : page(all, n, MADARA_PAGE))
            b.append("<div class=\"c-tabs-item__content\"><a href=\"/manga/").append(t.id).append("/\" title=\"").append(StandInServer.esc(t.title))
                    .append("\"><img data-src=\"/covers/").append(t.id).append(".png\" src=\"/covers/").append(t.id).append(".png\"></a>")
                    .append("<div class=\"post-content_item mg_author\"><div class=\"summary-content\">").append(StandInServer.esc(t.author)).append("</div></div>")
                    .append("<div class=\"post-content_item mg_genres\"><div class=\"summary-content\">").append(StandInServer.esc(t.genreText())).append("</div></div>")
                    .append("<div class=\"post-content_item mg_status\"><div class=\"summary-content\">").append(t.statusText()).append("</div></div>")
                    .append("<span class=\"score font-meta total_votes\">").append(t.rating()).append("</span>")
                    .append("<span class=\"font-meta chapter\">").append(t.lastChapter()).append("</span>")
                    .append("<span class=\"meta-item post-on\">").append(t.last.format(DATE)).append("</span></div>");
        return StandInServer.html("Madara FR", b.toString());
    }

    /** multi-fr.example: /list?sort[&genre]&page and /search?q|author&page, ten titles a page in MangaParser's JSON. */
    private static StandInServer.Res multi(StandInServer.Req r) {
        List<Title> all;
        if (r.path.equals("/list"))
            all = select(matching("", "", r.q("genre", ""), ""), order(r.q("sort", "latest")));
        else if (r.path.equals("/search"))
            all = select(matching(r.q("q", ""), r.q("author", ""), "", ""), BY_TITLE);
        else
            return StandInServer.notFound();
        return StandInServer.json(200, page(all, r.num("page", 1), MULTI_PAGE).stream().map(FrSites::item).collect(Collectors.toList()));
    }

    /** A title in MangaParser's JSON form. */
    private static Map<String, Object> item(Title t) {
        return StandInServer.obj("title", t.title, "url", t.url(), "cover", t.cover(), "author", t.author, "genres", t.genreText(),
                "status", t.statusText(), "views", String.valueOf(t.views), "lastChapter", t.lastChapter(), "lastUpdate", t.last.format(DATE),
                "completed", t.status.equals("completed"));
    }

    /** The maker's server for app=MangaFrench: /catalog?host (the titles of that site, every title for multi-fr.example) and /detail?link&title; null for the rest. */
    static StandInServer.Res api(StandInServer.Req r) {
        if (!r.q("app", "").equals("MangaFrench"))
            return null;
        if (r.path.equals("/catalog")) {
            String host = r.q("host", "").replaceAll("/+$", "");
            return StandInServer.json(200, select(t -> host.equals(MULTI) || t.site().equals(host), BY_TITLE).stream().map(FrSites::item).collect(Collectors.toList()));
        }
        if (r.path.equals("/detail")) {
            String link = r.q("link", ""), title = r.q("title", "").trim();
            Title t = titles().stream().filter(x -> !link.isEmpty() && x.url().equals(link) || x.title.equalsIgnoreCase(title)).findFirst().orElse(null);
            return t == null ? StandInServer.json(404, StandInServer.obj("error", "unknown manga")) : StandInServer.json(200, item(t));
        }
        return null;
    }
}
