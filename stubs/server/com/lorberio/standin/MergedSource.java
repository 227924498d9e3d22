// Stand-in for the maker's merged source (merge.lorberio.example) that the Spanish and Portuguese variants read through ResultMerger; built from the catalogue.
package com.lorberio.standin;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.lorberio.standin.StandInServer.Manga;
import com.lorberio.standin.StandInServer.Req;
import com.lorberio.standin.StandInServer.Res;

/**
 * /APP/list?sort=latest|views|title[&genre=GENRE]&page=N, /APP/search?title=QUERY&page=N and /APP/author?name=AUTHOR&page=N:
 * the catalogue titles of the app's merged site as a JSON array in the app's MangaParser form, five a
 * page. APP is MangaSpanish (the "lectortmo" titles) or MangaBrasil (the "leitor" titles).
 */
final class MergedSource {
    private static final Map<String, String> SITES = Map.of("MangaSpanish", "lectortmo", "MangaBrasil", "leitor");
    private static final int PAGE = 5;

    /** What StandInServer asks of this server (see SiteFamily): it owns no titles, it lists the Spanish and Portuguese ones. */
    static final SiteFamily FAMILY = new SiteFamily() {
        @Override public List<String> hosts() { return List.of("merge.lorberio.example"); }
        @Override public Res handle(Req r) { return MergedSource.handle(r); }
        @Override public boolean owns(Manga m) { return false; }
    };

    private MergedSource() {
    }

    static Res handle(Req r) {
        String[] seg = r.path.split("/");
        String site = seg.length == 3 ? SITES.get(seg[1]) : null;
        if (site == null || !List.of("list", "search", "author").contains(seg[2]))
            return StandInServer.notFound();
        Predicate<Manga> filter = m -> m.source.equals(site);
        Comparator<Manga> order = StandInServer.BY_TITLE;
        String genre = r.q("genre", "");
        if (!genre.isEmpty())
            filter = filter.and(m -> m.genres.stream().anyMatch(genre::equalsIgnoreCase));
        if (seg[2].equals("search")) {
            String q = r.q("title", "");
            filter = filter.and(q.trim().isEmpty() ? m -> false : StandInServer.titleContains(q));
        } else if (seg[2].equals("author")) {
            String name = r.q("name", "").trim().toLowerCase(Locale.ROOT);
            filter = filter.and(m -> !name.isEmpty() && m.author.toLowerCase(Locale.ROOT).contains(name));
        } else if (r.q("sort", "latest").equals("views"))
            order = StandInServer.BY_VIEWS;
        else if (!r.q("sort", "latest").equals("title"))
            order = StandInServer.BY_UPDATE;
        List<Manga> all = StandInServer.titles(filter, order);
        return StandInServer.json(200, StandInServer.page(all, (r.num("page", 1) - 1) * PAGE, PAGE).stream()
                .map(m -> StandInServer.item(m, false)).collect(Collectors.toList()));
    }
}
