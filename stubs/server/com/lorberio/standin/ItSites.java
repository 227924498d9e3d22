// Stand-in for the Italian variant's sites: the mangaeden.com directory, mangaworld.in (home page,
// archive and author lists) and the three search sites it asks besides (lettura-manga.example by
// form POST, indice-manga.example in JSON, scan-manga.example as a tabbed result page), built from
// the catalogue's titles of those sources.
package com.lorberio.standin;

import com.lorberio.standin.StandInServer.Manga;
import com.lorberio.standin.StandInServer.Req;
import com.lorberio.standin.StandInServer.Res;

import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static com.lorberio.standin.StandInServer.*;

final class ItSites {
    static final String EDEN = "https://mangaeden.com", WORLD = "https://www.mangaworld.in";
    private static final List<String> SOURCES = List.of("mangaeden", "mangaworld", "lettura", "indice", "scan");
    private static final int EDEN_PAGE = 5, WORLD_PAGE = 10;
    private static final DateTimeFormatter EDEN_DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ITALIAN);
    /** Orders of the directory ("order") and of mangaworld ("sort"), as CloudSync names them. */
    private static final Map<String, Comparator<Manga>> ORDERS = Map.of(
            "title", BY_TITLE, "a-z", BY_TITLE, "z-a", BY_TITLE.reversed(),
            "views", Comparator.comparingLong((Manga m) -> m.views).reversed(), "most-read", Comparator.comparingLong((Manga m) -> m.views).reversed(),
            "chapters", Comparator.comparingInt((Manga m) -> m.count).reversed(), "updated", BY_UPDATE, "newest", BY_UPDATE);

    /** What StandInServer asks of these sites (see SiteFamily). */
    static final SiteFamily FAMILY = new SiteFamily() {
        @Override public List<String> hosts() {
            return List.of("mangaeden.com", "mangaworld.in", "lettura-manga.example", "indice-manga.example", "scan-manga.example");
        }

        @Override public Res handle(Req r) { return ItSites.handle(r); }
        @Override public boolean owns(Manga m) { return ItSites.owns(m.source); }
        @Override public String url(Manga m) { return ItSites.url(m); }
        @Override public String cover(Manga m) { return ItSites.cover(m); }
        @Override public String chapterLink(Manga m, int n) { return ItSites.url(m) + n + "/1/"; }
        @Override public String chapterTitle(Manga m, int n) { return "Capitolo " + n; }
    };

    private ItSites() {
    }

    static boolean owns(String source) {
        return SOURCES.contains(source);
    }

    /** The title's page on mangaeden.com, mangaworld.in or the search site its source names. */
    static String url(Manga m) {
        switch (m.source) {
            case "mangaeden": return EDEN + "/it/it-manga/" + m.id + "/";
            case "mangaworld": return WORLD + "/manga/" + m.index + "/" + m.id + "/";
            default: return "https://" + m.source + "-manga.example/manga/" + m.id + "/";
        }
    }

    static String cover(Manga m) {
        return (m.source.equals("mangaworld") ? WORLD : url(m).replaceFirst("(https://[^/]+).*", "$1")) + "/covers/" + m.id + ".png";
    }

    static Res handle(Req r) {
        if (r.path.startsWith("/covers/"))
            return png(r.path);
        switch (r.host) {
            case "mangaeden.com": return r.path.equals("/it/it-directory/") ? directory(r) : notFound();
            case "mangaworld.in": return world(r);
            case "lettura-manga.example": return r.post() && r.path.equals("/cerca") ? letturaSearch(r) : notFound();
            case "indice-manga.example": return r.path.equals("/api/cerca") ? json(200, found("indice", r.q("q", "")).stream()
                    .map(m -> obj("text", m.title, "url", "/manga/" + m.id + "/")).collect(Collectors.toList())) : notFound();
            default: return r.path.equals("/") && r.q("s") != null ? scanSearch(r) : notFound();
        }
    }

    private static List<Manga> found(String source, String query) {
        return search(m -> m.source.equals(source), query);
    }

    private static Predicate<Manga> genre(String genre) {
        return m -> genre.isEmpty() || m.genres.stream().anyMatch(g -> g.equalsIgnoreCase(genre));
    }

    private static Predicate<Manga> status(String status) {
        return m -> status.isEmpty() || m.status.equalsIgnoreCase(status);
    }

    // ---------------------------------------------------------------- mangaeden.com

    /** The directory: title or author, status, genre, order, page; 5 rows a page, numbered page links. */
    private static Res directory(Req r) {
        String title = r.q("title", ""), author = r.q("author", "");
        List<Manga> all = titles(titleContains(title).and(m -> m.source.equals("mangaeden")).and(m -> author.isEmpty() || m.author.equalsIgnoreCase(author))
                .and(status(r.q("status", ""))).and(genre(r.q("genre", ""))), ORDERS.getOrDefault(r.q("order", ""), BY_UPDATE));
        int pageNo = Math.max(1, r.num("page", 1));
        StringBuilder b = new StringBuilder("<div class=\"pagination\">");
        for (int p = 1; p <= pageCount(all.size(), EDEN_PAGE); p++)
            b.append("<a href=\"?page=").append(p).append("\">").append(p).append("</a>");
        b.append("<a href=\"?page=").append(pageNo + 1).append("\">»</a></div><table id=\"mangaList\"><tbody>");
        for (Manga m : page(all, (pageNo - 1) * EDEN_PAGE, EDEN_PAGE))
            b.append("<tr><td><a class=\"").append(m.completed() ? "closedManga" : "openManga").append("\" href=\"/it/it-manga/").append(m.id).append("/\">")
                    .append(esc(m.title)).append("</a></td><td class=\"chaptersLenList\">").append(m.count).append("</td><td class=\"hitsList\">")
                    .append(m.views).append("</td><td><a href=\"/it/it-manga/").append(m.id).append("/").append(m.count).append("/1/\">").append(m.count)
                    .append("</a></td><td class=\"date\">del ").append(m.last.format(EDEN_DATE)).append("</td></tr>");
        return html("Manga Eden", b.append("</tbody></table>").toString());
    }

    // ---------------------------------------------------------------- mangaworld.in

    /** "/?page=N" the home grid (latest first), "/archive?..." the archive grid (keyword or author, genre, status, sort). */
    private static Res world(Req r) {
        boolean home = r.path.equals("/");
        if (!home && !r.path.equals("/archive"))
            return notFound();
        String author = r.q("author", "");
        Predicate<Manga> filter = m -> m.source.equals("mangaworld");
        if (!home)
            filter = filter.and(titleContains(r.q("keyword", ""))).and(m -> author.isEmpty() || m.author.equalsIgnoreCase(author))
                    .and(genre(r.q("genre", ""))).and(status(r.q("status", "")));
        List<Manga> all = titles(filter, home ? BY_UPDATE : ORDERS.getOrDefault(r.q("sort", ""), BY_TITLE));
        StringBuilder b = new StringBuilder("<div class=\"comics-grid\">");
        for (Manga m : page(all, (Math.max(1, r.num("page", 1)) - 1) * WORLD_PAGE, WORLD_PAGE)) {
            String link = "/manga/" + m.index + "/" + m.id + "/";
            b.append("<div class=\"entry\"><a class=\"manga-title\" href=\"").append(link).append("\">").append(esc(m.title))
                    .append("</a><img src=\"/covers/").append(m.id).append(".png\"><div class=\"status\">").append(m.completed() ? "Finito" : "In corso").append("</div>");
            if (home)
                b.append("<div class=\"d-flex flex-wrap flex-row\"><a href=\"").append(link).append("read/").append(m.count).append("\">Capitolo ")
                        .append(m.count).append("</a></div>");
            else
                b.append("<div class=\"genres\">Generi: ").append(esc(m.genreText())).append("</div><div class=\"author\">").append(esc(m.author))
                        .append("</div><div class=\"story\">Trama: ").append(esc(m.description)).append("</div>");
            b.append("</div>");
        }
        return html("MangaWorld", b.append("</div>").toString());
    }

    // ---------------------------------------------------------------- the other search sites

    /** The form field "search" is the query. */
    private static Res letturaSearch(Req r) {
        String query = r.form().q("search", "");
        StringBuilder b = new StringBuilder("<div class=\"list\">");
        for (Manga m : found("lettura", query))
            b.append("<div class=\"group\"><a href=\"/manga/").append(m.id).append("/\">").append(esc(m.title)).append("</a></div>");
        return html("Cerca", b.append("</div>").toString());
    }

    private static Res scanSearch(Req r) {
        StringBuilder b = new StringBuilder("<div class=\"tab-content-wrap\">");
        for (Manga m : found("scan", r.q("s", "")))
            b.append("<div class=\"c-tabs-item__content\"><div class=\"post-title\"><h3><a href=\"").append(esc(url(m))).append("\">")
                    .append(esc(m.title)).append("</a></h3></div></div>");
        return html("Risultati", b.append("</div>").toString());
    }
}
