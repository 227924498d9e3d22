/*
 * Builds the settings screen as a list of setting rows above a signed-in account panel, and runs
 * the account sign-in, cloud sync and local data clearing behind it. Google Sign-In results come
 * back through onActivityResult to handleSignInResult, which stores the account and asks the user
 * how to sync. SyncTask moves data between local storage and the backup, and on success it starts
 * StatsLoadTask. StatsLoadTask fills in the storage figures and either refreshes the list or
 * replaces the whole fragment. The remove-ads row at index 16 and the storage rows at indices 11
 * and 12 are addressed by position from several methods, so the row order built in onCreateView
 * has to stay fixed.
 */
package com.lorberio.vi.activity;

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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.lorberio.AppCore;
import com.lorberio.AppUtils;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.module.MangaItem;
import com.lorberio.vi.adapter.SettingAdap;
import com.lorberio.vi.service.MangaUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;
import com.tapjoy.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.util.MangaParser;
import app.util.MangaSourceHelper;
import app.util.RecyclerHelper;
import app.util.SettingItem;
import app.util.SuccessCallback;

import org.apache.commons.io.FileUtils;

/**
 * The list and the account panel both live in rootView, which onCreateView inflates, so every
 * method that looks up a view needs onCreateView to have run first.
 */
public class FragmentSetting extends Fragment {
    private View rootView;
    RecyclerView listSetting;
    /**
     * Rows shown by mSettingAdapter, built once per instance in onCreateView; positions 11, 12 and
     * 16 are updated in place elsewhere.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    /**
     * Either the host activity or, when the fragment has none at creation, the activity AppCore
     * reports as current.
     */
    Activity mActivity;
    SettingAdap mSettingAdapter;
    /**
     * Set to false when a StatsLoadTask starts and to true once its results are applied.
     */
    Boolean isLoaded = false;
    private static final String TAG = "FragmentSetting.SignIn";
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;
    private ImageButton btnSync;

