// Stand-in for the Vietnamese variant's (com.lorberio.vi) sites, built from the catalogue titles whose
// source is that host: blogtruyen.vn (list, category, search and thumb pages, details, the chapter list
// and chapter pages; its images on i.blogtruyen.vn), blogtruyen.com (details and chapters of titles only
// the maker's catalogue lists), truyenchon.com, truyentranh.net and truyentranhtam.com (a search page,
// details and chapter pages each, in the markup of MangaSourceHelper's templates 1, 2 and 3).
package com.lorberio.standin;

import com.lorberio.standin.StandInServer.Manga;
import com.lorberio.standin.StandInServer.Req;
import com.lorberio.standin.StandInServer.Res;

import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;

/**
 * blogtruyen.vn list pages (/ajax/Search/AjaxLoadListManga?key=tatca and
 * /ajax/Category/AjaxLoadMangaByCategory?id=GENRE, each with orderBy and p) hold LIST_PAGE rows;
 * orderBy 1 sorts by title, 3 by views, anything else (5 is the app's default) by the latest chapter.
 * Search pages (/timkiem?keyword=&amp;p=) hold SEARCH_PAGE rows by title. /thumb-N lists the latest
 * titles, THUMB_PAGE a page. /r/ID is a moved-title page that links to the title's page. A title's
 * site id (#MangaId) is 1000 plus its catalogue index. The other sites' search pages list every
 * title of theirs containing q. Their details carry the title's rating (out of 5 on truyenchon.com, of 10 on the others).
 */
final class ViSites {
    static final String BLOG = "blogtruyen.vn", IMAGES = "i.blogtruyen.vn", OLD = "blogtruyen.com", CHON = "truyenchon.com",
            TRANH = "truyentranh.net", TAM = "truyentranhtam.com";
    static final int LIST_PAGE = 12, SEARCH_PAGE = 3, THUMB_PAGE = 12;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    /** The site's genre ids of the catalogue's genres (MangaSourceHelper.genreIds). */
    private static final Map<String, String> GENRE_IDS = Map.of("Action", "1", "Adventure", "3", "Comedy", "5", "Drama", "49",
            "Fantasy", "50", "Horror", "14", "Mystery", "22", "Romance", "25", "School Life", "26", "Sports", "37");
    private static final Pattern MANGA = Pattern.compile("/manga/([^/]+)(?:/(\\d+))?/?"), THUMB = Pattern.compile("/thumb-(\\d+)");

    /** What StandInServer asks of these sites (see SiteFamily): they own the titles whose source is one of them. */
    static final SiteFamily FAMILY = new SiteFamily() {
        @Override public List<String> hosts() { return List.of(BLOG, IMAGES, OLD, CHON, TRANH, TAM); }
        @Override public Res handle(Req r) { return ViSites.handle(r); }
    };

    private ViSites() {
    }

    static Res handle(Req r) {
        if (r.host.equals(IMAGES) || r.path.startsWith("/covers/") || r.path.startsWith("/uploads/") || r.path.endsWith(".gif"))
            return StandInServer.png(r.path);
        Matcher m = MANGA.matcher(r.path);
        if (m.matches()) {
            Manga manga = find(r.host, m.group(1));
            if (manga == null)
                return StandInServer.notFound();
            int n = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            if (n > manga.count)
                return StandInServer.notFound();
            switch (r.host) {
                case CHON: return n == 0 ? chonDetail(manga) : pages(manga, n, "<div class=\"reading-detail box_doc\">");
                case TRANH: return n == 0 ? tranhDetail(manga) : pages(manga, n, "<div class=\"each-page\">");
                case TAM: return n == 0 ? tamDetail(manga) : pages(manga, n, "<div id=\"wrapper\">");
                default: return n == 0 ? blogDetail(manga) : blogPages(manga, n);
            }
        }
        switch (r.host) {
            case BLOG: return blog(r);
            case CHON: return r.path.equals("/Comic/Services/SuggestSearch.ashx") ? chonSearch(r.q("q", "")) : StandInServer.notFound();
            case TRANH: return r.path.equals("/tim-kiem.tall.html") ? tranhSearch(r.q("q", "")) : StandInServer.notFound();
            case TAM: return r.path.equals("/search.php") ? tamSearch(r.q("q", "")) : StandInServer.notFound();
            default: return StandInServer.notFound();
        }
    }

    private static Manga find(String host, String id) {
        Predicate<Manga> blog = m -> m.source.equals(BLOG) || m.source.equals(OLD);
        return StandInServer.find(m -> m.id.equals(id) && (host.equals(BLOG) || host.equals(OLD) ? blog.test(m) : m.source.equals(host)));
    }

