/*
 * Shows a comment page in a web view and covers page loads with a progress dialog. onCreateView
 * sets up cookies and web settings, then loads a URL built from a format string, two encoded URLs
 * and a locale name. Each web view client's onPageStarted opens the dialog, and MyChromeClient
 * closes it when progress reaches 100. Windows that the page opens get a child web view stacked in
 * parentLayout over the main one, which stays hidden until the page closes that window. mProgress
 * is shared by both views' clients and by onDestroy.
 */
package com.lorberio.pl.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.MyWebView;
import com.lorberio.MyWebViewClient;
import com.applovin.mediation.ads.MaxAdView;
import com.smaato.sdk.R;

import app.util.RecyclerHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class FragmentComment extends Fragment
{
    /**
     * Main page view; it is hidden while a popup child view is shown and made visible again in
     * onCloseWindow.
     */
    private MyWebView   mWebView;
    /**
     * Popup view most recently created by onCreateWindow; onCloseWindow sets it back to null.
     */
    private MyWebView   mChildWebView;
    /**
     * Holds at most one dialog at a time: each page start dismisses the previous dialog before
     * showing a new one, so redirects do not stack dialogs.
     */
    private ProgressDialog mProgress;
    /**
     * Container for the main and child views; onCloseWindow removes its last child on the rule
     * that the newest popup was added last.
     */
    private RelativeLayout parentLayout;

    public FragmentComment()
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        // Reports section number 7 to the host; the cast throws ClassCastException unless the
        // activity is a Main.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(7);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(2131624071, container,false);
        // Without this call the fragment gets no onOptionsItemSelected callbacks.
        setHasOptionsMenu(true);

        parentLayout = rootView.findViewById(2131428371);
        mWebView = rootView.findViewById(R.id.webView);

        MaxAdView adView = rootView.findViewById(2131427425);
        RecyclerHelper.loadAd(getActivity(),adView);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets content from other domains inside this view set cookies; the method exists only
            // from API 21, hence the version check.
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }

        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // These two settings send script window-open requests to MyChromeClient.onCreateWindow,
        // which supplies the new view.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Lets http resources load inside an https page; this setting also exists only from API
        // 21.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        settings.setSupportZoom(true);

        mWebView.setWebViewClient(new MyWebViewClient()
        {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                try
                {
                    if (mProgress != null)
                        mProgress.dismiss();

                    // The dialog attaches to AppCore's current activity rather than this
                    // fragment's. Its last argument makes it cancelable by the user. Any
                    // exception, such as having no usable activity, is logged so that page loading
                    // goes on.
                    mProgress = ProgressDialog.show(AppCore.getInstance().getCurrentActivity(), null, AppCore.getString(2131886467), false, true);

                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });

        mWebView.setWebChromeClient(new MyChromeClient());

        // Build the locale string (language_COUNTRY) for the comment page
        String countryCode = AppCore.languageCode.toUpperCase();

        // The country part of the locale string is taken from the language code. Arabic instead
        // takes the country of a language-only locale when it has one, and Vietnamese and Chinese
        // are mapped to VN and CN.
        if (countryCode.equalsIgnoreCase("AR"))
        {
            Locale enLocale = new Locale("en");
            String country = enLocale.getCountry().toUpperCase();
            if (!country.isEmpty())
                countryCode = country;
        }

        if (countryCode.equalsIgnoreCase("VI")) countryCode = "VN";

        if (countryCode.equalsIgnoreCase("ZH")) countryCode = "CN";

        // For a languageCode of "zh" this gives "zh_CN", and for "de" it gives "de_DE".
        String localeName = AppCore.languageCode.toLowerCase() + "_" + countryCode;
        String url = "https://www.facebook.com/examplepage/";
        String commentUrl = AppCore.commentBaseUrl + "MangaPolish";
        try
        {
            // Both URLs are percent-encoded so they can be embedded as values inside another URL.
            // UTF-8 is a charset every Java runtime must support, so the catch is not expected to
            // run; if it did, the unencoded strings would be kept.
            url = URLEncoder.encode("https://www.facebook.com/examplepage/", "UTF-8");
            commentUrl = URLEncoder.encode(commentUrl, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // The format must take three string arguments in this order: encoded page URL, encoded
        // comment URL, locale name.
        String commentPageUrl = String.format(AppCore.commentUrlFormat, url, commentUrl, localeName);

        mWebView.loadUrl(commentPageUrl);

        return rootView;
    }

    /**
     * Chrome client shared by the main view and every child view. It closes the progress dialog
     * and manages the stack of popup views.
     */
    final class MyChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int progress)
        {
            // Intermediate progress values are ignored; the dialog closes only when a load
            // completes.
            if (progress == 100) {
                if (mProgress != null)
                    mProgress.dismiss();
            }
        }

        /**
         * Builds a child view with the same main settings, adds it full size on top of
         * parentLayout and hides the main view. It then hands the child back through the transport
         * message. Returning true tells the requesting view that a window was created.
         */
        public boolean onCreateWindow(WebView view,
                                      boolean dialog,
                                      boolean userGesture,
                                      Message resultMsg) {

            mChildWebView = new MyWebView(getActivity());
            mChildWebView.getSettings().setJavaScriptEnabled(true);
            mChildWebView.getSettings().setSupportZoom(true);
            mChildWebView.getSettings().setBuiltInZoomControls(true);
            mChildWebView.getSettings().setDomStorageEnabled(true);
            mChildWebView.getSettings().setLoadWithOverviewMode(true);
            mChildWebView.getSettings().setUseWideViewPort(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mChildWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            // The child gets its own client with the same dialog behaviour, so it shares mProgress
            // with the main view.
            mChildWebView.setWebViewClient(new MyWebViewClient()
            {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    try
                    {
                        if (mProgress != null)
                            mProgress.dismiss();

                        mProgress = ProgressDialog.show(AppCore.getInstance().getCurrentActivity(), null, AppCore.getString(2131886467), false, true);

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            });
            // The same chrome client is reused, so the child's progress closes the dialog and its
            // own window-open and window-close requests also come back here.
            mChildWebView.setWebChromeClient(this);
            mChildWebView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parentLayout.addView(mChildWebView);

            mChildWebView.requestFocus();

            mWebView.setVisibility(View.GONE);

            // The transport must hold the child before the message is sent; sendToTarget then
            // delivers the new view to the requesting page.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mChildWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView view)
        {
            // The view argument is not used: the top child of the layout is removed instead.
            parentLayout.removeViewAt(parentLayout.getChildCount() - 1);

            mChildWebView = null;

            mWebView.setVisibility(View.VISIBLE);
            mWebView.requestFocus();
        }
    }

    @Override
    public void onDestroy()
    {
        // Hide the soft keyboard if it is visible
        View view = getActivity().getCurrentFocus();
        // Hiding the keyboard needs the window token of the focused view; with no focused view
        // there is nothing to hide.
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Dismissing here keeps the dialog from staying on screen after the fragment is gone.
        if (mProgress != null)
        {
            mProgress.dismiss();
            mProgress = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // No item is handled here; every selection goes on to the superclass.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static FragmentComment newInstance()
    {
        return new FragmentComment();
    }
}
