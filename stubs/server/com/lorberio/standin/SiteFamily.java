// What StandInServer asks of the stand-in sites of each other variant (one class beside this one per
// variant, e.g. FrSites, and MergedSource, each keeping one SiteFamily as its FAMILY): which catalogue titles
// are its own, how those titles' links read, which hosts it answers, and what it answers its app on the
// maker's API.
package com.lorberio.standin;

import com.lorberio.standin.StandInServer.Manga;
import com.lorberio.standin.StandInServer.Req;
import com.lorberio.standin.StandInServer.Res;

import java.util.List;

/**
 * One variant's family of sites. StandInServer asks its families in turn: Manga for the links of the
 * titles a family owns, the routing for the hosts it lists, the maker's API for its app. Titles no family
 * owns and hosts no family lists are this app's own (MangaDex, bato.to, polish-reader.example, the maker's
 * servers, and hosts whose paths follow polish-reader.example's).
 */
interface SiteFamily {
    /** The hosts {@link #handle} answers, as StandInServer reads them (no port, no "www."). */
    List<String> hosts();

    Res handle(Req r);

    /** True when the catalogue title is this family's; by default when its source is one of the hosts. */
    default boolean owns(Manga m) { return hosts().contains(m.source); }

    /** The answer of the maker's API server to this variant's app, or null to leave the request to the shared answers. */
    default Res makerApi(Req r) { return null; }

    // An owned title's links; by default polish-reader.example's paths on the title's Manga.site(), with Polish chapter titles.

    default String url(Manga m) { return m.site() + "/manga/" + m.id; }
    default String cover(Manga m) { return m.site() + "/covers/" + m.id + ".png"; }
    default String chapterLink(Manga m, int n) { return m.site() + "/manga/" + m.chapterId(n); }
    default String chapterTitle(Manga m, int n) { return "Rozdział " + n; }
    default String chapterDate(Manga m, int n) { return m.date(n).toLocalDate().toString(); }
}