    private static List<Manga> titles(String host, Predicate<Manga> filter, Comparator<Manga> order) {
        return StandInServer.titles(filter.and(m -> m.source.equals(host)), order);
    }

    private static String siteId(Manga m) {
        return String.valueOf(1000 + m.index);
    }

    private static String views(Manga m) {
        return String.format(Locale.GERMANY, "%,d", m.views);
    }

    private static String esc(String s) {
        return StandInServer.esc(s);
    }

    // ---------------------------------------------------------------- blogtruyen.vn

    private static Res blog(Req r) {
        switch (r.path) {
            case "/ajax/Search/AjaxLoadListManga":
                return list(titles(BLOG, m -> true, order(r.num("orderBy", 5))), r.num("p", 1));
            case "/ajax/Category/AjaxLoadMangaByCategory": {
                String id = r.q("id", "");
                return list(titles(BLOG, m -> m.genres.stream().anyMatch(g -> id.equals(GENRE_IDS.get(g))), order(r.num("orderBy", 5))), r.num("p", 1));
            }
            case "/timkiem": {
                String q = r.q("keyword", "");
                List<Manga> found = q.trim().isEmpty() ? List.of() : titles(BLOG, StandInServer.titleContains(q), StandInServer.BY_TITLE);
                return rows("Tìm kiếm", "paging-new", found, r.num("p", 1), SEARCH_PAGE);
            }
            case "/ajax/Chapter/PartialLoadListChapter": {
                String id = r.q("mangaId", "");
                Manga m = StandInServer.find(x -> siteId(x).equals(id) && (x.source.equals(BLOG) || x.source.equals(OLD)));
                if (m == null)
                    return StandInServer.notFound();
                StringBuilder b = new StringBuilder("<div id=\"list-chapters\">");
                for (int n = m.count; n >= 1; n--)
                    b.append("<p><span class=\"title\"><a href=\"/manga/").append(esc(m.id)).append("/").append(n).append("\">Chương ").append(n)
                            .append("</a></span><span class=\"publishedDate\">").append(m.date(n).format(DATE)).append("</span></p>");
                return StandInServer.html("Chương", b.append("</div>").toString());
            }
            default:
                break;
        }
        if (r.path.startsWith("/r/")) {
            Manga m = find(BLOG, r.path.substring(3));
            if (m == null)
                return StandInServer.notFound();
            Res page = StandInServer.html("Đã chuyển", "<p>Truyện đã chuyển sang <a href=\"" + esc(m.url()) + "\">trang mới</a></p>");
            return new Res(200, page.type(), new String(page.body(), StandardCharsets.UTF_8).replace("<body>", "<body class=\"bg-white al-c\">").getBytes(StandardCharsets.UTF_8));
        }
        Matcher t = THUMB.matcher(r.path);
        if (t.matches()) {
            int pageNo = Integer.parseInt(t.group(1));
            StringBuilder b = new StringBuilder("<div class=\"list-mainpage\">");
            for (Manga m : StandInServer.page(titles(BLOG, x -> true, StandInServer.BY_UPDATE), (pageNo - 1) * THUMB_PAGE, THUMB_PAGE))
                b.append("<div class=\"storyitem\"><h3 class=\"title\"><a href=\"/manga/").append(esc(m.id)).append("\" title=\"").append(esc(m.title))
                        .append("\">").append(esc(m.title)).append("</a></h3></div>");
            return StandInServer.html("Mới cập nhật", b.append("</div>").toString());
        }
        return StandInServer.notFound();
    }

    private static Comparator<Manga> order(int orderBy) {
        return orderBy == 1 ? StandInServer.BY_TITLE : orderBy == 3 ? Comparator.comparingLong((Manga m) -> m.views).reversed() : StandInServer.BY_UPDATE;
    }

    private static Res list(List<Manga> all, int pageNo) {
        return rows("Danh sách", "paging", all, pageNo, LIST_PAGE);
    }

