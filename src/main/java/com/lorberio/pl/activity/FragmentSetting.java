/*
 * Builds the settings screen as a fixed list of setting rows, shows whether an account is signed
 * in, and runs background jobs that sync, restore and wipe local data. Sign-in starts in signIn
 * with request code 1; onActivityResult hands the result to handleSignInResult, which stores the
 * email in the "MangaPolishInfo" preferences and asks how to sync. SyncTask merges or restores the
 * backup and uploads it. LoadDataTask measures the download folder and storage off the UI thread,
 * writes the results into rows 11 and 12, and either refreshes the adapter or replaces the
 * fragment with a new instance. The rows are addressed by position (11, 12 and 16), and the stored
 * "Email" preference decides the signed-in UI in onStart and LoadDataTask.
 */
package com.lorberio.pl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.AppCore;
import com.lorberio.AppUtils;
import com.lorberio.module.MangaItem;
import com.lorberio.pl.adapter.SettingAdap;
import com.lorberio.pl.service.MangaUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;
import com.tapjoy.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.SettingItem;
import app.util.SuccessCallback;
import app.util.RecyclerHelper;
import app.util.MangaScraper;
import app.util.MangaParser;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment {
    private static final String TAG = "FragmentSetting.SignIn";
    /**
     * Set to false by LoadDataTask.onPreExecute and to true once its onPostExecute starts.
     */
    Boolean isLoaded = false;
    RecyclerView listSetting;
    /**
     * Assigned in onCreateView and used by every dialog, preference read and storage call, so
     * onCreateView must run before any of them.
     */
    Activity mActivity;
    SettingAdap mSettingAdapter;
    /**
     * Rows are looked up by position: 11 holds the folder size, 12 the storage summary and 16 the
     * remove-ads price or check mark. The order of the adds in onCreateView must keep those
     * indices.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    private ImageButton btnSync;
    private View rootView;
    private TextView txtDownload;
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtRecent;
    private TextView txtSyncDate;

    /**
     * Resolves the sign-in intent into an account task. On success it shows the display name,
     * saves email and name, starts a purchase check, opens the sync choice dialog, switches the UI
     * to signed-in and tells AppCore. On failure it restores the signed-out UI and shows a toast.
     */
    private void handleSignInResult(Intent dataIntent) {
        GoogleSignIn.getSignedInAccountFromIntent(dataIntent).addOnSuccessListener(
            googleAccount -> {
                new StringBuilder()
                    .append("Signed in as ")
                    .append(googleAccount.getEmail());

                // The same view shows the stored email in onStart, so after a restart the email
                // replaces the display name set here.
                TextView tv = rootView.findViewById(2131428507);

                tv.setText(googleAccount.getDisplayName());

                // Mode 0 is MODE_PRIVATE. onStart, LoadDataTask and SyncTask read "Email" from
                // this same file to decide the signed-in state.
                SharedPreferences sp =
                    mActivity.getSharedPreferences("MangaPolishInfo", 0);
                SharedPreferences.Editor spe = sp.edit();

                spe.putString("Email", googleAccount.getEmail());
                spe.putString("EmailName", googleAccount.getDisplayName());
                spe.apply();

                // When the purchase is confirmed, the callback marks row 16 (the remove-ads row)
                // with a check and redraws the list.
                AppCore.getInstance()
                    .checkPurchase(googleAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            FragmentSetting.this.mItems.get(16).value = "✔";
                            FragmentSetting.this.mSettingAdapter.notifyDataSetChanged();
                        }
                    });
                // The sync choice dialog is shown before the UI switch, and it does nothing until
                // the user picks a button.
                msgDataInfo();

                updateUI(true);

                AppCore.getInstance().onSignedIn(googleAccount);
            }
        )
        .addOnFailureListener(
            e -> {
                updateUI(false);

                Toast.makeText(mActivity,
                    "Failed to sign in. Please try again!",
                    Toast.LENGTH_LONG)
                    .show();
            }
        );
    }

    /**
     * Asks whether to sync the account backup. Both buttons first clear the data-changed flag. The
     * positive button (-1) passes keepLocalData false, which replaces local data with the backup.
     * The negative button (-2) passes true, which imports the backup over local data and uploads
     * the result.
     */
    private void msgDataInfo() {
        AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
        AlertDialog alertDialog = b.create();

        alertDialog.setMessage(AppCore.getString(2131886447));

        alertDialog.setButton(-1, AppCore.getString(2131886461),
            (dialog,
             which) -> {
                dialog.dismiss();
                AppCore.getInstance()
                    .setDataChanged(mActivity, false);

                new SyncTask(false)
                    .executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        false
                    );
            }
        );

        alertDialog.setButton(-2, AppCore.getString(2131886455),
            (dialog,
             which) -> {
                dialog.dismiss();
                AppCore.getInstance()
                    .setDataChanged(mActivity, false);

                new SyncTask(false)
                    .executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        true
                    );
            }
        );

        alertDialog.show();
    }

    /**
     * The completion listener runs whether the revoke succeeded or failed, so the UI always ends
     * up signed-out. Exceptions thrown while the call is built are only printed.
     */
    private void revokeAccess() {
        try {
            AppCore.getInstance()
                .getSignInClient()
                .revokeAccess()
                .addOnCompleteListener(
                    task -> {
                        updateUI(false);
                    }
                );
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Confirms sign-out. SyncTask(true) is started with no parameters because the sign-out path
     * never reads keepLocalData.
     */
    private void signOut() {
        AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
        AlertDialog alertDialog = b.create();

        alertDialog.setMessage(AppCore.getString(2131886448));

        alertDialog.setButton(-1, AppCore.getString(2131886468),
            (dialog,
             which) -> {
                dialog.dismiss();
                new SyncTask(true)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        );

        alertDialog.setButton(-2, AppCore.getString(2131886457), (dialog, which) -> dialog.dismiss());

        alertDialog.show();
    }

    /**
     * The view wired to signIn in onCreateView is visible only while signed out. The other two
     * views are visible only while signed in.
     */
    private void updateUI(boolean isLogin) {
        if (isLogin) {
            rootView.findViewById(2131428432)
                .setVisibility(View.GONE);

            rootView.findViewById(2131428509)
                .setVisibility(View.VISIBLE);

            rootView.findViewById(2131428433)
                .setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(2131428432)
                .setVisibility(View.VISIBLE);

            rootView.findViewById(2131428509)
                .setVisibility(View.GONE);

            rootView.findViewById(2131428433)
                .setVisibility(View.GONE);
        }
    }

    /**
     * With true, a confirmation dialog wipes the download and cache directories and the whole
     * storage, then rebuilds the fragment. With false, a list offers three narrower clean-ups.
     * Every path ends in LoadDataTask(true), which replaces the fragment so the rows are rebuilt
     * from the changed storage.
     */
    public void cleanData(boolean isRemoveAll) {
        if (isRemoveAll) {
            AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
            AlertDialog alertDialog = b.create();

            alertDialog.setMessage(AppCore.getString(2131886449));

            alertDialog.setButton(-1, AppCore.getString(2131886468),
                (dialog,
                 which) -> {
                    // The arguments false and false make the dialog non-indeterminate and
                    // non-cancelable, so it stays until the UI-thread block dismisses it.
                    ProgressDialog progressDialog =
                        ProgressDialog.show(
                            mActivity,
                            null,
                            AppCore.getString(2131886467),
                            false,
                            false
                        );

                    // Files are deleted on a worker thread. The finally block makes sure the
                    // storage clear, the dismissal and the reload still happen on the UI thread if
                    // a directory cannot be cleaned.
                    new Thread(
                        () -> {
                            try {
                                File f = new File(AppCore.downloadDir);

                                if (f.exists()) {
                                    FileUtils.cleanDirectory(f);
                                }

                                f = new File(AppCore.cacheDir);

                                if (f.exists()) {
                                    FileUtils.cleanDirectory(f);
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(
                                    () -> {
                                        // Unlike choice 0 in the list below, this path does not
                                        // set the data-changed flag after clearing storage.
                                        AppCore.getInstance()
                                            .getStorage(mActivity)
                                            .clear();

                                        progressDialog.dismiss();
                                        new LoadDataTask(true)
                                            .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR
                                            );
                                    }
                                );
                            }
                        }
                    )
                        .start();
                }
            );

            alertDialog.setButton(-2, AppCore.getString(2131886457), (dialog, which) -> dialog.dismiss());

            alertDialog.show();
        } else {
            // Item positions 0, 1 and 2 in this array are the case values of the switch below.
            final CharSequence[] listItemsClearData =
                new CharSequence[]{
                    AppCore.getString(2131886443),
                    AppCore.getString(2131886444),
                    AppCore.getString(2131886445),
                };

            AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
            b
                .setTitle(AppCore.getString(2131886442));

            b
                .setItems(
                listItemsClearData,
                (dialog,
                 item) -> {
                    ProgressDialog progressDialog =
                        ProgressDialog.show(
                            mActivity,
                            null,
                            AppCore.getString(2131886467),
                            false,
                            false
                        );

                    // item is the tapped position. Each case starts its own thread, and every
                    // branch dismisses the progress dialog on the UI thread.
                    switch (item) {
                        // Same wipe as the remove-all path, and it also marks the data as changed.
                        case 0:
                            new Thread(
                                () -> {
                                    try {
                                        File f = new File(AppCore.downloadDir);

                                        if (f.exists()) {
                                            FileUtils.cleanDirectory(f);
                                        }

                                        f = new File(AppCore.cacheDir);

                                        if (f.exists()) {
                                            FileUtils.cleanDirectory(f);
                                        }
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    } finally {
                                        mActivity.runOnUiThread(
                                            () -> {
                                                AppCore.getInstance()
                                                    .getStorage(mActivity)
                                                    .clear();

                                                AppCore.getInstance()
                                                    .setDataChanged(
                                                        getContext(),
                                                        true
                                                    );

                                                progressDialog.dismiss();
                                                new LoadDataTask(true)
                                                    .executeOnExecutor(
                                                        AsyncTask.THREAD_POOL_EXECUTOR
                                                    );
                                            }
                                        );
                                    }
                                }
                            )
                                .start();

                            break;
                        // Resets each downloaded manga record before deleting the files, then
                        // empties the DOWNLOAD list. If the loop throws, the directories are not
                        // cleaned, but the finally block still empties the list and reloads.
                        case 1:
                            new Thread(
                                () -> {
                                    try {
                                        // Reset the download state of every downloaded manga
                                        for (String name : AppCore.getInstance()
                                                .getStorage(mActivity)
                                                .getList("DOWNLOAD")) {
                                            AppCore.getInstance()
                                                .removeDownload(name);

                                            // A null result skips the reset, so only
                                            // removeDownload applies to that name.
                                            MangaItem manga = MangaParser.load(name);

                                            if (manga != null) {
                                                manga.downloaded = false;

                                                for (MangaItem.MangaChapter chapter : manga.chapters) {
                                                    chapter.downloadedPages = 0;
                                                    chapter.downloadStatus = 0;
                                                    chapter.pages.clear();
                                                }

                                                // Clearing the path, the page lists and the counters
                                                // makes the saved record look never downloaded,
                                                // matching the emptied directory.
                                                manga.downloadPath = "";
                                                MangaParser.save(manga);
                                            }
                                        }

                                        File f = new File(AppCore.downloadDir);

                                        if (f.exists()) {
                                            FileUtils.cleanDirectory(f);
                                        }

                                        f = new File(AppCore.cacheDir);

                                        if (f.exists()) {
                                            FileUtils.cleanDirectory(f);
                                        }
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    } finally {
                                        mActivity.runOnUiThread(
                                            () -> {
                                                AppCore.getInstance()
                                                    .getStorage(mActivity)
                                                    .putList("DOWNLOAD", new ArrayList<>());

                                                AppCore.getInstance()
                                                    .setDataChanged(
                                                        getContext(),
                                                        true
                                                    );

                                                progressDialog.dismiss();
                                                new LoadDataTask(true)
                                                    .executeOnExecutor(
                                                        AsyncTask.THREAD_POOL_EXECUTOR
                                                    );
                                            }
                                        );
                                    }
                                }
                            )
                                .start();

                            break;
                        // Only the FAVORITES list is emptied. The thread does no work of its own
                        // and posts straight back to the UI thread.
                        case 2:
                            new Thread(
                                () -> mActivity.runOnUiThread(
                                    () -> {
                                        AppCore.getInstance()
                                            .getStorage(mActivity)
                                            .putList("FAVORITES", new ArrayList<>());

                                        AppCore.getInstance()
                                            .setDataChanged(getContext(), true);

                                        progressDialog.dismiss();
                                        new LoadDataTask(true)
                                            .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR
                                            );
                                    }
                                )
                            )
                                .start();

                            break;
                        // Runs only for an index outside 0 to 2; it closes both dialogs without
                        // changing data.
                        default:
                            progressDialog.dismiss();
                            dialog.dismiss();
                    }
                }
            );

            b.setNegativeButton(AppCore.getString(2131886439), (dialog, id) -> dialog.dismiss());

            b.show();
        }
    }

    /**
     * Request code 1 matches the one used in signIn. resultCode is not checked, so the outcome is
     * decided by the account task inside handleSignInResult, and exceptions from it are only
     * printed.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent dataIntent) {
        if (reqCode == 1) {
            try {
                handleSignInResult(dataIntent);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * The cast requires the host activity to be Main; any other host throws ClassCastException.
     * Section number 6 is reported on attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    /**
     * Inflates the layout, resolves the activity, wires the sign-in, sign-out and sync buttons,
     * works out the remove-ads price, builds the rows in a fixed order and starts
     * LoadDataTask(false) to fill the size and storage rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(2131624080, container, false);
        // Falls back to AppCore's current activity when the fragment is not attached yet.
        mActivity = getActivity() == null ? AppCore.getInstance().getCurrentActivity() : getActivity();

        rootView.findViewById(2131428432)
            .setOnClickListener(v -> signIn());

        rootView.findViewById(2131428434)
            .setOnClickListener(v -> signOut());

        txtFavorites = (TextView) rootView.findViewById(2131428892);
        txtFollow = (TextView) rootView.findViewById(2131428893);
        txtDownload = (TextView) rootView.findViewById(2131428891);
        txtRecent = (TextView) rootView.findViewById(2131428900);
        txtSyncDate = (TextView) rootView.findViewById(2131428902);

        btnSync = (ImageButton) rootView.findViewById(2131427591);
        // Plays a 500 ms wave on the button, then syncs with keepLocalData true, so local data is
        // kept, merged with the backup and uploaded.
        btnSync.setOnClickListener(
            v -> {
                YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(v);

                new SyncTask(false)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        );

        SharedPreferences sp =
            mActivity.getSharedPreferences(
                "MangaPolishInfo",
                0
            );

        // The cached price, or "$9.99" when none has been cached, is used until billing details
        // supply a real one.
        String price = sp.getString(
            "removeads",
            "$9.99"
        );

        // Loads the app config only if nothing has loaded it yet.
        if (AppCore.appConfig == null) {
            AppCore.appConfig = AppUtils.loadConfig(mActivity);
        }

        // Scans the billing details only when ads are not removed. A "removeads" entry has its
        // price cached in preferences, so later screens, and the sign-out path in SyncTask, show
        // it even when the details list is null.
        if (!RecyclerHelper.adsRemoved
            && AppCore.getInstance().skuDetailsList
            != null) {
            for (Iterator<SkuDetails> it = AppCore.getInstance().skuDetailsList
                    .iterator();
                 it.hasNext(); ) {
                SkuDetails sd = it.next();

                String productID = sd.getSku();
                String skuPrice = sd.getPrice();

                if (productID.equals("removeads")) {
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putString("removeads", skuPrice);
                    spe.apply();
                    price = skuPrice;
                }
            }
        }

        listSetting = rootView.findViewById(2131428007);

        SharedPreferences spRoot =
            mActivity.getSharedPreferences(
                "RootInfo",
                0
            );

        // A missing source gives an empty string. It is shown upper-cased with two trailing spaces
        // in row 1.
        String source = spRoot
            .getString(
                "MANGA-SOURCE",
                ""
            )
            .toUpperCase();

        mItems.add(
            new SettingItem(
                2131231097,
                "Anime World – Best Anime App",
                ""
            )
        );

        mItems.add(new SettingItem(R.drawable.ic_launcher, AppCore.getString(2131886557), source + "  "));
        // Rows with icon 0 and empty texts sit at positions 2, 10, 15 and 22, between groups of
        // rows.
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(2131231158, AppCore.getString(2131886560), ""));
        mItems.add(new SettingItem(2131231117, AppCore.getString(2131886564), ""));
        mItems.add(new SettingItem(2131231181, AppCore.getString(2131886568), ""));
        mItems.add(new SettingItem(2131231096, AppCore.getString(2131886548), ""));
        mItems.add(new SettingItem(2131231155, AppCore.getString(2131886559), ""));
        mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppCore.getString(2131886569), ""));
        mItems.add(new SettingItem(2131231159, AppCore.getString(2131886561), ""));

        mItems.add(new SettingItem(0, "", ""));
        // Row 11. LoadDataTask replaces the "...KB" placeholder with the formatted folder size.
        mItems.add(new SettingItem(2131231116, AppCore.getString(2131886551), "...KB"));
        // Row 12. LoadDataTask sets its summary to the storage info text.
        mItems.add(new SettingItem(2131231177, AppCore.getString(2131886566), ""));
        mItems.add(new SettingItem(2131231100, AppCore.getString(2131886552), ""));
        // Row 14 shows the number of entries in the BLOCK list as text, for example "3".
        mItems.add(
            new SettingItem(
                2131231104,
                AppCore.getString(2131886549),
                AppCore.getInstance()
                    .getStorage(mActivity)
                    .getList("BLOCK")
                    .size()
            + ""
            )
        );

        mItems.add(new SettingItem(0, "", ""));

        // Row 16 shows a check when ads are removed and the price otherwise. The sign-in callback,
        // onResume and the sign-out path all edit this index directly.
        if (RecyclerHelper.adsRemoved) {
            mItems.add(new SettingItem(2131231095, AppCore.getString(2131886547), "✔"));
        } else {
            mItems.add(
                new SettingItem(
                    2131231095,
                    AppCore.getString(2131886547),
                    price
                )
            );
        }

        mItems.add(new SettingItem(2131231115, AppCore.getString(2131886550), ""));

        // This conditional row comes after row 16, so indices 11, 12 and 16 never move. Only the
        // rows after it shift by one.
        if (!AppCore.isOfficialPackage(mActivity.getPackageName())) {
            mItems.add(new SettingItem(2131231119, AppCore.getString(2131886553), ""));
        }

        mItems.add(new SettingItem(2131231165, AppCore.getString(2131886562), ""));
        mItems.add(new SettingItem(2131231172, AppCore.getString(2131886565), ""));
        mItems.add(new SettingItem(2131231147, AppCore.getString(2131886558), ""));

        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(2131231124, "Facebook", ""));
        mItems.add(new SettingItem(2131231144, AppCore.getString(2131886556), ""));
        mItems.add(new SettingItem(2131231163, AppCore.getString(2131886529), ""));
        mItems.add(new SettingItem(2131231137, AppCore.getString(2131886555), "4.10.2"));

        mSettingAdapter = new SettingAdap(this, mActivity, 2131624038, mItems);

        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // false means the adapter is only notified, because recreating the fragment here would
        // loop through onCreateView again.
        new LoadDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    /**
     * A purchase can finish while the screen is away. On return, row 16 is switched to the check
     * mark if the ads flag is set but the row does not show it yet.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Item 16 is the remove-ads entry
        if (RecyclerHelper.adsRemoved
            && !mItems.get(16).value.equalsIgnoreCase("✔")) {
            mItems.get(16).value = "✔";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An empty stored email means signed out. Otherwise the stored email is shown and the
     * signed-in views are made visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences sp =
                mActivity.getSharedPreferences(
                        "MangaPolishInfo",
                        0
                );

        String email = sp.getString(
                "Email",
                ""
        );

        if (email.isEmpty()) {
            updateUI(false);
        } else {
            TextView tv = rootView.findViewById(2131428507);
            tv.setText(sp.getString("Email", ""));
            updateUI(true);
        }
    }

    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    /**
     * A null intent is silently ignored. Otherwise the activity is started from the given
     * fragment, so its result returns to that fragment's onActivityResult.
     */
    public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The request code 1 is what onActivityResult checks for.
     */
    private void signIn() {
        startActivityForResultSafely(this, AppCore.getInstance()
                .getSignInClient()
                .getSignInIntent(), 1);
    }

    /**
     * Reloads the size and storage rows and the counters without replacing the fragment.
     */
    public void refreshData() {
        new LoadDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the remove-ads purchase. Row 16 is updated later by onResume or by the purchase check
     * callback.
     */
    public void removeAds() {
        AppCore.getInstance()
                .purchaseRemoveAds(mActivity);
    }

    /**
     * The constructor flag picks the sign-out path. The first execute parameter, keepLocalData,
     * picks how a normal sync treats local data. Progress 0 to 100 is shown in a horizontal
     * dialog, and the result drives success or failure handling on the UI thread.
     */
    public class SyncTask
            extends AsyncTask<Boolean, Integer, Boolean> {
        boolean isSignOut;

        ProgressDialog progressDialog;

        public SyncTask(boolean signOut) {
            this.isSignOut = signOut;
        }

        @Override
        protected Boolean doInBackground(Boolean... keepLocalData) {
            try {
                ArrayList<String> listFiles = AppCore.getInstance()
                        .getStorage(mActivity)
                        .getList("DOWNLOAD");

                Iterator nameIterator = listFiles.iterator();

                while (nameIterator.hasNext()) {
                    String name = (String) nameIterator.next();
                    Map<String, ?> data = AppCore.getInstance()
                            .getStorage(mActivity)
                            .getAll();

                    Iterator keyIterator = data.keySet().iterator();

                    while (keyIterator.hasNext()) {
                        String k = (String) keyIterator.next();

                        if (k.startsWith("MANGA-")
                            && !listFiles.contains(
                                k.replaceFirst("MANGA-", ""))) {
                            MangaItem item = MangaParser.parse((String) data.get(k));

                            for (int i = 0; i < item.chapters.size(); ++i) {
                                item.chapters.get(i).pages.clear();
                                MangaParser.save(item);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            try {
                SharedPreferences sp =
                        mActivity.getSharedPreferences(
                                "MangaPolishInfo",
                                0
                        );

                String email = sp.getString(
                        "Email",
                        ""
                );

                // The cast to HashMap in importBackup relies on loadBackup returning a map or
                // null.
                Object backup = null;

                // Sign-out imports the remote backup into local data and uploads the merged
                // result. A failed upload returns false, and the account is then kept signed in.
                if (isSignOut) {
                    backup =
                            AppCore.loadBackup("MangaPolish",
                            email
                            );

                    MangaScraper.getInstance()
                            .importBackup((HashMap<String, ?>) backup, this);

                    this.publishProgress(80);

                    if (!AppCore.uploadBackup(
                                    "MangaPolish",
                                    email)) {
                        return false;
                    }
                } else {
                    boolean keepLocal = keepLocalData[0];

                    // With false, the backup is fetched first and, only when it loaded, the data
                    // and cache directories and the whole database are wiped; nothing is uploaded
                    // afterwards. With true, local data stays, the backup is imported over it, and
                    // the result is uploaded.
                    if (!keepLocal) {
                        backup =
                                AppCore.loadBackup("MangaPolish",
                                        email
                                );

                        // A null backup fails the task only in this branch, before the wipe.
                        if (backup == null) {
                            return false;
                        }

                        File f = new File(AppCore.downloadDir);

                        if (f.exists()) {
                            FileUtils.cleanDirectory(f);
                        }

                        f = new File(AppCore.cacheDir);

                        if (f.exists()) {
                            FileUtils.cleanDirectory(f);
                        }

                        AppCore.getInstance()
                                .getStorage(mActivity)
                                .clear();
                    }

                    // Progress values 10, 30, 80, 90 and 100 fill the horizontal dialog, whose max
                    // is 100.
                    this.publishProgress(10);

                    if (keepLocal) {
                        // Here the backup is not checked for null before importBackup, unlike the
                        // wipe branch.
                        backup =
                                AppCore.loadBackup("MangaPolish",
                                        email
                                );

                        MangaScraper.getInstance()
                                .importBackup((HashMap<String, ?>) backup, this);

                        this.publishProgress(80);

                        if (!AppCore.uploadBackup(
                                        "MangaPolish",
                                        email)) {
                            return false;
                        }
                    } else {
                        this.publishProgress(30);

                        // Restores the backup into the storage and directories that were just
                        // emptied. Nothing is uploaded in this branch.
                        MangaScraper.getInstance()
                                .importBackup((HashMap) backup, this);

                        this.publishProgress(90);
                    }
                }

                this.publishProgress(100);
            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * On failure it closes the progress dialog, shows an error and returns before the
         * data-changed flag is reset. Sign-out clears the stored account, resets the ads state,
         * asks to wipe local data and signs out of the client. A normal sync restarts the update
         * service and reloads the fragment.
         */
        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (!isSuccess) {
                progressDialog.dismiss();
                AlertDialog alertDialog =
                    new AlertDialog
                        .Builder(mActivity)
                        .create();

                alertDialog.setTitle("Sync Failed");

                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");

                alertDialog.setButton(
                    AlertDialog.BUTTON_NEGATIVE,
                    "Close",
                    (dialog,
                     which) -> SyncTask.dismissDialog(
                        dialog,
                        which
                    )
                );

                alertDialog.show();
                return;
            }

            SharedPreferences sp =
                    mActivity.getSharedPreferences(
                            "MangaPolishInfo",
                            0
                    );

            SharedPreferences.Editor spe = sp.edit();

            if (isSignOut) {
                try {
                    // Removing Email makes onStart and LoadDataTask treat the user as signed out
                    // from now on.
                    spe.remove("Email");
                    spe.remove("EmailName");
                    spe.apply();
                    AppCore.getInstance()
                            .getStorage()
                            .putBoolean(
                                    "removeads",
                                    false
                            );

                    // Ads come back after sign-out, so row 16 returns to the cached price, or
                    // "$9.99" if none was cached.
                    RecyclerHelper.adsRemoved = false;

                    mItems.get(16).value = sp.getString(
                            "removeads",
                            "$9.99"
                    );

                    // This only opens the confirmation dialog. Local data is wiped only if the
                    // user confirms.
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    // Runs even if the steps above threw, so the progress dialog always closes and
                    // the client is always signed out. The revoke completion calls updateUI(false)
                    // again.
                    try {
                        progressDialog.dismiss();
                        revokeAccess();

                        AppCore.getInstance()
                                .getSignInClient()
                                .signOut();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } else {
                progressDialog.dismiss();
                // onPreExecute stopped the service if it was running, so it is started again here
                // with the current FAVORITES and FOLLOW lists.
                if (!AppCore.getInstance()
                        .isServiceRunning(MangaUpdateService.class)) {
                    try {
                        Intent intent =
                                new Intent(FragmentSetting.this.getActivity(), MangaUpdateService.class);

                        intent.putStringArrayListExtra("FAVORITES",
                                AppCore.getInstance()
                                        .getStorage(FragmentSetting.this.getActivity())
                                        .getList("FAVORITES")
                        );

                        intent.putStringArrayListExtra("FOLLOW",
                                AppCore.getInstance()
                                        .getStorage(FragmentSetting.this.getActivity())
                                        .getList("FOLLOW")
                        );
                        mActivity.startService(intent);

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                // true replaces the fragment, so every row is rebuilt from the synced storage.
                new LoadDataTask(true)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Reached only on success, because failure returns earlier.
            AppCore.getInstance()
                    .setDataChanged(getContext(), false);
        }

        /**
         * Stops the update service before the background work begins, then shows a non-cancelable
         * horizontal dialog. Style 1 is STYLE_HORIZONTAL, and the max is 100 to match the
         * published values.
         */
        @Override
        protected void onPreExecute() {
            if (AppCore.getInstance()
                    .isServiceRunning(MangaUpdateService.class)) {
                AppCore.getInstance()
                        .getCurrentActivity()
                        .stopService(new Intent(
                                mActivity,
                                MangaUpdateService.class
                        ));
            }

            this.progressDialog = new ProgressDialog(mActivity);

            this.progressDialog.setIndeterminate(false);

            this.progressDialog.setMax(100);

            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(AppCore.getString(2131886467));
            this.progressDialog.setProgressStyle(1);
            this.progressDialog.show();
        }

        private static void dismissDialog(DialogInterface dialog,
                                          int which) {
            dialog.dismiss();
        }

        /**
         * publishProgress is protected, so this wrapper lets code that holds the task, such as
         * importBackup, which receives it, report progress. onProgressUpdate applies the value on
         * the UI thread.
         */
        public void updateProgress(int progress) {
            this.publishProgress(new Integer[]{progress});
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            this.progressDialog.setProgress(progress[0]);
        }
    }

    /**
     * Computes two strings off the UI thread: data[0] is the folder size and data[1] the storage
     * info. With recreateFragment true it replaces the fragment instead of notifying the adapter.
     */
    private class LoadDataTask
            extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;

        boolean recreateFragment;

        public LoadDataTask(boolean recreateFragment) {
            this.recreateFragment = recreateFragment;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // If the try block throws early, the entries stay null, and onPostExecute writes null
            // into rows 11 and 12.
            String[] data = new String[2];

            try {
                String folder = AppCore.getStoragePath(FragmentSetting.this.mActivity,

                        false
                );


                String mangaFolder =
                        AppCore.getInstance()

                        .getFilePath(folder, AppCore.getString(io.presage.R.string.app_name));

                File mangaDir = new File(mangaFolder);

                // byteCountToDisplaySize truncates to whole units, so 1,572,864 bytes shows as "1
                // MB". A missing folder gives 0, shown as "0 bytes".
                data[0] = FileUtils.byteCountToDisplaySize(mangaDir.exists() ?
                                FileUtils.sizeOfDirectory(mangaDir) : 0L);


                folder =
                        AppCore.getInstance()
                                .getStorageInfo(folder);

                // A null from getStorageInfo is shown as "Not Available!".
                data[1] = folder != null ? folder : "Not Available!";
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return data;
        }

        /**
         * Writes into rows 11 and 12, then closes the spinner. Exceptions, such as a missing
         * activity during recreation, are only printed.
         */
        @Override
        protected void onPostExecute(String[] data) {
            try {
                FragmentSetting.this.isLoaded = true;

                (FragmentSetting.this.mItems
                        .get(11))
                        .value = data[0];

                (FragmentSetting.this.mItems
                        .get(12))
                        .summary = data[1];

                this.progressDialog.dismiss();

                // The replacement is a new instance that rebuilds mItems and restarts
                // LoadDataTask(false), so the reload happens only once.
                if (this.recreateFragment) {
                    FragmentTransaction ft =
                            FragmentSetting.this.getActivity()
                                    .getSupportFragmentManager()
                                    .beginTransaction();

                    ft.replace(
                            com.smaato.sdk.nativead.R.id.container,
                            FragmentSetting.newInstance()
                    );

                    ft.commit();
                } else {
                    FragmentSetting.this.mSettingAdapter
                            .notifyDataSetChanged();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * The counters and the last sync date are filled in only when an email is stored, so a
         * signed-out screen keeps its previous text. A spinner dialog (style 0) is shown until
         * onPostExecute closes it.
         */
        @Override
        protected void onPreExecute() {
            FragmentSetting.this.isLoaded = false;
            SharedPreferences sp =

                    FragmentSetting.this.mActivity.getSharedPreferences(
                            "MangaPolishInfo",
                            0
                    );

            String email =
                    sp.getString(
                            "Email",
                            ""
                    );

            if (!email.isEmpty()) {
                try {
                    FragmentSetting.this.txtFavorites.setText(
                            String.valueOf(AppCore.getInstance()
                                    .getStorage(FragmentSetting.this.mActivity)
                                    .getList("FAVORITES")
                                    .size())
                    );

                    FragmentSetting.this.txtFollow.setText(String.valueOf(AppCore.getInstance()
                            .getStorage(FragmentSetting.this.mActivity)
                            .getList("FOLLOW")
                            .size()));

                    FragmentSetting.this.txtDownload.setText(String.valueOf(AppCore.getInstance()
                            .getStorage(FragmentSetting.this.mActivity)
                            .getList("DOWNLOAD")
                            .size()));

                    FragmentSetting.this.txtRecent.setText(String.valueOf(AppCore.getInstance()
                            .getStorage(FragmentSetting.this.mActivity)
                            .getList("RECENT")
                            .size()));

                    FragmentSetting.this.txtSyncDate.setText(AppCore.getString(2131886567) + ": "
                            + AppCore.getInstance()
                            .getLastSyncDate(FragmentSetting.this.mActivity));

                    // The sync date line is drawn at 10sp.
                    FragmentSetting.this.txtSyncDate.setTextSize(
                            TypedValue.COMPLEX_UNIT_SP,
                            10.0F
                    );

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            this.progressDialog = new ProgressDialog(
                    FragmentSetting.this.mActivity
            );

            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMessage(AppCore.getString(2131886462));
            this.progressDialog.setProgressStyle(0);
            this.progressDialog.show();
        }
    }
}
