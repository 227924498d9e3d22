package com.lorberio;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;
import java.io.InterruptedIOException;

/** One web page of a manga site, fetched with the host's user agent and cookies. */
public class HtmlSource {
    private final String url;

    public HtmlSource(String url) {
        this.url = url;
    }

    /** Fails when the task was cancelled meanwhile: jsoup then ends the body early, and a cut page is no page. */
    public Document getDocument() throws IOException {
        Document doc = connect().get();
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException(url);
        return doc;
    }

    /** Fetches the page again, up to three times, until its HTML holds the marker; the last page when it never does. */
    public Document loadWaitingFor(String marker) throws IOException {
        Document doc = getDocument();
        for (int i = 1; i < 3 && !doc.html().contains(marker); i++) {
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException(url);
            }
            doc = getDocument();
        }
        return doc;
    }

    /** The raw response body, e.g. JSON. The flag is false at every call; no other mode exists. */
    public String getContent(boolean unused) throws IOException {
        return connect().execute().body();
    }

    private Connection connect() {
        String host = AppCore.getBaseUrl(url, "");
        Connection c = Jsoup.connect(url).timeout(30000).ignoreContentType(true).maxBodySize(0);
        String agent = AppCore.userAgents.get(host);
        if (!AppCore.isNullOrEmpty(agent))
            c.userAgent(agent);
        String cookie = AppCore.cookies.get(host);
        if (!AppCore.isNullOrEmpty(cookie))
            c.header("Cookie", cookie);
        return c;
    }
}