    /** A list or search page: numbered page links in .paging / .paging-new, a header and one p row per title, the tooltips after the list. */
    private static Res rows(String heading, String paging, List<Manga> all, int pageNo, int size) {
        StringBuilder b = new StringBuilder("<div class=\"").append(paging).append("\">");
        for (int p = 1; p <= StandInServer.pageCount(all.size(), size); p++)
            b.append(paging.equals("paging") ? "<span class=\"page\"><a href=\"#\">" + p + "</a></span>" : "<a href=\"#\">" + p + "</a>");
        b.append(paging.equals("paging") ? "<span class=\"page\"><a href=\"#\">»</a></span>" : "<a href=\"#\">»</a>").append("</div>");
        b.append("<div class=\"list\"><div class=\"head\">").append(heading).append("</div>");
        List<Manga> shown = StandInServer.page(all, (pageNo - 1) * size, size);
        for (Manga m : shown)
            b.append("<p><span class=\"tiptip fs-12 ellipsis\" data-tiptip=\"tip-").append(esc(m.id)).append("\"><a href=\"/manga/").append(esc(m.id))
                    .append("\">").append(esc(m.title)).append("</a></span><span>Chương ").append(m.count).append("</span><span>").append(views(m))
                    .append("</span></p>");
        b.append("</div><div class=\"tiptip-contents\">");
        for (Manga m : shown)
            b.append("<div id=\"tip-").append(esc(m.id)).append("\"><img id=\"tiptip-content-").append(siteId(m)).append("\" src=\"").append(esc(m.cover()))
                    .append("\"><b>").append(esc(m.title)).append("</b><div>").append(esc(m.description)).append("</div></div>");
        return StandInServer.html(heading, b.append("</div>").toString());
    }

    private static Res blogDetail(Manga m) {
        StringBuilder b = new StringBuilder("<div class=\"thumbnail\"><img src=\"").append(esc(m.cover())).append("\"></div><div class=\"description\"><p>Tác giả: <a href=\"/tac-gia/")
                .append(esc(m.id)).append("\">").append(esc(m.author)).append("</a></p><p>Thể loại: ");
        for (String g : m.genres)
            b.append("<span class=\"category\"><a href=\"#\">").append(esc(g)).append("</a></span> ");
        b.append("</p><p>Trạng thái: <span class=\"color-red\">").append(m.statusText()).append("</span></p></div><div class=\"content\">").append(esc(m.description))
                .append("</div><input type=\"hidden\" id=\"MangaId\" value=\"").append(siteId(m)).append("\">");
        return StandInServer.html(m.title, b.toString());
    }

    /** The chapter's pages on i.blogtruyen.vn, then an animated banner the app leaves out. */
    private static Res blogPages(Manga m, int n) {
        StringBuilder b = new StringBuilder("<article id=\"content\">");
        for (int k = 1; k <= m.pages; k++)
            b.append("<img src=\"https://").append(IMAGES).append("/").append(esc(m.id)).append("/").append(n).append("/").append(k).append(".png\">");
        return StandInServer.html(m.title + " " + n, b.append("<img src=\"/banner/quang-cao.gif\"></article>").toString());
    }

    private static Res pages(Manga m, int n, String open) {
        StringBuilder b = new StringBuilder(open);
        for (int k = 1; k <= m.pages; k++)
            b.append("<img src=\"/uploads/").append(esc(m.id)).append("/").append(n).append("/").append(k).append(".png\">");
        return StandInServer.html(m.title + " " + n, b.append("</div>").toString());
    }

    // ---------------------------------------------------------------- truyenchon.com (template 1)

    private static Res chonSearch(String q) {
        StringBuilder b = new StringBuilder("<ul>");
        if (!q.trim().isEmpty())
            for (Manga m : titles(CHON, StandInServer.titleContains(q), StandInServer.BY_TITLE))
                b.append("<li><a href=\"/manga/").append(esc(m.id)).append("\"><img src=\"/covers/").append(esc(m.id)).append(".png\"><h3>").append(esc(m.title))
                        .append("</h3><h4><i>Chương ").append(m.count).append("</i><i>").append(views(m)).append("</i><i>").append(esc(m.genreText())).append("</i></h4></a></li>");
        return StandInServer.html("Tìm kiếm", b.append("</ul>").toString());
    }

    private static Res chonDetail(Manga m) {
        StringBuilder b = new StringBuilder("<div class=\"detail-info\"><img src=\"/covers/").append(esc(m.id)).append(".png\"><span class=\"star\" data-rating=\"").append(m.rating / 2).append("\"></span><ul class=\"list-info\">")
                .append("<li class=\"author row\"><p class=\"col-xs-4\">Tác giả</p><p class=\"col-xs-8\">").append(esc(m.author)).append("</p></li>")
                .append("<li class=\"status row\"><p class=\"col-xs-4\">Tình trạng</p><p class=\"col-xs-8\">").append(m.statusText()).append("</p></li>")
                .append("<li class=\"kind row\"><p class=\"col-xs-4\">Thể loại</p><p class=\"col-xs-8\">").append(esc(m.genreText())).append("</p></li>")
                .append("<li class=\"row\"><p class=\"col-xs-4\">Lượt xem</p><p class=\"col-xs-8\">").append(views(m)).append("</p></li></ul></div>")
                .append("<div class=\"detail-content\"><h3>Nội dung</h3><p>").append(esc(m.description)).append("</p></div><div class=\"list-chapter\"><ul><li class=\"heading\">Số chương</li>");
        for (int n = m.count; n >= 1; n--)
            b.append("<li><a href=\"/manga/").append(esc(m.id)).append("/").append(n).append("\">Chương ").append(n).append("</a><div class=\"col-xs-4 text-center small\">")
                    .append(m.date(n).format(DateTimeFormatter.ofPattern("dd/MM/yy"))).append("</div></li>");
        return StandInServer.html(m.title, b.append("</ul></div>").toString());
    }

