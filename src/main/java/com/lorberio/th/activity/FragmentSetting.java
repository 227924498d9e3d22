/*
 * Runs the settings screen: a RecyclerView of settings rows, account counters, Google sign-in and
 * sign-out, cloud sync and local data cleanup. A successful sign-in stores the account email in
 * the "MangaThaiInfo" preferences and opens a dialog that starts SyncTask in either merge or
 * replace mode. Signing out runs SyncTask in sign-out mode, which uploads first and clears the
 * account only after that succeeds. DataReloadTask computes storage figures off the UI thread and
 * writes them into fixed positions of mItems, which onCreateView fills in a set order. Most
 * finished operations start DataReloadTask(true), which replaces this fragment with a fresh
 * instance so every row is rebuilt.
 */
package com.lorberio.th.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.lorberio.AppCore;
import com.lorberio.AppUtils;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.module.MangaItem;
import com.lorberio.module.MangaItem.MangaChapter;
import com.lorberio.th.adapter.SettingAdap;
import com.lorberio.th.service.MangaUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;
import com.tapjoy.sdk.R;

import app.util.CloudSync3;
import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.SettingItem;
import app.util.SuccessCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment {
    /**
     * Tapping it starts a SyncTask in merge mode, so local data is kept and uploaded.
     */
    private ImageButton btnSync;
    private static final String TAG = "FragmentSetting.SignIn";
    /**
     * Host activity taken in onCreateView, or the app's current activity if the fragment has none
     * yet. The tasks and dialogs below use it for preferences, storage and UI.
     */
    Activity mActivity;
    private View rootView;
    private TextView txtDownload;
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtRecent;
    private TextView txtSyncDate;
    /**
     * Set to false while DataReloadTask is running and to true once its result has been applied to
     * the rows.
     */
    Boolean isLoaded = false;
    SettingAdap mSettingAdapter;
    /**
     * Row models for the settings list. Code elsewhere reaches rows 11 (storage size), 12 (storage
     * info) and 16 (ad removal) by position, so adding or removing a row before index 16 in
     * onCreateView moves these targets.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    RecyclerView listSetting;

    /**
     * Background sync with a 0–100 progress dialog. In normal mode the first execute argument is
     * the merge flag. In sign-out mode the argument is never read, so an empty array is passed.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        /**
         * True when the pass uploads local data before the account is cleared, false for a merge
         * or replace sync.
         */
        boolean signingOut;

        public SyncTask(boolean signingOut) {
            this.signingOut = signingOut;
        }

        @Override
        protected Boolean doInBackground(Boolean... boolArr) {
            try {
                // Keys of the downloaded manga. A stored manga whose key is missing from this list
                // has its page lists emptied below.
                ArrayList<String> list = AppCore.getInstance().getStorage(FragmentSetting.this.mActivity).getList("DOWNLOAD");
                Iterator<String> it = list.iterator();
                while (it.hasNext()) {
                    String str = it.next();
                    // Snapshot of every storage entry, read again on each pass of the outer loop.
                    HashMap<String, ?> all = (HashMap<String, ?>) AppCore.getInstance().getStorage(FragmentSetting.this.mActivity).getAll();
                    for (String next : all.keySet()) {
                        // Only entries named "MANGA-<key>" count. For example, "MANGA-abc" with no
                        // "abc" in DOWNLOAD is parsed, its chapters' pages are cleared and it is
                        // saved. If DOWNLOAD is empty the outer loop never runs, so nothing is
                        // cleared.
                        if (next.startsWith("MANGA-") && !list.contains(next.replaceFirst("MANGA-", ""))) {
                            MangaItem mangaItem = MangaParser.parse((String) all.get(next));
                            for (int i = 0; i < mangaItem.chapters.size(); i++) {
                                mangaItem.chapters.get(i).pages.clear();
                                MangaParser.save(mangaItem);
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            try {
                // The account email keys the cloud backup. It is an empty string if nobody is
                // signed in.
                String email = FragmentSetting.this.mActivity.getSharedPreferences("MangaThaiInfo", 0).getString("Email", "");
                // Sign-out uploads the current local data. onPostExecute removes the account
                // preferences only if this path returns true.
                if (this.signingOut) {
                    // The task itself is passed to the upload; reportProgress is the public method
                    // that sends a percentage to this task's dialog.
                    CloudSync3.getInstance().upload(AppCore.loadBackup("MangaThai", email), this);
                    publishProgress(new Integer[]{80});
                    // A false result from the backup upload ends the pass as a failure, so the
                    // account stays signed in.
                    if (!AppCore.uploadBackup("MangaThai", email)) {
                        return Boolean.valueOf(false);
                    }
                } else {
                    // False means the cloud copy replaces local data. The cloud data is loaded
                    // first, so a load failure leaves local storage as it was; then cache,
                    // downloads and every storage key are deleted.
                    boolean merge = boolArr[0].booleanValue();
                    HashMap backup = null;
                    if (!merge) {
                        backup = AppCore.loadBackup("MangaThai", email);
                        // A null result from the cloud load counts as a failed sync and ends the
                        // pass before anything is deleted or sent.
                        if (backup == null) {
                            return Boolean.valueOf(false);
                        }
                        // The download folder, cache folder and storage are wiped only after a
                        // backup has loaded, so a replace never leaves the device with neither
                        // copy.
                        File file = new File(AppCore.downloadDir);
                        if (file.exists()) {
                            FileUtils.cleanDirectory(file);
                        }
                        File file2 = new File(AppCore.CACHE_PATH);
                        if (file2.exists()) {
                            FileUtils.cleanDirectory(file2);
                        }
                        AppCore.getInstance().getStorage(FragmentSetting.this.mActivity).clear();
                    }
                    // The bar moves to 10% after the local phase, whichever mode is running.
                    publishProgress(new Integer[]{10});
                    if (merge) {
                        // Merge pushes the local state to the cloud with the same
                        // upload-then-backup steps as sign-out.
                        CloudSync3.getInstance().upload(AppCore.loadBackup("MangaThai", email), this);
                        publishProgress(new Integer[]{80});
                        if (!AppCore.uploadBackup("MangaThai", email)) {
                            return Boolean.valueOf(false);
                        }
                    } else {
                        // Replace hands the backup loaded above to the upload, which brings the
                        // cloud data back into the storage that was just cleared.
                        publishProgress(new Integer[]{30});
                        CloudSync3.getInstance().upload(backup, this);
                        publishProgress(new Integer[]{90});
                    }
                }
                // Reaching this line means every step in the chosen mode finished, so the bar is
                // set full and the pass returns true.
                publishProgress(new Integer[]{100});
                return Boolean.valueOf(true);
            } catch (Throwable th3) {
                th3.printStackTrace();
                return Boolean.valueOf(false);
            }
        }

        /**
         * Close-button handler for the failure dialog. It only dismisses the dialog.
         */
        private static void dismissDialog(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }

        /**
         * Public hook that puts a percentage from outside doInBackground onto the progress dialog
         * through publishProgress.
         */
        public void reportProgress(int i) {
            publishProgress(new Integer[]{Integer.valueOf(i)});
        }

        /**
         * Created in onPreExecute and dismissed on every path of onPostExecute.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            if (AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
                AppCore.getInstance().getCurrentActivity().stopService(new Intent(FragmentSetting.this.mActivity, MangaUpdateService.class));
            }
            this.progressDialog = new ProgressDialog(FragmentSetting.this.mActivity);
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMax(100);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(AppCore.getString(2131886467));
            // Style 1 is the horizontal bar; with max 100, the values published in doInBackground
            // read as percentages.
            this.progressDialog.setProgressStyle(1);
            this.progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... numArr) {
            this.progressDialog.setProgress(numArr[0].intValue());
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            if (bool.booleanValue()) {
                SharedPreferences sharedPreferences = FragmentSetting.this.mActivity.getSharedPreferences("MangaThaiInfo", 0);
                SharedPreferences.Editor edit = sharedPreferences.edit();
                // Clears the stored account and the ad-removal state, puts row 16 back to the
                // cached price (default "$9.99"), then offers the local wipe through
                // cleanData(true).
                if (this.signingOut) {
                    try {
                        edit.remove("Email");
                        edit.remove("EmailName");
                        edit.apply();
                        AppCore.getInstance().getStorage().putBoolean("removeads", false);
                        RecyclerHelper.adsRemoved = false;
                        FragmentSetting.this.mItems.get(16).value = sharedPreferences.getString("removeads", "$9.99");
                        FragmentSetting.this.cleanData(true);
                        FragmentSetting.this.updateUI(false);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    } finally {
                        try {
                            this.progressDialog.dismiss();
                            FragmentSetting.this.revokeAccess();
                            AppCore.getInstance().getSignInClient().signOut();
                        } catch (Throwable th2) {
                            th2.printStackTrace();
                        }
                    }
                } else {
                    // After a sync the update service is started again with the current FAVORITES
                    // and FOLLOW lists, if it is not already running.
                    this.progressDialog.dismiss();
                    if (!AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
                        try {
                            Intent intent = new Intent(FragmentSetting.this.getActivity(), MangaUpdateService.class);
                            intent.putStringArrayListExtra("FAVORITES", AppCore.getInstance().getStorage(FragmentSetting.this.getActivity()).getList("FAVORITES"));
                            intent.putStringArrayListExtra("FOLLOW", AppCore.getInstance().getStorage(FragmentSetting.this.getActivity()).getList("FOLLOW"));
                            FragmentSetting.this.mActivity.startService(intent);
                        } catch (Throwable th3) {
                            th3.printStackTrace();
                        }
                    }
                    // The fragment is rebuilt so counters and rows show the synced data.
                    new DataReloadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
                // Either successful mode leaves local and cloud data matching, so the data-changed
                // flag is reset.
                AppCore.getInstance().setDataChanged(FragmentSetting.this.getContext(), false);
                return;
            }
            this.progressDialog.dismiss();
            AlertDialog create = new AlertDialog.Builder(FragmentSetting.this.mActivity).create();
            create.setTitle("Sync Failed");
            create.setMessage("Can't synchronize data. Please check your connection and try again!");
            create.setButton(-2, (CharSequence) "Close", (dialogInterface, i) -> dismissDialog(dialogInterface, i));
            create.show();
        }
    }

    /**
     * Computes the app folder size and the storage status in the background, refreshes the
     * counters on the UI thread, then applies the results to rows 11 and 12.
     */
    private class DataReloadTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;
        /**
         * True swaps in a new FragmentSetting when done; false only refreshes the current adapter.
         */
        boolean replaceFragment;

        public DataReloadTask(boolean replaceFragment) {
            this.replaceFragment = replaceFragment;
        }

        @Override
        protected String[] doInBackground(Void... voidArr) {
            // Index 0 holds the readable folder size and index 1 the storage status. If an
            // exception is thrown before they are set, they stay null.
            String[] strArr = new String[2];
            long emptySize = 0L;
            try {
                String basePath = AppCore.getStoragePath(FragmentSetting.this.mActivity, false);
                String str = AppCore.getInstance().getFilePath(basePath, AppCore.getString(io.presage.R.string.app_name));
                File file = new File(str);
                // The size is the app-named folder under the storage path, formatted by
                // byteCountToDisplaySize; for example, 1536 bytes becomes "1 KB" because the
                // division rounds down. A missing folder counts as 0 bytes.
                strArr[0] = FileUtils.byteCountToDisplaySize(file.exists() ? FileUtils.sizeOfDirectory(file) : emptySize);
                String status = AppCore.getInstance().getStorageInfo(basePath);
                // A null status from getStorageInfo is shown as "Not Available!".
                strArr[1] = status == null ? "Not Available!" : status;
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return strArr;
        }

        @Override
        protected void onPreExecute() {
            FragmentSetting.this.isLoaded = false;
            // The four counters and the sync date are only filled in when an email is stored, that
            // is, when someone is signed in.
            if (!FragmentSetting.this.mActivity.getSharedPreferences("MangaThaiInfo", 0).getString("Email", "").isEmpty()) {
                try {
                    FragmentSetting.this.txtFavorites.setText(String.valueOf(AppCore.getInstance().getStorage(FragmentSetting.this.mActivity).getList("FAVORITES").size()));
                    FragmentSetting.this.txtFollow.setText(String.valueOf(AppCore.getInstance().getStorage(FragmentSetting.this.mActivity).getList("FOLLOW").size()));
                    FragmentSetting.this.txtDownload.setText(String.valueOf(AppCore.getInstance().getStorage(FragmentSetting.this.mActivity).getList("DOWNLOAD").size()));
                    FragmentSetting.this.txtRecent.setText(String.valueOf(AppCore.getInstance().getStorage(FragmentSetting.this.mActivity).getList("RECENT").size()));
                    FragmentSetting.this.txtSyncDate.setText(AppCore.getString(2131886567) + ": " + AppCore.getInstance().getLastSyncDate(FragmentSetting.this.mActivity));
                    // Unit 2 is scaled pixels, so the date text follows the user's font size
                    // setting.
                    FragmentSetting.this.txtSyncDate.setTextSize(2, 10.0f);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            this.progressDialog = new ProgressDialog(FragmentSetting.this.mActivity);
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMessage(AppCore.getString(2131886462));
            // Style 0 is the spinner, since this task reports no percentage.
            this.progressDialog.setProgressStyle(0);
            this.progressDialog.show();
        }

        @Override
        protected void onPostExecute(String[] strArr) {
            try {
                FragmentSetting.this.isLoaded = true;
                FragmentSetting.this.mItems.get(11).value = strArr[0];
                FragmentSetting.this.mItems.get(12).summary = strArr[1];
                this.progressDialog.dismiss();
                // A replace installs a brand-new fragment whose onCreateView rebuilds mItems. The
                // return skips notifying the old adapter.
                if (this.replaceFragment) {
                    FragmentTransaction beginTransaction = FragmentSetting.this.getActivity().getSupportFragmentManager().beginTransaction();
                    beginTransaction.replace(com.smaato.sdk.nativead.R.id.container, FragmentSetting.newInstance());
                    beginTransaction.commit();
                    return;
                }
                FragmentSetting.this.mSettingAdapter.notifyDataSetChanged();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    /**
     * Tells the host which menu section is showing. The cast requires the host to be Main.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(2131624080, viewGroup, false);
        this.rootView = inflate;
        this.mActivity = getActivity();
        // getActivity can be null here, so the app's current activity is used as a fallback.
        if (this.mActivity == null) {
            this.mActivity = AppCore.getInstance().getCurrentActivity();
        }
        this.rootView.findViewById(2131428432).setOnClickListener(view -> signIn());
        this.rootView.findViewById(2131428434).setOnClickListener(view -> signOut());
        this.txtFavorites = (TextView) this.rootView.findViewById(2131428892);
        this.txtFollow = (TextView) this.rootView.findViewById(2131428893);
        this.txtDownload = (TextView) this.rootView.findViewById(2131428891);
        this.txtRecent = (TextView) this.rootView.findViewById(2131428900);
        this.txtSyncDate = (TextView) this.rootView.findViewById(2131428902);
        this.btnSync = (ImageButton) this.rootView.findViewById(2131427591);
        this.btnSync.setOnClickListener(view -> {
            YoYo.with(Techniques.Wave).duration(500L).playOn(view);
            // The button runs a merge sync.
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{Boolean.valueOf(true)});
        });
        SharedPreferences sharedPreferences = this.mActivity.getSharedPreferences("MangaThaiInfo", 0);
        // Last cached price for the ad-removal product, or "$9.99" if nothing has been cached.
        String string = sharedPreferences.getString("removeads", "$9.99");
        // Loads the app config on first use, if no earlier screen has loaded it.
        if (AppCore.appConfig == null) {
            AppCore.appConfig = AppUtils.loadConfig(this.mActivity);
        }
        // While ads are still shown and billing details are available, the "removeads" product
        // price replaces the cached one and is saved, so later screens and the sign-out reset use
        // it.
        if (!RecyclerHelper.adsRemoved && AppCore.getInstance().skuDetailsList != null) {
            for (SkuDetails skuDetails : AppCore.getInstance().skuDetailsList) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putString("removeads", price);
                    edit.apply();
                    string = price;
                }
            }
        }
        this.listSetting = (RecyclerView) this.rootView.findViewById(2131428007);
        // The stored source name is upper-cased and followed by two spaces for display in row 1.
        StringBuilder builder = new StringBuilder().append(this.mActivity.getSharedPreferences("RootInfo", 0).getString("MANGA-SOURCE", "").toUpperCase());
        String source = builder.append("  ").toString();
        // Row order sets the indexes used elsewhere: 11 is the storage size, 12 the storage info,
        // 14 the blocked count and 16 ad removal.
        this.mItems.add(new SettingItem(2131231097, "Anime World – Best Anime App", ""));
        this.mItems.add(new SettingItem(R.drawable.ic_launcher, AppCore.getString(2131886557), source));
        // The empty rows (icon 0, no text) at indexes 2, 10, 15 and after the help group count
        // toward those indexes like any other row.
        this.mItems.add(new SettingItem(0, "", ""));
        this.mItems.add(new SettingItem(2131231158, AppCore.getString(2131886560), ""));
        this.mItems.add(new SettingItem(2131231117, AppCore.getString(2131886564), ""));
        this.mItems.add(new SettingItem(2131231181, AppCore.getString(2131886568), ""));
        this.mItems.add(new SettingItem(2131231096, AppCore.getString(2131886548), ""));
        this.mItems.add(new SettingItem(2131231155, AppCore.getString(2131886559), ""));
        this.mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppCore.getString(2131886569), ""));
        this.mItems.add(new SettingItem(2131231159, AppCore.getString(2131886561), ""));
        this.mItems.add(new SettingItem(0, "", ""));
        // "...KB" stays until DataReloadTask writes the real size into this row.
        this.mItems.add(new SettingItem(2131231116, AppCore.getString(2131886551), "...KB"));
        this.mItems.add(new SettingItem(2131231177, AppCore.getString(2131886566), ""));
        this.mItems.add(new SettingItem(2131231100, AppCore.getString(2131886552), ""));
        // Shows how many entries the BLOCK list holds.
        this.mItems.add(new SettingItem(2131231104, AppCore.getString(2131886549), "" + AppCore.getInstance().getStorage(this.mActivity).getList("BLOCK").size()));
        this.mItems.add(new SettingItem(0, "", ""));
        // Row 16 shows a check mark once ads are removed, otherwise the price found above.
        if (RecyclerHelper.adsRemoved) {
            this.mItems.add(new SettingItem(2131231095, AppCore.getString(2131886547), "✔"));
        } else {
            this.mItems.add(new SettingItem(2131231095, AppCore.getString(2131886547), string));
        }
        this.mItems.add(new SettingItem(2131231115, AppCore.getString(2131886550), ""));
        // This optional row comes after index 16, so adding it or not leaves the fixed indexes as
        // they are.
        if (!AppCore.isOfficialPackage(this.mActivity.getPackageName())) {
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
        // The adapter gets this fragment as well as the activity, row layout and row list.
        SettingAdap settingAdap = this.mSettingAdapter = new SettingAdap(this, this.mActivity, 2131624038, this.mItems);
        this.listSetting.setAdapter(settingAdap);
        this.listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        this.listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        this.listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // The first load fills rows 11 and 12 in place without replacing the fragment.
        new DataReloadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (RecyclerHelper.adsRemoved && !this.mItems.get(16).value.equalsIgnoreCase("✔")) {
            this.mItems.get(16).value = "✔";
            this.mSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPreferences = this.mActivity.getSharedPreferences("MangaThaiInfo", 0);
        if (sharedPreferences.getString("Email", "").isEmpty()) {
            updateUI(false);
            return;
        }
        ((TextView) this.rootView.findViewById(2131428507)).setText(sharedPreferences.getString("Email", ""));
        updateUI(true);
    }

    private void signIn() {
        // Request code 1 is the code onActivityResult checks for the sign-in result.
        safedkStartActivityForResult(this, AppCore.getInstance().getSignInClient().getSignInIntent(), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            try {
                handleSignInResult(intent);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    private void handleSignInResult(Intent intent) {
        // On success the account is saved to preferences and checked for a purchase, and the user
        // is asked how to sync. On failure the signed-out UI is shown with a toast.
        GoogleSignIn.getSignedInAccountFromIntent(intent).addOnSuccessListener(account -> {
            new StringBuilder().append("Signed in as ").append(account.getEmail());
            ((TextView) this.rootView.findViewById(2131428507)).setText(account.getDisplayName());
            SharedPreferences.Editor edit = this.mActivity.getSharedPreferences("MangaThaiInfo", 0).edit();
            edit.putString("Email", account.getEmail());
            edit.putString("EmailName", account.getDisplayName());
            edit.apply();
            // If the account has a purchase, row 16 is set to the check mark and the list is
            // refreshed.
            AppCore.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {
                @Override
                public void onSuccess() {
                    FragmentSetting.this.mItems.get(16).value = "✔";
                    FragmentSetting.this.mSettingAdapter.notifyDataSetChanged();
                }
            });
            // The choice between merge and replace is offered right after sign-in, before the
            // signed-in views are shown.
            msgDataInfo();
            updateUI(true);
            AppCore.getInstance().onSignedIn(account);
        }).addOnFailureListener(exception -> {
            updateUI(false);
            Toast.makeText(this.mActivity, "Failed to sign in. Please try again!", 1).show();
        });
    }

    /**
     * The positive button runs a replace sync (false) and the negative button a merge sync (true).
     * Both clear the data-changed flag before the task starts.
     */
    private void msgDataInfo() {
        AlertDialog create = new AlertDialog.Builder(this.mActivity).create();
        create.setMessage(AppCore.getString(2131886447));
        create.setButton(-1, AppCore.getString(2131886461), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            AppCore.getInstance().setDataChanged(this.mActivity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{Boolean.valueOf(false)});
        });
        create.setButton(-2, AppCore.getString(2131886455), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            AppCore.getInstance().setDataChanged(this.mActivity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{Boolean.valueOf(true)});
        });
        create.show();
    }

    private void revokeAccess() {
        // Whatever the revoke result, its completion switches the screen to the signed-out views.
        try {
            AppCore.getInstance().getSignInClient().revokeAccess().addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Asks for confirmation first. Only the positive button starts the sign-out sync, so
     * cancelling changes nothing.
     */
    private void signOut() {
        AlertDialog create = new AlertDialog.Builder(this.mActivity).create();
        create.setMessage(AppCore.getString(2131886448));
        create.setButton(-1, AppCore.getString(2131886468), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
        });
        create.setButton(-2, AppCore.getString(2131886457), (dialogInterface, i) -> dialogInterface.dismiss());
        create.show();
    }

    private void updateUI(boolean signedIn) {
        // Visibility 8 is GONE and 0 is VISIBLE. Signed in hides the sign-in button and shows the
        // two account views; signed out does the reverse.
        if (signedIn) {
            this.rootView.findViewById(2131428432).setVisibility(8);
            this.rootView.findViewById(2131428509).setVisibility(0);
            this.rootView.findViewById(2131428433).setVisibility(0);
            return;
        }
        this.rootView.findViewById(2131428432).setVisibility(0);
        this.rootView.findViewById(2131428509).setVisibility(8);
        this.rootView.findViewById(2131428433).setVisibility(8);
    }

    /**
     * With true, which the sign-out path uses, it offers a confirmed wipe of files and storage.
     * With false it shows a three-item chooser of cleanup actions. Each action ends by rebuilding
     * the fragment through DataReloadTask(true).
     */
    public void cleanData(final boolean isSignOut) {
        if (isSignOut) {
            AlertDialog create = new AlertDialog.Builder(this.mActivity).create();
            create.setMessage(AppCore.getString(2131886449));
            create.setButton(-1, AppCore.getString(2131886468), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The progress dialog cannot be cancelled, so the user waits until the wipe
                    // finishes.
                    final ProgressDialog show = ProgressDialog.show(FragmentSetting.this.mActivity, null, AppCore.getString(2131886467), false, false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Deleting files runs on a worker thread. Clearing storage runs on the
                            // UI thread in finally, so it happens even if deletion fails.
                            try {
                                File file = new File(AppCore.downloadDir);
                                if (file.exists()) {
                                    FileUtils.cleanDirectory(file);
                                }
                                file = new File(AppCore.CACHE_PATH);
                                if (file.exists()) {
                                    FileUtils.cleanDirectory(file);
                                }
                            } catch (Throwable th) {
                                th.printStackTrace();
                            } finally {
                                FragmentSetting.this.mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppCore.getInstance().getStorage(FragmentSetting.this.mActivity).clear();
                                        show.dismiss();
                                        new DataReloadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            });
            create.setButton(-2, AppCore.getString(2131886457), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            create.show();
            return;
        }
        // Item positions 0, 1 and 2 map to the cases of the switch below.
        CharSequence[] charSequenceArr = new CharSequence[]{AppCore.getString(2131886443), AppCore.getString(2131886444), AppCore.getString(2131886445)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
        builder.setTitle(AppCore.getString(2131886442));
        builder.setItems(charSequenceArr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, final int i) {
                final ProgressDialog show = ProgressDialog.show(FragmentSetting.this.mActivity, null, AppCore.getString(2131886467), false, false);
                switch (i) {
                    // Wipes files, cache and all storage, and marks the data as changed so it
                    // still differs from the cloud copy.
                    case 0:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    File file = new File(AppCore.downloadDir);
                                    if (file.exists()) {
                                        FileUtils.cleanDirectory(file);
                                    }
                                    file = new File(AppCore.CACHE_PATH);
                                    if (file.exists()) {
                                        FileUtils.cleanDirectory(file);
                                    }
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                } finally {
                                    FragmentSetting.this.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppCore.getInstance().getStorage(FragmentSetting.this.mActivity).clear();
                                            AppCore.getInstance().setDataChanged(FragmentSetting.this.getContext(), true);
                                            show.dismiss();
                                            new DataReloadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                        }
                                    });
                                }
                            }
                        }).start();
                        return;
                    case 1:
                        // Resets every downloaded manga, then empties the download and cache
                        // folders. The DOWNLOAD list is emptied afterwards on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Each downloaded manga gets its flag cleared and its page
                                    // counts and image lists reset before the files are removed.
                                    // Entries with no stored manga only get the flag
                                    // cleared.
                                    Iterator<String> it = AppCore.getInstance().getStorage(FragmentSetting.this.mActivity).getList("DOWNLOAD").iterator();
                                    while (it.hasNext()) {
                                        String key = it.next();
                                        AppCore.getInstance().removeDownload(key);
                                        MangaItem manga = MangaParser.load(key);
                                        if (manga != null) {
                                            manga.downloaded = false;
                                            Iterator<MangaChapter> it2 = manga.chapters.iterator();
                                            while (it2.hasNext()) {
                                                MangaChapter mangaChapter = it2.next();
                                                mangaChapter.downloadedPages = 0;
                                                mangaChapter.totalPages = 0;
                                                mangaChapter.pages.clear();
                                            }
                                            manga.lastUpdate = "";
                                            MangaParser.save(manga);
                                        }
                                    }
                                    File file = new File(AppCore.downloadDir);
                                    if (file.exists()) {
                                        FileUtils.cleanDirectory(file);
                                    }
                                    file = new File(AppCore.CACHE_PATH);
                                    if (file.exists()) {
                                        FileUtils.cleanDirectory(file);
                                    }
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                } finally {
                                    FragmentSetting.this.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The list is emptied in finally, so a failure
                                            // part-way through still leaves DOWNLOAD empty.
                                            AppCore.getInstance().getStorage(FragmentSetting.this.mActivity).putList("DOWNLOAD", new ArrayList<>());
                                            AppCore.getInstance().setDataChanged(FragmentSetting.this.getContext(), true);
                                            show.dismiss();
                                            new DataReloadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                        }
                                    });
                                }
                            }
                        }).start();
                        return;
                    case 2:
                        // There are no files to delete here; the thread only passes the work back
                        // to the UI thread, which empties FAVORITES.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FragmentSetting.this.mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppCore.getInstance().getStorage(FragmentSetting.this.mActivity).putList("FAVORITES", new ArrayList<>());
                                        AppCore.getInstance().setDataChanged(FragmentSetting.this.getContext(), true);
                                        show.dismiss();
                                        new DataReloadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                    }
                                });
                            }
                        }).start();
                        return;
                    // The chooser has three items, so other positions only close both dialogs.
                    default:
                        show.dismiss();
                        dialogInterface.dismiss();
                        return;
                }
            }
        });
        builder.setNegativeButton(AppCore.getString(2131886439), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Reloads the storage rows in place without rebuilding the fragment.
     */
    public void refreshData() {
        new DataReloadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Passes the ad-removal purchase on to the app core with the host activity.
     */
    public void removeAds() {
        AppCore.getInstance().purchaseRemoveAds(this.mActivity);
    }

    /**
     * Logs a fixed marker string, then starts the activity for a result; a null intent returns
     * without starting anything.
     */
    public static void safedkStartActivityForResult(Fragment fragment, Intent intent, int i) {
        String str = "SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V";
        Logger.d(str);
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, i);
    }
}
