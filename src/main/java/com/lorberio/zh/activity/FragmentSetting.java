/*
 * Builds the settings screen: a fixed list of setting rows shown through SettingAdap, plus an
 * account panel for Google sign-in and cloud sync. onCreateView fills mItems in a set order, and
 * later code writes into rows by position: 11 for storage size, 12 for the server summary and 16
 * for the remove-ads price. LoadInfoTask measures the storage folder in the background and
 * refreshes those rows. SyncTask stops the update service and runs CloudSync5, then either signs
 * out and wipes local data or restarts the service and reloads. Sign-in state is the "Email" entry
 * in the "MangaChineseInfo" preferences, which onStart and LoadInfoTask read to decide what the
 * account panel shows.
 */
package com.lorberio.zh.activity;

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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.AppCore;
import com.lorberio.AppUtils;
import com.lorberio.module.MangaItem;
import com.lorberio.zh.adapter.SettingAdap;
import com.lorberio.zh.service.MangaUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;
import com.tapjoy.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.util.CloudSync5;
import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.SettingItem;
import app.util.SuccessCallback;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment{
    /**
     * Host activity used for preferences, dialogs and storage. It is set in onCreateView and falls
     * back to AppCore's current activity when the fragment has none yet.
     */
    Activity mActivity;

    /**
     * Set to false when LoadInfoTask starts and to true when it finishes.
     */
    Boolean isLoaded = false;
    /**
     * Rows backing mSettingAdapter. Code in this class addresses entries 11, 12 and 16 by index,
     * so adding or removing a row before index 17 shifts what those writes hit.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    RecyclerView listSetting;

    private View rootView;
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    SettingAdap mSettingAdapter;
    private ImageButton btnSync;

    private static final String TAG = "FragmentSetting.SignIn";

    public static FragmentSetting newInstance() {
        FragmentSetting fragment = new FragmentSetting();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // Requires the host to be Main, since any other activity fails this cast with a
        // ClassCastException. It passes section number 6 to the host's onSectionAttached.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    /**
     * Starts the activity on the given fragment, so the result comes back to that fragment's
     * onActivityResult. The call is logged first, and a null intent then returns without starting
     * anything.
     */
    public static void startFragmentActivityForResult(Fragment target, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null)
            return;
        target.startActivityForResult(intent, requestCode);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     * newInstance just wraps it.
     */
    public FragmentSetting() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        // getActivity can be null here, so AppCore's current activity is used instead for every
        // later preference, dialog and storage call.
        mActivity = (getActivity() == null ? AppCore.getInstance().getCurrentActivity() : getActivity());

        rootView.findViewById(R.id.btn_sign_in).setOnClickListener(view -> signIn());
        rootView.findViewById(R.id.btn_sign_out).setOnClickListener(view -> signOut());
        // The sign-out panel is always made visible. Whether the account and sync layouts show is
        // decided later by updateUI, called from onStart.
        rootView.findViewById(R.id.sign_out_panel).setVisibility(View.VISIBLE);

        txtFavorites = (TextView) rootView.findViewById(R.id.txt_tab_favorites);
        txtFollow = (TextView) rootView.findViewById(R.id.txt_tab_follow);
        txtDownload = (TextView) rootView.findViewById(R.id.txt_tab_download);
        txtRecent = (TextView) rootView.findViewById(R.id.txt_tab_recent);
        txtSyncDate = (TextView) rootView.findViewById(R.id.txt_sync_date);
        btnSync = (ImageButton) rootView.findViewById(R.id.btn_sync);
        btnSync.setOnClickListener(view -> {
            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(view);
            // The Wave animation only decorates the tap. The argument true selects SyncTask's path
            // that syncs from the loaded backup and then uploads, without clearing local data.
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });

        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
        // Price shown on the remove-ads row. It starts from the last cached price, or "$9.99" if
        // none has been cached yet.
        String removeads = sharedPreferences.getString("removeads", "$9.99");
        if (AppCore.appConfig == null) {
            AppCore.appConfig = AppUtils.loadConfig(mActivity);
        }

        // When billing details are loaded and ads are still on, the live price of the "removeads"
        // SKU replaces the cached one and is stored again. Later screens then show it before
        // billing loads.
        if (!RecyclerHelper.adsRemoved && AppCore.getInstance().skuDetailsList != null) {
            for (SkuDetails skuDetails : AppCore.getInstance().skuDetailsList) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();

                if(sku.equals("removeads")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                    removeads = price;
                }
            }
        }

        listSetting = (RecyclerView) rootView.findViewById(R.id.list_setting);

        SharedPreferences rootInf = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // Example: a stored source "abc" becomes "ABC  " with two trailing spaces. With no stored
        // source, the value is just the two spaces.
        String mainSource = rootInf.getString("MANGA-SOURCE","").toUpperCase() + "  ";

        // Row positions: 0 header, 1 main source, 2 separator, 3 to 9 links and tools, 10
        // separator, 11 used memory, 12 my reading, 13 CDN server, 14 block count, 15 separator,
        // 16 remove ads. Separators are rows with icon 0 and empty text.
        mItems.add(new SettingItem(R.drawable.manhua, "Anime World \u2013 Best Anime App", ""));
        mItems.add(new SettingItem(R.drawable.ic_launcher, AppCore.getString(R.string.txt_main_source), mainSource));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.icon_twitter, AppCore.getString(R.string.txt_twitter), ""));
        mItems.add(new SettingItem(R.drawable.icon_world_url, AppCore.getString(R.string.txt_our_site), ""));
        mItems.add(new SettingItem(R.drawable.icon_more, AppCore.getString(R.string.txt_more_app), ""));
        mItems.add(new SettingItem(R.drawable.icon_manage, AppCore.getString(R.string.txt_manage_reading), ""));
        mItems.add(new SettingItem(R.drawable.icon_connect, AppCore.getString(R.string.txt_my_devices), ""));
        mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppCore.getString(R.string.txt_manage_sync), ""));
        mItems.add(new SettingItem(R.drawable.ic_clear, AppCore.getString(R.string.txt_clean_data), ""));
        mItems.add(new SettingItem(0, "", ""));
        // The "...KB" placeholder is replaced with the measured folder size when LoadInfoTask
        // finishes.
        mItems.add(new SettingItem(R.drawable.icon_disk, AppCore.getString(R.string.txt_used_memory), "...KB"));
        mItems.add(new SettingItem(R.drawable.icon_monitor, AppCore.getString(R.string.txt_my_reading), ""));
        mItems.add(new SettingItem(R.drawable.icon_language, AppCore.getString(R.string.txt_cdn_sever), ""));
        // The size of the BLOCK list is read once here. It only changes when the fragment is built
        // again.
        mItems.add(new SettingItem(R.drawable.icon_block, AppCore.getString(R.string.txt_num_block), "" + AppCore.getInstance().getStorage(mActivity).getList("BLOCK").size()));
        mItems.add(new SettingItem(0, "", ""));

        // Row 16 shows a check mark when ads are already removed and the price otherwise. Sign-in,
        // sign-out and onResume later rewrite its value.
        if (RecyclerHelper.adsRemoved) {
            mItems.add(new SettingItem(R.drawable.icon_money_dollar, AppCore.getString(R.string.txt_remove_adv), "\u2714"));
        } else {
            //RemoveAds
            mItems.add(new SettingItem(R.drawable.icon_money_dollar, AppCore.getString(R.string.txt_remove_adv), removeads));
        }
        mItems.add(new SettingItem(R.drawable.icon_cart, AppCore.getString(R.string.txt_more_donate), ""));

        // This optional row comes after index 16, so it does not shift the rows addressed by
        // index.
        if (!AppCore.isOfficialPackage(mActivity.getPackageName()))
            mItems.add(new SettingItem(R.drawable.icon_volume, AppCore.getString(R.string.txt_mute_sound), ""));

        mItems.add(new SettingItem(R.drawable.icon_cc, AppCore.getString(R.string.txt_set_female), ""));
        mItems.add(new SettingItem(R.drawable.icon_document, AppCore.getString(R.string.txt_release_note), ""));
        mItems.add(new SettingItem(R.drawable.icon_help, AppCore.getString(R.string.txt_help), ""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.icon_facebook_sq, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.icon_mail, AppCore.getString(R.string.txt_contact_us), ""));
        mItems.add(new SettingItem(R.drawable.icon_translate, AppCore.getString(R.string.txt_change_translate), ""));
        mItems.add(new SettingItem(R.drawable.icon_info, AppCore.getString(R.string.txt_version), "4.10.2"));
        // The adapter gets the fragment and the shared mItems list. Values written into mItems
        // appear once notifyDataSetChanged is called.
        mSettingAdapter = new SettingAdap(this, mActivity, R.layout.item_setting_list, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Fills the size and server rows asynchronously. With false, the task refreshes this
        // fragment in place instead of replacing it.
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    /**
     * Reads the storage folder size and server info off the UI thread and writes them into rows 11
     * and 12. Built with true, it then replaces the whole fragment with a new instance, so every
     * row is rebuilt, including the counts read in onCreateView.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;
        boolean refresh = false;

        public LoadInfoTask(boolean refreshAfterDone) {
            refresh = refreshAfterDone;
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            // Both slots stay null if anything below throws, and onPostExecute then writes those
            // nulls into the rows.
            String infos[] = new String[2];
            try {
                String subFolder = AppCore.getStoragePath(mActivity, false);
                String usedSize = AppCore.getInstance().getFilePath(subFolder, AppCore.getString(io.presage.R.string.app_name));

                final File folder = new File(usedSize);
                long size = 0;
                // A missing folder counts as zero bytes rather than an error.
                if (folder.exists()) {
                    size = FileUtils.sizeOfDirectory(folder);
                }
                // Commons IO rounds down to whole units. For example, 1,572,864 bytes becomes "1
                // MB", and 0 becomes "0 bytes".
                usedSize = FileUtils.byteCountToDisplaySize(size);
                infos[0] = usedSize;

                String serverName = AppCore.getInstance().getStorageInfo(subFolder);
                // Null server info is shown as "Not Available!".
                infos[1] = serverName == null ? "Not Available!" : serverName;
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return infos;
        }

        @Override
        protected void onPostExecute(String infos[]) {
            try {
                isLoaded = true;
                // Index 11 is the used-memory row. Index 12 is the my-reading row, whose summary
                // takes the server info.
                mItems.get(11).value = infos[0];
                mItems.get(12).summary = infos[1];
                // The dialog always exists here, because AsyncTask runs onPreExecute, which
                // creates it, before this method.
                progressDialog.dismiss();
                // With refresh set, the fragment is replaced, and the return skips
                // notifyDataSetChanged on the old adapter.
                if (refresh) {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(com.smaato.sdk.nativead.R.id.container, FragmentSetting.newInstance());
                    fragmentTransaction.commit();
                    return;
                }
                mSettingAdapter.notifyDataSetChanged();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            isLoaded = false;
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
            // The counters and sync date are filled only when a saved Email exists. Otherwise the
            // layout's default texts stay.
            if (!sharedPreferences.getString("Email", "").isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("RECENT").size()));
                    txtSyncDate.setText(AppCore.getString(R.string.txt_last_sync) + ": " + AppCore.getInstance().getLastSyncDate(mActivity));
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            // A spinner dialog covers the screen until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppCore.getString(R.string.txt_loading_info));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    private void signIn() {
        Intent signInIntent = AppCore.getInstance().getSignInClient().getSignInIntent();
        // Request code 1 is the one onActivityResult matches to send the result to
        // handleSignInResult.
        startFragmentActivityForResult(this, signInIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is ignored. Errors from handling the sign-in result are only
        // logged.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * On success it shows the display name and saves Email and EmailName for onStart and the
     * tasks. It then checks for a purchase tied to that email and asks how to sync. On failure it
     * hides the account panels and shows a toast.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    TextView textAcc = (TextView) rootView.findViewById(R.id.txt_name_account);
                    textAcc.setText(googleAccount.getDisplayName());

                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("Email", googleAccount.getEmail());
                    editor.putString("EmailName", googleAccount.getDisplayName());
                    editor.apply();

                    AppCore.getInstance().checkPurchase(googleAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            // Row 16 is the remove-ads row. A confirmed purchase replaces its
                            // price with a check mark.
                            mItems.get(16).value = "\u2714";
                            mSettingAdapter.notifyDataSetChanged();
                        }
                    });

                    //Check Data Sync here!!!!
                    msgDataInfo();
                    // Shows the account and sync layouts right away, without waiting for the sync
                    // dialog to be answered.
                    updateUI(true);
                    AppCore.getInstance().onSignedIn(googleAccount);
                })
                .addOnFailureListener(exception -> {
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Both buttons clear the data-changed flag first. The positive button passes false, so
     * SyncTask loads the backup, wipes local downloads, cache and storage, and applies that
     * backup. The negative button passes true, so SyncTask syncs from the backup and uploads,
     * keeping local data.
     */
    private void msgDataInfo() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppCore.getString(R.string.txt_restore_data_q));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(R.string.txt_upload), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                AppCore.getInstance().setDataChanged(mActivity, false);
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(R.string.txt_download), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                AppCore.getInstance().setDataChanged(mActivity, false);
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });
        alertDialog.show();
    }

    /**
     * Revokes Google access and hides the account panels when the revoke completes, whether it
     * succeeded or failed. Errors thrown while starting the call are only logged.
     */
    private void revokeAccess() {
        try {
            AppCore.getInstance().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Only asks for confirmation. OK runs SyncTask with upload true, and its onPostExecute clears
     * the account, wipes data and revokes access after a successful sync. Cancel changes nothing.
     */
    private void signOut() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppCore.getString(R.string.txt_sync_undo_q));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // No argument is passed, because the upload path never reads params.
                new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Runs a cloud sync behind a 0 to 100 progress dialog. With upload true it syncs, uploads,
     * then signs out and clears local data. With upload false it needs one Boolean argument: true
     * syncs and uploads, false restores from the backup after wiping local data. A false result
     * only shows a failure dialog, and steps already done, such as the wipe, are not undone.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        boolean upload;
        ProgressDialog progressDialog;

        public SyncTask(boolean isUpload) {
            this.upload = isUpload;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Before syncing, this clears chapter page-file lists in stored MANGA- entries that
            // meet the test below. Values under MANGA- keys are read as MangaItem JSON. Failures
            // here are only logged and do not stop the sync.
            try {
                // The scan below runs once for each DOWNLOAD name, so an empty DOWNLOAD list skips
                // it entirely.
                ArrayList<String> downloads = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                for (String name : downloads){
                    HashMap<String, ?> entries = (HashMap<String, ?>) AppCore.getInstance().getStorage(mActivity).getAll();
                    for (String key : entries.keySet()) {
                        // Example: with DOWNLOAD holding only "a", key "MANGA-b" qualifies and
                        // "MANGA-a" is skipped. Keys without the prefix are never touched.
                        if (key.startsWith("MANGA-") && !downloads.contains(key.replaceFirst("MANGA-", ""))){
                            MangaItem origin = MangaParser.parse((String) entries.get(key));
                            for (int i=0; i < origin.chapters.size(); i++){
                                MangaItem.MangaChapter chapter = origin.chapters.get(i);
                                chapter.pages.clear();
                                // Saving happens inside the chapter loop, so the entry is saved
                                // once for each chapter.
                                MangaParser.save(origin);
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }

            try {
                SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
                String email = sharedPreferences.getString("Email", "");
                if (upload) {
                    // Passing this lets CloudSync5 post progress through reportProgress. A failed
                    // upload makes the whole task fail.
                    CloudSync5.getInstance().syncData(AppCore.loadBackup("MangaChinese", email), this);
                    publishProgress(80);

                    if (!AppCore.uploadBackup("MangaChinese", email)) {
                        return false;
                    }

                } else {
                    // Reading params[0] throws when no argument was given, and the catch below
                    // turns that into a failed sync.
                    boolean download = params[0];
                    HashMap backup = null;
                    // On the restore path, a missing backup fails before anything is deleted.
                    // Otherwise the download and cache folders are emptied, keeping the folders,
                    // and all stored entries are cleared before the backup is applied.
                    if (!download) {
                        backup = AppCore.loadBackup("MangaChinese", email);
                        if (backup == null) {
                            return false;
                        }
                        File folder = new File(AppCore.downloadDir);
                        if (folder.exists()) {
                            FileUtils.cleanDirectory(folder);
                        }

                        File imgFolder = new File(AppCore.CACHE_PATH);
                        if (imgFolder.exists()) {
                            FileUtils.cleanDirectory(imgFolder);
                        }

                        AppCore.getInstance().getStorage(mActivity).clear();
                    }
                    // Progress steps are 10, 30, 90 and 100 when restoring, and 10, 80 and 100
                    // when uploading. The upload branch skips the 10, and CloudSync5 can post
                    // values in between.
                    publishProgress(10);

                    if (download) {
                        CloudSync5.getInstance().syncData(AppCore.loadBackup("MangaChinese", email), this);
                        publishProgress(80);

                        if (!AppCore.uploadBackup("MangaChinese", email)) {
                            return false;
                        }

                    } else {
                        publishProgress(30);
                        CloudSync5.getInstance().syncData(backup, this);
                        publishProgress(90);
                    }
                }

                publishProgress(100);

            } catch (Throwable th) {
                // Any exception, including a failed backup read or directory clean, is reported as
                // a failed sync rather than crashing the task.
                th.printStackTrace();
                return false;
            }
            return true;
        }

        private void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * publishProgress is protected in AsyncTask, so this public wrapper lets the CloudSync5
         * code that receives this task post progress.
         */
        public void reportProgress(int progres) {
            publishProgress(progres);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Values are on the 0 to 100 scale set by setMax in onPreExecute.
            this.progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On failure the update service stopped in onPreExecute stays stopped, and the
            // data-changed flag is left as it was.
            if (!success) {
                this.progressDialog.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog, which) -> dismissDialog(dialog, which));
                alertDialog.show();
                return;
            }

            SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Sign-out path. Removing Email makes onStart and LoadInfoTask treat the user as
            // signed out.
            if (upload) {
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();

                    //Thu hoi removeads
                    AppCore.getInstance().getStorage().putBoolean("removeads", false);
                    // Ads are switched back on both in storage and in the static flag. Row 16 goes
                    // back to the cached price, or "$9.99" if none was cached.
                    RecyclerHelper.adsRemoved = false;
                    mItems.get(16).value = sharedPreferences.getString("removeads", "$9.99");
                    // cleanData(true) only shows a confirmation. The wipe happens in cleanStorage
                    // if the user agrees.
                    cleanData(true);

                    updateUI(false);

                } catch (Throwable th) {
                    th.printStackTrace();
                } finally {
                    try {
                        // This sits in finally, so even if the cleanup above throws, the dialog
                        // still closes and the Google session is revoked and signed out.
                        this.progressDialog.dismiss();

                        //Reset Login
                        revokeAccess();
                        AppCore.getInstance().getSignInClient().signOut();
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            } else {
                // Non-upload path. If the update service is not running, it is restarted with the
                // synced FAVORITES and FOLLOW lists. The fragment is then rebuilt through
                // LoadInfoTask(true) so counts reflect the synced data.
                this.progressDialog.dismiss();
                if (!AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
                    try {
                        Intent saveService = new Intent(getActivity(), MangaUpdateService.class);
                        saveService.putStringArrayListExtra("FAVORITES", AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES"));
                        saveService.putStringArrayListExtra("FOLLOW", AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW"));
                        mActivity.startService(saveService);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }

                //Load Data Sync
                new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Reached on both success paths, clearing the changed flag after a completed sync.
            AppCore.getInstance().setDataChanged(getContext(), false);
        }

        @Override
        protected void onPreExecute() {
            // The update service is stopped before every sync. Only the non-upload success path
            // starts it again.
            if (AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
                AppCore.getInstance().getCurrentActivity().stopService(new Intent(mActivity, MangaUpdateService.class));
            }

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            // Back presses and outside taps cannot close the dialog, so it stays up until
            // onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppCore.getString(R.string.txt_please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }

    /**
     * Starts the purchase through AppCore. onResume updates row 16 whenever it finds
     * RecyclerHelper.adsRemoved set.
     */
    public void removeAds() {
        AppCore.getInstance().purchaseRemoveAds(mActivity);
    }

    /**
     * Reloads the size and server rows in place. Unlike LoadInfoTask(true), it keeps this fragment
     * instance.
     */
    public void refreshData() {
        //Refresh Data here
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * true hides the sign-in button and shows the account and sync layouts. false does the
     * reverse.
     */
    private void updateUI(boolean signedIn) {
        if (signedIn) {
            rootView.findViewById(R.id.btn_sign_in).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_account).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_sync).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_sign_in).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_account).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_sync).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The row is rewritten and the list redrawn only when it does not already show the check
        // mark, so repeated resumes skip the redraw.
        if (RecyclerHelper.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("\u2714")) {
            mItems.get(16).value = "\u2714";
            mSettingAdapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The account panel is restored on every start from the saved Email. The label shows the
        // email here, while a fresh sign-in shows the display name.
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
        if (!sharedPreferences.getString("Email", "").isEmpty()) {
            TextView textAcc = (TextView) rootView.findViewById(R.id.txt_name_account);
            textAcc.setText(sharedPreferences.getString("Email", ""));
            updateUI(true);
        } else {
            updateUI(false);
        }
    }

    /**
     * clearAll true asks to confirm a full wipe, used after sign-out. false offers three choices:
     * everything, downloads only, or favorites only.
     */
    public void cleanData(final boolean clearAll) {
        if (clearAll) {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
            alertDialog.setMessage(AppCore.getString(R.string.txt_clean_data_sync_q));

            // OK hands off to cleanStorage for the full wipe. Cancel only closes the dialog.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(R.string.txt_ok), (dialog, which) -> cleanStorage(dialog, which));

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(R.string.txt_cancel), (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        } else {
            // Item 0 wipes everything, item 1 downloads only and item 2 favorites only, matching
            // the switch cases below.
            final CharSequence[] items = {AppCore.getString(R.string.txt_clean_option_1),
                    AppCore.getString(R.string.txt_clean_option_2),
                    AppCore.getString(R.string.txt_clean_option_3)};
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppCore.getString(R.string.txt_clean_title));

            builder.setItems(items, (dialog, item) -> {
                // The wait dialog cannot be cancelled, and each case dismisses it from its
                // UI-thread block.
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppCore.getString(R.string.txt_please_wait), false, false);

                switch (item) {
                    // Folder cleaning runs on a worker thread. The storage clear, changed flag and
                    // reload run in finally on the UI thread, so they happen even if emptying a
                    // folder fails.
                    case 0:
                        //Clean All
                        new Thread(() -> {
                            try {
                                File folder = new File(AppCore.downloadDir);
                                if (folder.exists()) {
                                    FileUtils.cleanDirectory(folder);
                                }

                                File imgFolder = new File(AppCore.CACHE_PATH);
                                if (imgFolder.exists()) {
                                    FileUtils.cleanDirectory(imgFolder);
                                }

                            } catch (Throwable th) {
                                th.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppCore.getInstance().getStorage(mActivity).clear();
                                    // This option sets the data-changed flag, unlike cleanStorage,
                                    // which clears storage without touching it.
                                    AppCore.getInstance().setDataChanged(getContext(), true);
                                    progressDialog.dismiss();
                                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();

                        break;

                    case 1:
                        //Clean Download Data
                        new Thread(() -> {
                            try {
                                // Each downloaded manga is removed, and its saved record is reset
                                // to not downloaded, with no path, no pages and zeroed chapter
                                // progress. Names whose record cannot be loaded are skipped after
                                // removeDownload.
                                ArrayList<String> list = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                                for (String name : list) {
                                    AppCore.getInstance().removeDownload(name);
                                    MangaItem origin = MangaParser.load(name);

                                    if (origin == null) {
                                        continue;
                                    }

                                    origin.downloaded = false;
                                    for (MangaItem.MangaChapter chapter : origin.chapters) {
                                        chapter.downloadedPages = 0;
                                        chapter.downloadStatus = 0;
                                        chapter.pages.clear();
                                    }
                                    origin.downloadPath = "";
                                    MangaParser.save(origin);
                                }

                                File folder = new File(AppCore.downloadDir);
                                if (folder.exists()) {
                                    FileUtils.cleanDirectory(folder);
                                }

                                File imgFolder = new File(AppCore.CACHE_PATH);
                                if (imgFolder.exists()) {
                                    FileUtils.cleanDirectory(imgFolder);
                                }
                            } catch (Throwable th) {
                                th.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // The DOWNLOAD list is emptied even when the loop or the
                                    // folder cleaning threw.
                                    AppCore.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<>());
                                    AppCore.getInstance().setDataChanged(getContext(), true);
                                    progressDialog.dismiss();
                                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                        break;
                    case 2:
                        //Clean Favorites
                        new Thread(() -> {
                            // The worker thread only posts this block. The FAVORITES list is
                            // emptied on the UI thread, which then rebuilds the fragment.
                            mActivity.runOnUiThread(() -> {
                                AppCore.getInstance().getStorage(mActivity).putList("FAVORITES", new ArrayList<>());
                                AppCore.getInstance().setDataChanged(getContext(), true);
                                progressDialog.dismiss();
                                new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                        }).start();
                        break;
                    default:
                        // Any index other than 0, 1 or 2 closes both the wait dialog and the list
                        // dialog.
                        progressDialog.dismiss();
                        dialog.dismiss();
                }
            });

            builder.setNegativeButton(AppCore.getString(R.string.txt_dismiss), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * Full wipe confirmed after sign-out. It empties the download and cache folders on a worker
     * thread, then clears all storage on the UI thread and rebuilds the fragment, leaving the
     * data-changed flag untouched.
     */
    private void cleanStorage(DialogInterface dialog, int which) {
        final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppCore.getString(R.string.txt_please_wait), false, false);
        new Thread(() -> {
            try {
                File folder = new File(AppCore.downloadDir);
                if (folder.exists()) {
                    FileUtils.cleanDirectory(folder);
                }

                File imgFolder = new File(AppCore.CACHE_PATH);
                if (imgFolder.exists()) {
                    FileUtils.cleanDirectory(imgFolder);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            } finally {
                mActivity.runOnUiThread(() -> {
                    AppCore.getInstance().getStorage(mActivity).clear();
                    progressDialog.dismiss();
                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                });
            }
        }).start();
    }
}
