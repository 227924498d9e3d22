/*
 * Builds the settings screen: a list of setting entries, sign-in and sign-out controls, counts of
 * stored lists, and actions that sync, back up and clear local manga data. onCreateView fills
 * mItems, hands them to a SettingAdap and starts a LoadInfoTask, which measures the download
 * folder in the background and writes the size and sync text into fixed list positions. A sign-in
 * result comes back through onActivityResult to handleSignInResult, which stores the account in
 * the MangaFrenchInfo preferences and offers a SyncTask. SyncTask pauses the update service, moves
 * backups through CloudSyncManager and AppCore, then restarts the service and reloads the screen.
 * Several paths end by replacing this fragment with a new instance, so the whole list is rebuilt.
 */
package com.lorberio.fr.activity;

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
import com.lorberio.AppCore;
import com.lorberio.AppUtils;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.fr.adapter.SettingAdap;
import com.lorberio.fr.service.MangaUpdateService;
import com.lorberio.module.MangaItem;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;
import com.tapjoy.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import util.CloudSyncManager;
import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.SettingItem;
import app.util.SuccessCallback;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment{

    private static final String TAG = "FragmentSetting.SignIn";
    /**
     * Inflated in onCreateView. updateUI, onStart and the sign-in callback look up views in it, so
     * none of them may run before onCreateView.
     */
    private View rootView;
    RecyclerView listSetting;
    /**
     * Set in onCreateView from getActivity(), or from AppCore's current activity when that is
     * null. The tasks, dialogs and preference reads all use it as their context.
     */
    Activity mActivity;
    SettingAdap mSettingAdapter;
    /**
     * Cleared when a LoadInfoTask starts and set once its results have been written into mItems.
     */
    Boolean isLoaded = false;

    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;
    private ImageButton btnSync;

    /**
     * Backs the adapter. The positions matter: LoadInfoTask writes entries 11 and 12, and the
     * purchase and sign-out paths write entry 16.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();

    /**
     * Reads the download folder size and the last sync date off the main thread, with a spinner
     * dialog shown in onPreExecute and closed in onPostExecute. With isReloadData true it ends by
     * swapping in a new FragmentSetting instead of refreshing this list.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, String[]>
    {
        boolean isReloadData;
        ProgressDialog pd;

        public LoadInfoTask(boolean isReloadData)
        {
            this.isReloadData = isReloadData;
        }
        @Override
        protected String[] doInBackground(Void... params) {
            // Slot 0 holds the readable folder size and slot 1 the sync text. A throw before a
            // slot is written leaves it null, and that null is still copied into the list entries.
            String[] stats = new String[2];
            try {
                long size = 0;
                String path = AppCore.getStoragePath(mActivity, false);
                String downPath = AppCore.getInstance().getFilePath(path, AppCore.getString(io.presage.R.string.app_name));

                File file = new File(downPath);
                // A missing folder keeps size at 0, which byteCountToDisplaySize renders as "0
                // bytes".
                if(file.exists())
                    size = FileUtils.sizeOfDirectory(file);

                stats[0] = FileUtils.byteCountToDisplaySize(size);

                // This call passes the storage path, while onPreExecute passes the activity. A
                // null result is replaced by the fixed fallback text.
                String syncDate = AppCore.getInstance().getLastSync(path);
                if(syncDate == null)
                    stats[1] = "Not Available!";
                else
                    stats[1] = syncDate;
            }
             catch (Throwable ex){
                ex.printStackTrace();
            }

            return stats;
        }

        @Override
        protected void onPostExecute(String[] stats) {
            try
            {
                isLoaded = true;
                // Index 11 is the data cleaner entry built in onCreateView, and 12 is the entry
                // right after it. The size goes into value and the date into summary.
                mItems.get(11).value = stats[0];
                mItems.get(12).summary = stats[1];

                // Closes the spinner opened in onPreExecute. pd is a field, so both callbacks
                // reach the same dialog.
                pd.dismiss();

                if(this.isReloadData)
                {
                    // The new instance rebuilds mItems from scratch and runs its own
                    // LoadInfoTask(false), so the values just written here are not what ends up on
                    // screen.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(com.smaato.sdk.nativead.R.id.container, FragmentSetting.newInstance());
                    transaction.commit();
                }
                else
                {
                    // Without a reload, only the adapter is told to redraw the two changed
                    // entries.
                    mSettingAdapter.notifyDataSetChanged();
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            isLoaded = false;

            SharedPreferences sDefault = mActivity.getSharedPreferences("MangaFrenchInfo", 0);
            String eMail = sDefault.getString("Email", "");
            // The counters are filled only when an Email is stored, that is, after sign-in.
            // Otherwise the four count views and the sync label are left as they were.
            if(!eMail.isEmpty())
            {
                try
                {
                    txtFavorites.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("RECENT").size()));
                    txtSyncDate.setText(AppCore.getString(R.string.tx_lc_LAST_SYNC) + ": " + AppCore.getInstance().getLastSync(mActivity));

                    // Shrinks the sync label to 10sp, so the longer "last sync: date" text fits.
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }
                catch (Throwable tr)
                {
                    tr.printStackTrace();
                }
            }

            pd = new ProgressDialog(mActivity);
            pd.setIndeterminate(false);
            pd.setMessage(AppCore.getString(R.string.tx_lc_MSG_APP_GETTING_INFO));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.show();
        }
    }

    /**
     * Moves data between the local store and a backup while a non-cancelable horizontal progress
     * dialog runs. With isSignOut true it takes the sign-out branch. Otherwise the Boolean passed
     * to execute chooses the branch: true comes from the sync button and the negative button of
     * msgDataInfo, false from its positive button.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean>
    {
        ProgressDialog progressDialog;
        boolean isSignOut;

        public SyncTask(boolean isSignOut)
        {
            this.isSignOut = isSignOut;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            try
            {
                // Metadata cleaner
                ArrayList<String> downloads = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");

                // The scan of the whole store runs once for each entry in DOWNLOAD, so with no
                // downloads no metadata is touched. For each MANGA- key whose id is not in
                // DOWNLOAD, the parsed item has every chapter's page list emptied and is saved
                // back.
                for(String id : downloads)
                {
                    HashMap<String, ?> storageData = (HashMap<String, ?>) AppCore.getInstance().getStorage(mActivity).getAll();

                    for (String key : storageData.keySet())
                    {
                        if(key.startsWith("MANGA-"))
                        {
                            // replaceFirst strips the prefix so the key can be compared with the
                            // bare ids in DOWNLOAD, for example MANGA-42 against 42.
                            if(!downloads.contains(key.replaceFirst("MANGA-", "")))
                            {
                                MangaItem item = MangaParser.parse((String)storageData.get(key));
                                for(int i = 0; i < item.chapters.size(); i++)
                                {
                                    item.chapters.get(i).pages.clear();
                                    MangaParser.save(item);
                                }
                            }
                        }
                    }
                }
            }
            catch (Throwable tr)
            {
                // A failure in the cleaner is only logged, and the sync below still runs.
                tr.printStackTrace();
            }


            try
            {
                SharedPreferences sDefault = mActivity.getSharedPreferences("MangaFrenchInfo", 0);
                String eMail = sDefault.getString("Email", "");

                if(this.isSignOut)
                {
                    // CloudSyncManager receives this task. Its public updateProgress is the way to
                    // publish progress from outside the task.
                    CloudSyncManager.getInstance().upload(AppCore.loadBackup("MangaFrench", eMail), this);

                    publishProgress(80);

                    // Restoring data from server
                    if(!AppCore.uploadBackup("MangaFrench", eMail))
                    {
                        // Returning false leads to the Sync Failed dialog. The account stays
                        // signed in, because the sign-out steps exist only in the success branch
                        // of onPostExecute.
                        return false;
                    }
                }
                else
                {
                    // Only this branch reads params, so signOut can start the task with no
                    // argument. A null argument fails when !isRestore unboxes it, and lands in the
                    // catch as a failed sync.
                    Boolean isRestore = params[0];

                    // False means the backup is loaded first; a null backup fails the sync before
                    // the download folder, the cache folder and the whole store are wiped, and the
                    // loaded backup is the one uploaded.
                    HashMap backup = null;
                    if(!isRestore)
                    {
                        backup = AppCore.loadBackup("MangaFrench", eMail);
                        if(backup == null)
                            return false;

                        File dump = new File(AppCore.downloadDir);
                        if (dump.exists())
                            FileUtils.cleanDirectory(dump);

                        dump = new File(AppCore.cacheDir);
                        if (dump.exists())
                            FileUtils.cleanDirectory(dump);

                        AppCore.getInstance().getStorage(mActivity).clear();
                    }

                    // The dialog moves 10, 80, 100 when isRestore is true and 10, 30, 90, 100 when
                    // it is false. The sign-out branch goes 80, 100.
                    publishProgress(10);

                    if(isRestore)
                    {
                        CloudSyncManager.getInstance().upload(AppCore.loadBackup("MangaFrench", eMail), this);

                        publishProgress(80);

                        // Restoring data from server
                        if(!AppCore.uploadBackup("MangaFrench", eMail))
                        {
                            return false;
                        }
                    }
                    else
                    {
                        publishProgress(30);

                        // Uploads the backup map that was loaded before the local wipe, not a
                        // fresh copy of the now-empty store.
                        CloudSyncManager.getInstance().upload(backup, this);

                        publishProgress(90);
                    }
                }

                publishProgress(100);
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
                // Any throw in either branch, including the folder cleaning, counts as a failed
                // sync.
                return false;
            }

            return true;
        }

        /**
         * Static helper used by the Close button of the failure alert.
         */
        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // This early return skips the setDataChanged(false) at the end, so after a failure that
            // flag is left as it was.
            if(!ok)
            {
                progressDialog.dismiss();

                // The failure alert is built on mActivity and leaves the user on this screen with
                // local data as the failed step left it.
                AlertDialog alert = new AlertDialog.Builder(mActivity).create();
                alert.setTitle("Sync Failed");
                alert.setMessage("Can't synchronize data. Please check your connection and try again!");
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog, which) -> {FragmentSetting.SyncTask.dismissDialog(dialog, which);});
                alert.show();
                return;
            }
            else
            {
                SharedPreferences sDefault = mActivity.getSharedPreferences("MangaFrenchInfo", 0);
                SharedPreferences.Editor editor = sDefault.edit();

                if(this.isSignOut)
                {
                    try
                    {
                        editor.remove("Email");     // Email
                        editor.remove("EmailName");
                        editor.apply();

                        // Ad removal is reset both in storage and in RecyclerHelper. Entry 16 goes
                        // back to the price stored under removeads, with $9.99 when none was
                        // stored.
                        AppCore.getInstance().getStorage().putBoolean("removeads", false);
                        RecyclerHelper.adsRemoved = false;

                        mItems.get(16).value = sDefault.getString("removeads", "$9.99");
                        // cleanData(true) only opens a confirmation dialog. The folders and the
                        // store are wiped later, and only if the user accepts.
                        cleanData(true);
                        updateUI(false);
                    }
                    catch (Throwable tr)
                    {
                        tr.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            // This finally block still runs when clearing the account fails, so
                            // the progress dialog is closed and the account is revoked and signed
                            // out either way.
                            progressDialog.dismiss();

                            revokeAccess();
                            // Google sign out
                            AppCore.getInstance().getSignInClient().signOut();
                        }
                        catch (Throwable tr)
                        {
                            tr.printStackTrace();
                        }
                    }
                }
                else
                {
                    progressDialog.dismiss();

                    // Start update service
                    if(!AppCore.getInstance().isServiceRunning(MangaUpdateService.class))
                    {
                        // Start service
                        try {
                            Intent startServiceIntent = new Intent(getActivity(), MangaUpdateService.class);
                            startServiceIntent.putStringArrayListExtra("FAVORITES", AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES"));
                            startServiceIntent.putStringArrayListExtra("FOLLOW",AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW"));
                            mActivity.startService(startServiceIntent);
                        }
                        catch (Throwable tr)
                        {
                            tr.printStackTrace();
                        }
                    }

                    // Reloads by replacing the fragment, so counts, size and list entries reflect
                    // the synced store.
                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            // Reached only on success, after either the sign-out branch or the sync branch.
            AppCore.getInstance().setDataChanged(getContext(), false);
        }

        @Override
        protected void onPreExecute() {
            // Determine if sync service is being ran, stop it!
            if(AppCore.getInstance().isServiceRunning(MangaUpdateService.class))
            {
                // Stops a running update service before the sync begins. The non-sign-out success
                // path starts it again.
                AppCore.getInstance().getCurrentActivity().stopService(new Intent(mActivity, MangaUpdateService.class));
            }

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            // Not cancelable, so the dialog stays until onPostExecute closes it on success or
            // failure.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppCore.getString(2131886467));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        /**
         * publishProgress is protected in AsyncTask. This public wrapper lets other objects
         * holding the task, such as CloudSyncManager here, push percentages into the dialog.
         */
        public void updateProgress(int percent)
        {
            this.publishProgress(percent);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first published value is used. Each call to publishProgress in
            // doInBackground sends one number.
            progressDialog.setProgress(values[0]);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host activity to be Main. Any other host fails with a
        // ClassCastException.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    /**
     * Runs on the sign-in result delivered to onActivityResult with request code 1. Success stores
     * the account, checks the purchase, offers a sync and switches the UI. Failure keeps the
     * signed-out UI and shows a toast.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(account -> {

                    TextView txtUserName = rootView.findViewById(R.id.emailName);
                    txtUserName.setText(account.getDisplayName());
                    // Store OK!
                    SharedPreferences sDefault = mActivity.getSharedPreferences("MangaFrenchInfo", 0);
                    SharedPreferences.Editor editor = sDefault.edit();
                    // Storing Email is what the rest of the class treats as being signed in:
                    // onStart, LoadInfoTask and SyncTask all read it back from MangaFrenchInfo.
                    editor.putString("Email", account.getEmail());
                    editor.putString("EmailName", account.getDisplayName());
                    editor.apply();

                    // Fetch data from server
                    AppCore.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            // The ✔ mark at entry 16 is the same value onCreateView and onResume
                            // use for a completed ad removal.
                            mItems.get(16).value = "✔";
                            mSettingAdapter.notifyDataSetChanged();
                        }
                    });

                    // Asks right after sign-in how local data and the backup should be combined.
                    // Each choice starts a SyncTask.
                    msgDataInfo();

                    updateUI(true);
                    
                    AppCore.getInstance().onSignedIn(account);
                })
                .addOnFailureListener(e -> {
                    // The Task will fail if the user could not get authenticated.
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    private void msgDataInfo()
    {
        final AlertDialog alert = new AlertDialog.Builder(mActivity).create();
        alert.setMessage(AppCore.getString(R.string.tx_lc_MSG_APP_RESTORE_LOCAL_DATA));
        // Both choices start a non-sign-out sync. The first (Replace) passes false: local data is
        // wiped, the backup is imported and nothing is uploaded. The second (Merge) passes true.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(R.string.tx_lc_LBAPP_UPLOAD), (dialog, which) -> {
            dialog.dismiss();

            // The data-changed flag is cleared before the task starts. SyncTask clears it again on
            // success.
            AppCore.getInstance().setDataChanged(mActivity, false);
            new FragmentSetting.SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        });

        alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(R.string.tx_lc_LBAPP_RESTORE), (dialog, which) -> {
            dialog.dismiss();

            AppCore.getInstance().setDataChanged(mActivity, false);
            new FragmentSetting.SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });

        alert.show();
    }

    /**
     * addOnCompleteListener fires whether the revoke succeeds or fails, so the signed-out UI is
     * shown either way. A throw while starting the request is only logged.
     */
    private void revokeAccess() {
        try
        {
            AppCore.getInstance().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> {
                        updateUI(false);
                    });
        }
        catch (Throwable tr)
        {
            tr.printStackTrace();
        }
    }

    /**
     * Only asks for confirmation. The account is removed later, in SyncTask.onPostExecute, and
     * only if the sign-out sync succeeds.
     */
    private void signOut() {
        final AlertDialog alert = new AlertDialog.Builder(mActivity).create();
        alert.setMessage(AppCore.getString(R.string.tx_lc_MSG_APP_SIGNOUT));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(R.string.tx_lc_MSG_APP_CONTINUE), (dialog, which) -> {
            dialog.dismiss();
            // Data sync
            new FragmentSetting.SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(R.string.tx_lc_MSG_APP_CANCEL), (dialog, which) -> {
            dialog.dismiss();
        });
        alert.show();
    }

    /**
     * Shows either the sign-in button or the two other views looked up by id, never both.
     */
    private void updateUI(boolean isSignedIn)
    {
        if(isSignedIn)
        {
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            rootView.findViewById(2131428509).setVisibility(View.VISIBLE);
            rootView.findViewById(2131428433).setVisibility(View.VISIBLE);
        }
        else
        {
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            rootView.findViewById(2131428509).setVisibility(View.GONE);
            rootView.findViewById(2131428433).setVisibility(View.GONE);
        }
    }

    /**
     * With cacheOnly true it asks to wipe the download and cache folders plus the whole store.
     * Otherwise it offers three choices: folders and store, downloads only, or favorites only.
     * Each choice ends by reloading the fragment through LoadInfoTask(true).
     */
    public void cleanData(boolean cacheOnly)
    {
        if(cacheOnly)
        {
            AlertDialog alert = new AlertDialog.Builder(mActivity).create();
            alert.setMessage(AppCore.getString(R.string.tx_lc_MSG_APP_CACHE_CONFIRM));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(R.string.tx_lc_MSG_APP_CONTINUE), (dialog, which) -> {
                // Non-cancelable dialog kept open while a worker thread deletes files. It is
                // closed on the UI thread afterwards.
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppCore.getString(2131886467), false, false);
                new Thread(() -> {
                    try
                    {
                        File dump = new File(AppCore.downloadDir);
                        if (dump.exists())
                            FileUtils.cleanDirectory(dump);

                        dump = new File(AppCore.cacheDir);
                        if (dump.exists())
                            FileUtils.cleanDirectory(dump);
                    }
                    catch (Throwable tr)
                    {
                        tr.printStackTrace();
                    }
                    finally
                    {
                        // Posted from finally, so the dialog is closed and the screen reloaded
                        // even when deleting a folder failed. Clearing the store happens on the UI
                        // thread after the files are gone.
                        mActivity.runOnUiThread(() -> {
                            // Refresh
                            AppCore.getInstance().getStorage(mActivity).clear();

                            progressDialog.dismiss();
                            new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        });
                    }
                }).start();
            });
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(R.string.tx_lc_MSG_APP_CANCEL), (dialog, which) -> dialog.dismiss());
            alert.show();
        }
        else {
            // The order of this array fixes the which values below: 0 is both, 1 is downloads, 2
            // is favorites.
            final CharSequence[] items = {AppCore.getString(R.string.tx_lc_MSG_APP_CLEAN_BOTH), AppCore.getString(R.string.tx_lc_MSG_APP_CLEAN_DOWNLOAD), AppCore.getString(R.string.tx_lc_MSG_APP_CLEAN_FAVORITES)};

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppCore.getString(R.string.tx_lc_LBAPP_DATA_CLEANER));
            builder.setItems(items, (dialog, which) -> {
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppCore.getString(2131886467), false, false);

                switch (which) {
                    case 0:
                        // Cache + Download
                        new Thread(() -> {
                            try
                            {
                                File dump = new File(AppCore.downloadDir);
                                if (dump.exists())
                                    FileUtils.cleanDirectory(dump);

                                dump = new File(AppCore.cacheDir);
                                if (dump.exists())
                                    FileUtils.cleanDirectory(dump);
                            }
                            catch (Throwable tr)
                            {
                                tr.printStackTrace();
                            }
                            finally
                            {
                                mActivity.runOnUiThread(() -> {
                                    // Refresh
                                    AppCore.getInstance().getStorage(mActivity).clear();

                                    // Unlike the sign-out cleanup, user-chosen cleaning marks
                                    // local data as changed.
                                    AppCore.getInstance().setDataChanged(getContext(), true);

                                    progressDialog.dismiss();
                                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();

                        break;
                    case 1:
                        // Download
                        new Thread(() -> {
                            try
                            {
                                // Reset metadata of downloaded manga
                                ArrayList<String> downloads = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");

                                // Each downloaded id is removed through AppCore, and its stored
                                // item, when one loads, is reset: not downloaded, chapter counters
                                // zeroed, page lists emptied and lastRead blanked.
                                for(String id : downloads)
                                {
                                    AppCore.getInstance().removeDownload(id);
                                    // Clear contents from database
                                    MangaItem item = MangaParser.load(id);

                                    if(item != null)
                                    {
                                        item.downloaded = false;

                                        // Reset chapters information
                                        for (MangaItem.MangaChapter ch : item.chapters)
                                        {
                                            ch.downloadedPages = 0;
                                            ch.downloadStatus = 0;
                                            ch.pages.clear();
                                        }

                                        item.lastRead = "";
                                        MangaParser.save(item);
                                    }
                                }

                                File dump = new File(AppCore.downloadDir);
                                if (dump.exists())
                                    FileUtils.cleanDirectory(dump);

                                dump = new File(AppCore.cacheDir);
                                if (dump.exists())
                                    FileUtils.cleanDirectory(dump);
                            }
                            catch (Throwable tr)
                            {
                                tr.printStackTrace();
                            }
                            finally
                            {
                                mActivity.runOnUiThread(() -> {
                                    // Refresh
                                    AppCore.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<>());

                                    AppCore.getInstance().setDataChanged(getContext(), true);

                                    progressDialog.dismiss();
                                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                        break;
                    case 2:
                        // Favorites
                        new Thread(() -> mActivity.runOnUiThread(() -> {
                            // Refresh
                            AppCore.getInstance().getStorage(mActivity).putList("FAVORITES", new ArrayList<>());

                            AppCore.getInstance().setDataChanged(getContext(), true);

                            progressDialog.dismiss();
                            new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        })).start();
                        break;
                    default:
                        progressDialog.dismiss();
                        dialog.dismiss();
                }
            });
            // Closes the chooser without cleaning anything.
            builder.setNegativeButton(AppCore.getString(2131886439), (dialog, id) -> dialog.dismiss());
            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Request code 1 is the one signIn passes when it launches the sign-in intent.
            case 1:
                try {
                    handleSignInResult(data);
                }
                catch (Throwable tr)
                {
                    tr.printStackTrace();
                }
                break;
        }
    }

    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.list_setting, container, false);
        // Falls back to AppCore's current activity, so the code below has a context even when
        // getActivity() returns null.
        mActivity = getActivity() == null?AppCore.getInstance().getCurrentActivity():getActivity();

        // Set up the sign in button.
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> signIn());
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> signOut());

        txtFavorites = rootView.findViewById(R.id.txtFavorites);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtRecent);

        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);
        btnSync = rootView.findViewById(R.id.btnSync);
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(v);

            // The sync button always runs the non-sign-out branch with true: load and upload the
            // backup, then push it with uploadBackup, without wiping local data.
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });

        SharedPreferences sDefault = mActivity.getSharedPreferences("MangaFrenchInfo", 0);
        // Starts from the last stored price, with $9.99 when none was ever stored.
        String skuRemovePrice = sDefault.getString("removeads", "$9.99");

        if(AppCore.appConfig == null)
            AppCore.appConfig = AppUtils.loadConfig(mActivity);

        // While ads are not removed, a removeads entry in AppCore's SkuDetails list overwrites
        // both the stored and the shown price.
        if(!RecyclerHelper.adsRemoved) {
            if(AppCore.getInstance().skuDetailsList != null) {
                for (SkuDetails item_cp : AppCore.getInstance().skuDetailsList) {
                    String sku = item_cp.getSku();
                    String price = item_cp.getPrice();
                    if (sku.equals("removeads")) {

                        SharedPreferences.Editor editor = sDefault.edit();
                        editor.putString("removeads", price);
                        editor.apply();
                        skuRemovePrice = price;
                    }
                }
            }
        }

        /* Generating setting item */
        listSetting = rootView.findViewById(R.id.thelist_setting);
        SharedPreferences sSet = mActivity.getSharedPreferences("RootInfo", 0);
        String mangaSource = sSet.getString("MANGA-SOURCE", "");
        // Upper-cased and padded with two spaces. An unset source shows as just the two spaces.
        mangaSource = mangaSource.toUpperCase() + "  ";

        // Entries up to 16 must keep this order, because other code writes positions 11, 12 and
        // 16. Entries made with icon 0 and empty text count toward those positions too.
        mItems.add(new SettingItem(R.drawable.net_tv, "Anime World – Best Anime App", ""));
        mItems.add(new SettingItem(R.drawable.ic_launcher, AppCore.getString(R.string.tx_lc_reader_source), mangaSource));
        mItems.add(new SettingItem(0, "", ""));

        mItems.add(new SettingItem(R.drawable.sd_slideshow, AppCore.getString(R.string.tx_lc_lbACTION_SLIDESHOW), ""));
        mItems.add(new SettingItem(R.drawable.sd_gallery, AppCore.getString(R.string.tx_lc_SETTING_ANIME_THUMBNAILS), ""));
        mItems.add(new SettingItem(R.drawable.sd_circle, AppCore.getString(R.string.tx_lc_SETTING_ANIME_CIRCLE_THUMBNAILS), ""));
        mItems.add(new SettingItem(R.drawable.net_sites, AppCore.getString(R.string.tx_lc_SETTING_ANIME_THEME), ""));
        mItems.add(new SettingItem(R.drawable.sd_notify, AppCore.getString(R.string.tx_lc_SETTING_ANIME_NOTIFY), ""));

        mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppCore.getString(R.string.tx_lc_SETTING_ANIME_ZOOM), ""));
        mItems.add(new SettingItem(R.drawable.sd_play, AppCore.getString(R.string.tx_lc_SETTING_ANIME_AUTOPLAY_CHAPTER), ""));

        mItems.add(new SettingItem(0, "", ""));

        mItems.add(new SettingItem(R.drawable.sd_cleartext, AppCore.getString(R.string.tx_lc_SETTING_ANIME_DATA_CLEANER), "...KB"));      // 11
        mItems.add(new SettingItem(R.drawable.sd_speed, AppCore.getString(R.string.tx_lc_MSG_APP_SELECT_ACCELERATOR), ""));      // 12
        mItems.add(new SettingItem(R.drawable.sd_anime, AppCore.getString(R.string.tx_lc_lbACTION_SETTING_EFFECT), ""));      // 13
        mItems.add(new SettingItem(R.drawable.sd_spam, AppCore.getString(R.string.tx_lc_lbACTION_BLOCK_MANGA), AppCore.getInstance().getStorage(mActivity).getList("BLOCK").size()+""));      // 14
        mItems.add(new SettingItem(0, "", ""));

        // Show "✔" when ads are already removed, the price otherwise
        if(RecyclerHelper.adsRemoved)
            mItems.add(new SettingItem(R.drawable.sd_sku, AppCore.getString(R.string.tx_lc_reader_remove_ads), "✔"));      // 16
        else
            mItems.add(new SettingItem(R.drawable.sd_sku, AppCore.getString(R.string.tx_lc_reader_remove_ads), skuRemovePrice));      // 16

        mItems.add(new SettingItem(R.drawable.sd_manual, AppCore.getString(R.string.tx_lc_reader_about_reader_label), ""));      // 17

        // The license entry is added only outside the official package. It sits after entry 17, so
        // it shifts only the entries that follow it.
        if(!(AppCore.isOfficialPackage(mActivity.getPackageName())))
            mItems.add(new SettingItem(R.drawable.sd_nonpurchase, AppCore.getString(R.string.tx_lc_lbACTION_LICENSE), ""));

        mItems.add(new SettingItem(R.drawable.sd_mail, AppCore.getString(R.string.tx_lc_lbACTION_EMAIL_ME), ""));
        mItems.add(new SettingItem(R.drawable.sd_share, AppCore.getString(R.string.tx_lc_lbACTION_SHARE), ""));
        mItems.add(new SettingItem(R.drawable.sd_nurate, AppCore.getString(R.string.tx_lc_lbACTION_RATE), ""));
        mItems.add(new SettingItem(0, "", ""));

        mItems.add(new SettingItem(2131231124, "Facebook", ""));
        mItems.add(new SettingItem(2131231144, AppCore.getString(2131886556), ""));
        mItems.add(new SettingItem(2131231163, AppCore.getString(2131886529), ""));
        // Version shown as subtitle
        mItems.add(new SettingItem(R.drawable.sd_info, AppCore.getString(R.string.tx_lc_SETTING_ANIME_VERSION), "4.10.2"));

        // The adapter holds the mItems list itself, so later edits to its entries show after
        // notifyDataSetChanged without building a new adapter.
        mSettingAdapter = new SettingAdap(this, mActivity, R.layout.list_setting_item, mItems);
        listSetting.setAdapter(mSettingAdapter);

        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // The first load refreshes this list in place rather than replacing the fragment.
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Picks up a purchase finished while the screen was in the background, and redraws only
        // when entry 16 does not yet show ✔.
        if(RecyclerHelper.adsRemoved) {
            if(!mItems.get(16).value.equalsIgnoreCase("✔"))
            {
                mItems.get(16).value = "✔";
                mSettingAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences sDefault = mActivity.getSharedPreferences("MangaFrenchInfo", 0);
        // An empty stored Email means signed out. Otherwise the name view shows the stored email
        // address rather than the display name saved at sign-in.
        String eUserMail = sDefault.getString("Email","");
        if(eUserMail.isEmpty()) {
            // Not signed in
            updateUI(false);
        } else {
            TextView txtUserName = rootView.findViewById(R.id.emailName);
            txtUserName.setText(sDefault.getString("Email",""));
            updateUI(true);
        }
    }

    // Starts the activity only when an intent is given
    public static void safeStartActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    private void signIn() {
        Intent signInIntent = AppCore.getInstance().getSignInClient().getSignInIntent();
        // Request code 1 routes the result to handleSignInResult through onActivityResult.
        safeStartActivityForResult(this, signInIntent, 1);
    }

    /**
     * Refreshes size and sync text in place. Unlike the cleaning and sync paths, it does not swap
     * in a new fragment.
     */
    public void refreshData()
    {
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void removeAds()
    {
        // The purchase flow runs in AppCore. Entry 16 turns to ✔ later, when onResume sees
        // RecyclerHelper.adsRemoved set.
        AppCore.getInstance().purchaseRemoveAds(mActivity);
    }
}
