package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.ads.MaxAdView;
import com.lorberio.MangaListAdapter;

/** Joins lists to their adapters, and shows the banner unless ads were removed. */
public class RecyclerHelper {
    public static boolean adsRemoved = false;

    public static void attachAdapter(Context context, RecyclerView view, RecyclerView.Adapter<?> adapter) {
        view.setAdapter(adapter);
    }

    /** Drops the adapter's loaded covers; safe to call twice and with null. */
    public static void releaseAdapter(RecyclerView.Adapter<?> adapter) {
        if (adapter instanceof MangaListAdapter)
            ((MangaListAdapter) adapter).release();
    }

    public static void loadAd(Activity activity, MaxAdView adView) {
        if (adsRemoved)
            adView.setVisibility(View.GONE);
        else
            adView.loadAd();
    }
}
