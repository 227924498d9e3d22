package com.lorberio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.lorberio.module.MangaItem;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.SuccessCallback;

/**
 * State and helpers shared by every language variant: the key/value and list store, the app's own
 * servers (API, lists, details, host cache, backup, purchase check), network and text helpers, and
 * the storage folders.
 */
public class AppCore {
    private static AppCore instance;

    private static final String SERVER = "https://api.lorberio.example/";
    public static String configBaseUrl = "https://config.lorberio.example/";
    public static String mapBaseUrl = "https://config.lorberio.example/";
    /** App name, encoded "url;page" key, page number. */
    public static String apiUrlFormat = SERVER + "list?app=%s&key=%s&page=%s";
    /** App name, encoded list link. */
    public static String listHostFormat = SERVER + "catalog?app=%s&host=%s";
    /** App name, encoded manga link, title. */
    public static String detailHostFormat = SERVER + "detail?app=%s&link=%s&title=%s";
    public static String commentBaseUrl = "https://comments.lorberio.example/";
    /** Page to comment on, comment thread URL, locale such as "pl_PL". */
    public static String commentUrlFormat = "https://comments.lorberio.example/plugin?href=%s&url=%s&locale=%s";
    /** Set by Main from its package, e.g. "pl". */
    public static String languageCode = "en";

    public static int corePoolSize = 4;
    public static int maxPoolSize = 8;
    public static int maximumPoolSize = 8;
    public static int minPoolSize = 2;
    public static final Executor executor = new ThreadPoolExecutor(corePoolSize, corePoolSize, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());

    public static final List<MangaItem> mangaList = Collections.synchronizedList(new ArrayList<>());
    public static volatile boolean loadingMangaList;
    /** Home and Search ask the maker's list server first; pl's and vi's remote config set it (USE_HOME_HOST). */
    public static boolean useApi;

    public static String searchQuery = "";
    public static String tagFilter = "";
    public static String genreFilter = "";
    public static String searchFilter = "";
    public static String listUrl = "";
    public static String listFilter = "";
    public static String filterSource = "";
    public static String filterQuery = "";
    public static String primaryFilter = "";
    public static String secondaryFilter = "";
    public static String tertiaryFilter = "";
    /** Genre tag of the Chinese list; "" or "0" for all. */
    public static String tagId = "";

    /** A list page, title and keyword chosen instead of the Home sort (empty: none). */
    public static String customUrl = "";
    public static String customTitle = "";
    public static String customKeyword = "";
    /** Home's list filter, e.g. "genre" and its value (empty: none). */
    public static String filterKey = "";
    public static String filterValue = "";
    public static String searchAuthor = "";
    public static String filterGenre = "", filterStatus = "", filterType = "";
    public static String searchOption = "";
    /** The list keyword (es). */
    public static String listKeyword = "";
    /** A category link that replaces Home's sort link, and Home's author filter (pt). */
    public static String categoryUrl = "";
    public static String authorFilter = "";
    public static String searchGenre = "";
    public static String searchStatus = "";
    public static String filterBaseUrl = "";
    public static String filterFullUrl = "";
    public static String filterExtra = "";
    public static String filterOptions = "";
    /** The Vietnamese Home's genre id (MangaSourceHelper.genreIds) and its tag name (empty: the latest list). */
    public static String selectedCategory = "", filterTag = "";
    /** The current source id; null until a screen or Main reads it from RootInfo/MANGA-SOURCE. */
    public static String mangaSource;

    public static String downloadDir = "";
    public static String cacheDir = "";
    /** The cache folder, cleaned beside the download folder (it and vi remove downloads one by one). */
    public static String CACHE_PATH = "";

    public static String exceptLink = "", exceptText = "", hostXRequest = "", captchaText = "", fiveSecondText = "";
    public static String httpAccept = "", httpAcceptLanguage = "", containsText = "", uncontainsText = "";
    public static boolean useHost, useInfoHost, useHostUpdated, useListHost, useDetailHost;
    public static boolean useHostRedirect, useHostWeb, autoSync, showSplashAds;
    /** Cookie header per "scheme://host", sent by HtmlSource. */
    public static final Map<String, String> cookies = new ConcurrentHashMap<>();
    static final Map<String, String> userAgents = new ConcurrentHashMap<>();
    public static final Map<String, String[]> linkAliases = new ConcurrentHashMap<>();
    /** Per manga id, its path on each of MangaSourceHelper.hostList's hosts, in order. */
    public static final Map<String, String[]> mangaHostMap = new ConcurrentHashMap<>();
    public static AppUtils appConfig;

