// Stand-in for the Portuguese variant's site leitor-manga.example (lists, latest chapters, search, author pages, covers); built from the catalogue's "leitor" titles.
package com.lorberio.standin;

import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lorberio.standin.StandInServer.Manga;
import com.lorberio.standin.StandInServer.Req;
import com.lorberio.standin.StandInServer.Res;

/**
 * /lista[/pagina/N][?ordem=titulo] and /busca/QUERY: blocks of class "manga-block w-row" (cover, title,
 * genres, last chapter), five a page (every title on one page for ?ordem=titulo) after a site notice, with a
 * "wp-pagenavi" pager. /recentes: every
 * title by update in the "dados" layout with its date. /busca?q=QUERY: a "table-search" row per match.
 * /autor/NAME/[N]: the author's titles in a "line-list", two a page, with a "pager-list-left" pager.
 * /capas/ID.png: a small PNG.
 */
final class PtSites {
    static final String SITE = "https://leitor-manga.example";
    private static final int LIST_PAGE = 5, AUTHOR_PAGE = 2;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final Pattern LIST = Pattern.compile("/lista(?:/pagina/(\\d+))?/?"), AUTHOR = Pattern.compile("/autor/([^/]+)/?(\\d*)");

    /** What StandInServer asks of this site (see SiteFamily). */
    static final SiteFamily FAMILY = new SiteFamily() {
        @Override public List<String> hosts() { return List.of("leitor-manga.example"); }
        @Override public Res handle(Req r) { return PtSites.handle(r); }
        @Override public boolean owns(Manga m) { return PtSites.owns(m); }
        @Override public String url(Manga m) { return PtSites.url(m); }
        @Override public String cover(Manga m) { return PtSites.cover(m); }
        @Override public String chapterLink(Manga m, int n) { return PtSites.url(m) + "/" + n; }
        @Override public String chapterTitle(Manga m, int n) { return "Capítulo " + n; }
    };

    private PtSites() {
    }

    static boolean owns(Manga m) {
        return m.source.equals("leitor");
    }

    static String url(Manga m) {
        return SITE + "/manga/" + m.id;
    }

    static String cover(Manga m) {
        return SITE + "/capas/" + m.id + ".png";
    }

    private static Predicate<Manga> mine() {
        return PtSites::owns;
    }

    static Res handle(Req r) {
        if (r.path.startsWith("/capas/"))
            return StandInServer.png(r.path);
        Matcher list = LIST.matcher(r.path), author = AUTHOR.matcher(r.path);
        if (list.matches()) {
            boolean byTitle = "titulo".equals(r.q("ordem"));
            List<Manga> all = StandInServer.titles(mine(), byTitle ? StandInServer.BY_TITLE : StandInServer.BY_UPDATE);
            return blocks(all, list.group(1) == null ? 1 : Integer.parseInt(list.group(1)), byTitle ? Math.max(1, all.size()) : LIST_PAGE);
        }
        if (r.path.startsWith("/busca/"))
            return blocks(StandInServer.titles(mine().and(StandInServer.titleContains(r.path.substring(7).replace('+', ' '))), StandInServer.BY_TITLE), 1, LIST_PAGE);
        if (r.path.equals("/recentes")) {
            StringBuilder b = new StringBuilder("<div id=\"dados\">");
            for (Manga m : StandInServer.titles(mine(), StandInServer.BY_UPDATE))
                b.append("<div><img data-path=\"/capas/").append(m.id).append(".png\" src=\"/capas/vazio.png\"><div class=\"title-1\"><a href=\"/manga/")
                        .append(m.id).append("\">").append(StandInServer.esc(m.title)).append("</a></div><span class=\"muted pull-left\">Data: ")
                        .append(m.date(m.count).format(DATE)).append("</span></div>");
            return StandInServer.html("Recentes", b.append("</div>").toString());
        }
        if (r.path.equals("/busca")) {
            String q = r.q("q", "").replace('+', ' ');
            StringBuilder b = new StringBuilder("<table class=\"table-search\">");
            for (Manga m : StandInServer.search(mine(), q))
                b.append("<tr><td><img data-path=\"\" src=\"/capas/").append(m.id).append(".png\"></td><td><div class=\"entry-title\"><a href=\"/manga/")
                        .append(m.id).append("\">").append(StandInServer.esc(m.title)).append("</a></div><div class=\"entry-content\">")
                        .append(m.views / 100).append(" votos</div></td></tr>");
            return StandInServer.html("Busca", b.append("</table>").toString());
        }
        if (author.matches()) {
            String name = author.group(1).replace('+', ' ');
            List<Manga> all = StandInServer.titles(mine().and(m -> m.author.equalsIgnoreCase(name)), StandInServer.BY_TITLE);
            int pageNo = author.group(2).isEmpty() ? 1 : Integer.parseInt(author.group(2));
            StringBuilder b = new StringBuilder("<div class=\"pager-list-left\">");
            for (int p = 1; p <= StandInServer.pageCount(all.size(), AUTHOR_PAGE); p++)
                b.append("<a>").append(p).append("</a>");
            b.append("</div><ul class=\"line-list\">");
            for (Manga m : StandInServer.page(all, (pageNo - 1) * AUTHOR_PAGE, AUTHOR_PAGE))
                b.append("<li><img src=\"/capas/").append(m.id).append(".png\"><a class=\"manga-item-title\" href=\"/manga/").append(m.id).append("\">")
                        .append(StandInServer.esc(m.title)).append("</a></li>");
            return StandInServer.html(name, b.append("</ul>").toString());
        }
        return StandInServer.notFound();
    }

    /** One page of "manga-block w-row" blocks (size a page) after the site notice, and the pager. */
    private static Res blocks(List<Manga> all, int pageNo, int size) {
        StringBuilder b = new StringBuilder("<div class=\"manga-block w-row\"><img src=\"/capas/aviso.png\"><h3><a href=\"/avisos\">Avisos do Site</a></h3>"
                + "<div class=\"text-block-3\">Novidades</div><a href=\"/avisos\">Ler</a></div>");
        for (Manga m : StandInServer.page(all, (pageNo - 1) * size, size))
            b.append("<div class=\"manga-block w-row\"><img data-path=\"/capas/").append(m.id).append(".png\" src=\"/capas/vazio.png\"><h3><a href=\"/manga/")
                    .append(m.id).append("\">").append(StandInServer.esc(m.title)).append("</a></h3><div class=\"text-block-3\">")
                    .append(StandInServer.esc(m.genreText())).append("</div><a href=\"/manga/").append(m.id).append("/").append(m.count).append("\">Cap. ")
                    .append(m.count).append("</a></div>");
        b.append("<div class=\"wp-pagenavi\">");
        for (int p = 1; p <= StandInServer.pageCount(all.size(), size); p++)
            b.append("<a href=\"/lista/pagina/").append(p).append("\">").append(p).append("</a>");
        return StandInServer.html("Lista", b.append("<a>»</a></div>").toString());
    }
}
