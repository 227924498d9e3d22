/*
 * Builds and drives a settings screen: a list of setting rows shown through an adapter, plus a
 * Google account panel with sign-in, sign-out and sync controls and counts of the user's stored
 * lists. Row values that need disk access are filled in by LoadSettingTask off the UI thread. That
 * task then either refreshes the adapter or replaces the fragment with a fresh instance. Sign-in
 * opens a dialog that starts SyncTask in restore or merge mode, and sign-out runs SyncTask in
 * sign-out mode, which uploads a backup before the account, ad-removal flag and local data are
 * cleared. Several paths write into the row list mItems by fixed position, so its first seventeen
 * rows must keep their order.
 */
package com.lorberio.es.activity;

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
import com.lorberio.es.adapter.SettingAdap;
import com.lorberio.es.service.MangaUpdateService;
import com.lorberio.AppUtils;
import com.lorberio.module.MangaItem;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;
import com.tapjoy.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.util.SettingItem;
import app.util.SuccessCallback;
import app.util.RecyclerHelper;
import app.util.SyncManager;
import app.util.MangaParser;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment {
    RecyclerView listSetting;
    Activity mActivity;
    private View rootView;
    private static final String TAG = "FragmentSetting.SignIn";

    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    private ImageButton btnSync;

    /**
     * Set to false when LoadSettingTask starts and to true once its result has been written into
     * the rows.
     */
    Boolean isLoaded = false;
    SettingAdap mSettingAdapter;
    /**
     * Row models in display order. Index 11 holds the cache size value, index 12 the storage
     * summary and index 16 the ad-removal price or check mark. LoadSettingTask, onResume, the
     * purchase callback and SyncTask write to these rows by index.
     */
    ArrayList<SettingItem> mItems = new ArrayList();

    @Override
    public void onAttach(Activity activity) {
        // The cast means this fragment must be attached to a Main activity; any other host throws
        // a ClassCastException before the section number 6 is reported.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    public static FragmentSetting newInstance() {
        return new FragmentSetting();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                2131624080, container, false);
        // Falls back to the activity AppCore tracks as current when getActivity() returns null, so
        // preference reads and dialogs below still have a Context.
        mActivity = (getActivity() == null) ? AppCore.getInstance().getCurrentActivity() : getActivity();


        // This is the view that updateUI hides once an account is signed in.
        rootView.findViewById(2131428432).setOnClickListener(v -> signIn());

        rootView.findViewById(2131428434).setOnClickListener(v -> signOut());


        txtFavorites = rootView.findViewById(2131428892);
        txtFollow = rootView.findViewById(2131428893);
        txtDownload = rootView.findViewById(2131428891);
        txtRecent = rootView.findViewById(2131428900);
        txtSyncDate = rootView.findViewById(2131428902);
        btnSync = rootView.findViewById(2131427591);
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            // Passing true takes the merge path of SyncTask: the remote backup is pulled into
            // local data and the result is uploaded, without wiping local files first.
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    true);
        });

        SharedPreferences pref = mActivity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
        // Starts from the last price cached under "removeads", or "$9.99" when nothing has been
        // cached yet.
        String unlockPrice = pref.getString("removeads", "$9.99");

        // The config is loaded here only if nothing earlier has set it.
        if (AppCore.appConfig == null) {
            AppCore.appConfig = AppUtils.loadConfig(mActivity);
        }


        // While ads are not removed and billing has produced SKU details, the "removeads" SKU
        // price replaces the cached one and is written back. A later visit with no SKU list
        // therefore still shows the last known price. If no SKU matches, the cached value stays.
        if (!RecyclerHelper.adsRemoved && AppCore.getInstance().skuDetailsList != null) {
            for (SkuDetails skuDetails : AppCore.getInstance().skuDetailsList) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                    unlockPrice = price;
                }
            }
        }
        listSetting = rootView.findViewById(2131428007);
        // The stored source is uppercased and padded with two spaces, so "abc" shows as "ABC  ".
        // With nothing stored, the row shows only the two spaces.
        String mangaSource = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toUpperCase() + "  ";

        // Rows with icon 0 and empty texts act as spacers, but they still count toward the fixed
        // indices used elsewhere.
        mItems.add(new SettingItem(2131231097, "Anime World – Best Anime App", ""));
        mItems.add(new SettingItem(R.drawable.ic_launcher, AppCore.getString(2131886557), mangaSource));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(2131231158, AppCore.getString(2131886560), ""));
        mItems.add(new SettingItem(2131231117, AppCore.getString(2131886564), ""));
        mItems.add(new SettingItem(2131231181, AppCore.getString(2131886568), ""));
        mItems.add(new SettingItem(2131231096, AppCore.getString(2131886548), ""));
        mItems.add(new SettingItem(2131231155, AppCore.getString(2131886559), ""));
        mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppCore.getString(2131886569), ""));
        mItems.add(new SettingItem(2131231159, AppCore.getString(2131886561), ""));
        mItems.add(new SettingItem(0, "", ""));
        // "...KB" is a placeholder that LoadSettingTask replaces with the measured size of the
        // storage directory.
        mItems.add(new SettingItem(2131231116, AppCore.getString(2131886551), "...KB"));
        mItems.add(new SettingItem(2131231177, AppCore.getString(2131886566), ""));
        mItems.add(new SettingItem(2131231100, AppCore.getString(2131886552), ""));

        // The count of the stored "BLOCK" list is read once, when the view is created, and is
        // refreshed only when the fragment is rebuilt.
        mItems.add(new SettingItem(2131231104, AppCore.getString(2131886549), "" + AppCore.getInstance().getStorage(mActivity).getList("BLOCK").size()));
        mItems.add(new SettingItem(0, "", ""));
        // This is row 16. Every row above it is added unconditionally, so its index is the same on
        // every build.
        if (RecyclerHelper.adsRemoved)
            mItems.add(new SettingItem(2131231095, AppCore.getString(2131886547), "✔"));
        else
            mItems.add(new SettingItem(2131231095, AppCore.getString(2131886547), unlockPrice));

        mItems.add(new SettingItem(2131231115, AppCore.getString(2131886550), ""));
        // Added only when AppCore does not count the package as official. Because it comes after
        // row 16, the indices written elsewhere are the same either way.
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

        // The adapter gets this fragment as its callback together with the row list it renders.
        // Changes written into mItems appear only after notifyDataSetChanged.
        mSettingAdapter = new SettingAdap(this /* callback*/, mActivity, 2131624038, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // First load of the disk-based values. false means the adapter is refreshed in place, not
        // the fragment replaced.
        new LoadSettingTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences pref = mActivity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
        String email = pref.getString("Email", "");
        // Signed-in state comes from the stored "Email" preference, not from the sign-in client.
        // It therefore survives restarts and is cleared only by the sign-out path of SyncTask.
        if (email.isEmpty()) {

            updateUI(false);
        } else {
            TextView txtEmail = rootView.findViewById(2131428507);
            txtEmail.setText(pref.getString("Email", ""));
            updateUI(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up ad removal that happened while the screen was hidden. The adapter is notified
        // only when row 16 actually changes, so repeated resumes do no redundant redraws.
        if (RecyclerHelper.adsRemoved) {
            if (!mItems.get(16).value.equalsIgnoreCase("✔")) {
                mItems.get(16).value = "✔";
                mSettingAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Computes values that need disk access in the background and writes them into rows 11 and 12.
     * With recreateFragment true it then replaces the whole fragment, which rebuilds every row and
     * the account panel. That mode is used after data has been wiped or synced.
     */
    private class LoadSettingTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;
        boolean recreateFragment;

        public LoadSettingTask(boolean mode) {
            recreateFragment = mode;
        }

        protected String[] doInBackground(Void... params) {
            // If anything below throws, the remaining entries stay null and are written into the
            // rows as null.
            String[] result = new String[2];
            try {
                String cachePath = AppCore.getStoragePath(mActivity, false);

                String bookPath = AppCore.getInstance().getFilePath(cachePath, AppCore.getString(io.presage.R.string.app_name));
                File fback = new File(bookPath);
                // A missing directory counts as zero bytes instead of failing the size call.
                long size = fback.exists() ? FileUtils.sizeOfDirectory(fback) : 0;
                // Commons IO truncates to whole units. For example, 1,536,000 bytes is about 1.46
                // MB and shows as "1 MB", while 0 shows as "0 bytes".
                result[0] = FileUtils.byteCountToDisplaySize(size);

                String last = AppCore.getInstance().getStorageInfo(cachePath);
                // When the storage info call returns null, the summary reads "Not Available!".
                result[1] = last == null ? "Not Available!" : last;

            } catch (Throwable e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(String[] result) {
            try {
                isLoaded = true;
                mItems.get(11).value = result[0];
                mItems.get(12).summary = result[1];
                // The dialog was created in onPreExecute on the UI thread, so it exists by the
                // time this runs.
                progressDialog.dismiss();
                if (recreateFragment) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // A new instance reruns onCreateView, so mItems, the price lookup and the
                    // block count are all rebuilt from current storage.
                    ft.replace(com.smaato.sdk.nativead.R.id.container, FragmentSetting.newInstance());
                    ft.commit();
                } else
                    mSettingAdapter.notifyDataSetChanged();
            } catch (Throwable e) {
                e.printStackTrace();

            }
        }


        protected void onPreExecute() {
            isLoaded = false;

            SharedPreferences pref = mActivity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
            // The panel counters are filled only when an email is stored. They are set here, on
            // the UI thread, before the background work begins.
            if (!pref.getString("Email", "").isEmpty()) {
                try {

                    txtFavorites.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("RECENT").size()));
                    // Shows the label, ": " and the last sync date, shrunk to 10sp so it fits
                    // under the counters.
                    txtSyncDate.setText(AppCore.getString(2131886567) + ": " + AppCore.getInstance().getLastSyncDate(mActivity));
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // The spinner stays up until onPostExecute dismisses it. If onPostExecute throws
            // before the dismiss line, the exception is printed and the spinner stays on screen.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppCore.getString(2131886462));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    // SignIn Google
    private void signIn() {
        Intent signInIntent = AppCore.getInstance().getSignInClient().getSignInIntent();
        // Request code 1 is the value onActivityResult checks to send the result into
        // handleSignInResult.
        safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(FragmentSetting.this, signInIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored. Exceptions while reading the sign-in result
        // are printed and not passed on.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void handleSignInResult(Intent data) {
        // On success, the account email and display name are stored, the purchase state is checked
        // for that email, and the user is asked how to sync. On failure, the logged-out panel and
        // a toast are shown.
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(account -> {
                    // Signed in successfully
                    TextView txtEmail = rootView.findViewById(2131428507);
                    // After sign-in the panel shows the display name, while onStart later fills
                    // the same view with the stored email.
                    txtEmail.setText(account.getDisplayName());
                    SharedPreferences.Editor editor = mActivity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE).edit();
                    editor.putString("Email", account.getEmail());
                    editor.putString("EmailName", account.getDisplayName());
                    editor.apply();

                    AppCore.getInstance().checkPurchase(
                            account.getEmail(), new SuccessCallback() {
                                @Override
                                public void onSuccess() {
                                    // The row model is changed here, then the adapter is
                                    // notified on the UI thread.
                                    mItems.get(16).value = "✔";
                                    mActivity.runOnUiThread(() -> mSettingAdapter.notifyDataSetChanged());
                                }
                            });

                    // The sync-choice dialog does not block, so updateUI and onSignedIn run right
                    // after it is shown, before the user picks anything.
                    msgDataInfo();
                    updateUI(true);

                    // After sign in
                    AppCore.getInstance().onSignedIn(account);

                }).addOnFailureListener(e -> {
                    // Show unauthenticated UI.
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Both buttons clear the data-changed flag before syncing. Positive passes false to SyncTask:
     * the backup is fetched, local files and storage are wiped, and then the backup is applied.
     * Negative passes true: the remote backup is merged into local data and the result is
     * uploaded.
     */
    private void msgDataInfo() {
        AlertDialog alertDialog = new AlertDialog.Builder(
                mActivity).create();

        // Setting Dialog Message
        alertDialog.setMessage(AppCore.getString(2131886447));

        alertDialog.setButton(
                DialogInterface.BUTTON_POSITIVE, AppCore.getString(2131886461),
                (dialog, which) -> {
                    dialog.dismiss();
                    AppCore.getInstance().setDataChanged(mActivity, false);
                    new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            false);
                });

        alertDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE, AppCore.getString(2131886455),
                (dialog, which) -> {
                    dialog.dismiss();
                    AppCore.getInstance().setDataChanged(mActivity, false);
                    new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            true);

                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * The two modes show and hide the same three views in opposite ways. The view hidden when
     * logged in is the one wired to signIn in onCreateView.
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

    // Function Sign Out
    private void signOut() {
        // Setting Dialog Message
        AlertDialog alertDialog = new AlertDialog.Builder(
                mActivity).create();
        // Only the positive button starts SyncTask in sign-out mode. It passes no parameters
        // because that mode never reads them.
        alertDialog.setMessage(AppCore.getString(2131886448));

        alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                AppCore.getString(2131886468),
                (dialog, which) -> {
                    dialog.dismiss();
                    // New Task
                    new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                });

        alertDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE, AppCore.getString(2131886457),
                (dialog, which) -> dialog.dismiss());

        // Showing Alert Message
        alertDialog.show();
    }

    private void revokeAccess() {
        try {
            // The logged-out panel is shown when the revoke task completes, whether it succeeded
            // or failed. An exception thrown while starting the call is printed.
            AppCore.getInstance().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> {
                        updateUI(false);
                    });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void refreshData() {
        // Reloads the disk-based rows and refreshes the adapter in place, without rebuilding the
        // fragment.
        new LoadSettingTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void removeAds() {
        // Row 16 is not changed here. onResume shows the check mark once RecyclerHelper.adsRemoved
        // is true.
        AppCore.getInstance().purchaseRemoveAds(mActivity);
    }

    // Sync user data; in sign-out mode the data is uploaded before signing out
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        /**
         * Horizontal 0 to 100 bar that the user cannot cancel. onProgressUpdate writes each
         * published percentage into it.
         */
        ProgressDialog progressDialog;
        /**
         * When true, the task uploads the current data and, on success, clears the account. When
         * false, it syncs according to the Boolean passed to execute.
         */
        boolean signOutMode;

        public SyncTask(boolean mode) {
            signOutMode = mode;
        }

        /**
         * Precondition: when signOutMode is false, exactly one Boolean must be passed, which is
         * read as p[0]. Sign-out callers pass none and never reach that read.
         */
        protected Boolean doInBackground(Boolean... p) {
            try {
                // Delete Content
                ArrayList<String> downloadedList = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                // For each "MANGA-" key whose id is not in the "DOWNLOAD" list, the stored item is
                // parsed, each chapter's pages are emptied, and the item is saved. For example,
                // "MANGA-42" loses its pages when "42" is not downloaded. The scan sits inside a
                // loop over the download list, so it repeats once per downloaded id and does not
                // run at all when that list is empty.
                for (String id : downloadedList) {
                    Map<String, ?> keys = AppCore.getInstance().getStorage(mActivity).getAll();
                    for (String key : keys.keySet()) {
                        if (key.startsWith("MANGA-")) {
                            if (downloadedList.contains(key.replaceFirst("MANGA-", "")))
                                continue;
                            MangaItem item = MangaParser.parse((String) keys.get(key));
                            for (int index = 0; index < item.chapters.size(); index++) {
                                item.chapters.get(index).pages.clear();
                                // The save sits inside the chapter loop, so an item with five
                                // chapters is written five times.
                                MangaParser.save(item);
                            }
                        }
                    }
                }

            } catch (Throwable e) {
                // A failure while pruning is only printed, and the sync below still runs.
                e.printStackTrace();
            }

            try {
                SharedPreferences pref = mActivity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
                String email = pref.getString("Email", "");
                // Sign-out path: the remote backup is merged into local data, then uploaded. A
                // failed upload returns false, so onPostExecute shows the error dialog and the
                // account stays signed in.
                if (signOutMode) {
                    // Last Sync
                    SyncManager.getInstance().sync(AppCore.loadBackup("MangaSpanish", email), SyncTask.this);
                    publishProgress(80);
                    // Update all data
                    if (!AppCore.uploadBackup("MangaSpanish", email))
                        return false;
                } else {
                    boolean isSyncData = p[0];
                    HashMap backup = null;
                    // Restore path: the backup is fetched before anything is deleted. A null
                    // backup returns false with local files and storage untouched. Only after that
                    // are the download and cache directories emptied and storage cleared.
                    if (!isSyncData) {
                        backup = AppCore.loadBackup("MangaSpanish", email);
                        if (backup == null)
                            return false;
                        // Delete Content
                        File book = new File(AppCore.downloadDir);
                        if (book.exists())
                            FileUtils.cleanDirectory(book);

                        File fback = new File(AppCore.CACHE_PATH);
                        if (fback.exists())
                            FileUtils.cleanDirectory(fback);
                        AppCore.getInstance().getStorage(mActivity).clear();

                    }
                    publishProgress(10);

                    // Progress runs 10, 80, 100 on the merge path, and 10, 30, 90, 100 on the
                    // restore path, which applies the backup fetched before the wipe.
                    if (isSyncData) {
                        SyncManager.getInstance().sync(AppCore.loadBackup("MangaSpanish", email),
                                SyncTask.this);

                        publishProgress(80);
                        // Update all data
                        if (!AppCore.uploadBackup("MangaSpanish", email))
                            return false;

                    } else {
                        // Load remain items: the backup was fetched before local data was cleared.
                        publishProgress(30);

                        // Get all data
                        SyncManager.getInstance().sync(backup, SyncTask.this);

                        publishProgress(90);
                    }
                }
                publishProgress(100);
            } catch (
                    Throwable e) {
                e.printStackTrace();
                // Any exception during syncing or uploading ends the task as a failure, and the
                // error dialog is shown.
                return false;
            }

            return true;
        }

        protected void onPreExecute() {

            // Pause existing theard
            if (AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
                AppCore.getInstance().getCurrentActivity().stopService(new Intent(mActivity, MangaUpdateService.class));
            }

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppCore.getString(2131886467));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();

        }

        /**
         * Public so that SyncManager, which receives this task in each sync call, can publish
         * intermediate percentages from the background thread.
         */
        public void reportProgress(int percent) {
            publishProgress(percent);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        protected void onPostExecute(Boolean success) {
            // On failure, the progress dialog gives way to an error dialog. The method then
            // returns before the data-changed flag is reset, so the flag keeps its value.
            if (!success) {
                progressDialog.dismiss();
                //Set Title
                AlertDialog alertDialog = new AlertDialog.Builder(
                        mActivity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage(
                        "Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",
                        (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return;
            } else {

                SharedPreferences pref = mActivity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // On a successful sign-out, the account keys are removed and the ad-removal flag
                // is reset both in storage and in RecyclerHelper. cleanData(true) only shows a
                // confirmation dialog, so deleting files waits for the user. The finally block
                // dismisses the progress bar, revokes access and signs out even if an earlier step
                // threw.
                if (signOutMode) {
                    try {
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();

                        AppCore.getInstance().getStorage().putBoolean("removeads", false);
                        RecyclerHelper.adsRemoved = false;
                        // Row 16 returns to the cached price string, or "$9.99" when none was
                        // cached. The adapter is not notified here.
                        mItems.get(16).value = pref.getString("removeads", "$9.99");

                        cleanData(true);

                        updateUI(false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            progressDialog.dismiss();
                            revokeAccess();
                            AppCore.getInstance().getSignInClient().signOut();

                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                } else {
                    progressDialog.dismiss();
                    // The update service is restarted with the current "FAVORITES" and "FOLLOW"
                    // lists as extras unless it is already running. LoadSettingTask(true) then
                    // rebuilds the fragment so every row reflects the synced data.
                    if (!AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
                        try {
                            Intent intent = new Intent(getActivity(), MangaUpdateService.class);
                            intent.putStringArrayListExtra(
                                    "FAVORITES",
                                    AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES"));
                            intent.putStringArrayListExtra(
                                    "FOLLOW",
                                    AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW"));
                            mActivity.startService(intent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    new LoadSettingTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            // Reached on both success paths, never after the failure dialog.
            AppCore.getInstance().setDataChanged(getContext(), false);
        }
    }

    // Delete data
    public void cleanData(boolean isSignOut) {
        // With isSignOut true, the user confirms before the download and cache directories and all
        // storage are wiped. Otherwise a menu offers three scopes of deletion.
        if (isSignOut) {
            AlertDialog alertDialog = new AlertDialog.Builder(
                    mActivity).create();
            alertDialog.setMessage(AppCore.getString(2131886449));

            alertDialog.setButton(
                    DialogInterface.BUTTON_POSITIVE, AppCore.getString(2131886468),
                    (dialog, which) -> {
                        final ProgressDialog progressDialog = ProgressDialog
                                .show(mActivity, null, AppCore.getString(2131886467));
                        // Deletion runs on a plain thread. The finally block posts the storage
                        // clear, the dismissal and the rebuild to the UI thread, so they happen
                        // even if deletion throws. This path does not set the data-changed flag,
                        // unlike the menu choices.
                        new Thread(() -> {

                            try {

                                // Delete Content
                                File book = new File(AppCore.downloadDir);
                                if (book.exists())
                                    FileUtils.cleanDirectory(book);

                                File fback = new File(AppCore.CACHE_PATH);
                                if (fback.exists())
                                    FileUtils.cleanDirectory(fback);

                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppCore.getInstance().getStorage(mActivity).clear();
                                    progressDialog.dismiss();
                                    new LoadSettingTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                    });

            alertDialog.setButton(
                    AlertDialog.BUTTON_NEGATIVE, AppCore.getString(2131886457),
                    (dialog, which) -> dialog.dismiss());

            // Showing Alert Message
            alertDialog.show();


        } else {
            // Menu positions map to cases: 0 wipes files and all storage, 1 removes only
            // downloads, and 2 empties only the favorites list.
            CharSequence[] items = {AppCore.getString(2131886443), AppCore.getString(2131886444), AppCore.getString(2131886445)};

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppCore.getString(2131886442));
            builder.setItems(items,
                    (dialog, which) -> {
                        // The progress dialog opens before the choice is handled. Each case
                        // dismisses it from the UI thread once its work is done.
                        final ProgressDialog progressDialog = ProgressDialog
                                .show(mActivity, null, AppCore.getString(2131886467));
                        switch (which) {
                            case 0: {
                                // Same wipe as the sign-out path, but it also sets the
                                // data-changed flag to true.
                                new Thread(() -> {
                                    try {
                                        // Delete Content
                                        File book = new File(AppCore.downloadDir);
                                        if (book.exists())
                                            FileUtils.cleanDirectory(book);

                                        File fback = new File(AppCore.CACHE_PATH);
                                        if (fback.exists())
                                            FileUtils.cleanDirectory(fback);

                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    } finally {
                                        mActivity.runOnUiThread(() -> {
                                            AppCore.getInstance().getStorage(mActivity).clear();
                                            AppCore.getInstance().setDataChanged(getContext(), true);
                                            progressDialog.dismiss();
                                            new LoadSettingTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        });
                                    }
                                }).start();

                                break;
                            }
                            case 1: {
                                new Thread(() -> {
                                    try {
                                        // Delete Content
                                        ArrayList<String> downloadedList = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                                        // Each downloaded id is removed through AppCore, and its
                                        // saved item is reset: downloaded false, each chapter's
                                        // page counts set to zero and its pages cleared, and the
                                        // last-read value emptied. Ids whose item loads as null
                                        // are only removed.
                                        for (String id : downloadedList) {
                                            AppCore.getInstance().removeDownload(id);
                                            MangaItem item = MangaParser.load(id);
                                            if (item != null) {
                                                item.downloaded = false;
                                                for (MangaItem.MangaChapter chapter : item.chapters) {
                                                    chapter.downloadedPages = 0;
                                                    chapter.totalPages = 0;
                                                    chapter.pages.clear();
                                                }
                                                item.lastRead = "";
                                                MangaParser.save(item);
                                            }
                                        }

                                        File book = new File(AppCore.downloadDir);
                                        if (book.exists())
                                            FileUtils.cleanDirectory(book);

                                        File fback = new File(AppCore.CACHE_PATH);
                                        if (fback.exists())
                                            FileUtils.cleanDirectory(fback);

                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    } finally {
                                        mActivity.runOnUiThread(() -> {
                                            // The "DOWNLOAD" list is reset in finally, so it ends
                                            // empty even when deleting files threw partway.
                                            AppCore.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<>());
                                            AppCore.getInstance().setDataChanged(getContext(), true);
                                            progressDialog.dismiss();
                                            new LoadSettingTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        });
                                    }
                                }).start();
                                break;
                            }
                            case 2: {
                                // Nothing here needs a background thread. The thread only posts
                                // the favorites reset to the UI thread.
                                new Thread(() -> mActivity.runOnUiThread(() -> {
                                    AppCore.getInstance().getStorage(mActivity).putList("FAVORITES", new ArrayList<>());
                                    AppCore.getInstance().setDataChanged(getContext(), true);
                                    progressDialog.dismiss();
                                    new LoadSettingTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                })).start();
                                break;
                            }
                            // A three-item list gives only indices 0 to 2. Any other index
                            // dismisses the progress dialog and the menu without changing
                            // anything.
                            default: {
                                progressDialog.dismiss();
                                dialog.dismiss();
                                break;
                            }
                        }

                    });
            builder.setNegativeButton(AppCore.getString(2131886439), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    public static void safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        // The call is logged first. A null intent returns silently, so sign-in does nothing when
        // the client supplies no intent.
        if (intent == null) return;
        fragment.startActivityForResult(intent, requestCode);
    }
}
