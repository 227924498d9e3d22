// Stand-in for the German variant's sites: mangaseite.example (list and search pages),
// comicwelt.example and heftarchiv.example (advanced_search JSON), lesezirkel.example (covers only),
// built from the catalogue titles whose source is that host.
package com.lorberio.standin;

import com.lorberio.standin.StandInServer.Manga;
import com.lorberio.standin.StandInServer.Req;
import com.lorberio.standin.StandInServer.Res;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * mangaseite.example: /manga-list?sort=latest|title|views&page=N and /search?q=Q&page=N, 12 titles a
 * page as a JSON list in MangaParser's form (ResultMerger.merge). comicwelt.example and heftarchiv.example: POST
 * /ajax/search with action=advanced_search&parameter[q]=Q, answering {"success": {id: entry}} for
 * the titles that contain Q. Covers and pages of every host are small PNGs. /manga-list?genre=G&page=N
 * lists the titles of genre G, latest first.
 */
final class DeSites {
    static final int LIST_PAGE = 12;

    /** What StandInServer asks of these sites (see SiteFamily): they own the titles whose source is one of them. */
    static final SiteFamily FAMILY = new SiteFamily() {
        @Override public List<String> hosts() { return List.of("mangaseite.example", "comicwelt.example", "heftarchiv.example", "lesezirkel.example"); }
        @Override public Res handle(Req r) { return DeSites.handle(r); }
        @Override public String chapterTitle(Manga m, int n) { return "Kapitel " + n; }
    };

    private DeSites() {
    }

    static Res handle(Req r) {
        if (r.path.matches("/(covers|uploads)/.+"))
            return StandInServer.png(r.path);
        Predicate<Manga> here = m -> m.source.equals(r.host) && (r.q("genre") == null || m.genres.contains(r.q("genre")));
        if (r.host.equals("mangaseite.example") && (r.path.equals("/manga-list") || r.path.equals("/search"))) {
            List<Manga> all;
            if (r.path.equals("/search"))
                all = StandInServer.search(here, r.q("q", ""));
            else
                all = StandInServer.titles(here, "title".equals(r.q("sort")) ? StandInServer.BY_TITLE : "views".equals(r.q("sort"))
                        ? Comparator.comparingLong((Manga m) -> -m.views) : StandInServer.BY_UPDATE);
return StandInServer.json(200, StandInServer.page(all, (r.num("page", 1) - 1) * LIST_PAGE, LIST_PAGE).stream()
                    .map(m -> StandInServer.item(m, false)).collect(Collectors.toList()));
        }
        if (r.path.equals("/ajax/search") && r.post() && !r.host.equals("lesezirkel.example")) {
            Req form = r.form();
            if (!"advanced_search".equals(form.q("action")))
                return StandInServer.json(200, StandInServer.obj("success", false));
            String q = form.q("parameter[q]", "");
            Map<String, Object> found = new LinkedHashMap<>();
            for (Manga m : StandInServer.search(here, q)) {
                List<Object> genres = new ArrayList<>();
                for (String g : m.genres)
                    genres.add(StandInServer.obj("genre_name", g));
                found.put(String.valueOf(1000 + m.index), StandInServer.obj("manga_title", m.title, "link", "/manga/" + m.id,
                        "manga_description", m.description, "covers", List.of(StandInServer.obj("img_name", m.cover())), "genres", genres));
            }
            return StandInServer.json(200, StandInServer.obj("success", found));
        }
        return StandInServer.notFound();
    }
}
