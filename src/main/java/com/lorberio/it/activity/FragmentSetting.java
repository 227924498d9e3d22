/*
 * Settings screen built as a RecyclerView of rows, combined with Google sign-in, cloud sync and
 * local data clearing. onCreateView fills mItems in a fixed order, and other code updates rows by
 * position: 11 shows the storage size, 12 the last sync and 16 the ad-removal price or a check
 * mark. Sign-in runs signIn, then onActivityResult, then handleSignInResult, then msgDataInfo,
 * which starts a SyncTask. SyncTask and the data-clearing actions end by running SettingsLoadTask,
 * which refreshes those rows or replaces the whole fragment with a new instance. Sign-in state is
 * kept in private preferences under the keys Email and EmailName.
 */
package com.lorberio.it.activity;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.lorberio.AppCore;
import com.lorberio.AppUtils;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.it.adapter.SettingAdap;
import com.lorberio.it.service.MangaUpdateService;
import com.lorberio.module.MangaItem;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.tapjoy.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.util.CloudSync;
import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.SettingItem;
import app.util.SuccessCallback;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment {
    private final static String TAG = "FragmentSetting.SignIn";
    /**
     * Request code passed to startActivityForResult in signIn and matched again in
     * onActivityResult, so only the sign-in result reaches handleSignInResult.
     */
    private static final int RC_SIGN_IN = 1;
    /**
     * Host activity used for every dialog, preference read and UI-thread hop; onCreateView sets it
     * and falls back to AppCore's current activity when getActivity() returns null.
     */
    Activity mActivity;
    private ImageButton btnSync;
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    private View rootView;
    Boolean isLoaded = false;
    RecyclerView listSetting;
    /**
     * Rows are filled once per view in onCreateView and addressed by fixed index elsewhere, so
     * inserting a row before position 16 would shift the disk, sync and ads rows that other
     * methods write to.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    SettingAdap mSettingAdapter;

    public FragmentSetting() {
    }


    /**
     * On success the account's display name is shown, and the email and name are stored in
     * preferences, where onStart and both async tasks read them back. The listener then asks
     * AppCore to check for a purchase, prompts for a sync direction, switches to the signed-in
     * controls and tells AppCore about the account. On failure the sign-in button comes back and a
     * toast is shown.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    TextView txt = rootView.findViewById(R.id.txtMail);
                    txt.setText(googleAccount.getDisplayName());

                    SharedPreferences.Editor editor = mActivity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE).edit();
                    editor.putString("Email", googleAccount.getEmail());
                    editor.putString("EmailName", googleAccount.getDisplayName());
                    editor.apply();

                    AppCore.getInstance().checkPurchase(googleAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            // Row 16 is the ads row; a confirmed purchase replaces its price text
                            // with a check mark.
                            mItems.get(16).value = "✔" ; //Remove ADs
                            mSettingAdapter.notifyDataSetChanged();

                        }
                    });

                    // Starts the sync prompt straight away, so every successful sign-in is
                    // followed by a choice between local and cloud data.
                    msgDataInfo();
                    updateUI(true);
                    AppCore.getInstance().onSignedIn(googleAccount);


                })
                .addOnFailureListener(e -> {
                    updateUI(false);
                    Toast.makeText(mActivity,"Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Both buttons reset AppCore's data-changed flag and start a non-sign-out SyncTask; only the
     * boolean passed to doInBackground differs.
     */
    private void msgDataInfo(){

        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        dialog.setMessage(AppCore.getString(R.string.dialogKeepData));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(R.string.dialogKeepLocalData), (dialog12, which) -> {
            dialog12.dismiss();
            AppCore.getInstance().setDataChanged(mActivity,false);
            // The keep-local button passes false, which takes the branch that loads the backup
            // map, empties both cache directories and local storage, and then uploads that map.
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        });
        // The keep-cloud button passes true, which uploads the freshly loaded backup and then
        // calls uploadBackup; a false result from that call fails the sync.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,AppCore.getString(R.string.dialogKeepCloudData) , (dialog1, which) -> {
            dialog1.dismiss();
            AppCore.getInstance().setDataChanged(mActivity,false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });

        dialog.show();
    }
    /**
     * Completion of the revoke, successful or not, puts the signed-in controls back to the
     * signed-out state. An exception thrown while getting the client or starting the revoke is
     * printed and leaves the UI unchanged.
     */
    private void revokeAccess() {
        try{
            AppCore.getInstance().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> updateUI(false));
        }catch (Throwable e){
            e.printStackTrace();
        }

    }
    /**
     * Only the confirming button goes further; it starts a sign-out SyncTask, and the account data
     * is removed only after that task succeeds.
     */
    private void signOut() {
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        dialog.setMessage(AppCore.getString(R.string.dialogKeepDataOut));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(R.string.dialogClearDataOut), (dialog12, which) -> {
            dialog12.dismiss();
            // Started with no arguments; the sign-out branch of doInBackground never reads params,
            // so that is safe.
            SyncTask syncTask = new SyncTask(true);
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(R.string.dialogKeepDataOutYes), (dialog1, which) -> dialog1.dismiss());

        dialog.show();
    }

    /**
     * True hides the sign-in button and shows the account progress view together with the sign-out
     * button; false does the reverse.
     */
    private void updateUI(boolean mailIsShown) {
        if (mailIsShown) {
            rootView.findViewById(R.id.bntSignIn).setVisibility(View.GONE);
            rootView.findViewById(R.id.prgMail).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.bntSignOut).setVisibility(View.VISIBLE);

        } else {

            rootView.findViewById(R.id.bntSignIn).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.prgMail).setVisibility(View.GONE);
            rootView.findViewById(R.id.bntSignOut).setVisibility(View.GONE);

        }
    }

    /**
     * With isLogOut true, a confirmation dialog wipes both cache directories and all local
     * storage. With false, a chooser offers history, downloads or favorites. Each path ends on the
     * UI thread by dismissing its progress dialog and starting SettingsLoadTask(true), which
     * replaces the fragment so every row and count is rebuilt.
     */
    public void cleanData(boolean isLogOut) {

        if (isLogOut) {

            AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
            dialog.setMessage(AppCore.getString(R.string.dialogClearDataInfo));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(R.string.dialogClearDataOut), (dialog12, which) -> {

                final ProgressDialog progressDialog = ProgressDialog.show(
                        mActivity, null, AppCore.getString(R.string.progDlgWait), false, false);

                // File deletion runs off the main thread; the storage clear and the reload are
                // posted back to the UI thread in finally, so they run even when cleaning a
                // directory throws.
                new Thread(() -> {
                    try {

                        File f = new File(AppCore.cacheDir);
                            if (f.exists()) {
                                FileUtils.cleanDirectory(f);
                            }
                        File t = new File(AppCore.CACHE_PATH);
                            if (t.exists()) {
                                FileUtils.cleanDirectory(t);
                            }

                    } catch (Throwable e){
                        e.printStackTrace();
                    }finally {
                        mActivity.runOnUiThread(() -> {
                            AppCore.getInstance().getStorage(mActivity).clear();
                            progressDialog.dismiss();
                            SettingsLoadTask settingsLoadTask = new SettingsLoadTask(true);
                            settingsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        });
                    }

                }).start();



            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(R.string.dialogKeepDataOutYes), (dialog1, which) -> dialog1.dismiss());

            dialog.show();

        } else {

            // The order of these labels fixes the indexes 0, 1 and 2 that the switch below
            // handles.
            CharSequence[] items = { AppCore.getString(R.string.dialogClearDataHistory), AppCore.getString(R.string.dialogClearDataDownload), AppCore.getString(R.string.dialogClearDataFavorites) };

            AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
            build.setTitle(AppCore.getString(R.string.dialogClearDataTitle));
            // The modal progress dialog opens before the switch, so each case must dismiss it,
            // which happens on the UI thread after the case's work.
            build.setItems(items, (dialog, which) -> {

                final ProgressDialog progressDialog = ProgressDialog.show(
                        mActivity, null, AppCore.getString(R.string.progDlgWait), false, false);

                switch (which){
                    case 0:// History
                        // History clears the same two cache directories and all of local storage,
                        // as the log-out path does, and also sets the data-changed flag.
                        new Thread(() -> {

                            try {
                                File f = new File(AppCore.cacheDir);
                                if (f.exists())
                                    FileUtils.cleanDirectory(f);

                                File t = new File(AppCore.CACHE_PATH);
                                if (t.exists())
                                    FileUtils.cleanDirectory(t);

                            } catch (Throwable e){
                                e.printStackTrace();
                            }finally {
                                mActivity.runOnUiThread(() -> {
                                    AppCore.getInstance().getStorage(mActivity).clear();
                                    // The clear actions set AppCore's data-changed flag to true;
                                    // msgDataInfo and a finished SyncTask set it back to false.
                                    AppCore.getInstance().setDataChanged(getContext(),true);
                                    progressDialog.dismiss();
                                    SettingsLoadTask settingsLoadTask = new SettingsLoadTask(true);
                                    settingsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                });
                            }

                        }).start();
                        break;
                    case 1:// Download
                        new Thread(() -> {

                            try {
                                // Reset the download state of every downloaded manga
                                for (String s : AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD")) {
                                    // Each id is first removed from AppCore's download records.
                                    // The saved manga is then loaded so that it can be rewritten
                                    // as not downloaded; ids whose entry no longer loads are
                                    // skipped.
                                    AppCore.getInstance().removeDownload(s);
                                    MangaItem manga = MangaParser.load(s);
                                    if (manga != null) {
                                        manga.downloaded = false;
                                        for (MangaItem.MangaChapter chapter : manga.chapters) {
                                            chapter.downloadedPages = 0;
                                            chapter.downloadStatus = 0;
                                            // Clearing each chapter's page list and zeroing its
                                            // counters sets the chapter back to not downloaded, so
                                            // it can be fetched again.
                                            chapter.pages.clear();
                                        }
                                        manga.downloadPath = "";
                                        MangaParser.save(manga);
                                    }
                                }

                                File f = new File(AppCore.cacheDir);
                                if (f.exists())
                                    FileUtils.cleanDirectory(f);

                                File t = new File(AppCore.CACHE_PATH);
                                if (t.exists())
                                    FileUtils.cleanDirectory(t);

                            } catch (Throwable e){
                                e.printStackTrace();
                            }finally {
                                mActivity.runOnUiThread(() -> {
                                    // The DOWNLOAD list is emptied on the UI thread after the
                                    // loop, so the loop above reads the list while it is still
                                    // intact.
                                    AppCore.getInstance().getStorage(mActivity).putList("DOWNLOAD",new ArrayList<>());
                                    AppCore.getInstance().setDataChanged(getContext(),true);
                                    progressDialog.dismiss();
                                    SettingsLoadTask settingsLoadTask = new SettingsLoadTask(true);
                                    settingsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                });
                            }

                        }).start();
                        break;
                    case 2:// Favorites
                        // The thread only posts back to the UI thread, so the favorites clear and
                        // the reload both run on the main thread.
                        new Thread(() -> mActivity.runOnUiThread(() -> {
                            AppCore.getInstance().getStorage(mActivity).putList("FAVORITES",new ArrayList<>());
                            AppCore.getInstance().setDataChanged(getContext(),true);
                            progressDialog.dismiss();
                            SettingsLoadTask settingsLoadTask = new SettingsLoadTask(true);
                            settingsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        })).start();
                        break;
                    default:
                        progressDialog.dismiss();
                        dialog.dismiss();
                        break;
                }
            });
            build.setNegativeButton(AppCore.getString(R.string.dialogClearDownloadCancel), (dialog, which) -> dialog.dismiss());
            build.show();
        }

    }

    /**
     * Reads the size of the offline storage folder and the last sync time in the background, then
     * writes them into rows 11 and 12. A true reloadFragment replaces the fragment with a new
     * instance instead of only refreshing the adapter.
     */
    private class SettingsLoadTask extends AsyncTask<Void,Void,String[]>{

        ProgressDialog progressDialog;
        /**
         * True after any change that affects more than the two rows this task updates, such as
         * cleared data or a finished sync.
         */
        boolean reloadFragment;

        public SettingsLoadTask( boolean reloadFR) {
            reloadFragment = reloadFR;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Slot 0 holds the display size and slot 1 the last-sync text. If an exception is
            // thrown first, the unfilled slots stay null, and onPostExecute writes those nulls
            // into the rows.
            String[] s = new String[2]; long size =0;
            try {
                //Determing Size of offline file storage
                String root = AppCore.getStoragePath(mActivity, false  );
                // Directory of the offline file storage
                String baseDir = AppCore.getInstance().getFilePath(root, AppCore.getString(io.presage.R.string.app_name)) ;

                // A missing folder leaves size at 0, which is shown as "0 bytes".
                File baseDirE = new File(baseDir);
                if(baseDirE.exists()) {
                    size = FileUtils.sizeOfDirectory(baseDirE);
                }
                // byteCountToDisplaySize truncates to whole units: 1,536,000 bytes is about 1.46
                // MiB and is shown as "1 MB".
                s[0] = FileUtils.byteCountToDisplaySize(size);

                // This overload takes the storage root string; onPreExecute calls the overload
                // that takes the activity.
                String lastSync = AppCore.getInstance().getLastSync(root);
                if (lastSync == null)
                    lastSync = "Not Available!";
                s[1] = lastSync;

            } catch (Throwable e){
                e.printStackTrace();
            }

            return s;
        }

        @Override
        protected void onPostExecute(String[] strings) {
            try{

                isLoaded = true;
                // Row 11 is the disk row, whose "...KB" placeholder is replaced here, and row 12
                // is the sync row, whose summary receives the last-sync text.
                mItems.get(11).value = strings[0];
                mItems.get(12).summary = strings[1];

                progressDialog.dismiss();

                // Replacing the fragment with newInstance() runs onCreateView again, rebuilding
                // mItems and every count. If the fragment is no longer attached, getActivity()
                // returns null and the exception is caught and printed.
                if (reloadFragment){
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The container id comes from another library's R class, so the replacement
                    // targets whatever view carries that id in the host layout.
                    fragmentTransaction.replace(com.smaato.sdk.nativead.R.id.container, newInstance());
                    fragmentTransaction.commit();
                }else
                    mSettingAdapter.notifyDataSetChanged();
            }catch (Throwable e){
                e.printStackTrace();
            }


        }

        @Override
        protected void onPreExecute() {
            isLoaded = false;
               // The header counts and sync line are refreshed only when an email is stored, which
               // means only while signed in.
               if (!mActivity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE).getString("Email","").isEmpty()){

                try{
                    txtFavorites.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("RECENT").size()));
                    // The text size is set in sp, so it scales with the user's font setting.
                    txtSyncDate.setText(AppCore.getString(R.string.stgLastSync) + ": " + AppCore.getInstance().getLastSync(mActivity));
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);

                }catch (Throwable e){
                    e.printStackTrace();
                }
            }

            // The spinner is shown before doInBackground starts and is dismissed in onPostExecute.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppCore.getString(R.string.progDlgDiskInfo));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Runs a sync in two steps. First it clears cached page lists of stored manga that are not
     * downloaded; failures there are ignored. It then uploads in one of three ways, depending on
     * signingOut and, when not signing out, on the boolean argument. The progress bar runs from 0
     * to 100, and onPostExecute handles success or failure.
     */
    public class SyncTask extends AsyncTask<Boolean,Integer,Boolean> {

        ProgressDialog progressDialog;
        /**
         * When true, a successful sync also removes the stored account, resets the ad state and
         * signs out of Google.
         */
        boolean signingOut = false;
        public SyncTask(boolean signingOut){
            this.signingOut = signingOut;
        }

        @Override
        protected void onPreExecute() {
            // The update service is stopped here and restarted in onPostExecute only after a
            // successful sync that is not a sign-out.
            if (AppCore.getInstance().isServiceRunning(MangaUpdateService.class))
                AppCore.getInstance().getCurrentActivity().stopService(new Intent(mActivity, MangaUpdateService.class));

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppCore.getString(R.string.progDlgWait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();

        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Stays false unless uploadBackup reports success; it is checked only on the upload
            // paths that call that method.
            boolean uploaded = false;
            try {

                //Clear the cached page lists of the stored manga entries before we sync their data
                HashMap<String, ?> allEntries;
                // The scan below does not depend on s, so it repeats once per downloaded id; an
                // empty download list skips the page clearing entirely.
                ArrayList<String> downloads = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                for (String s : downloads){
                    allEntries = (HashMap<String, ?>) AppCore.getInstance().getStorage(mActivity).getAll();
                    for (String key : allEntries.keySet()) {

                        // Example: the key "MANGA-abc" is skipped when "abc" is in the download
                        // list, so downloaded manga keep their page lists, and keys without the
                        // prefix are ignored.
                        if (!key.startsWith("MANGA-") || downloads.contains(key.replaceFirst("MANGA-", "")))
                            continue;

                        // Values under "MANGA-" keys are read as MangaItem JSON. Unreadable ones
                        // throw, and the outer catch ends this first step.
                        MangaItem r = MangaParser.parse((String) allEntries.get(key));

                        // save runs inside the chapter loop, so a manga is rewritten once per
                        // chapter, and a manga with no chapters is never saved.
                        for (int a = 0 ; a<r.chapters.size(); a++){
                            r.chapters.get(a).pages.clear();
                            MangaParser.save(r);
                        }
                    }
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
            try{

                // The empty default means that no account is stored, which is the case after the
                // sign-out path has succeeded.
                String userEmail = mActivity.getSharedPreferences("MangaItalianoInfo",Context.MODE_PRIVATE).getString("Email", "");
                if (signingOut){
                    // The task passes itself so that CloudSync can post progress through
                    // reportProgress while the upload runs.
                    CloudSync.getInstance().upload(AppCore.loadBackup("MangaItaliano", userEmail), SyncTask.this);
                    publishProgress(80);
                    // uploadBackup runs after the CloudSync upload; a false result ends the task
                    // with a failure dialog.
                    uploaded = AppCore.uploadBackup("MangaItaliano", userEmail);
                    if (!uploaded){
                        return false;
                    }

                } else{
                    // Only this branch reads params, so a non-sign-out task must be started with
                    // one boolean: false from the keep-local button and true from the keep-cloud
                    // button and the sync button.
                    boolean fromCloud = params[0];


                    // Local copy is discarded: once the data map has loaded, both cache
                    // directories are emptied and storage is cleared before uploading.
                    HashMap backupData = null;
                    // A null backup map fails the sync before anything local is deleted.
                    if (!fromCloud){

                        backupData = AppCore.loadBackup("MangaItaliano", userEmail);
                        if (backupData == null) {
                            return false;
                        }

                        File f = new File(AppCore.cacheDir);
                        if (f.exists())
                            FileUtils.cleanDirectory(f);

                        File t = new File(AppCore.CACHE_PATH);
                        if (t.exists())
                            FileUtils.cleanDirectory(t);

                        AppCore.getInstance().getStorage(mActivity).clear();
                    }
                    // Progress values rise through 10, 30 or 80, then 90, and finally 100;
                    // reportProgress lets CloudSync add values of its own between them.
                    publishProgress(10);
                    if (fromCloud){

                        CloudSync.getInstance().upload(AppCore.loadBackup("MangaItaliano", userEmail), SyncTask.this);
                        publishProgress(80);

                        uploaded = AppCore.uploadBackup("MangaItaliano", userEmail);
                        if (!uploaded){
                            return false;
                        }

                    } else {


                        publishProgress(30);
                        // This path uploads the map loaded before storage was cleared and does not
                        // call uploadBackup, so uploaded stays false here without causing a
                        // failure.
                        CloudSync.getInstance().upload(backupData, SyncTask.this);
                        publishProgress(90);
                    }
                }
                // Any exception thrown in this block ends the task with false, so onPostExecute
                // shows the failure dialog.
                publishProgress(100);

            }catch (Throwable e){
                e.printStackTrace();
                return  false;
            }

            return true;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first value is used; each publishProgress call passes a single percentage.
            progressDialog.setProgress(values[0]);
        }

        /**
         * publishProgress is protected in AsyncTask, so this public wrapper lets code outside the
         * task, such as CloudSync, post progress from the worker thread.
         */
        public void reportProgress(int i){
            publishProgress(i);//start 10, finish 100
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // The early return skips the data-changed reset at the end of this method, and the
            // update service stopped in onPreExecute is not restarted.
            if (!success){
                //Unable to sync data
                progressDialog.dismiss();

                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return;


            } else {

                SharedPreferences pref = mActivity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                if (signingOut){
                    try {

                        //After Sync have been successful, remove stored user-email and name
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();

                        //Reset the Remove ADs
                        AppCore.getInstance().getStorage().putBoolean("removeads", false);
                        RecyclerHelper.adsRemoved = false;
                        // Row 16 goes back to the stored price, or to the default "$9.99" when no
                        // price has been saved.
                        mItems.get(16).value = pref.getString("removeads", "$9.99");

                        //Remove all cached data
                        cleanData(true);
                        updateUI(false);

                    } catch (Throwable e){
                        e.printStackTrace();
                    } finally {

                        try {
                            // Runs even if the steps above throw, so the progress dialog always
                            // closes and the Google session is ended after a successful sign-out
                            // sync.
                            progressDialog.dismiss();
                            revokeAccess();
                            AppCore.getInstance().getSignInClient().signOut();

                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                }else {

                    // This path restarts the update service that onPreExecute stopped, passing the
                    // current favorites and follow lists, and then reloads the fragment.
                    progressDialog.dismiss();
                    //To start service for favorites update
                    if (!AppCore.getInstance().isServiceRunning(MangaUpdateService.class)){
                        try {
                            Intent intent = new Intent(getActivity(), MangaUpdateService.class);
                            //Supply data required for all services : Notify user if new chapter available
                            intent.putStringArrayListExtra("FAVORITES",AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES"));
                            intent.putStringArrayListExtra("FOLLOW",AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW"));
                            mActivity.startService(intent);


                        }catch (Throwable e){
                            e.printStackTrace();
                        }

                    }
                    // A full reload is needed because a sync can change every list whose size the
                    // header and rows show.
                    SettingsLoadTask settingsLoadTask = new SettingsLoadTask(true);
                    settingsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            // Reached only on success, because the failure path returns above.
            AppCore.getInstance().setDataChanged(getContext(),false);

        }
    }

    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be Main; any other activity class fails this cast while the fragment is
        // attaching.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        // getActivity() can be null here, so AppCore's current activity is used instead, and every
        // later call uses mActivity.
        mActivity = getActivity()==null ? AppCore.getInstance().getCurrentActivity() : getActivity();

        // The shared layout's header holds other variants' views.
        rootView.findViewById(R.id.settings_header).setVisibility(View.GONE);
        // Sign-in opens Google's intent, and the result comes back through onActivityResult; the
        // sign-out icon first asks for confirmation.
        rootView.findViewById(R.id.bntSignIn).setOnClickListener(view -> signIn());

        rootView.findViewById(R.id.bntSignOutIcon).setOnClickListener(view -> signOut());

        txtFavorites = rootView.findViewById(R.id.txtFCount);
        txtFollow = rootView.findViewById(R.id.txtFoCount);
        txtDownload = rootView.findViewById(R.id.txtDCount);
        txtRecent = rootView.findViewById(R.id.txtLCount);
        txtSyncDate = rootView.findViewById(R.id.txtSyncTime);

        btnSync = rootView.findViewById(R.id.btnSync);
        // The sync button always passes true, so it takes the same path as the keep-cloud choice.
        btnSync.setOnClickListener(view -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            SyncTask cloudSyncTask = new SyncTask(false);
            cloudSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });


        SharedPreferences pref = mActivity.getSharedPreferences("MangaItalianoInfo",Context.MODE_PRIVATE);
        // The price shown in the ads row is the last stored price, or "$9.99" if none has been
        // stored. The loop below replaces it with the store price when billing details are loaded.
        String s = pref.getString("removeads", "$9.99");

        if (AppCore.appConfig ==null)
            AppCore.appConfig = AppUtils.loadConfig(mActivity);

        // After ads are removed, the row shows a check mark instead, so the price is not refreshed
        // then.
        if (!RecyclerHelper.adsRemoved && AppCore.getInstance().skuDetailsList != null){
            // process the product details
            for (SkuDetails sku : AppCore.getInstance().skuDetailsList) {
                String productId = sku.getSku();
                String price = sku.getPrice();

                // Only the product id "removeads" supplies the price; its price string is saved so
                // that later views and the sign-out reset can show it without billing data.
                if (productId.equals("removeads")) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("removeads", price);
                    editor.apply();

                    s = price;
                }
            }
        }

        listSetting = rootView.findViewById(R.id.list_setting);

        SharedPreferences mSharedPref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String mangaSource = mSharedPref.getString("MANGA-SOURCE", "");
        // The source is upper-cased and padded with two trailing spaces before it is shown as the
        // row's value.
        mangaSource = mangaSource.toUpperCase()+"  ";

        // Index 0; rows with empty text are section breaks. Rows 11, 12 and 16 are written by
        // other methods, and the conditional ad-block row goes after row 16, so those indexes do
        // not shift.
        mItems.add(new SettingItem(R.drawable.ic_stg_heart , "Anime World – Best Anime App", ""));
        mItems.add(new SettingItem(R.drawable.ic_launcher,  AppCore.getString(R.string.stgMSource), mangaSource));
        mItems.add(new SettingItem(0,"" ,""));//1  Category (ok)
        mItems.add(new SettingItem(R.drawable.ic_stg_layout,  AppCore.getString(R.string.stgListLayout), ""));
        mItems.add(new SettingItem(R.drawable.ic_stg_font,  AppCore.getString(R.string.stgZFont), ""));
        mItems.add(new SettingItem(R.drawable.ic_stg_size,  AppCore.getString(R.string.stgSize), ""));
        mItems.add(new SettingItem(R.drawable.ic_wifi,  AppCore.getString(R.string.stgWifiOnly), ""));
        mItems.add(new SettingItem(R.drawable.ic_stg_popup,  AppCore.getString(R.string.stgPopup), ""));
        mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom,  AppCore.getString(R.string.stgImageZoomEffect), ""));
        mItems.add(new SettingItem(R.drawable.ic_stg_sort,  AppCore.getString(R.string.stgSortFollowing), ""));
        mItems.add(new SettingItem(0,"" ,"")); //2 Note: (ok)
        mItems.add(new SettingItem(R.drawable.ic_stg_disk,  AppCore.getString(R.string.stgDisk), "...KB"));
        mItems.add(new SettingItem(R.drawable.ic_stg_sync,  AppCore.getString(R.string.stgSync), ""));
        mItems.add(new SettingItem(R.drawable.ic_stg_notification,  AppCore.getString(R.string.stgNotification), ""));
        mItems.add(new SettingItem(R.drawable.ic_stg_lock,  AppCore.getString(R.string.stgPrivacy), AppCore.getInstance().getStorage(mActivity).getList("BLOCK").size()+""));
        mItems.add(new SettingItem(0,"" ,""));
        // Row 16 starts as a check mark if ads are already removed, and otherwise shows the price
        // found above.
        if (RecyclerHelper.adsRemoved)
            mItems.add(new SettingItem(R.drawable.ic_stg_ads,  AppCore.getString(R.string.stgAd), "✔"));
        else mItems.add(new SettingItem(R.drawable.ic_stg_ads,  AppCore.getString(R.string.stgAd), s));
        mItems.add(new SettingItem(R.drawable.ic_stg_video,  AppCore.getString(R.string.stgVideo), ""));
        // This row appears only when the package name fails AppCore's official check, and it moves
        // every later row down by one.
        if (!AppCore.isOfficialPackage(mActivity.getPackageName()))
            mItems.add(new SettingItem(R.drawable.ic_stg_disable,  AppCore.getString(R.string.stgAdBlock), ""));
        mItems.add(new SettingItem(R.drawable.ic_stg_language,  AppCore.getString(R.string.stgLRPosition), ""));
        mItems.add(new SettingItem(R.drawable.ic_stg_theme,  AppCore.getString(R.string.stgTheme), ""));
        mItems.add(new SettingItem(R.drawable.ic_favorited,  AppCore.getString(R.string.stgRate), "")); //5 Other: (ok)
        mItems.add(new SettingItem(0,"" ,"")); //Facebook

        mItems.add(new SettingItem(R.drawable.ic_stg_facebook,  "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.ic_stg_twitter,  AppCore.getString(R.string.dlgFeedBack), ""));
        mItems.add(new SettingItem(R.drawable.ic_stg_share,  AppCore.getString(R.string.stgShare), ""));
        mItems.add(new SettingItem(R.drawable.ic_stg_about,  AppCore.getString(R.string.stgAbout), "4.10.2"));

        // The adapter receives this fragment instance along with the rows, which gives it access
        // to public methods such as cleanData, refreshData and removeAds.
        mSettingAdapter = new SettingAdap(this, mActivity, R.layout.item_setting_click, mItems);

        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // false: the rows exist by this point, so only rows 11 and 12 need filling and the adapter
        // is notified instead of the fragment being replaced.
        SettingsLoadTask settingsLoadTask = new SettingsLoadTask(false);
        settingsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Catches an ad removal completed while the fragment was paused; the check stops a
        // redundant adapter refresh when row 16 already shows the mark.
        if (RecyclerHelper.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("✔")){//Remove ADs
            mItems.get(16).value = "✔";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences prefs = mActivity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
        String email = prefs.getString("Email", "");

        // Restores the sign-in controls from preferences each time the fragment starts, so they
        // match the stored account even after the fragment has been recreated.
        if (email.isEmpty()) {
            updateUI(false);
        } else {
            ((TextView) rootView.findViewById(R.id.txtMail)).setText(prefs.getString("Email", ""));
            updateUI(true);
        }

    }

    //Button Sign-In
    private void signIn() {

            // The result is delivered to onActivityResult under RC_SIGN_IN.
            startActivityForResult(AppCore.getInstance().getSignInClient().getSignInIntent(), RC_SIGN_IN);

    }


    public void refreshData(){
        SettingsLoadTask settingsLoadTask = new SettingsLoadTask(false);
        settingsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void removeAds(){

        AppCore.getInstance().purchaseRemoveAds(mActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored. Exceptions thrown while handling the sign-in result are
        // printed so that they do not crash the fragment.
        if (requestCode == RC_SIGN_IN) {
            //Pre Sync prompt choice, before sync
            try{
                handleSignInResult(data);

            }catch (Throwable e){
                e.printStackTrace();
            }

        }
    }

}