    // ---------------------------------------------------------------- truyentranh.net (template 2)

    private static Res tranhSearch(String q) {
        StringBuilder b = new StringBuilder("<div class=\"manga-result\">");
        if (!q.trim().isEmpty())
            for (Manga m : titles(TRANH, StandInServer.titleContains(q), StandInServer.BY_TITLE))
                b.append("<div class=\"col-md-6\"><img src=\"/covers/").append(esc(m.id)).append(".png\"><div class=\"media-body\"><a href=\"/manga/").append(esc(m.id))
                        .append("\">").append(esc(m.title)).append("</a><div class=\"description\"><p>Thể loại: ").append(esc(m.genreText())).append("</p><p>Tác giả: ")
                        .append(esc(m.author)).append("</p><p>Nội dung: ").append(esc(m.description)).append("</p></div></div></div>");
        return StandInServer.html("Tìm kiếm", b.append("</div>").toString());
    }

    private static Res tranhDetail(Manga m) {
        StringBuilder b = new StringBuilder("<div class=\"media manga-detail\"><img src=\"/covers/").append(esc(m.id)).append(".png\"><span class=\"VoteScore\">").append(m.rating).append("</span>")
                .append("<div class=\"description-update\"><p>Lượt xem: ").append(views(m)).append("</p><p>Trạng thái: ").append(m.statusText()).append("</p><p>Thể loại: ")
                .append(esc(m.genreText())).append("</p><p>Tác giả: ").append(esc(m.author)).append("</p></div></div><div class=\"manga-content\">Nội dung: ")
                .append(esc(m.description)).append("</div><div class=\"total-chapter\"><p>Danh sách chương</p>");
        for (int n = 1; n <= m.count; n++)
            b.append("<p><a href=\"/manga/").append(esc(m.id)).append("/").append(n).append("\">Chương ").append(n).append("</a><span class=\"date-release\">")
                    .append(m.date(n).format(DATE)).append("</span></p>");
        return StandInServer.html(m.title, b.append("</div>").toString());
    }

    // ---------------------------------------------------------------- truyentranhtam.com (template 3)

    private static Res tamSearch(String q) {
        StringBuilder b = new StringBuilder("<table id=\"tblChap\"><thead><tr><th>Truyện</th><th>Chương mới</th></tr></thead><tbody>");
        if (!q.trim().isEmpty())
            for (Manga m : titles(TAM, StandInServer.titleContains(q), StandInServer.BY_TITLE))
                b.append("<tr><td><a href=\"/manga/").append(esc(m.id)).append("\" title=\"").append(esc("<img src=\"/covers/" + m.id + ".png\"><p>" + esc(m.description) + "</p>"))
                        .append("\">").append(esc(m.title)).append("</a><time datetime=\"").append(m.last.toLocalDate()).append("\">").append(m.last.toLocalDate())
                        .append("</time></td><td><a href=\"/manga/").append(esc(m.id)).append("/").append(m.count).append("\">Chương ").append(m.count).append("</a></td></tr>");
        return StandInServer.html("Tìm kiếm", b.append("</tbody></table>").toString());
    }

    private static Res tamDetail(Manga m) {
        StringBuilder b = new StringBuilder("<div class=\"well well-sm\"><img src=\"/covers/").append(esc(m.id)).append(".png\"><input type=\"hidden\" id=\"mangaRating\" value=\"").append(m.rating).append("\">")
                .append("<div class=\"mangainfo\"><p>Tình Trạng: ").append(m.statusText()).append("</p><p>Thể loại: ").append(esc(m.genreText())).append("</p><p>Tác giả: ")
                .append(esc(m.author)).append("</p></div></div><div class=\"mangaDescription well well-sm\">").append(esc(m.description)).append("</div><span id=\"iTotalView\">")
                .append(views(m)).append(" lượt xem</span><ul id=\"ChapList\">");
        for (int n = m.count; n >= 1; n--)
            b.append("<li><a href=\"/manga/").append(esc(m.id)).append("/").append(n).append("\"><span>Chương ").append(n).append("</span></a><time datetime=\"")
                    .append(m.date(n).toLocalDate()).append("\">").append(m.date(n).toLocalDate()).append("</time></li>");
        return StandInServer.html(m.title, b.append("</ul>").toString());
    }
}
