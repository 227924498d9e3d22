/*
 * Keeps MangaItems as JSON strings in the app's SharedPreferences under "MANGA-" plus the title,
 * and turns the same JSON back into items, one object at a time or as an array from a server
 * reply. Writing goes through toJson, which nests each chapter with its pages; reading goes
 * through fromJson, which gives a missing field an empty string, zero or false. Both sides use the
 * same key names, so a field added to one must be added to the other. save commits one item at
 * once, while saveToEditor lets a caller put several items into one editor and commit once.
 */
package app.util;

import android.content.SharedPreferences;

import com.lorberio.AppCore;
import com.lorberio.module.MangaItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps MangaItems in the app's store as JSON under "MANGA-" + title, and reads the same JSON from
 * the app's servers (one object per manga, a JSON array for a list).
 */
public class MangaParser {
    /**
     * A stored item's key is this prefix plus its title, so two items with the same title share
     * one entry and the later save replaces the earlier.
     */
    private static final String PREFIX = "MANGA-";

    /**
     * False both when nothing readable is stored and when the stored flag is off; each call parses
     * the whole stored JSON again.
     */
    public static boolean hasUpdate(String key) {
        MangaItem item = load(key);
        return item != null && item.updated;
    }

    /**
     * Looks only at the key, so an entry whose JSON cannot be read still counts as present even
     * though load returns null for it.
     */
    public static boolean exists(String key) {
        return AppCore.getInstance().getStorage().contains(PREFIX + key);
    }

    /** Returns the stored item, or null when nothing readable is stored under the key. */
    public static MangaItem load(String key) {
        return parse(AppCore.getInstance().getStorage().getString(PREFIX + key, null));
    }

    public static void save(MangaItem item) {
        SharedPreferences.Editor editor = AppCore.getInstance().getStorage().edit();
        saveToEditor(item, editor);
        // commit writes before returning, so a load right after save sees the new JSON.
        editor.commit();
    }

    public static void saveToEditor(MangaItem item, SharedPreferences.Editor editor) {
        // The key comes from item.title; if an item's title changes, it is written under a new key
        // and the old entry stays.
        editor.putString(PREFIX + item.title, toJson(item));
    }

    /** Returns null for null or unreadable JSON. */
    public static MangaItem parse(String json) {
        try {
            // A null string gives null without being parsed; a malformed one ends in the catch
            // below.
            return json == null ? null : fromJson(new JSONObject(json));
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Returns an empty list for unreadable JSON. */
    public static List<MangaItem> parseList(String json) {
        List<MangaItem> list = new ArrayList<>();
        try {
            // A null or malformed string lands in the catch and gives an empty list; if a later
            // element is not an object, getJSONObject throws and the list keeps only the items
            // before it.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++)
                list.add(fromJson(array.getJSONObject(i)));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static String toJson(MangaItem item) {
        try {
            JSONObject o = new JSONObject();
            o.put("title", item.title).put("url", item.url).put("cover", item.cover)
                    .put("description", item.description).put("author", item.author)
                    .put("genres", item.genres).put("status", item.status).put("views", item.views)
                    .put("info", item.info).put("extraInfo", item.extraInfo)
                    .put("lastUpdate", item.lastUpdate).put("lastChapter", item.lastChapter)
                    .put("lastChapterLink", item.lastChapterLink).put("downloadPath", item.downloadPath)
                    .put("favorite", item.favorite).put("updated", item.updated)
                    .put("completed", item.completed).put("downloaded", item.downloaded)
                    .put("lastRefresh", item.lastRefresh).put("rating", item.rating).put("siteId", item.siteId);
            JSONArray chapters = new JSONArray();
            for (MangaItem.MangaChapter c : item.chapters) {
                // The pages go through pagesToJson and back into a JSONArray, so each chapter
                // holds its pages as a nested array rather than as a quoted string.
                chapters.put(new JSONObject().put("title", c.title).put("link", c.link).put("date", c.date)
                        .put("downloadedPages", c.downloadedPages).put("totalPages", c.totalPages)
                        .put("downloadStatus", c.downloadStatus).put("pages", new JSONArray(pagesToJson(c.pages))));
            }
            return o.put("chapters", chapters).toString();
        }
        catch (JSONException e) {
            // Rethrown unchecked, so save and the other callers of toJson declare no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    public static String pagesToJson(List<MangaItem.MangaPage> pages) {
        JSONArray array = new JSONArray();
        try {
            for (MangaItem.MangaPage p : pages)
                array.put(new JSONObject().put("name", p.name).put("url", p.url).put("path", p.path).put("index", p.index));
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    public static List<MangaItem.MangaPage> pagesFromJson(JSONArray array) {
        List<MangaItem.MangaPage> pages = new ArrayList<>();
        // The null check sits in the loop condition, so a missing "pages" array gives an empty
        // list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            MangaItem.MangaPage p = new MangaItem.MangaPage();
            p.name = o.optString("name");
            p.url = o.optString("url");
            p.path = o.optString("path");
            p.index = o.optInt("index");
            pages.add(p);
        }
        return pages;
    }

    private static MangaItem fromJson(JSONObject o) {
        MangaItem item = new MangaItem();
        item.title = o.optString("title");
        item.url = o.optString("url");
        item.cover = o.optString("cover");
        item.description = o.optString("description");
        item.author = o.optString("author");
        item.genres = o.optString("genres");
        item.status = o.optString("status");
        item.views = o.optString("views");
        item.info = o.optString("info");
        item.extraInfo = o.optString("extraInfo");
        item.lastUpdate = o.optString("lastUpdate");
        item.lastChapter = o.optString("lastChapter");
        item.lastChapterLink = o.optString("lastChapterLink");
        item.downloadPath = o.optString("downloadPath");
        item.favorite = o.optBoolean("favorite");
        item.updated = o.optBoolean("updated");
        item.completed = o.optBoolean("completed");
        item.downloaded = o.optBoolean("downloaded");
        // A missing lastRefresh reads as 0.
        item.lastRefresh = o.optLong("lastRefresh");
        item.rating = o.optString("rating");
        item.siteId = o.optString("siteId");
        JSONArray chapters = o.optJSONArray("chapters");
        // A missing "chapters" array adds no chapters to the new item.
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            JSONObject c = chapters.optJSONObject(i);
            MangaItem.MangaChapter chapter = new MangaItem.MangaChapter();
            chapter.title = c.optString("title");
            chapter.link = c.optString("link");
            chapter.date = c.optString("date");
            chapter.downloadedPages = c.optInt("downloadedPages");
            chapter.totalPages = c.optInt("totalPages");
            chapter.downloadStatus = c.optInt("downloadStatus");
            chapter.pages = pagesFromJson(c.optJSONArray("pages"));
            item.chapters.add(chapter);
        }
        return item;
    }
}
