/*
 * Builds the settings screen: a fixed list of rows, a Google account panel with backup counters,
 * and the sync and erase actions behind them. Signing in saves the account to the
 * "MangaTurkishInfo" preferences, then asks whether to keep local data and runs SyncTask, which
 * cleans page lists, uploads or restores the cloud backup and reports percent progress. After a
 * sync or an erase, LoadInfoTask recomputes the storage size and usually swaps in a fresh instance
 * of this fragment. Rows are addressed by position in mItems (11 local storage, 12 clean storage,
 * 16 remove ads), so their order in onCreateView must stay fixed.
 */
package com.lorberio.tr.activity;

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
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.AppCore;
import com.lorberio.AppUtils;
import com.lorberio.module.MangaItem;
import com.lorberio.tr.adapter.SettingAdap;
import com.lorberio.tr.service.MangaUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;
import com.tapjoy.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.util.SettingItem;
import app.util.SuccessCallback;
import app.util.RecyclerHelper;
import app.util.CloudSync4;
import app.util.MangaParser;

import org.apache.commons.io.FileUtils;

/**
 * Treats a non-empty "Email" in the "MangaTurkishInfo" preferences as meaning the user is signed
 * in; sign-in writes that key and a finished sign-out sync removes it.
 */
public class FragmentSetting extends Fragment {
   private static final String TAG = "FragmentSetting.SignIn";
   /**
    * Host activity, taken in onCreateView from getActivity() or, when that is null, from AppCore's
    * current activity; the tasks and dialogs below use it.
    */
   Activity mActivity;
   SettingAdap mSettingAdapter;
   private TextView txtFavorites;
   private TextView txtFollow;
   private TextView txtDownload;
   private TextView txtRecent;
   private android.widget.TextView txtSyncDate;
   private ImageButton btnSync;
   private View rootView;
   RecyclerView listSetting;
   /**
    * False while LoadInfoTask is loading and set to true when its results arrive.
    */
   Boolean isLoaded = false;
   /**
    * Rows shown by the adapter; positions 0 to 16 are always added before any optional row, so
    * code can address rows 11, 12 and 16 directly.
    */
   ArrayList<SettingItem> mItems = new ArrayList<>();

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 1 is the one signIn passes when it launches the Google sign-in screen.
      switch (requestCode) {
         case 1:
            try {
               // Any error from reading the result is printed and dropped, so the panel keeps its
               // current state.
               handleSignInResult(data);
            } catch (Throwable e) {
               e.printStackTrace();
            }
            break;
      }
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      ((Main) activity).onSectionAttached(6);
   }

   /**
    * Success and failure are handled by listeners, so this returns before the sign-in task
    * completes.
    */
   private void handleSignInResult(Intent data) {
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
      task.addOnSuccessListener(account -> {
               // Signed in successfully, show authenticated UI.
               final TextView txtEmail = (TextView) rootView.findViewById(R.id.txtEmail);
               // The panel shows the account's display name here, while onStart fills the same
               // view with the stored email address.
               txtEmail.setText(account.getDisplayName());

               SharedPreferences.Editor prefs = mActivity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE).edit();
               prefs.putString("Email", account.getEmail());
               prefs.putString("EmailName", account.getDisplayName());
               prefs.apply();

               // Once the purchase check for this email succeeds, row 16 (remove ads) shows a tick
               // instead of a price.
               AppCore.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {
                  @Override
                  public void onSuccess() {
                     mItems.get(16).value = "✔";
                     mSettingAdapter.notifyDataSetChanged();
                  }
               });

               // The keep-or-replace prompt opens before the panel switches to the signed-in
               // layout and before AppCore is told about the account.
               msgDataInfo();
               updateUI(true);

               AppCore.getInstance().onSignedIn(account);
            })
            .addOnFailureListener(e -> {
               // The Task will fail if the sign-in attempt failed.
               updateUI(false);

               Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
            });
   }

   private void msgDataInfo(){
      AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
      dialog.setMessage(AppCore.getString(R.string.set_msg_google_signin));
      // Yes starts a sync with keepData false, which wipes local files and storage once the backup
      // has loaded. No keeps local data and syncs it.
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(R.string.action_yes),
         (dialog1, which) -> {
            dialog1.dismiss();
            // Both answers clear the changed-data flag before the sync starts, and the answer is
            // passed as SyncTask's keepData parameter.
            AppCore.getInstance().setDataChanged(mActivity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
         });

      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(R.string.action_no),
         (dialog1, which) -> {
            dialog1.dismiss();
            AppCore.getInstance().setDataChanged(mActivity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);

         });
      dialog.show();
   }

   /**
    * The panel returns to the signed-out layout when revocation completes, whether it succeeded or
    * failed; an exception from getting the client is printed and ignored.
    */
   private void revokeAccess() {
      try {
         AppCore.getInstance().getSignInClient().revokeAccess()
            .addOnCompleteListener(task -> {
               updateUI(false);
            });
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * On confirmation, starts SyncTask in sign-out mode with no parameter; that branch uploads the
    * backup and never reads params[0].
    */
   private void signOut() {
      AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
      dialog.setMessage(AppCore.getString(R.string.set_msg_google_signout));
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(R.string.action_ok),
         (dialog1, which) -> {
            dialog1.dismiss();
            new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         });

      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(R.string.action_cancel),
         (dialog1, which) -> dialog1.dismiss());
      dialog.show();
   }

   /**
    * Shows the sign-in button when signed out, or the account info and sign-out controls when
    * signed in; the two states never overlap.
    */
   private void updateUI(boolean signedIn) {

      if (signedIn) {
         rootView.findViewById(R.id.layoutGSignIn).setVisibility(View.GONE);
         rootView.findViewById(R.id.layoutAccountInfo).setVisibility(View.VISIBLE);
         rootView.findViewById(R.id.layoutGSignOut).setVisibility(View.VISIBLE);
      } else {
         rootView.findViewById(R.id.layoutGSignIn).setVisibility(View.VISIBLE);
         rootView.findViewById(R.id.layoutAccountInfo).setVisibility(View.GONE);
         rootView.findViewById(R.id.layoutGSignOut).setVisibility(View.GONE);
      }
   }

   /**
    * Used by the failure dialog's Close button.
    */
   private static void dismissDialog (DialogInterface dialog, int which) {
      dialog.dismiss();
   }

   /**
    * Runs on the thread pool between a non-cancelable percent dialog (onPreExecute) and result
    * handling (onPostExecute). A sign-in sync must be given one Boolean keepData parameter;
    * without it params[0] throws, the outer catch returns false and the failure dialog appears. A
    * sign-out sync needs no parameter.
    */
   public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
      /**
       * True for the sign-out flow: upload, then forget the account; false for sign-in or manual
       * sync.
       */
      boolean signingOut;
      ProgressDialog progressDialog;

      public SyncTask(boolean sign) {
         signingOut = sign;
      }

      @Override
      protected Boolean doInBackground(Boolean... params) {
         //Clean downloaded manga
         try {
            // Each stored "MANGA-" entry whose title is not in the DOWNLOAD list has every
            // chapter's page list cleared and is saved again; for example, with DOWNLOAD
            // ["Bleach"], "MANGA-Naruto" is cleared and "MANGA-Bleach" is kept. An empty DOWNLOAD
            // list skips the whole scan.
            ArrayList<String> downloads = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
            for (String title : downloads) {
               HashMap<String, ?> entries = (HashMap<String, ?>) AppCore.getInstance().getStorage(mActivity).getAll(); //all data in keys and values

               for (String key : entries.keySet()) {
                  // Only entries whose key has the "MANGA-" prefix are treated as MangaItem
                  // values, so the parse below depends on that prefix.
                  if (key.startsWith("MANGA-")) {

                     if (!downloads.contains(key.replaceFirst("MANGA-", ""))) {
                        MangaItem item = MangaParser.parse((String) entries.get(key));
                        for (int i = 0; i < item.chapters.size(); i++) {
                           item.chapters.get(i).pages.clear();
                           MangaParser.save(item);
                        }
                     }
                  }
               }

            }
         } catch (Throwable e) {
            // Failure here is only printed, so the sync continues even if cleanup fails.
            e.printStackTrace();
         }


         //get item from data store
         try {
            SharedPreferences info = mActivity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
            // Backups are loaded and uploaded under the app key "MangaTurkish" and this stored
            // email.
            String email = info.getString("Email", "");

            if (signingOut) {
               HashMap<String, ArrayList<String>> backup = AppCore.loadBackup("MangaTurkish", email);
               // The task passes itself so CloudSync4 can report progress through reportProgress
               // while uploading.
               CloudSync4.getInstance().upload(backup, this);

               // Sign-out progress runs 80 then 100; the dialog's maximum is 100, so these values
               // are percentages.
               publishProgress(80);

               if(!AppCore.uploadBackup("MangaTurkish", email)){
                  // Sync failed
                  return false;
               }
            } else {

               // keepData is false when the user answers yes to the sign-in prompt. That wipes the
               // manga directory, the cache directory and all storage once the backup has loaded.
               boolean keepData = params[0];

               // Sign-in progress runs 10, 80, 100 when keeping data and 10, 30, 90, 100 when
               // replacing it.
               publishProgress(10);

               if (keepData) {
                  HashMap<String, ArrayList<String>> backup = AppCore.loadBackup("MangaTurkish", email);

                  CloudSync4.getInstance().upload(backup, this);

                  publishProgress(80);

                  if(!AppCore.uploadBackup("MangaTurkish", email)){
                     // Sync failed
                     return false;
                  }
               } else {
                  HashMap<String, ArrayList<String>> backup = AppCore.loadBackup("MangaTurkish", email);

                  // A null backup stops the sync before anything is deleted, so local data is
                  // wiped only after the backup has loaded.
                  if(backup == null){
                     // Sync failed
                     return false;
                  }

                  // Clean downloaded manga
                  File mangaDir = new File(AppCore.downloadDir);
                  if (mangaDir.exists()) {
                     // cleanDirectory deletes the directory's contents but keeps the directory
                     // itself.
                     FileUtils.cleanDirectory(mangaDir);
                  }
                  File cacheDir = new File(AppCore.CACHE_PATH);
                  if (cacheDir.exists()) {
                     FileUtils.cleanDirectory(cacheDir);
                  }

                  // reset data storage
                  AppCore.getInstance().getStorage(mActivity).clear();

                  publishProgress(30);

                  // Uploads the loaded backup after storage has been cleared.
                  CloudSync4.getInstance().upload(backup, this);

                  publishProgress(90);
               }


            }


            publishProgress(100);

         } catch (Throwable e) {
            // Any exception, including a failed directory cleanup or a missing keepData parameter,
            // turns into a false result and the failure dialog.
            e.printStackTrace();

            return false;
         }

         return true;
      }

      @Override
      protected void onPostExecute(Boolean result) {
         // The progress dialog is dismissed before the error dialog appears; stored login and data
         // stay untouched on failure.
         if (!result) {
            progressDialog.dismiss();
            AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
            dialog.setTitle("Sync Failed");
            dialog.setMessage("Can't synchronize data. Please check your connection and try again!");
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",
               (dialog1, which) -> dismissDialog(dialog1,which));
            dialog.show();
            return;
         }

         SharedPreferences info = mActivity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);

         SharedPreferences.Editor prefs = info.edit();
         if (signingOut) {
            try {
               // Removing Email makes onStart and LoadInfoTask treat the user as signed out from
               // now on.
               prefs.remove("Email");
               prefs.remove("EmailName");
               prefs.apply();

               // reset removeads prefs
               AppCore.getInstance().getStorage().putBoolean("removeads", false);
               RecyclerHelper.adsRemoved = false;
               // Row 16 goes back to the price cached under "removeads" by onCreateView, or
               // "$9.99" if none was cached.
               mItems.get(16).value = info.getString("removeads", "$9.99");
               // Clean data
               cleanData(true);
               // Refresh layout
               updateUI(false);
            } catch (Throwable e) {
               e.printStackTrace();
            } finally {
               try {

                  // Runs even if the steps above threw, so the progress dialog always closes and
                  // the Google account is always revoked and signed out.
                  progressDialog.dismiss();

                  revokeAccess();
                  AppCore.getInstance().getSignInClient().signOut();
               } catch (Throwable e) {
                  e.printStackTrace();
               }
            }
         } else {
            progressDialog.dismiss();

            // Refresh newest update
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

            // Passing true makes LoadInfoTask swap in a fresh FragmentSetting, so the whole list
            // is rebuilt from the synced storage.
            new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         }

         // Reset refresh status
         AppCore.getInstance().setDataChanged(getContext(), false);
      }

      @Override
      protected void onPreExecute() {
         // Stop manga update service
         if (AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
            Intent intent = new Intent(mActivity, MangaUpdateService.class);
            AppCore.getInstance().getCurrentActivity().stopService(intent);
         }

         // A determinate bar from 0 to 100 that cannot be dismissed by the user; only
         // onPostExecute closes it.
         progressDialog = new ProgressDialog(mActivity);
         progressDialog.setIndeterminate(false);
         progressDialog.setMax(100);
         progressDialog.setCancelable(false);
         progressDialog.setMessage(AppCore.getString(R.string.sync_manga_msg));
         progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         progressDialog.show();
      }

      /**
       * Public bridge so code outside this task, such as CloudSync4, can drive the progress bar;
       * publishProgress itself is protected.
       */
      public void reportProgress(int progress){
         publishProgress(progress);
      }

      @Override
      protected void onProgressUpdate(Integer... values) {
         progressDialog.setProgress(values[0]);
      }
   }

   /**
    * Computes the download folder size and storage info off the UI thread and writes them into
    * rows 11 and 12; the replace flag chooses between rebuilding the fragment and refreshing the
    * list in place.
    */
   private class LoadInfoTask extends AsyncTask<Void, Void, String[]> {
      ProgressDialog progressDialog;
      boolean replaceFragment = false;

      public LoadInfoTask( boolean replace){
         replaceFragment = replace;
      }

      @Override
      protected String[] doInBackground(Void... params) {
         // If an exception occurs, unfilled entries stay null and are still written into the rows.
         String[] infos = new String[2];

         try {
            String downloadPath = AppCore.getStoragePath(mActivity, false);
            String mangaFolder = AppCore.getInstance().getFilePath(downloadPath, AppCore.getString(R.string.app_name));
            File mangaDir = new File(mangaFolder);
            long size = 0;
            if (mangaDir.exists()) {
               // Only the folder named after the app under the storage path is measured; a missing
               // folder counts as 0.
               size = FileUtils.sizeOfDirectory(mangaDir);
            }
            // byteCountToDisplaySize rounds down to whole units, e.g. 1,572,864 bytes shows as "1
            // MB".
            infos[0] = FileUtils.byteCountToDisplaySize(size);

            String info = AppCore.getInstance().getStorageInfo(downloadPath);
            if (info == null)
               info = "Not Available!";

            infos[1] = info;
         } catch (Throwable e) {
            e.printStackTrace();
         }

         return infos;
      }

      @Override
      protected void onPostExecute(String[] result) {
         try {
            isLoaded = true;
            // Row 11 (local storage) gets the size text and row 12 (clean storage) gets the
            // storage info as its summary.
            mItems.get(11).value = result[0];
            mItems.get(12).summary = result[1];

            // The spinner is dismissed before any fragment replacement, since the replacement
            // discards this instance.
            progressDialog.dismiss();

            if(replaceFragment) {
               FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
               FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
               // The replacement is a new instance whose onCreateView builds the list again and
               // starts its own LoadInfoTask without replacement.
               Fragment fragment = FragmentSetting.newInstance();
               fragmentTransaction.replace(R.id.container, fragment);

               // Commit the transaction
               fragmentTransaction.commit();
            } else {
               mSettingAdapter.notifyDataSetChanged();
            }

         } catch (Throwable e) {
            e.printStackTrace();
         }
      }

      @Override
      protected void onPreExecute() {
         isLoaded = false;
         SharedPreferences info = mActivity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);

         // The four counters and the last sync date are filled only when an account is stored;
         // errors leave them as they were.
         if (!info.getString("Email", "").isEmpty()) {
            try {
               txtFavorites.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
               txtFollow.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
               txtDownload.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
               txtRecent.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("RECENT").size()));
               txtSyncDate.setText(AppCore.getString(R.string.comic_detail_sync_date) + ": " + AppCore.getInstance().getLastSyncDate(mActivity));
               txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            } catch (Throwable e) {
               e.printStackTrace();
            }

         }

         // The spinner has no cancel setting of its own and closes in onPostExecute; an exception
         // before that call leaves it open.
         progressDialog = new ProgressDialog(mActivity);
         progressDialog.setIndeterminate(false);
         progressDialog.setMessage(AppCore.getString(R.string.loading_sync_info));
         progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
         progressDialog.show();
      }
   }

   /**
    * With removeAll true, asks once and then wipes everything; with false, offers a menu of all
    * data, downloads only or favorites only. Every choice ends by clearing storage or lists on the
    * UI thread and running LoadInfoTask(true) to rebuild the screen.
    */
   public void cleanData(boolean removeAll) {
      if (removeAll) {
         AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
         dialog.setMessage(AppCore.getString(R.string.set_msg_rm_all_data));
         dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(R.string.action_ok),
            (dialog1, which) -> {
               final ProgressDialog progress = ProgressDialog.show(mActivity, null, AppCore.getString(R.string.sync_manga_msg), false, false);
               // File deletion runs on a plain thread; storage changes and dialog work are posted
               // back to the UI thread.
               new Thread(() -> {
                  try {
                     File mangaDir = new File(AppCore.downloadDir);
                     if (mangaDir.exists()) {
                        FileUtils.cleanDirectory(mangaDir);
                     }
                     File cacheDir = new File(AppCore.CACHE_PATH);
                     if (cacheDir.exists()) {
                        FileUtils.cleanDirectory(cacheDir);
                     }
                  } catch (Throwable e) {
                     e.printStackTrace();
                  } finally {
                     // Runs in finally, so storage is cleared and the progress dialog closed even
                     // when deleting files throws.
                     mActivity.runOnUiThread(() -> {
                        AppCore.getInstance().getStorage(mActivity).clear();

                        progress.dismiss();

                        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                     });
                  }

               }).start();
            });

         dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(R.string.action_cancel),
            (dialog12, which) -> dialog12.dismiss());
         dialog.show();
      } else {
         final CharSequence[] items = {AppCore.getString(R.string.set_rm_all),
            AppCore.getString(R.string.set_rm_down),
            AppCore.getString(R.string.set_rm_favorites)};
         AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
         builder.setTitle(AppCore.getString(R.string.erase_data_title));
         builder.setItems(items, (dialog, which) -> {
            final ProgressDialog progress = ProgressDialog.show(mActivity, null, AppCore.getString(R.string.sync_manga_msg), false, false);
            // The switch index follows the order of items: 0 all data, 1 downloads, 2 favorites.
            switch (which) {
               case 0: // Delete all data
                  new Thread(() -> {
                     try {
                        File mangaDir = new File(AppCore.downloadDir);
                        if (mangaDir.exists()) {
                           FileUtils.cleanDirectory(mangaDir);
                        }
                        File cacheDir = new File(AppCore.CACHE_PATH);
                        if (cacheDir.exists()) {
                           FileUtils.cleanDirectory(cacheDir);
                        }
                     } catch (Throwable e) {
                        e.printStackTrace();
                     } finally {
                        mActivity.runOnUiThread(() -> {
                           AppCore.getInstance().getStorage(mActivity).clear();

                           // Unlike the sign-out wipe, the menu choices mark data as changed.
                           AppCore.getInstance().setDataChanged(getContext(), true);

                           progress.dismiss();

                           new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        });
                     }

                  }).start();
                  break;
               case 1: // Delete downloaded data
                  new Thread(() -> {
                     try {
                        ArrayList<String> downloads = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                        for (String title : downloads) {
                           // Each downloaded manga is marked not downloaded, its chapters' page
                           // counts and lists reset and its last read position emptied, then
                           // saved, before the files themselves are deleted.
                           AppCore.getInstance().removeDownload(title);
                           MangaItem item = MangaParser.load(title);
                           // A title with no saved item is skipped, but its download is still
                           // removed.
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

                        File mangaDir = new File(AppCore.downloadDir);
                        if (mangaDir.exists()) {
                           FileUtils.cleanDirectory(mangaDir);
                        }
                        File cacheDir = new File(AppCore.CACHE_PATH);
                        if (cacheDir.exists()) {
                           FileUtils.cleanDirectory(cacheDir);
                        }

                     } catch (Throwable e) {
                        e.printStackTrace();
                     } finally {
                        mActivity.runOnUiThread(() -> {
                           // The DOWNLOAD list is emptied in finally, so it is reset even when
                           // resetting items or deleting files fails partway.
                           AppCore.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<>());

                           AppCore.getInstance().setDataChanged(getContext(), true);

                           progress.dismiss();

                           new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        });
                     }

                  }).start();
                  break;
               case 2: // Delete favorites
                  new Thread(() -> {
                     mActivity.runOnUiThread(() -> {
                        // Only the FAVORITES list is emptied; downloads and files stay.
                        AppCore.getInstance().getStorage(mActivity).putList("FAVORITES", new ArrayList<>());
                        AppCore.getInstance().setDataChanged(getContext(), true);

                        progress.dismiss();

                        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                     });
                  }).start();
                  break;
               // No other index is offered by the menu; this branch just closes both dialogs.
               default:
                  progress.dismiss();
                  dialog.dismiss();
                  break;
            }
         });
         builder.setNegativeButton(AppCore.getString(R.string.action_close), (dialog, id) -> dialog.dismiss());
         builder.show();
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      rootView = inflater.inflate(R.layout.activity_setting, container, false);

      // Falls back to AppCore's current activity when the fragment is not yet attached to one.
      mActivity = getActivity() == null ? AppCore.getInstance().getCurrentActivity() : getActivity();

      rootView.findViewById(R.id.layoutGSignIn).setOnClickListener(v -> signIn());
      rootView.findViewById(R.id.btnGSignOut).setOnClickListener(v -> signOut());

      txtFavorites = (TextView) rootView.findViewById(R.id.txtFavorites);
      txtFollow = (TextView) rootView.findViewById(R.id.txtFollow);
      txtDownload = (TextView) rootView.findViewById(R.id.txtDownload);
      txtRecent = (TextView) rootView.findViewById(R.id.txtRecent);
      txtSyncDate = (TextView) rootView.findViewById(R.id.txtSyncData);

      btnSync = (ImageButton) rootView.findViewById(R.id.btnSync);
      // The wave animation plays on the button, and a sync starts that keeps local data.
      btnSync.setOnClickListener(v -> {
         YoYo.with(Techniques.Wave).duration(500).playOn(v);

         new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
      });

      // Shared Preferences load ads price
      SharedPreferences pricePrefs = mActivity.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
      // "$9.99" is only the fallback shown until a price from the billing details has been cached.
      String removeadsPrice = pricePrefs.getString("removeads", "$9.99");

      // The app config is loaded lazily, only if no screen has loaded it yet.
      if (AppCore.appConfig == null) {
         AppCore.appConfig = AppUtils.loadConfig(mActivity);
      }

      // When ads are removed, the price is neither looked up nor cached, since row 16 shows a tick
      // instead.
      if (!RecyclerHelper.adsRemoved) {
         // Shared Preferences set ads price
         SharedPreferences.Editor prefs = pricePrefs.edit();

         // Get Removeads price
         if(AppCore.getInstance().skuDetailsList != null) {
            for (SkuDetails skuDetails : AppCore.getInstance().skuDetailsList) {
               String sku = skuDetails.getSku();
               String price = skuDetails.getPrice();
               // Only the "removeads" SKU sets the price; it is written to preferences so later
               // screens and the sign-out reset can show it without billing details.
               if (sku.equals("removeads")) {
                  prefs.putString("removeads", price);
                  removeadsPrice = price;
               }
            }

            // Applied whenever the SKU list exists, even if no "removeads" entry was found.
            prefs.apply();
         }
      }

      // Data for setting
      listSetting = (RecyclerView) rootView.findViewById(R.id.listSetting);
      SharedPreferences rootInfo = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
      // The source row shows the stored MANGA-SOURCE uppercased with two trailing spaces; it is
      // just the two spaces when none is stored.
      String source = rootInfo.getString("MANGA-SOURCE", "").toUpperCase() + "  ";
      mItems.add(new SettingItem(R.drawable.ic_help_outline_white_24dp, "Anime World – Best Anime App", ""));

      mItems.add(new SettingItem(R.drawable.ic_launcher, AppCore.getString(R.string.hint_update_source), source)); // Update manga source
      mItems.add(new SettingItem(0, "", "")); // Separator
      mItems.add(new SettingItem(R.drawable.ic_file_download_white_48dp, AppCore.getString(R.string.set_autosync), ""));
      mItems.add(new SettingItem(R.drawable.ic_bookmark_border_white_48dp, AppCore.getString(R.string.set_sync_setting), ""));
      mItems.add(new SettingItem(R.drawable.ic_file_upload_white_48dp, AppCore.getString(R.string.cloud_backup), ""));
      mItems.add(new SettingItem(R.drawable.ic_settings_backup_restore_white_48dp, AppCore.getString(R.string.cloud_sync), ""));
      mItems.add(new SettingItem(R.drawable.ic_cache_white_24dp, AppCore.getString(R.string.set_autosave), ""));
      mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppCore.getString(R.string.set_autosave_setting), ""));
      mItems.add(new SettingItem(R.drawable.ic_find_in_page_white_24dp, AppCore.getString(R.string.set_display), ""));
      mItems.add(new SettingItem(0, "", "")); // Separator
      // "...KB" is a placeholder until LoadInfoTask writes the real size into this row, number 11.
      mItems.add(new SettingItem(R.drawable.ic_folder_white_24dp, AppCore.getString(R.string.comic_detail_local_storage), "...KB"));
      mItems.add(new SettingItem(R.drawable.ic_delete_forever_white_24dp, AppCore.getString(R.string.comic_detail_clean_storage), ""));
      mItems.add(new SettingItem(R.drawable.ic_account_circle_white_24dp, AppCore.getString(R.string.comic_detail_sync_info), ""));
      // The block row shows how many entries the BLOCK list holds.
      mItems.add(new SettingItem(R.drawable.ic_block_white_24dp, AppCore.getString(R.string.main_menu_block), "" + AppCore.getInstance().getStorage(mActivity).getList("BLOCK").size()));
      mItems.add(new SettingItem(0, "", "")); // Separator
      // Row 16 shows a tick when ads are removed, otherwise the cached price.
      if (RecyclerHelper.adsRemoved) {
         mItems.add(new SettingItem(R.drawable.ic_ad_off_white_24dp, AppCore.getString(R.string.app_remove_ads), "✔"));
      } else {
         mItems.add(new SettingItem(R.drawable.ic_ad_off_white_24dp, AppCore.getString(R.string.app_remove_ads), removeadsPrice));
      }
      mItems.add(new SettingItem(R.drawable.ic_icon_play_white_24dp, AppCore.getString(R.string.app_rate), ""));

      // The report row is added only when the package is not the official one; it comes after row
      // 16, so fixed row numbers are unaffected.
      if (!AppCore.isOfficialPackage(mActivity.getPackageName())) {
         mItems.add(new SettingItem(R.drawable.ic_bug_report_white_48dp, AppCore.getString(R.string.app_report), ""));
      }
      mItems.add(new SettingItem(R.drawable.ic_feedback_white_24dp, AppCore.getString(R.string.app_feedback), ""));
      mItems.add(new SettingItem(R.drawable.ic_people_white_48dp, AppCore.getString(R.string.app_guide), ""));
      mItems.add(new SettingItem(R.drawable.ic_notification_white_24dp, AppCore.getString(R.string.app_suggestion), ""));
      mItems.add(new SettingItem(0, "", "")); // Separator
      mItems.add(new SettingItem(R.drawable.ic_facebook_white_48dp, "Facebook", ""));
      mItems.add(new SettingItem(R.drawable.ic_globe_white_24dp, AppCore.getString(R.string.app_community), ""));
      mItems.add(new SettingItem(R.drawable.ic_home_white_24dp, AppCore.getString(R.string.app_authorized), ""));
      mItems.add(new SettingItem(R.drawable.ic_info_white_48dp, AppCore.getString(R.string.action_about), "4.10.2"));

      // The adapter is given this fragment as well as the host activity and the shared mItems
      // list, so changes to rows here show after notifyDataSetChanged.
      mSettingAdapter = new SettingAdap(this, mActivity,
         R.layout.activity_setting_item,
         mItems);
      listSetting.setAdapter(mSettingAdapter);
      listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
      listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), LinearLayoutManager.VERTICAL));
      listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

      // Fills the storage rows in place without replacing the fragment.
      new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      return rootView;
   }

   @Override
   public void onResume() {
      super.onResume();
      // Catches an ad removal that finished while the screen was in the background, such as a
      // purchase, and updates row 16 only if it is not already ticked.
      if (RecyclerHelper.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("✔")) {
         mItems.get(16).value = "✔";
         mSettingAdapter.notifyDataSetChanged();
      }
   }

   @Override
   public void onStart() {
      super.onStart();

      SharedPreferences info = mActivity
         .getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);

      // The panel layout follows whether an email is stored, so it also reflects a sign-out
      // finished while the screen was stopped.
      if (info.getString("Email", "")
         .isEmpty()) {
         updateUI(false);
      } else {
         final TextView txtEmail = (TextView) rootView.findViewById(R.id.txtEmail);
         txtEmail.setText(info.getString("Email", ""));
         updateUI(true);
      }
   }

   public static FragmentSetting newInstance() {
      FragmentSetting fragment = new FragmentSetting();
      return fragment;
   }

   private void signIn() {
      // The sign-in screen is started with request code 1, which onActivityResult passes to
      // handleSignInResult.
      Intent signInIntent = AppCore.getInstance().getSignInClient().getSignInIntent();
      safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(this, signInIntent, 1);
   }

   /**
    * Reloads storage figures and refreshes the list in place, without rebuilding the fragment.
    */
   public void refreshData() {
      new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   public void removeAds() {
      // Starts the purchase flow; row 16 is ticked later by onResume or the purchase check once
      // RecyclerHelper reports ads removed.
      AppCore.getInstance().purchaseRemoveAds(mActivity);
   }

   /**
    * Logs the call, then starts the activity for a result on the given fragment; a null intent is
    * silently skipped, so no sign-in screen opens and no result arrives.
    */
   public static void safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(Fragment paramFragment, Intent paramIntent, int paramInt) {
      Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
      if(paramIntent == null) return;
      paramFragment.startActivityForResult(paramIntent, paramInt);
   }
}
