package com.lorberio.module;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One manga as the lists, the scraper and the store see it. Text fields are never null, so callers
 * may test them with isEmpty().
 */
public class MangaItem {
    public String id = "";
    public String title = "";
    public String url = "";
    public String cover = "";
    public String description = "";
    public String author = "";
    public String genres = "";
    public String status = "";
    public String views = "";
    public String info = "";
    public String extraInfo = "";
    public String lastUpdate = "";
    public String date = "";
    public String lastChapter = "";
    public String lastChapterLink = "";
    /** The chapter a site's list row names beside the title. */
    public String chapterName = "";
    /** The newest chapter as a site's list row gives it after the title. */
    public String subtitle = "";
    public String downloadPath = "";
    public String rating = "";
    public String extraParams = "";
    public String slug = "";
    public String chapter = "";
    public String releaseDate = "";
    public String type = "";
    public String lastRead = "";
    public String originalTitle = "";
    public String count = "";
    public String otherName = "";
    public String webId = "";
    public String tooltipId = "";
    public String siteId = "";
    public boolean favorite;
    public boolean updated;
    public boolean completed;
    public boolean downloaded;
    public long lastRefresh;
    public List<MangaChapter> chapters = new ArrayList<>();

    public static class MangaChapter {
        public String id = "";
    public String title = "";
        public String link = "";
        public String date = "";
        public List<MangaPage> pages = new ArrayList<>();
        public int downloadedPages;
        public int readPages;
        public int totalPages;
        public int downloadStatus;
    }

    public static class MangaPage {
        public String name = "";
        public String url = "";
        public String path = "";
        public int index;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MangaItem))
            return false;
        MangaItem other = (MangaItem) o;
        return Objects.equals(title, other.title) && Objects.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, url);
    }
}
