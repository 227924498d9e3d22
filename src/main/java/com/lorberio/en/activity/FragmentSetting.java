/*
 * Settings screen that lists the app's setting rows in a RecyclerView, shows account and data
 * counts, and runs Google sign-in, backup sync and local cleanup. Sign-in comes back through
 * onActivityResult with request code 1, stores the email in the "MangaOnlineInfo" preferences,
 * then asks whether to overwrite or merge, which starts a SyncTask. SyncTask and each cleanup
 * choice end by running LoadInfoTask, which writes sizes into rows 11 and 12 and then either
 * refreshes the adapter or swaps in a fresh fragment. Rows are addressed by position (11, 12, 16),
 * so the order items are added in onCreateView must be kept. mActivity is set in onCreateView and
 * is read by every dialog and task.
 */
package com.lorberio.en.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.AppCore;
import com.lorberio.en.adapter.SettingAdap;
import com.lorberio.en.service.MangaUpdateService;
import com.lorberio.AppUtils;
import com.lorberio.module.MangaItem;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.safedk.android.utils.Logger;
import com.tapjoy.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.util.SettingItem;
import app.util.SuccessCallback;
import app.util.RecyclerHelper;
import app.util.AppConfig;
import app.util.MangaParser;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment {
    private static final String TAG = "FragmentSetting.SignIn";
    private ImageButton btnSync;
    Activity mActivity;
    /**
     * Set to false when a LoadInfoTask starts and to true when it posts its result.
     */
    Boolean isLoaded = false;
    SettingAdap mSettingAdapter;
    RecyclerView listSetting;
    /**
     * Backing list shared with the adapter; code edits entries in place by index and then calls
     * notifyDataSetChanged, so rows 11, 12 and 16 must stay at those positions.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    private View rootView;
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;

    @SuppressLint("SetTextI18n")
    private void handleSignInResult(Intent data) {
        // The returned Task's listeners run on the main thread, so the views and dialogs touched
        // below can be updated directly.
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleSignInAccount -> {
                    // Signed in successfully, show authenticated UI.
                    new StringBuilder().append("Signed in as ").append(googleSignInAccount.getEmail());
                    ((TextView)rootView.findViewById(R.id.txt_account_name)).setText(googleSignInAccount.getDisplayName());
                    // Email and EmailName are what onStart, LoadInfoTask and SyncTask read later
                    // to decide whether an account is signed in and whose backup to load.
                    SharedPreferences.Editor editor = mActivity.getSharedPreferences("MangaOnlineInfo", mActivity.MODE_PRIVATE).edit();
                    editor.putString("Email", googleSignInAccount.getEmail());
                    editor.putString("EmailName", googleSignInAccount.getDisplayName());
                    editor.apply();

                    // The purchase check is keyed by email; on success row 16 (remove ads) shows a
                    // check mark instead of a price.
                    AppCore.getInstance().checkPurchase(googleSignInAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            mItems.get(16).value = "\u2714";
                            mSettingAdapter.notifyDataSetChanged();
                        }
                    });

                    // The overwrite or merge choice is asked right after sign-in, so the first
                    // sync decides how local and remote data combine.
                    msgDataInfo();
                    updateUI(true);
                    AppCore.getInstance().onSignedIn(googleSignInAccount);
                })
                .addOnFailureListener(e -> {
                    // Sign-in failed, show unauthenticated UI.
                    updateUI(false);
                    // On failure the signed-out controls are shown and nothing is written to
                    // preferences.
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Both buttons clear the data-changed flag and run a non-signing-out SyncTask; the boolean
     * passed to execute becomes skipDeleteFile[0]. Overwrite passes false, so local downloads,
     * cache and storage are wiped and replaced by the remote backup; merge passes true, so the
     * backup is imported over local data and the result uploaded.
     */
    private void msgDataInfo() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppCore.getString(R.string.msg_data_info));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(R.string.btn_overwrite), (dialog, which) -> {
            dialog.dismiss();
            AppCore.getInstance().setDataChanged(mActivity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(R.string.btn_merge), (dialog, which) -> {
            dialog.dismiss();
            AppCore.getInstance().setDataChanged(mActivity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });

        alertDialog.show();
    }

    /**
     * Once revocation completes the signed-out controls are shown; anything thrown while starting
     * the call is printed and swallowed.
     */
    private void revokeAccess() {
        try {
            // Revoke Google access
            AppCore.getInstance().getSignInClient()
                    .revokeAccess()
                    .addOnCompleteListener(task -> {
                        updateUI(false);
                    });
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @SuppressLint("SetTextI18n")
    private void signOut() {
        // Confirming runs SyncTask in signing-out mode with no arguments, which is fine because
        // that branch never reads the argument array.
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppCore.getString(R.string.msg_logout));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(2131886468), (dialog, which) -> {
            dialog.dismiss();
            new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Toggles the sign-in button against two other views, keeping exactly one of the two states
     * visible.
     */
    private void updateUI(boolean isSignedIn) {
        if(isSignedIn) {
            rootView.findViewById(R.id.btn_sign_in).setVisibility(View.GONE);
            rootView.findViewById(2131428509).setVisibility(View.VISIBLE);
            rootView.findViewById(2131428433).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.btn_sign_in).setVisibility(View.VISIBLE);
            rootView.findViewById(2131428509).setVisibility(View.GONE);
            rootView.findViewById(2131428433).setVisibility(View.GONE);
        }
    }

    /**
     * cleanAll true shows one confirmation that wipes both folders and all storage. false offers
     * three separate cleanup choices.
     */
    public void cleanData(boolean cleanAll){
        if(cleanAll) {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
            alertDialog.setMessage(AppCore.getString(R.string.msg_clean_all_data));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(2131886468), (dialog, which) -> {
                // The wait dialog is not cancelable and is only dismissed in the finally block
                // below, so it closes whether or not the deletion throws.
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null,
                        AppCore.getString(R.string.msg_please_wait), false, false);

                // File deletion runs on a plain thread; storage changes and UI work are posted
                // back with runOnUiThread.
                new Thread(() -> {
                    try {
                        File folder = new File(AppCore.downloadDir);
                        if (folder.exists()) {
                            FileUtils.cleanDirectory(folder);
                        }
                        folder = new File(AppCore.CACHE_PATH);
                        if (folder.exists()) {
                            FileUtils.cleanDirectory(folder);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        mActivity.runOnUiThread(() -> {
                            // Clears the whole key-value storage, including the FAVORITES, FOLLOW,
                            // DOWNLOAD, RECENT and BLOCK lists and cached manga entries.
                            AppCore.getInstance().getStorage(mActivity).clear();
                            progressDialog.dismiss();
                            // Passing true makes LoadInfoTask replace this fragment with a new
                            // instance, so every row and count is rebuilt from the emptied
                            // storage.
                            new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        });
                    }
                }).start();
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        }else {
            // The order of these three labels matches switch cases 0, 1 and 2 below.
            CharSequence[] items = new CharSequence[]{AppCore.getString(R.string.btn_clean_cache), AppCore.getString(R.string.btn_clean_all_downloads), AppCore.getString(R.string.btn_clean_favorites)};
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppCore.getString(2131886442));
            builder.setItems(items, (dialog, which) -> {
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null,
                        AppCore.getString(R.string.msg_please_wait), false, false);
                // which is the index of the tapped label; the dialog is shown before the switch,
                // so every case must dismiss it.
                switch (which) {
                    // Same wipe as the clean-all path, but also marks the data as changed.
                    case 0:
                        new Thread(() -> {
                            try {
                                File folder = new File(AppCore.downloadDir);
                                if (folder.exists()) {
                                    FileUtils.cleanDirectory(folder);
                                }
                                folder = new File(AppCore.CACHE_PATH);
                                if (folder.exists()) {
                                    FileUtils.cleanDirectory(folder);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppCore.getInstance().getStorage(mActivity).clear();
                                    AppCore.getInstance().setDataChanged(getContext(), true);
                                    progressDialog.dismiss();
                                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();

                        break;
                    case 1:
                        new Thread(() -> {
                            try {
                                // Each downloaded title is unregistered and its saved record reset
                                // so it no longer reads as downloaded. For example, DOWNLOAD
                                // ["a","b"] resets both records, and the list becomes empty in the
                                // finally block.
                                ArrayList<String> downloads = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                                for (String title : downloads) {
                                    AppCore.getInstance().removeDownload(title);
                                    MangaItem mangaItem = MangaParser.load(title);
                                    if (mangaItem != null) {
                                        mangaItem.downloaded = false;
                                        // Every chapter goes back to status 0 with 0 downloaded
                                        // pages and no page list, matching the files deleted just
                                        // after.
                                        for (int i = 0; i < mangaItem.chapters.size(); i++) {
                                            mangaItem.chapters.get(i).downloadStatus = 0;
                                            mangaItem.chapters.get(i).downloadedPages = 0;
                                            mangaItem.chapters.get(i).pages.clear();
                                        }
                                        mangaItem.downloadPath = "";
                                        MangaParser.save(mangaItem);
                                    }
                                }

                                File folder = new File(AppCore.downloadDir);
                                if (folder.exists()) {
                                    FileUtils.cleanDirectory(folder);
                                }
                                folder = new File(AppCore.CACHE_PATH);
                                if (folder.exists()) {
                                    FileUtils.cleanDirectory(folder);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // The DOWNLOAD list is emptied even if the loop above threw
                                    // partway through.
                                    AppCore.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<String>());
                                    AppCore.getInstance().setDataChanged(getContext(), true);
                                    progressDialog.dismiss();
                                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                        break;
                    case 2:
                        // The thread only hops straight back to the UI thread; only the FAVORITES
                        // list is emptied and no files are touched.
                        new Thread(() -> mActivity.runOnUiThread(() -> {
                            AppCore.getInstance().getStorage(mActivity).putList("FAVORITES", new ArrayList<String>());
                            AppCore.getInstance().setDataChanged(getContext(), true);
                            progressDialog.dismiss();
                            new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        })).start();
                        break;
                    // Unreachable with three items, but closes both dialogs if another index ever
                    // arrives.
                    default:
                        progressDialog.dismiss();
                        dialog.dismiss();
                        break;
                }
            });
            builder.setNegativeButton(AppCore.getString(2131886439), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1 is the request code signIn passes; any exception from reading the result is printed
        // and swallowed.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        // Falls back to the activity AppCore tracks when this fragment has no activity yet.
        mActivity = getActivity() == null ? AppCore.getInstance().getCurrentActivity() : getActivity();

        rootView.findViewById(R.id.btn_sign_in).setOnClickListener(v -> signIn());

        rootView.findViewById(R.id.btn_sign_out).setOnClickListener(v -> signOut());

        txtFavorites = rootView.findViewById(R.id.txt_favorites_count);
        txtFollow = rootView.findViewById(R.id.txt_follow_count);
        txtDownload = rootView.findViewById(R.id.txt_download_count);
        txtRecent = rootView.findViewById(R.id.txt_recent_count);
        txtSyncDate = rootView.findViewById(R.id.txt_sync_date);

        // Button Sync Info
        btnSync = rootView.findViewById(R.id.btn_sync);
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(v);

            // The sync button always runs in merge mode (skipDelete true), so local data is never
            // wiped from here.
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true); // Sync
        });

        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
        // "$9.99" is shown until billing details arrive; a price found for the "removeads" SKU is
        // cached in preferences so later visits can show it before billing loads.
        String removeAds = sharedPreferences.getString("removeads", "$9.99");
        // The config is loaded only once and kept in a static field for later use.
        if (AppCore.appConfig == null) {
            AppCore.appConfig = AppUtils.loadConfig(mActivity);
        }

        // Get price remove ads
        if (!RecyclerHelper.adsRemoved && AppCore.getInstance().skuDetailsList != null) {
            for (SkuDetails skuDetails : AppCore.getInstance().skuDetailsList) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                    removeAds = price;
                }
            }
        }

        listSetting = (RecyclerView) rootView.findViewById(R.id.list_setting);
        SharedPreferences pref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The stored source is upper-cased and padded with two spaces; with nothing stored the row
        // shows just the two spaces.
        String site = pref.getString("MANGA-SOURCE", "");
        site = site.toUpperCase() + "  ";
        // Rows built with icon 0 and empty text act as section gaps at positions 2, 10 and 15; the
        // "update" row after row 17 is optional, so positions after 17 shift, but every indexed
        // row comes before it.
        mItems.add(new SettingItem(R.drawable.ic_app_main_noti, "Anime World \u2013 Best Anime App", ""));
        mItems.add(new SettingItem(R.drawable.ic_launcher, AppCore.getString(R.string.title_source), site));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_help_black_24dp, AppCore.getString(R.string.title_help), ""));
        mItems.add(new SettingItem(R.drawable.ic_language_black_24dp, AppCore.getString(R.string.title_local), ""));
        mItems.add(new SettingItem(R.drawable.ic_search_black_24dp, AppCore.getString(R.string.title_search_fts), ""));
        mItems.add(new SettingItem(R.drawable.ic_favorite_black_24dp, AppCore.getString(R.string.title_favorites_club), ""));
        mItems.add(new SettingItem(R.drawable.ic_highlight_black_24dp, AppCore.getString(R.string.title_premium), ""));
        mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppCore.getString(R.string.title_auto_read), ""));
        mItems.add(new SettingItem(R.drawable.ic_notifications_black_24dp, AppCore.getString(R.string.title_notification), ""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_cleaning_services_black_24dp, AppCore.getString(R.string.title_clean_data), "...KB"));
        mItems.add(new SettingItem(R.drawable.ic_tag_black_24dp, AppCore.getString(R.string.title_watermark), ""));
        mItems.add(new SettingItem(R.drawable.ic_clear_all_white_24dp, AppCore.getString(R.string.title_block_alias), ""));
        // Shows how many entries the BLOCK list holds.
        mItems.add(new SettingItem(R.drawable.ic_list_black_24dp, AppCore.getString(R.string.title_blacklist_tag), "" + AppCore.getInstance().getStorage(mActivity).getList("BLOCK").size()));
        mItems.add(new SettingItem(0, "", ""));
        // Row 16 shows a check mark when ads are already removed, otherwise the current price.
        if(RecyclerHelper.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.ic_remove_red_eye_black_24dp, AppCore.getString(R.string.title_remove_ads), "\u2714"));
        }else{
            mItems.add(new SettingItem(R.drawable.ic_remove_red_eye_black_24dp, AppCore.getString(R.string.title_remove_ads), removeAds));
        }
        mItems.add(new SettingItem(R.drawable.ic_rate_review_black_24dp, AppCore.getString(R.string.title_feedback), ""));
        if(!AppCore.isOfficialPackage(mActivity.getPackageName())) {
            mItems.add(new SettingItem(R.drawable.ic_system_update_black_24dp, AppCore.getString(R.string.title_update), ""));
        }
        mItems.add(new SettingItem(R.drawable.ic_security_black_24dp, AppCore.getString(R.string.title_policy), ""));
        mItems.add(new SettingItem(R.drawable.ic_info_black_24dp, AppCore.getString(R.string.title_about), ""));
        mItems.add(new SettingItem(R.drawable.ic_domain_black_24dp, AppCore.getString(R.string.title_more_app), ""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.ic_facebook, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_computer_black_24dp, AppCore.getString(R.string.title_pc_version), ""));
        mItems.add(new SettingItem(R.drawable.ic_mail_white_24dp, AppCore.getString(R.string.title_contact), ""));
        mItems.add(new SettingItem(R.drawable.ic_file_download_black_24dp, AppCore.getString(R.string.title_version), "4.10.2"));


        // The adapter holds the same mItems list, so later in-place edits appear once
        // notifyDataSetChanged runs.
        mSettingAdapter = new SettingAdap(this, mActivity, R.layout.item_setting,  mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), DividerItemDecoration.VERTICAL));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Load info
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates row 16 if the ads purchase finished while the screen was away; the check-mark
        // comparison avoids redrawing when it already shows.
        if(RecyclerHelper.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("\u2714")) {
            mItems.get(16).value = "\u2714";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onStart() {
        super.onStart();

        // Show the stored account, if any
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaOnlineInfo", mActivity.MODE_PRIVATE);
        // Signed-in state is taken from the stored email alone, without querying Google.
        String email = sharedPreferences.getString("Email","");

        if(email.isEmpty()){
            updateUI(false);
        }else{
            ((TextView)rootView.findViewById(R.id.txt_account_name)).setText(sharedPreferences.getString("Email",""));
            updateUI(true);
        }
    }

    /**
     * Argument: whether to keep local data (merge) or wipe it first; result: true when the sync
     * finished. signingOut, fixed at construction, chooses the path.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        ProgressDialog progressDialog;
        boolean signingOut;

        public SyncTask(boolean signingOut){
            this.signingOut = signingOut;
        }

        @Override protected Boolean doInBackground(Boolean... skipDeleteFile) {
            try {
                // For each cached "MANGA-" entry whose alias is not in DOWNLOAD, chapter page
                // lists are cleared and the item saved, so only downloaded manga keep pages.
                // Example: key "MANGA-abc" with "abc" not downloaded gets its pages cleared.
                ArrayList<String> downloads = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                // Remove cache manga item
                for(String alias: downloads) {
                    HashMap<String, ?> cacheItems = (HashMap) AppCore.getInstance().getStorage(mActivity).getAll();
                    for(String key: cacheItems.keySet()) {
                        if (key.startsWith("MANGA-")) {
                            if (!downloads.contains(key.replaceFirst("MANGA-", ""))) {
                                MangaItem mangaItem = MangaParser.parse((String) cacheItems.get(key));
                                for (int i = 0; i < mangaItem.chapters.size(); i++) {
                                    mangaItem.chapters.get(i).pages.clear();
                                    MangaParser.save(mangaItem);
                                }
                            }
                        }
                    }
                }
            }catch (Throwable e){
                // Errors in the page cleanup are printed and the sync still goes on.
                e.printStackTrace();
            }

            try {
                final boolean[] isUploadSuccess = {false};

                final SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
                String email = sharedPreferences.getString("Email", "");
                // Sign-out first merges the remote backup into local data, then uploads it; a
                // failed upload returns false so the account stays signed in.
                if(signingOut){
                    AppConfig.getInstance().importData(AppCore.loadBackup("MangaOnline", email), this);
                    publishProgress(80);

                    isUploadSuccess[0] = AppCore.uploadBackup("MangaOnline", email);
                    if(!isUploadSuccess[0]){
                        return false;
                    }

                }else {
                    boolean skipDelete = skipDeleteFile[0];

                    // Clean all files
                    HashMap<String, Object> backup = null;
                    // The backup is fetched before anything is wiped, so a failed fetch (null)
                    // keeps local data and reports failure.
                    if (!skipDelete) {
                        // The backup is fetched before anything is wiped, so a failed fetch keeps local data.
                        backup = AppCore.loadBackup("MangaOnline", email);
                        if (backup == null) {
                            return false;
                        }
                        // Download
                        File f = new File(AppCore.downloadDir);
                        if (f.exists()) {
                            FileUtils.cleanDirectory(f);
                        }
                        // Cache
                        f = new File(AppCore.CACHE_PATH);
                        if (f.exists()) {
                            FileUtils.cleanDirectory(f);
                        }
                        // Local storage is emptied only after both folders are cleaned and a
                        // backup is in hand.
                        AppCore.getInstance().getStorage(mActivity).clear();
                    }
                    publishProgress(10);

                    // Import the backup, then upload
                    if (skipDelete) {
                        // Merge mode imports the remote backup over the local data and uploads the
                        // combined result.
                        AppConfig.getInstance().importData(AppCore.loadBackup("MangaOnline", email), this);
                        publishProgress(80);

                        isUploadSuccess[0] = AppCore.uploadBackup("MangaOnline", email);
                        if(!isUploadSuccess[0]){
                            return false;
                        }

                    // Local data was cleared; import the backup
                    } else {
                        // Overwrite mode imports the backup fetched earlier into the now-empty
                        // storage and does not upload.
                        HashMap<String, Object> hashMap = backup;
                        if (hashMap == null) {
                            return false;
                        } else {
                            publishProgress(30);
                            AppConfig.getInstance().importData(hashMap, this);
                            publishProgress(90);
                        }
                    }
                }

                // Any exception in the steps above skips this and returns false.
                publishProgress(100);
                return true;
            }catch (Throwable e){
                e.printStackTrace();
            }

            return false;
        }

        @Override protected void onPostExecute(Boolean result) {
            // On failure the dialog closes and an error is shown; the return means the
            // data-changed flag below is not reset.
            if (result == false) {
                progressDialog.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return;
            }

            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaOnlineInfo", mActivity.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            // Sign out
            if (signingOut) {
                try {
                    // Sign-out removes the stored account, resets the ads state and row 16 to the
                    // cached price, then shows the clean-all confirmation.
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();

                    // Reset removeAds
                    AppCore.getInstance().getStorage().putBoolean("removeads", false);
                    RecyclerHelper.adsRemoved = false;
                    mItems.get(16).value = sharedPreferences.getString("removeads", "$9.99");
                    cleanData(true);
                    updateUI(false);
                }catch (Throwable e){
                    e.printStackTrace();
                }finally {
                    // The dialog is dismissed and Google access revoked and signed out even if the
                    // preference and UI steps above threw.
                    try {
                        progressDialog.dismiss();
                        revokeAccess();
                        AppCore.getInstance().getSignInClient().signOut();
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            } else {
                // After a normal sync the update service, stopped in onPreExecute, is restarted
                // with the FAVORITES and FOLLOW lists unless it is already running.
                progressDialog.dismiss();
                // Start service update
                if (!AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
                    try {
                        Intent service = new Intent(getActivity(), MangaUpdateService.class);
                        service.putStringArrayListExtra("FAVORITES", AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES"));
                        service.putStringArrayListExtra("FOLLOW", AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW"));
                        mActivity.startService(service);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // Rebuilds the fragment so the counts and sync date reflect the imported data.
                new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Reached on both success paths, so the data-changed flag is cleared after every
            // successful sync.
            AppCore.getInstance().setDataChanged(getContext(), false);
        }

        @Override protected void onPreExecute() {
            // The update service is stopped so it does not run while storage is being wiped or
            // replaced.
            if(AppCore.getInstance().isServiceRunning(MangaUpdateService.class)){
                AppCore.getInstance().getCurrentActivity().stopService(new Intent(mActivity,MangaUpdateService.class));
            }
            // A determinate bar from 0 to 100 that can't be cancelled; doInBackground moves it
            // through publishProgress and onPostExecute dismisses it.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppCore.getString(R.string.msg_please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        /**
         * publishProgress is protected, so this public method lets other code drive the bar
         * through this task.
         */
        public void reportProgress(int process) {
            publishProgress(process);
        }

        /**
         * Runs on the UI thread for each publishProgress call; only the first value is used.
         */
        @Override protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }
    }

    /**
     * Computes the app folder size and storage info off the UI thread, then writes them into rows
     * 11 and 12.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;
        boolean reloadFragment;

        public LoadInfoTask(boolean reloadFragment){
            this.reloadFragment = reloadFragment;
        }

        @Override protected String[] doInBackground(Void... params) {
            // Entries stay null if an exception happens before they are assigned, and
            // onPostExecute then writes those nulls into the rows.
            String[] value = new String[2];
            try {
                String folderStorage = AppCore.getStoragePath(mActivity, false);
                String appFolder = AppCore.getInstance().getFilePath(folderStorage, AppCore.getString(io.presage.R.string.app_name));
                File folder = new File(appFolder);
                // byteCountToDisplaySize rounds down to whole units: 1,536,000 bytes gives "1 MB",
                // and a missing folder gives "0 bytes".
                value[0] = FileUtils.byteCountToDisplaySize((folder.exists() ? FileUtils.sizeOfDirectory(folder) : 0));
                String result = AppCore.getInstance().getStorageInfo(folderStorage);
                // A null storage info result is shown as "Not Available!".
                value[1] = result == null ? "Not Available!" : result;
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return value;
        }

        @SuppressLint("SetTextI18n") @Override protected void onPostExecute(String[] value) {
            try {
                isLoaded = true;
                // Row 11 (clean data) shows the folder size; row 12 gets the storage info as its
                // summary.
                mItems.get(11).value = value[0];
                mItems.get(12).summary = value[1];
                progressDialog.dismiss();

                // With reloadFragment the container's content is replaced by a new
                // FragmentSetting, whose onCreateView rebuilds all rows and runs its own
                // LoadInfoTask(false). If the fragment is detached, getActivity() returns null and
                // the exception is caught and printed.
                if(reloadFragment) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(com.smaato.sdk.nativead.R.id.container, FragmentSetting.newInstance());
                    fragmentTransaction.commit(); // Show sync info
                }else{
                    mSettingAdapter.notifyDataSetChanged();
                }

            }catch (Throwable e){
                e.printStackTrace();
            }
        }

        @SuppressLint("SetTextI18n") @Override
        protected void onPreExecute() {
            isLoaded = false;
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
            String email = sharedPreferences.getString("Email", "");

            // Data info
            if (!email.isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("RECENT").size()));

                    String date = AppCore.getString(R.string.last_sync_date) + ": " + AppCore.getInstance().getLastSyncDate(mActivity);
                    txtSyncDate.setText(date);
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }

            // A spinner shown until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppCore.getString(R.string.msg_load));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Logs a fixed message, then returns without starting anything when the intent is null;
     * otherwise the result comes back through onActivityResult with requestCode.
     */
    public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    private void signIn() {
        final GoogleSignInClient signInClient = AppCore.getInstance().getSignInClient();
        Intent signInIntent = signInClient.getSignInIntent();
        // Request code 1 must match the check in onActivityResult.
        startActivityForResultSafely(this, signInIntent, 1);
    }

    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    /**
     * Recomputes sizes and counts and refreshes the adapter without replacing the fragment.
     */
    public void refreshData() {
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void removeAds(){
        // The purchase flow is handled entirely by AppCore; row 16 changes only on a later
        // onResume or purchase check.
        AppCore.getInstance().purchaseRemoveAds(mActivity);
    }
}