    /** Billing product details; stays null because no billing service is connected here. */
    public List<SkuDetails> skuDetailsList;
    private Activity currentActivity;
    private GoogleSignInAccount account;

    public static AppCore getInstance() {
        if (instance == null)
            instance = new AppCore();
        return instance;
    }

    public static String getString(int resId) {
        return MyApplication.getContext().getString(resId);
    }

    /** Makes the stored source current for screens that start without Main (RootInfo/MANGA-SOURCE). */
    public static void initSource(Context context, String source) {
        mangaSource = source;
    }

    public static void applyTheme(Activity activity, int themeId) {
        activity.setTheme(themeId);
    }

    // ---- text and URL helpers ----

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean arrayContains(String[] array, String value) {
        return java.util.Arrays.asList(array).contains(value);
    }

    /** The element's trimmed text, or the default when there is no element. */
    public static String textOrDefault(Element element, String def) {
        return element == null ? def : element.text().trim();
    }

    /** The element's trimmed attribute, or "" when there is no element. */
    public static String attr(Element element, String name) {
        return element == null ? "" : element.attr(name).trim();
    }

    public static String join(String separator, String... parts) {
        return String.join(separator, parts);
    }

    /** The URL as it is requested; links need no rewriting here. */
    public static String prepareUrl(String url) {
        return url;
    }

    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (Exception e) {
            return s;
        }
    }

    /** A toast shown on the UI thread; callable from any thread. */
    public static void showMessage(String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(MyApplication.getContext(), message, Toast.LENGTH_SHORT).show());
    }

    /** "scheme://host[:port]" of the URL, or the fallback when it is not a URL. */
    public static String getBaseUrl(String url, String fallback) {
        try {
            URL u = new URL(url);
            return u.getProtocol() + "://" + u.getAuthority();
        }
        catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Joins a link to a base: absolute links stay, "//x" takes the base's scheme, "/x" its host, and
     * anything else is appended after the base path ("base/x").
     */
    public static String resolveUrl(String base, String link) {
        if (link.startsWith("http://") || link.startsWith("https://"))
            return link;
        if (link.startsWith("//"))
            return (base.startsWith("https") ? "https:" : "http:") + link;
        if (link.startsWith("/"))
            return getBaseUrl(base, base) + link;
        return (base.endsWith("/") ? base : base + "/") + link;
    }

    /** Plain text with a line break for each br and block element. */
    public static String htmlToText(String html) {
        Document doc = Jsoup.parseBodyFragment(html);
        doc.outputSettings().prettyPrint(false);
        doc.select("br").after("\\n");
        doc.select("p, div, tr, li, h1, h2, h3, h4, dt, dd").before("\\n");
        return doc.text().replace("\\n", "\n").replaceAll(" *\n *", "\n").trim();
    }

    /** True when the remote config's EXCEPT_LINK (links separated by ';') names the source's host. */
    public static boolean isSourceExcluded(String sourceUrl) {
        String host = getBaseUrl(sourceUrl, sourceUrl);
        for (String link : exceptLink.split(";"))
            if (!link.trim().isEmpty() && getBaseUrl(link.trim(), link.trim()).equalsIgnoreCase(host))
                return true;
        return false;
    }

    /** Makes the source the current one (RootInfo "MANGA-SOURCE"); the caller then recreates the activity. */
    public static void applySource(String source) {
        mangaSource = source.toLowerCase();
        MyApplication.getContext().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("MANGA-SOURCE", mangaSource).commit();
    }

    public static boolean isCompleted(String status) {
        String s = status == null ? "" : status.toLowerCase();
        return s.contains("complet") || s.contains("zakończ");
    }

    public static void setUserAgent(String host, String userAgent) {
        userAgents.put(host, userAgent);
    }

    // ---- source and screen ----

    public int getOrientation(Activity activity) {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /** Whether the restricted-genre filter is off; no setting here turns it off. */
    public boolean isAdmin(Activity activity) {
        return false;
    }

    // ---- network ----

    /** The response body, or "" when the request fails. */
    public static String fetchUrl(String url, int timeoutMs) {
        return request(url, null, timeoutMs);
    }

    private static String request(String url, String postBody, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            if (postBody != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(postBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (c.getResponseCode() != 200)
                return "";
            return IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        finally {
            if (c != null)
                c.disconnect();
        }
    }

    private static String serverUrl(String path, String... params) {
        StringBuilder url = new StringBuilder(SERVER).append(path);
        for (int i = 0; i < params.length; i += 2)
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(urlEncode(params[i + 1]));
        return url.toString();
    }

    /** Stored manga details from the info host, or null. */
    public static MangaItem loadHostInfo(String app, String key, int hostType) {
        if (!useInfoHost)
            return null;
        String json = fetchUrl(serverUrl("hostinfo", "app", app, "key", key, "type", "" + hostType), 20000);
        return json.isEmpty() ? null : MangaParser.parse(json);
    }

    public static void saveHostInfo(String app, String key, int hostType, String json) {
        request(serverUrl("hostinfo", "app", app, "key", key, "type", "" + hostType), json, 20000);
    }

    /** Stored chapter pages from the host cache, or null. */
    public static List<MangaItem.MangaPage> loadHostPages(String app, String host, String chapter, String link) {
        if (!useHost)
            return null;
        String json = fetchUrl(serverUrl("hostpages", "app", app, "key", host, "chapter", chapter, "link", link), 20000);
        try {
            return json.isEmpty() ? null : MangaParser.pagesFromJson(new JSONArray(json));
        }
        catch (Exception e) {
            return null;
        }
    }

    public static void saveHostPages(String app, String host, String chapter, String json) {
        request(serverUrl("hostpages", "app", app, "key", host, "chapter", chapter), json, 20000);
    }

    public static void updateMonitor(String accountKey, String link, String lastUpdate) {
        request(serverUrl("monitor", "account", accountKey, "link", link), new JSONObject(Collections.singletonMap("lastUpdate", lastUpdate)).toString(), 20000);
    }

    /**
     * The backup stored for the account: lists as ArrayList&lt;String&gt;, other values as Integer,
     * Boolean or String, typed as the caller reads them. Null when there is none or the server cannot
     * be reached.
     */
    public static <T> HashMap<String, T> loadBackup(String app, String email) {
        String json = fetchUrl(serverUrl("backup", "app", app, "email", email), 20000);
        if (json.isEmpty())
            return null;
        try {
            JSONObject o = new JSONObject(json);
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = o.get(key);
                if (value instanceof JSONArray) {
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < ((JSONArray) value).length(); i++)
                        list.add(((JSONArray) value).getString(i));
                    value = list;
                }
                map.put(key, value);
            }
            return (HashMap<String, T>) map;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Uploads the whole store for the account and records the sync date; false on failure. */
    public static boolean uploadBackup(String app, String email) {
        Store store = getInstance().getStorage();
        String date = new SimpleDateFormat("dd/MM/yy, HH:mm").format(new Date());
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, ?> e : store.getAll().entrySet())
                o.put(e.getKey(), Store.LISTS.contains(e.getKey()) ? new JSONArray(store.getList(e.getKey())) : e.getValue());
            o.put(Store.LAST_SYNC, date);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (request(serverUrl("backup", "app", app, "email", email), o.toString(), 20000).isEmpty())
            return false;
        store.edit().putString(Store.LAST_SYNC, date).commit();
        return true;
    }

    // ---- storage ----

    public static String getStoragePath(Context context, boolean unused) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getPath();
    }

    public String getFilePath(String root, String appName) {
        return new File(root, appName).getPath();
    }

    /** Free and total space of the storage root, or null when it does not exist. */
    public String getStorageInfo(String root) {
        File f = new File(root);
        if (!f.exists())
            return null;
        return root + "\n" + FileUtils.byteCountToDisplaySize(f.getFreeSpace()) + " free of "
                + FileUtils.byteCountToDisplaySize(f.getTotalSpace());
    }

    /** Deletes the downloaded files of one manga; its folder stays. */
    public void removeDownload(String key) {
        File[] files = new File((downloadDir + "/" + key).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "")).listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            FileUtils.deleteQuietly(files[i]);
    }

    public Store getStorage() {
        return new Store(MyApplication.getContext().getSharedPreferences("MangaStore", Context.MODE_PRIVATE));
    }

    public Store getStorage(Context context) {
        return getStorage();
    }

    /** The store of an account; one store serves every account on this device. */
    public Store getPrefsFor(String accountKey) {
        return getStorage();
    }

    public String getAccountKey() {
        return account == null ? "" : account.getEmail();
    }

    /** Remembers whether local lists changed since the last sync. */
    public void setDataChanged(Context context, boolean changed) {
        MyApplication.getContext().getSharedPreferences("SyncInfo", Context.MODE_PRIVATE).edit().putBoolean("changed", changed).apply();
    }

    /** True once the store holds data synced with the account, so backup lists are not merged again. */
    public boolean isSignedIn(Context context) {
        return getStorage().contains(Store.LAST_SYNC);
    }

    public String getLastSyncDate(Context context) {
        return getStorage().getString(Store.LAST_SYNC, "-");
    }

    /** The last sync date for the settings header. */
    public String getLastSync(Context context) {
        return getLastSyncDate(context);
    }

    /** The info text of a storage root, or null when it does not exist. */
    public String getLastSync(String root) {
        return getStorageInfo(root);
    }

    /** Adds the backup's entries of one list to the local list. */
    public void mergeList(HashMap<String, ?> backup, String key) {
        Object value = backup.get(key);
        if (!(value instanceof List))
            return;
        ArrayList<String> local = getStorage().getList(key);
        for (Object o : (List<?>) value)
            if (!local.contains(o.toString()))
                local.add(o.toString());
        getStorage().putList(key, local);
    }

    public MangaItem copyInfo(MangaItem item) {
        return MangaParser.parse(MangaParser.toJson(item));
    }

    // ---- activity, account, purchases ----

    /** The app's theme: light with an action bar. */
    public int getThemeId(Activity activity) {
        return android.R.style.Theme_Material_Light_DarkActionBar;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public GoogleSignInClient getSignInClient() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        return GoogleSignIn.getClient(MyApplication.getContext(), options);
    }

    public void onSignedIn(GoogleSignInAccount account) {
        this.account = account;
    }

    /** Asks the purchase server whether the email owns "removeads"; calls back on the UI thread if so. */
    public void checkPurchase(String email, SuccessCallback callback) {
        executor.execute(() -> {
            try {
                String json = fetchUrl(serverUrl("purchase", "app", MyApplication.getContext().getPackageName(), "email", email), 20000);
                if (!json.isEmpty() && new JSONObject(json).optBoolean("removeads")) {
                    RecyclerHelper.adsRemoved = true;
                    getStorage().putBoolean("removeads", true);
                    new Handler(Looper.getMainLooper()).post(callback::onSuccess);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /** No billing service is connected here, so the purchase cannot start. */
    public void purchaseRemoveAds(Activity activity) {
        Toast.makeText(activity, "Purchases are not available", Toast.LENGTH_SHORT).show();
    }

    /** True when the app was installed from the Play Store. */
    public static boolean isOfficialPackage(String packageName) {
        return "com.android.vending".equals(MyApplication.getContext().getPackageManager().getInstallerPackageName(packageName));
    }

    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) MyApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(info.service.getClassName()))
                return true;
        return false;
    }

    /** The app's key/value store with string lists kept as JSON arrays. */
    public static class Store {
        static final List<String> LISTS = java.util.Arrays.asList("FAVORITES", "FOLLOW", "BLOCK", "DOWNLOAD", "RECENT");
        static final String LAST_SYNC = "LAST_SYNC";
        private final SharedPreferences prefs;

        Store(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        /** A fresh copy of the list; empty when absent. */
        public ArrayList<String> getList(String key) {
            ArrayList<String> list = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(prefs.getString(key, "[]"));
                for (int i = 0; i < array.length(); i++)
                    list.add(array.getString(i));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        public void putList(String key, List<String> list) {
            prefs.edit().putString(key, new JSONArray(list).toString()).commit();
        }

        public String getString(String key, String def) {
            return prefs.getString(key, def);
        }

        public void putBoolean(String key, boolean value) {
            prefs.edit().putBoolean(key, value).commit();
        }

        public boolean contains(String key) {
            return prefs.contains(key);
        }

        public Map<String, ?> getAll() {
            return new HashMap<>(prefs.getAll());
        }

        public SharedPreferences.Editor edit() {
            return prefs.edit();
        }

        public void clear() {
            prefs.edit().clear().commit();
        }
    }
}