    /**
     * Success stores the email and display name under "MangaVietInfo", shows the display name in
     * the account panel, and asks for a purchase check. It then opens the sync choice dialog and
     * switches the panel to signed-in. Failure resets the panel and shows a toast.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Signed in as ");
                    sb.append(googleAccount.getEmail());
                    ((TextView) rootView.findViewById(2131428507)).setText(googleAccount.getDisplayName());
                    SharedPreferences.Editor editor = mActivity.getSharedPreferences("MangaVietInfo", 0).edit();
                    editor.putString("Email", googleAccount.getEmail());
                    editor.putString("EmailName", googleAccount.getDisplayName());
                    editor.apply();
                    // When the purchase check succeeds, the remove-ads row shows a check mark in
                    // place of its price.
                    AppCore.getInstance().checkPurchase(googleAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            // Index 16 is the remove-ads row.
                            mItems.get(16).value = "\u2714";
                            mSettingAdapter.notifyDataSetChanged();
                        }
                    });
                    // The sign-in flow continues in msgDataInfo; the first sync after sign-in runs
                    // from its buttons.
                    msgDataInfo();
                    updateUI(true);
                    AppCore.getInstance().onSignedIn(googleAccount);
                })
                .addOnFailureListener(e -> {
                    // Leaves the sign-in view visible so the user can retry.
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }
	
	/**
	 * Both buttons clear the data-changed flag and start a non-sign-out SyncTask; they differ only
	 * in the Boolean passed to it, which SyncTask reads as forceDownload.
	 */
	private void msgDataInfo() {
        AlertDialog okDialog = new AlertDialog.Builder(mActivity).create();
        okDialog.setMessage(AppCore.getString(2131886447));
        // Passing false makes SyncTask load the backup, wipe the local cache and storage, and
        // import the backup in its place.
        okDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(2131886461), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            AppCore.getInstance().setDataChanged(mActivity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        });
        // Passing true makes SyncTask import the backup over the existing local data and then
        // upload the merged result.
        okDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(2131886455), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            AppCore.getInstance().setDataChanged(mActivity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });
        okDialog.show();
    }
	
	/**
	 * The panel is reset when revocation completes, whatever the outcome; exceptions thrown while
	 * starting the call are only logged.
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
     * Sign-out first uploads local data through SyncTask(true); the account is cleared only in
     * that task's onPostExecute, and only if the upload succeeded.
     */
    private void signOut() {
        AlertDialog okDialog = new AlertDialog.Builder(mActivity).create();
        okDialog.setMessage(AppCore.getString(2131886448));
        okDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(2131886468), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            // No Boolean is passed, which works only because SyncTask reads params[0] when
            // removeAccount is false.
            new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        okDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(2131886457), (dialogInterface, i) -> dialogInterface.dismiss());
        okDialog.show();
    }
	
	/**
	 * The sign-in view, which onCreateView wires to signIn, is shown exactly when the two other
	 * account views are hidden, and the reverse.
	 */
	private void updateUI(boolean loggedIn) {
        if (loggedIn) {
            this.rootView.findViewById(2131428432).setVisibility(View.GONE);
            this.rootView.findViewById(2131428509).setVisibility(View.VISIBLE);
            this.rootView.findViewById(2131428433).setVisibility(View.VISIBLE);
        } else {
            this.rootView.findViewById(2131428432).setVisibility(View.VISIBLE);
            this.rootView.findViewById(2131428509).setVisibility(View.GONE);
            this.rootView.findViewById(2131428433).setVisibility(View.GONE);
        }
    }

    /**
     * With clearAll set, one confirmation deletes the cache directories and all stored data.
     * Otherwise the user picks one of three narrower clears. Every path ends by rerunning
     * StatsLoadTask with reload, which replaces this fragment.
     */
    public void cleanData(boolean clearAll) {
        if (clearAll) {
            // This branch also runs from SyncTask after a sign-out, so stored data is wiped only
            // if the user confirms here.
            AlertDialog optionDialog = new AlertDialog.Builder(mActivity).create();
            optionDialog.setMessage(AppCore.getString(2131886449));
            optionDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(2131886468), (dialogInterface, i) -> {
                final ProgressDialog dialog = ProgressDialog.show(mActivity, null, AppCore.getString(2131886467), false, false);
                // File deletion runs off the UI thread. The finally block posts the storage clear
                // and dialog dismissal back to the UI thread, so the non-cancelable progress
                // dialog closes even when deletion throws.
                Thread th = new Thread(() -> {
                    try {
                        File cache = new File(AppCore.cacheDir);
                        File temp = new File(AppCore.CACHE_PATH);
                        if (cache.exists()) FileUtils.cleanDirectory(cache);
                        if (temp.exists()) FileUtils.cleanDirectory(temp);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // This branch does not set the data-changed flag, unlike the three
                        // narrower options below.
                        mActivity.runOnUiThread(() -> {
                            AppCore.getInstance().getStorage(mActivity).clear();
                            dialog.dismiss();
                            new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        });
                    }
                });
                th.start();
            });
            optionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(2131886457), (dialogInterface, i) -> dialogInterface.dismiss());
            optionDialog.show();
        } else {
            // The three labels map to switch cases 0, 1 and 2 by their position in this array.
            final CharSequence[] items = {AppCore.getString(2131886443), AppCore.getString(2131886444), AppCore.getString(2131886445)};
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppCore.getString(2131886442));
            builder.setItems(items, (dialogInterface, i) -> {
                final ProgressDialog dialog = ProgressDialog.show(mActivity, null, AppCore.getString(2131886467), false, false);
                // The first option empties the cache directories and all storage, the second
                // removes downloads, and the third empties only the FAVORITES list.
                switch (i) {
                    case 0:
                        Thread th = new Thread(() -> {
                            try {
                                File cache = new File(AppCore.cacheDir);
                                File temp = new File(AppCore.CACHE_PATH);
                                if (cache.exists()) FileUtils.cleanDirectory(cache);
                                if (temp.exists()) FileUtils.cleanDirectory(temp);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppCore.getInstance().getStorage(mActivity).clear();
                                    AppCore.getInstance().setDataChanged(getContext(), true);
                                    dialog.dismiss();
                                    new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        });
                        th.start();
                        break;
                    // For each id in DOWNLOAD, removeDownload is called and the saved manga
                    // record, if it parses, is reset to not downloaded. The cache directories are
                    // then emptied.
                    case 1:
                        th = new Thread(() -> {
                            try {
                                ArrayList<String> downloads = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                                for (String data: downloads) {
                                    AppCore.getInstance().removeDownload(data);
                                    MangaItem manga = MangaParser.load(data);
                                    if (manga != null) {
                                        manga.downloaded = false;
                                        // Each chapter's page counters are zeroed and its page
                                        // list emptied, so a later download starts from nothing.
                                        for (MangaItem.MangaChapter ch: manga.chapters) {
                                            ch.downloadedPages = 0;
                                            ch.totalPages = 0;
                                            ch.pages.clear();
                                        }
                                        manga.downloadPath = "";
                                        MangaParser.save(manga);
                                    }
                                }
                                File cache = new File(AppCore.cacheDir);
                                File temp = new File(AppCore.CACHE_PATH);
                                if (cache.exists()) FileUtils.cleanDirectory(cache);
                                if (temp.exists()) FileUtils.cleanDirectory(temp);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // The DOWNLOAD list is emptied in finally, so the stored list
                                    // is cleared even when resetting some manga records failed.
                                    AppCore.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<>());
                                    AppCore.getInstance().setDataChanged(getContext(), true);
                                    dialog.dismiss();
                                    new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        });
                        th.start();
                        break;
                    case 2:
                        // No file work is needed here; the thread only posts the list change to
                        // the UI thread, keeping the same shape as the other options.
                        th = new Thread(() -> mActivity.runOnUiThread(() -> {
                            AppCore.getInstance().getStorage(mActivity).putList("FAVORITES", new ArrayList<>());
                            AppCore.getInstance().setDataChanged(getContext(), true);
                            dialog.dismiss();
                            new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }));
                        th.start();
                        break;
                    // Reached only for an index outside the three listed items.
                    default:
                        dialog.dismiss();
                        dialogInterface.dismiss();
                        break;
                }
            });
            builder.setNegativeButton(AppCore.getString(2131886439), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code that signIn passes; a failure while reading the result is
        // logged and the panel is left unchanged.
        if (requestCode == 1) { // RC_SIGN_IN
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
        rootView = inflater.inflate(2131624080, container, false);
        // getActivity can be null when the view is built, so AppCore's current activity serves as
        // a fallback; every later dialog and preference call uses mActivity.
        mActivity = getActivity() == null ? AppCore.getInstance().getCurrentActivity() : getActivity();
        this.rootView.findViewById(2131428432).setOnClickListener(view -> signIn());
        this.rootView.findViewById(2131428434).setOnClickListener(v -> signOut());
        txtFavorites = rootView.findViewById(2131428892);
        txtFollow = rootView.findViewById(2131428893);
        txtDownload = rootView.findViewById(2131428891);
        txtRecent = rootView.findViewById(2131428900);
        txtSyncDate = rootView.findViewById(2131428902);
        btnSync = rootView.findViewById(2131427591);
        // A manual sync passes true, which imports the backup over local data and then uploads,
        // without wiping anything first.
        btnSync.setOnClickListener(view -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(view);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });
        SharedPreferences pref = mActivity.getSharedPreferences("MangaVietInfo", 0);
        // The remove-ads price is cached in preferences with "$9.99" as the fallback. When ads are
        // still on and SKU details are loaded, the "removeads" SKU's price replaces and updates
        // the cached value.
        String removeAds = pref.getString("removeads", "$9.99");
        if (AppCore.appConfig == null) AppCore.appConfig = AppUtils.loadConfig(mActivity);
        if (!RecyclerHelper.adsRemoved && AppCore.getInstance().skuDetailsList != null) {
            for (SkuDetails details : AppCore.getInstance().skuDetailsList) {
                String mSku = details.getSku();
                String mPrice = details.getPrice();
                if (mSku.equals("removeads")) {
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("removeads", mPrice);
                    edit.apply();
                    removeAds = mPrice;
                }
            }
        }
        listSetting = this.rootView.findViewById(2131428007);
        SharedPreferences ref = mActivity.getSharedPreferences("RootInfo", 0);
        // The stored source name is upper-cased with two trailing spaces added, so "abc" shows as
        // "ABC  ", and an unset value shows as two spaces.
        String source = ref.getString("MANGA-SOURCE", "").toUpperCase() + "  ";
        mItems.add(new SettingItem(2131231097, "Anime World – Best Anime App", ""));
        mItems.add(new SettingItem(R.drawable.ic_launcher, AppCore.getString(2131886557), source));
        // Rows with icon 0 and empty text are used as section spacers; each one counts toward the
        // hard-coded indices.
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(2131231158, AppCore.getString(2131886560), ""));
        mItems.add(new SettingItem(2131231117, AppCore.getString(2131886564), ""));
        mItems.add(new SettingItem(2131231181, AppCore.getString(2131886568), ""));
        mItems.add(new SettingItem(2131231096, AppCore.getString(2131886548), ""));
        mItems.add(new SettingItem(2131231155, AppCore.getString(2131886559), ""));
        mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppCore.getString(2131886569), ""));
        mItems.add(new SettingItem(2131231159, AppCore.getString(2131886561), ""));
		mItems.add(new SettingItem(0, "", ""));
        // Index 11 holds a placeholder until StatsLoadTask writes the app directory size here, and
        // index 12's summary receives the storage info.
        mItems.add(new SettingItem(2131231116, AppCore.getString(2131886551), "...KB"));
        mItems.add(new SettingItem(2131231177, AppCore.getString(2131886566), ""));
        mItems.add(new SettingItem(2131231100, AppCore.getString(2131886552), ""));
        // Shows how many entries the BLOCK list holds when the screen is built.
        mItems.add(new SettingItem(2131231104, AppCore.getString(2131886549), "" + AppCore.getInstance().getStorage(mActivity).getList("BLOCK").size()));
		mItems.add(new SettingItem(0, "", ""));
        // Index 16 shows either the price or a check mark, and handleSignInResult, onResume and
        // SyncTask rewrite it by that index.
        if (!RecyclerHelper.adsRemoved) {
			mItems.add(new SettingItem(2131231095, AppCore.getString(2131886547), removeAds));
		} else {
			mItems.add(new SettingItem(2131231095, AppCore.getString(2131886547), "✔"));
        }
        mItems.add(new SettingItem(2131231115, AppCore.getString(2131886550), ""));
        // This row is inserted only after index 16, so its presence does not shift the indices
        // used elsewhere.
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
        // The adapter gets the fragment itself, so row actions can call its public methods such as
        // cleanData, refreshData and removeAds.
        mSettingAdapter = new SettingAdap(FragmentSetting.this, mActivity, 2131624038, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // The first stats load updates the rows in place, without replacing the fragment.
        new StatsLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up an ads-removed state set elsewhere while this screen was away, updating the row
        // only if it does not already show the check mark.
        if (RecyclerHelper.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("✔")) {
            mItems.get(16).value = "✔";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Panel state is restored from the stored email, not from the sign-in client, so clearing
        // "Email" is enough to show the signed-out panel.
        SharedPreferences pref = mActivity.getSharedPreferences("MangaVietInfo", 0);
        String email = pref.getString("Email", "");
        if (email.isEmpty()) {
            updateUI(false);
        } else {
            ((TextView) this.rootView.findViewById(2131428507)).setText(pref.getString("Email", ""));
            updateUI(true);
        }
    }

    public static FragmentSetting newInstance() {
        FragmentSetting fragment = new FragmentSetting();
        return fragment;
    }

    /**
     * Logs the call and starts the activity for a result; a null intent is ignored without
     * starting anything.
     */
    public static void safedkStartActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }
	
	private void signIn() {
        // Request code 1 ties the result to the check in onActivityResult.
        safedkStartActivityForResult(this, AppCore.getInstance().getSignInClient().getSignInIntent(), 1);
    }
	
	/**
	 * Recomputes the storage figures and refreshes the list in place.
	 */
	public void refreshData() {
        new StatsLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	
	/**
	 * Delegates the remove-ads purchase flow to AppCore with this fragment's activity.
	 */
	public void removeAds() {
		AppCore.getInstance().purchaseRemoveAds(mActivity);
	}

    /**
     * With reloadFragment set, the results are applied and then this fragment is replaced by a new
     * instance, which rebuilds every row and reruns a non-reloading load. Without it, only the
     * list is refreshed.
     */
    private class StatsLoadTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;
        boolean reloadFragment;

        public StatsLoadTask(boolean withReload) {
            reloadFragment = withReload;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Slot 0 holds the formatted size of the app directory and slot 1 the storage info. A
            // slot stays null if an exception stops the work before it is set.
            String[] result = new String[2];
            try {
                String rootPath = AppCore.getStoragePath(mActivity, false);
                String mDirectory = AppCore.getInstance().getFilePath(rootPath, AppCore.getString(io.presage.R.string.app_name));
                File file = new File(mDirectory);
                // A missing directory counts as 0 bytes, which formats as "0 bytes".
                long size = file.exists() ? FileUtils.sizeOfDirectory(file) : 0;
                // The commons-io formatter rounds down to whole units, so 1,536,000 bytes displays
                // as "1 MB".
                result[0] = FileUtils.byteCountToDisplaySize(size);
                String mInfo = AppCore.getInstance().getStorageInfo(rootPath);
                // A null from getStorageInfo becomes the fixed text "Not Available!".
                result[1] = mInfo == null ? "Not Available!" : mInfo;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String[] uploadInfo) {
            try {
                isLoaded = true;
                mItems.get(11).value = uploadInfo[0];
                mItems.get(12).summary = uploadInfo[1];
                progressDialog.dismiss();
                // The replacement goes into the activity's container, so the rows built by this
                // instance are discarded after the reload.
                if (reloadFragment) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(com.smaato.sdk.nativead.R.id.container, FragmentSetting.newInstance());
                    fragmentTransaction.commit();
                } else mSettingAdapter.notifyDataSetChanged();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // The four counters and the last-sync line are refreshed only when an email is stored,
            // that is, when the account panel is visible.
            isLoaded = false;
            SharedPreferences pref = mActivity.getSharedPreferences("MangaVietInfo", 0);
            if (!pref.getString("Email", "").isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("RECENT").size()));
                    txtSyncDate.setText(AppCore.getString(2131886567) + ": " + AppCore.getInstance().getLastSync(mActivity));
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // The spinner is created here on the UI thread and dismissed in onPostExecute, whose
            // catch block logs any error from applying the results.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppCore.getString(2131886462));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * With removeAccount set, the task imports the backup, uploads it, and then clears the account
     * locally. Otherwise the single Boolean parameter chooses between replacing local data with
     * the backup and merging the backup with local data before uploading. A false result shows a
     * failure dialog and leaves the account and the data-changed flag untouched.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        ProgressDialog progressDialog;
        boolean removeAccount;

        public SyncTask(boolean signOut) {
            removeAccount = signOut;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                // Before syncing, stored records under keys prefixed "MANGA-" whose id is not in
                // DOWNLOAD have every chapter's page list emptied and are saved. For example,
                // "MANGA-123" is pruned when DOWNLOAD lacks "123".
                ArrayList<String> downloads = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
				for (String d: downloads) {
					// This scan runs once per DOWNLOAD entry, so it does not run at all when
					// DOWNLOAD is empty.
					HashMap<String, ?> entries = (HashMap) AppCore.getInstance().getStorage(mActivity).getAll();
					for (String k: entries.keySet()) {
						if (k.startsWith("MANGA-") && !downloads.contains(k.replaceFirst("MANGA-", ""))) {
							MangaItem item = MangaParser.parse((String) entries.get(k));
							for (int i = 0; i < item.chapters.size(); i++) {
								item.chapters.get(i).pages.clear();
								MangaParser.save(item);
							}
						}
					}
				}
            } catch (Throwable e) {
                e.printStackTrace();
            }
                // The sync runs even when the pruning above failed, because that failure is only
                // logged.
                try {
                SharedPreferences pref = mActivity.getSharedPreferences("MangaVietInfo", 0);
                String email = pref.getString("Email", "");
                // Sign-out progress moves to 80 after the import and to 100 after the upload; a
                // failed upload returns false before the account is cleared.
                if (removeAccount) {
                    MangaSourceHelper.getInstance().importPreferences(AppCore.loadBackup("MangaViet", email), this);
                    publishProgress(80);
                    if (!AppCore.uploadBackup("MangaViet", email)) return false;
                } else {
                    // Read only in this branch, so callers must pass one Boolean unless
                    // removeAccount is set; without it the index error is caught and the task
                    // returns false.
                    boolean forceDownload = params[0];
                    HashMap<String, ?> backup = null;
                    if (!forceDownload) {
                        // Local data is wiped only after the download. If getSyncData returns
                        // null, the task fails with local data kept.
                        backup = AppCore.loadBackup("MangaViet", email);
                        if (backup == null) return false;
                        File cache = new File(AppCore.cacheDir);
                        File temp = new File(AppCore.CACHE_PATH);
                        if (cache.exists()) FileUtils.cleanDirectory(cache);
                        if (temp.exists()) FileUtils.cleanDirectory(temp);
                        AppCore.getInstance().getStorage(mActivity).clear();
                    }
                    // The replace path reports 10, 30, 90 and then 100, while the merge path
                    // reports 10, 80 and then 100, on the 0 to 100 bar set up in onPreExecute.
                    publishProgress(10);
                    // The merge path fetches the backup a second time, imports it over the kept
                    // local data, and fails if the upload of the merged result fails.
                    if (forceDownload) {
                        MangaSourceHelper.getInstance().importPreferences(AppCore.loadBackup("MangaViet", email), this);
                        publishProgress(80);
                        if (!AppCore.uploadBackup("MangaViet", email)) return false;
                    } else {
                        publishProgress(30);
                        MangaSourceHelper.getInstance().importPreferences(backup, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A failure returns before the flag reset at the end, so the data-changed state set by
            // the caller stays as it was.
            if (!result) {
                progressDialog.dismiss();
                AlertDialog okDialog = new AlertDialog.Builder(mActivity).create();
                okDialog.setTitle("Sync Failed");
                okDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                okDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialogInterface, i) -> dialogInterface.dismiss());
                okDialog.show();
                return;
            } else {
                SharedPreferences pref = mActivity.getSharedPreferences("MangaVietInfo", 0);
                SharedPreferences.Editor edit = pref.edit();
                // The account is cleared in steps: the stored email and name are removed, the ads
                // state is reset, the remove-ads row goes back to the cached price, then the
                // clear-all dialog and the signed-out panel are shown.
                if (removeAccount)
                    try {
                        edit.remove("Email");
                        edit.remove("EmailName");
                        edit.apply();
                        AppCore.getInstance().getStorage().putBoolean("removeads", false);
                        RecyclerHelper.adsRemoved = false;
                        mItems.get(16).value = pref.getString("removeads", "$9.99");
                        cleanData(true);
                        updateUI(false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block dismisses the progress dialog and signs out of the
                        // client even when the clearing steps above throw.
                        try {
                            progressDialog.dismiss();
                            revokeAccess();
                            AppCore.getInstance().getSignInClient().signOut();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                else {
                    progressDialog.dismiss();
                    // The update service stopped in onPreExecute is started again only if it is
                    // not already running, with the current FAVORITES and FOLLOW lists as extras.
                    if (!AppCore.getInstance().isServiceRunning(MangaUpdateService.class))
                        try {
                            Intent intent = new Intent(getActivity(), MangaUpdateService.class);
                            intent.putStringArrayListExtra("FAVORITES", AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES"));
                            intent.putStringArrayListExtra("FOLLOW", AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW"));
                            mActivity.startService(intent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    // Reloading replaces the fragment, so the rows and counters reflect the synced
                    // data.
                    new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            // Reached only on success, after either sign-out or a completed sync.
            AppCore.getInstance().setDataChanged(getContext(), false);
        }

        @Override
        protected void onPreExecute() {
            // The update service is stopped for the duration of the sync; only a successful
            // non-sign-out sync starts it again.
            if (AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
                Activity activity = AppCore.getInstance().getCurrentActivity();
                activity.stopService(new Intent(mActivity, MangaUpdateService.class));
            }
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            // The dialog cannot be cancelled and tracks the 0 to 100 values passed to
            // publishProgress.
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppCore.getString(2131886467));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... sync) {
            progressDialog.setProgress(sync[0]);
        }
        /**
         * Passing this task to importPreferences lets that code report progress through this
         * public wrapper, since publishProgress itself is protected.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }
    }
}
