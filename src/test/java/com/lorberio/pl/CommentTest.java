/*
 * Checks the Polish app's comment section in two ways. First, the WebView must load
 * AppCore.commentUrlFormat filled with an encoded page address, the encoded comment base URL plus
 * the app key, and the pl_PL locale. Second, the banner must be gone once an account registered in
 * StandInServer.paidEmails is signed in.
 */
package com.lorberio.pl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.pl.activity.Main;
import com.lorberio.standin.StandInServer;

import org.junit.Test;

import java.net.URLEncoder;

public class CommentTest extends AppTest {
    @Test
    public void loadsThisAppsCommentPageInPolish() throws Exception {
        Main main = start(Main.class);
        main.findViewById(R.id.nav_comment).performClick();

        // Both addresses are URL-encoded as UTF-8 so they can sit as query values in the format;
        // the third argument is the locale.
        String expected = String.format(AppCore.commentUrlFormat, URLEncoder.encode("https://www.facebook.com/examplepage/", "UTF-8"),
                URLEncoder.encode(AppCore.commentBaseUrl + "MangaPolish", "UTF-8"), "pl_PL");
        assertEquals(expected, shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void hidesTheBannerOnceTheSignedInAccountOwnsRemoveAds() {
        StandInServer.paidEmails.add("paid@mail.example");
        Main main = openSection(Main.class, R.id.nav_setting);
        // settle lets the purchase state for the paying account arrive before the comment section
        // opens.
        signIn(main, 2131428432, "paid@mail.example", "Payer");
        settle();
        main.findViewById(R.id.nav_comment).performClick();
        assertEquals(View.GONE, main.findViewById(2131427425).getVisibility());
    }
}
