/*
 * Builds and drives the settings screen: a fixed list of setting rows, the signed-in account panel
 * with its stored-data counters, and the Google sign-in, sign-out and backup sync flows.
 * onCreateView fills the rows and starts LoadInfoTask, which computes the backup folder size and
 * last sync time in the background and writes them into the rows at fixed positions. SyncTask
 * stops the update service, rewrites stored data against the backup in the background, then either
 * signs the user out or restarts the service and reloads the fragment. The fragment fields, mItems
 * above all, are shared by both tasks and the UI callbacks. Rows 11, 12 and 16 are reached by
 * index, so the order of rows added in onCreateView must be kept.
 */
package com.lorberio.ar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.lorberio.AppCore;
import com.lorberio.AppUtils;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.ar.adapter.SettingAdap;
import com.lorberio.ar.service.MangaUpdateService;
import com.lorberio.module.MangaItem;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;
import com.tapjoy.sdk.R;

import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.SettingItem;
import app.util.SuccessCallback;
import app.util.UrlConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment {
    RecyclerView listSetting;
    SettingAdap mSettingAdapter;
    /**
     * Set to false when LoadInfoTask starts and to true when its result has been applied to the
     * rows.
     */
    Boolean isLoaded = false;
    Activity mActivity;
    /**
     * Rows of the settings list, in display order; other methods write into positions 11 (folder
     * size), 12 (last sync) and 16 (remove-ads price or check mark), so these must keep their
     * place.
     */
    ArrayList<SettingItem> mItems = new ArrayList();
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;
    private ImageButton btnSync;
    private static final String TAG = "FragmentSetting.SignIn";
    private View rootView;

    /**
     * Background sync with the stored backup, in one of three modes. With upload true (sign-out),
     * local state is pushed and the account is dropped on success. With upload false, params[0]
     * chooses the mode: true syncs and then uploads, false wipes local files and storage and
     * rebuilds them from the backup. Progress goes into a horizontal dialog from 0 to 100.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        ProgressDialog progressDialog;
        boolean upload;


        public SyncTask(boolean upload) {
            this.upload = upload;
        }

        @Override
        protected void onPreExecute() {
            // The update service is stopped before any stored data is rewritten; the non-upload
            // success path starts it again in onPostExecute.
            if (AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
                AppCore.getInstance().getCurrentActivity().stopService(new Intent(mActivity, MangaUpdateService.class));
            }
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            // Steps sent through publishProgress are percentages on this 0–100 scale.
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppCore.getString(2131886467));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }


        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                // For each DOWNLOAD entry, every stored "MANGA-" key whose suffix is not in
                // DOWNLOAD is parsed and has the page list of each chapter cleared and saved. For
                // example, "MANGA-abc" with "abc" not in DOWNLOAD loses its page lists. With an
                // empty DOWNLOAD list the outer loop never runs and nothing is cleared.
                ArrayList<String> downloads = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                for (String key : downloads) {
                    HashMap<String, ?> map = (HashMap) AppCore.getInstance().getStorage(mActivity).getAll();
                    for (String mangaKey : map.keySet()) {
                        if (mangaKey.startsWith("MANGA-") && !downloads.contains(mangaKey.replaceFirst("MANGA-", ""))) {
                            MangaItem manga = MangaParser.parse((String) map.get(mangaKey));
                            for (int i = 0; i < manga.chapters.size(); i++) {
                                manga.chapters.get(i).pages.clear();
                                MangaParser.save(manga);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                SharedPreferences prefs = mActivity.getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
                String email = prefs.getString("Email", "");
                // Sign-out path: local state is pushed before the account is dropped in
                // onPostExecute. If uploadBackup fails, the user stays signed in.
                if (upload) {
                    HashMap mapData = AppCore.loadBackup("MangaArab", email);
                    // The task itself goes along to syncData; reportProgress lets code outside the
                    // task publish progress on the same dialog.
                    UrlConstants.getInstance().syncData(mapData, SyncTask.this);
                    publishProgress(80);

                    // A failed upload returns false, which routes onPostExecute to the failure
                    // dialog.
                    if (!AppCore.uploadBackup("MangaArab", email)) {
                        return false;
                    }
                } else if (params[0]) {
                    publishProgress(10);
                    UrlConstants.getInstance().syncData(AppCore.loadBackup("MangaArab", email), SyncTask.this);
                    publishProgress(80);
                    if (!AppCore.uploadBackup("MangaArab", email)) {
                        return false;
                    }
                } else {
                    // Restore mode: the backup is loaded first, and a null backup ends the task
                    // before anything local is deleted.
                    HashMap mapData = AppCore.loadBackup("MangaArab", email);
                    if (mapData == null) {
                        return false;
                    }
                    // Downloads, cache and stored preferences are all wiped before syncData runs,
                    // so if syncData throws, the catch returns false with local data already
                    // emptied.
                    File folder = new File(AppCore.downloadDir);
                    if (folder.exists()) {
                        FileUtils.cleanDirectory(folder);
                    }
                    File cacheDir = new File(AppCore.cacheDir);
                    if (cacheDir.exists()) {
                        FileUtils.cleanDirectory(cacheDir);
                    }
                    AppCore.getInstance().getStorage(mActivity).clear();
                    publishProgress(10);
                    if (mapData != null) {
                        publishProgress(30);
                        UrlConstants.getInstance().syncData(mapData, SyncTask.this);
                        publishProgress(90);
                    } else {
                        return false;
                    }
                }

                publishProgress(100);

                return true;
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... update) {
            progressDialog.setProgress(update[0]);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On success the account path and the sync path split on upload. Only the failure path
            // returns early, so setDataChanged(false) at the end runs for every successful mode.
            if (success) {
                SharedPreferences settings = mActivity.getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (upload) {
                    try {
                        // Removing Email marks the user as signed out for onStart and
                        // LoadInfoTask, which both test for an empty Email.
                        prefsEditor.remove("Email");
                        prefsEditor.remove("EmailName");
                        prefsEditor.apply();
                        // The remove-ads flag is reset on sign-out, and row 16 goes back from the
                        // check mark to the stored price, or "$9.99" if none is stored.
                        AppCore.getInstance().getStorage().putBoolean("removeads", false);
                        RecyclerHelper.adsRemoved = false;
                        mItems.get(16).value = settings.getString("removeads", "$9.99");
                        // Shows the clean-all confirmation; files and storage are wiped only if
                        // the user accepts it.
                        cleanData(true);
                        updateUI(false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // Run in finally so the dialog closes and the account is revoked and
                        // signed out even if resetting the preferences or the UI threw.
                        try {
                            progressDialog.dismiss();
                            revokeAccess();
                            AppCore.getInstance().getSignInClient().signOut();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    progressDialog.dismiss();
                    // The service gets the current FAVORITES and FOLLOW lists as extras; a failure
                    // to start it is printed and does not stop the reload below.
                    if (!AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
                        try {
                            Intent intent = new Intent(getActivity(), MangaUpdateService.class);
                            intent.putStringArrayListExtra("FAVORITES", AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES"));
                            intent.putStringArrayListExtra("FOLLOW", AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW"));
                            mActivity.startService(intent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // Reloads the whole fragment once the info is computed, so the rows are
                    // rebuilt from the synced data.
                    new LoadInfoTask(true).executeOnExecutor(THREAD_POOL_EXECUTOR);
                }
            } else {
                // On failure the data-changed flag is not cleared, because of the return below.
                progressDialog.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close",
                        (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return;
            }
            AppCore.getInstance().setDataChanged(getContext(), false);
        }

        /**
         * Public bridge to publishProgress, which is protected, so callers given this task can
         * move the dialog's progress bar.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }
    }

    /**
     * Reads the backup folder size and last sync text in the background and writes them to rows 11
     * and 12. With reloadFragment true the fragment is then swapped for a new instance; with false
     * only the adapter is notified.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog loadingDialog;
        boolean reloadFragment;

        public LoadInfoTask(boolean reloadFragment) {
            this.reloadFragment = reloadFragment;
        }

        @Override
        protected void onPreExecute() {
            isLoaded = false;
            SharedPreferences settings = mActivity.getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
            // The counters and last-sync line are filled only when an Email is stored, that is
            // when a user is signed in.
            if (!settings.getString("Email", "").isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("RECENT").size()));
                    txtSyncDate.setText(AppCore.getString(2131886567) + ": " + AppCore.getInstance().getLastSyncDate(mActivity));
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            loadingDialog = new ProgressDialog(mActivity);
            loadingDialog.setIndeterminate(false);
            loadingDialog.setMessage(AppCore.getString(2131886462));
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();
        }

        @Override
        protected String[] doInBackground(Void... urls) {
            // Both entries stay null if the lookup throws, and onPostExecute writes them to the
            // rows as they are.
            String[] res = new String[2];
            try {
                String backupDir = AppCore.getStoragePath(mActivity, false);
                // The measured folder is the one named by the app name string, under the storage
                // path returned by getStoragePath.
                String path = AppCore.getInstance().getFilePath(backupDir, AppCore.getString(io.presage.R.string.app_name));
                File folder = new File(path);
                // commons-io formats with whole units, for example 1,536,000 bytes gives "1 MB"
                // and a missing folder gives "0 bytes".
                res[0] = FileUtils.byteCountToDisplaySize(folder.exists() ? FileUtils.sizeOfDirectory(folder) : 0);
                String lastSync = AppCore.getInstance().getLastSync(backupDir);
                res[1] = lastSync == null ? "Not Available!" : lastSync;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                isLoaded = true;
                // Index 11 is the size row created with "...KB" and index 12 the row whose summary
                // shows the last sync.
                mItems.get(11).value = result[0];
                mItems.get(12).summary = result[1];
                loadingDialog.dismiss();
                if (reloadFragment) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // A new instance rebuilds mItems and the views from scratch, so the reloaded
                    // screen picks up all stored changes.
                    ft.replace(com.smaato.sdk.nativead.R.id.container, FragmentSetting.newInstance());
                    ft.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public FragmentSetting() {
    }

    /**
     * The host must be Main; any other activity would make this cast throw. Section 6 is what Main
     * receives for this screen.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(
                6);
    }

    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(2131624080,
                container, false);
        // Falls back to the current activity when the fragment is not attached to an
        // activity.
        mActivity = getActivity() == null ? AppCore.getInstance().getCurrentActivity() : getActivity();
        // This view starts sign-in; updateUI shows it only while signed out.
        rootView.findViewById(2131428432).setOnClickListener(v -> signIn()
        );
        rootView.findViewById(2131428434).setOnClickListener(v -> signOut()
        );
        this.txtFavorites = (TextView) rootView.findViewById(2131428892);
        this.txtFollow = (TextView) rootView.findViewById(2131428893);
        this.txtDownload = (TextView) rootView.findViewById(2131428891);
        this.txtRecent = (TextView) rootView.findViewById(2131428900);
        this.txtSyncDate = (TextView) rootView.findViewById(2131428902);
        this.btnSync = (ImageButton) rootView.findViewById(2131427591);
        // The sync button runs SyncTask in sync-then-upload mode, since it passes true as
        // params[0].
        this.btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });
        SharedPreferences prefs = mActivity.getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
        // The remove-ads price starts from the stored value, or "$9.99", and is replaced by the
        // live store price for the "removeads" SKU when ads are not removed yet and SKU details
        // are loaded.
        String priceAds = prefs.getString("removeads", "$9.99");
        if (AppCore.appConfig == null) {
            AppCore.appConfig = AppUtils.loadConfig(mActivity);
        }
        if (!RecyclerHelper.adsRemoved && AppCore.getInstance().skuDetailsList != null) {
            for (SkuDetails details : AppCore.getInstance().skuDetailsList) {
                String sku = details.getSku();
                String price = details.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("removeads", price);
                    // The live price is stored too, so later screens and the sign-out reset show
                    // it even without SKU details.
                    editor.apply();
                    priceAds = price;
                }
            }
        }
        this.listSetting = (RecyclerView) rootView.findViewById(2131428007);
        SharedPreferences rootPrefs = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // An unset source gives only the two trailing spaces.
        String sourceName = rootPrefs.getString("MANGA-SOURCE", "").toUpperCase() + "  ";
        // Rows are added in a fixed order; the entries with icon 0 and empty text at positions 2,
        // 10, 15 and 22 are spacers. Positions 11, 12 and 16 are written by index elsewhere.
        this.mItems.add(new SettingItem(2131231097, "Anime World \u2013 Best Anime App", ""));
        this.mItems.add(new SettingItem(R.drawable.ic_launcher, AppCore.getString(2131886557), sourceName));
        this.mItems.add(new SettingItem(0, "", ""));
        this.mItems.add(new SettingItem(2131231158, AppCore.getString(2131886560), ""));
        this.mItems.add(new SettingItem(2131231117, AppCore.getString(2131886564), ""));
        this.mItems.add(new SettingItem(2131231181, AppCore.getString(2131886568), ""));
        this.mItems.add(new SettingItem(2131231096, AppCore.getString(2131886548), ""));
        this.mItems.add(new SettingItem(2131231155, AppCore.getString(2131886559), ""));
        this.mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppCore.getString(2131886569), ""));
        this.mItems.add(new SettingItem(2131231159, AppCore.getString(2131886561), ""));
        this.mItems.add(new SettingItem(0, "", ""));
        this.mItems.add(new SettingItem(2131231116, AppCore.getString(2131886551), "...KB"));
        this.mItems.add(new SettingItem(2131231177, AppCore.getString(2131886566), ""));
        this.mItems.add(new SettingItem(2131231100, AppCore.getString(2131886552), ""));
        // The summary is the count of BLOCK entries at the time the view is built.
        this.mItems.add(new SettingItem(2131231104, AppCore.getString(2131886549), "" + AppCore.getInstance().getStorage(mActivity).getList("BLOCK").size()));
        this.mItems.add(new SettingItem(0, "", ""));
        // Row 16 shows a check mark once ads are removed, otherwise the price.
        if (RecyclerHelper.adsRemoved) {
            this.mItems.add(new SettingItem(2131231095, AppCore.getString(2131886547), "✔"));
        } else {
            this.mItems.add(new SettingItem(2131231095, AppCore.getString(2131886547), priceAds));
        }
        this.mItems.add(new SettingItem(2131231115, AppCore.getString(2131886550), ""));
        // This optional row comes after position 16, so it shifts only the rows below it and
        // leaves the indexed positions in place.
        if (!AppCore.isOfficialPackage(mActivity.getPackageName())) {
            this.mItems.add(new SettingItem(2131231119, AppCore.getString(2131886553), ""));
        }
        this.mItems.add(new SettingItem(2131231165, AppCore.getString(2131886562), ""));
        this.mItems.add(new SettingItem(2131231172, AppCore.getString(2131886565), ""));
        this.mItems.add(new SettingItem(2131231147, AppCore.getString(2131886558), ""));
        this.mItems.add(new SettingItem(0, "", ""));
        this.mItems.add(new SettingItem(2131231124, "Facebook", ""));
        this.mItems.add(new SettingItem(2131231144, AppCore.getString(2131886556), ""));
        this.mItems.add(new SettingItem(2131231163, AppCore.getString(2131886529), ""));
        this.mItems.add(new SettingItem(2131231137, AppCore.getString(2131886555), "4.10.2"));
        // The adapter gets the fragment itself, the activity, the row layout and the same mItems
        // list, so index writes into mItems appear after notifyDataSetChanged.
        mSettingAdapter = new SettingAdap(this, mActivity, 2131624038, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), DividerItemDecoration.VERTICAL));
        listSetting.addItemDecoration(new com.lorberio.VerticalSpaceItemDecorator(2));
        // The first info load only refreshes the adapter; reloading here would replace the
        // fragment again and again.
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches a purchase completed while the screen was in the background and shows the check
        // mark on row 16.
        if (RecyclerHelper.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("✔")) {
            mItems.get(16).value = "✔";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored Email decides which panel shows; when signed in, it is also the text shown in
        // the account label.
        SharedPreferences prefs = mActivity.getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
        if (prefs.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            ((TextView) rootView.findViewById(2131428507)).setText(prefs.getString("Email", ""));
            updateUI(true);
        }
    }

    /**
     * Recomputes rows 11 and 12 without replacing the fragment.
     */
    public void refreshData() {
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void removeAds() {
        AppCore.getInstance().purchaseRemoveAds(mActivity);
    }

    /**
     * With cleanAll true it asks once and then wipes downloads, cache and all storage. Otherwise
     * it offers three choices: everything, downloads only, or favorites only. Each path shows a
     * blocking progress dialog, does the file work on a new thread, and finishes on the UI thread
     * by reloading the fragment through LoadInfoTask(true).
     */
    public void cleanData(boolean cleanAll) {
        if (cleanAll) {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
            alertDialog.setMessage(AppCore.getString(2131886449));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(2131886468), (dialog, which) -> {
                ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppCore.getString(2131886467), false, false);
                new Thread(() -> {
                    try {
                        File dowloadDir = new File(AppCore.downloadDir);
                        if (dowloadDir.exists()) {
                            FileUtils.cleanDirectory(dowloadDir);
                        }
                        File cacheDir = new File(AppCore.cacheDir);
                        if (cacheDir.exists()) {
                            FileUtils.cleanDirectory(cacheDir);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // Storage is cleared and the fragment reloaded on the UI thread in
                        // finally, so this happens even when deleting a folder fails.
                        mActivity.runOnUiThread(() -> {
                            AppCore.getInstance().getStorage(mActivity).clear();
                            progressDialog.dismiss();
                            new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        });
                    }
                }).start();
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(2131886457), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        } else {
            CharSequence[] options = {AppCore.getString(2131886443),
                    AppCore.getString(2131886444),
                    AppCore.getString(2131886445)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppCore.getString(2131886442));
            builder.setItems(options, (dialog, item) -> {
                ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppCore.getString(2131886467), false, false);
                // The item index is the position in options: 0 cleans everything, 1 cleans
                // downloads and 2 clears favorites.
                switch (item) {
                    case 0: // clean files and the whole database
                        new Thread(() -> {
                            try {
                                File dowloadDir = new File(AppCore.downloadDir);
                                if (dowloadDir.exists()) {
                                    FileUtils.cleanDirectory(dowloadDir);
                                }
                                File cacheDir = new File(AppCore.cacheDir);
                                if (cacheDir.exists()) {
                                    FileUtils.cleanDirectory(cacheDir);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppCore.getInstance().getStorage(mActivity).clear();
                                    // Unlike the clean-all path, each choice here marks the data
                                    // as changed.
                                    AppCore.getInstance().setDataChanged(getContext(), true);
                                    progressDialog.dismiss();
                                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                        break;
                    case 1: // clean download
                        new Thread(() -> {
                            try {
                                // Each downloaded manga has its download removed and its saved
                                // record reset (downloaded flag, chapter page counts, page lists,
                                // download path) before the folders are emptied, so the saved
                                // records no longer point at deleted files. Links whose record
                                // cannot be loaded are only removed.
                                ArrayList<String> downloads = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                                for (String link : downloads) {
                                    AppCore.getInstance().removeDownload(link);
                                    MangaItem manga = MangaParser.load(link);
                                    if (manga != null) {
                                        manga.downloaded = false;
                                        for (MangaItem.MangaChapter chapter : manga.chapters) {
                                            chapter.downloadedPages = 0;
                                            chapter.totalPages = 0;
                                            chapter.pages.clear();
                                        }
                                        manga.downloadPath = "";
                                        MangaParser.save(manga);
                                    }
                                }
                                File dowloadDir = new File(AppCore.downloadDir);
                                if (dowloadDir.exists()) {
                                    FileUtils.cleanDirectory(dowloadDir);
                                }
                                File cacheDir = new File(AppCore.cacheDir);
                                if (cacheDir.exists()) {
                                    FileUtils.cleanDirectory(cacheDir);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // The DOWNLOAD list is emptied even if resetting a record
                                    // threw partway.
                                    AppCore.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<String>());
                                    AppCore.getInstance().setDataChanged(getContext(), true);
                                    progressDialog.dismiss();
                                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                        break;
                    case 2: // clean favorites
                        new Thread(() -> {
                            mActivity.runOnUiThread(() -> {
                                AppCore.getInstance().getStorage(mActivity).putList("FAVORITES", new ArrayList<String>());
                                AppCore.getInstance().setDataChanged(getContext(), true);
                                progressDialog.dismiss();
                                new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                        }).start();
                        break;
                    default:
                        progressDialog.dismiss();
                        dialog.dismiss();
                }
            });
            builder.setNegativeButton(AppCore.getString(2131886439), (dialog, id) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * Request code matched in onActivityResult to route the sign-in result to handleSignInResult.
     */
    private static final int RC_SIGN_IN = 1;

    private void signIn() {
        safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(
                this, AppCore.getInstance().getSignInClient().getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Once the revoke call completes, successful or not, the panel switches back to signed out.
     */
    private void revokeAccess() {
        try {
            AppCore.getInstance().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only asks for confirmation; the real sign-out happens in SyncTask(true) after local state is
     * uploaded.
     */
    private void signOut() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppCore.getString(2131886448));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(2131886468), (dialog, which) -> {
            dialog.dismiss();
            new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(2131886457),
                (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On success the Email and EmailName are stored, a purchase check may mark row 16 with the
     * check mark, the user is asked how to sync, and the signed-in panel is shown. On failure the
     * signed-out panel stays and a toast is shown.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(account -> {
                    ((TextView) rootView.findViewById(2131428507)).setText(account.getDisplayName());
                    SharedPreferences prefs = mActivity.getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Email", account.getEmail());
                    editor.putString("EmailName", account.getDisplayName());
                    editor.apply();
                    AppCore.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            mItems.get(16).value = "✔";
                            mSettingAdapter.notifyDataSetChanged();
                        }
                    });
                    msgDataInfo();
                    updateUI(true);
                    AppCore.getInstance().onSignedIn(account);
                })
                .addOnFailureListener(e -> {
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG)
                            .show();
                });
    }

    /**
     * The view wired to signIn is shown only when signed out; the other two views are shown only
     * when signed in.
     */
    private void updateUI(boolean loggedIn) {
        if (loggedIn) {
            rootView.findViewById(2131428432).setVisibility(View.GONE);
            rootView.findViewById(2131428509).setVisibility(View.VISIBLE);
            rootView.findViewById(2131428433).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(2131428432).setVisibility(View.VISIBLE);
            rootView.findViewById(2131428509).setVisibility(View.GONE);
            rootView.findViewById(2131428433).setVisibility(View.GONE);
        }
    }

    /**
     * Both buttons clear the data-changed flag and start a sync. The positive button passes false
     * (wipe and restore from the backup), the negative passes true (sync and then upload).
     */
    private void msgDataInfo() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppCore.getString(2131886447));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(2131886461), (dialog, which) -> {
            dialog.dismiss();
            AppCore.getInstance().setDataChanged(mActivity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(2131886455), (dialog, which) -> {
            dialog.dismiss();
            AppCore.getInstance().setDataChanged(mActivity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });
        alertDialog.show();
    }

    /**
     * Logs the call and starts the intent for a result, doing nothing when the intent is null.
     */
    public static void safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) return;
        fragment.startActivityForResult(intent, requestCode);
    }
}
