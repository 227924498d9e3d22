/*
 * Builds the settings screen: a fixed list of setting rows in a RecyclerView, plus a sign-in
 * header that shows the account name and counts of stored lists. Sign-in runs through the sign-in
 * client's intent and returns in onActivityResult with request code 1. The handler then stores the
 * account email in the MangaDeutschInfo preferences and offers to restore from, or overwrite, the
 * cloud copy. SyncTask does the cloud work in the background; on success it either finishes
 * signing out or reloads the screen. SettingsLoadTask computes the folder size and storage info
 * off the UI thread and writes them into rows 11 and 12. Several paths replace this fragment with
 * a fresh instance after data changes, so the rows are rebuilt from storage.
 */
package com.lorberio.de.activity;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.AppCore;
import com.lorberio.AppUtils;
import com.lorberio.de.adapter.SettingAdap;
import com.lorberio.de.service.MangaUpdateService;
import com.lorberio.module.MangaItem;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;
import com.tapjoy.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.util.SettingItem;
import app.util.SuccessCallback;
import app.util.RecyclerHelper;
import app.util.CloudSync6;
import app.util.MangaParser;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment {
	private static final String TAG = "FragmentSetting.SignIn";

	/**
	 * Rows in display order. Code in this class reaches rows by fixed index (11 for folder size,
	 * 12 for storage info, 16 for the remove-ads price or mark), so inserting a row before index
	 * 16 in onCreateView shifts those targets.
	 */
	ArrayList<SettingItem> mItems = new ArrayList<>();
	RecyclerView listSetting;
	Activity mActivity;
	SettingAdap mSettingAdapter;

	/**
	 * Cleared when a settings load starts and set once its results are written into the rows.
	 */
	Boolean isLoaded = false;
	/**
	 * Inflated in onCreateView; updateUI, the sign-in handler and onStart look up views through
	 * it, so they need the view to exist first.
	 */
	private View rootView;
	private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
	private ImageButton btnSync;

	/**
	 * Resolves the account from the sign-in result intent. On success it shows the display name
	 * and stores the email and name under MangaDeutschInfo; the Email key is what other methods
	 * test to decide the signed-in state. It then checks the purchase for that email and marks row
	 * 16 if the check succeeds, and asks the user whether to restore or overwrite cloud data. On
	 * failure it shows the signed-out header and a toast.
	 */
	private void handleSignInResult(Intent completedIntent) {
		GoogleSignIn.getSignedInAccountFromIntent(completedIntent).addOnSuccessListener(googleAccount -> {
			TextView txtEmail = rootView.findViewById(R.id.setting_mail);
			txtEmail.setText(googleAccount.getDisplayName());

			SharedPreferences.Editor spe = mActivity.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE).edit();
			spe.putString("Email", googleAccount.getEmail());
			spe.putString("EmailName", googleAccount.getDisplayName());
			spe.apply();
			AppCore.getInstance().checkPurchase(googleAccount.getEmail(), new SuccessCallback() {
				@Override
				public void onSuccess() {
					// Row 16 is the remove-ads row; the value set here is the same marker that
					// onResume compares against.
					mItems.get(16).value = "\u2714";
					mSettingAdapter.notifyDataSetChanged();
				}
			});
			// Offers the restore choice only after the email is saved, since SyncTask reads the
			// email from preferences.
			msgDataInfo();
			updateUI(true);
			AppCore.getInstance().onSignedIn(googleAccount);
		}).addOnFailureListener(e -> {
			// Signed out, show unauthenticated UI.
			updateUI(false);
			Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
		});
	}

	/**
	 * Syncs with the cloud backup keyed by the stored email. syncMode true is the sign-out path:
	 * import the backup, upload, then clear the account. With syncMode false, the first execute
	 * argument picks the flow. True merges the cloud copy in and uploads the result. False loads
	 * the cloud copy, wipes the local download and cache directories and the data store, then
	 * imports it. A false result shows a failure dialog, and progress drives a 0–100 horizontal
	 * dialog.
	 */
	public class SyncTask extends AsyncTask<Boolean, Integer, Boolean>{
		ProgressDialog progressDialog;
		boolean syncMode;

		public SyncTask(boolean mode){
			this.syncMode = mode;
		}

		@Override
		protected Boolean doInBackground(Boolean... booleans) {
			try {
				// First pass: strips page lists from stored MANGA- entries whose key, without the
				// prefix, is not in the DOWNLOAD list, so only downloaded titles keep pages. The
				// scan runs once per download entry, so an empty DOWNLOAD list strips nothing.
				// Errors here are only printed, and the sync continues.
				ArrayList<String> downloads = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");

				for (String url : downloads) {
					HashMap<String, ?> values = (HashMap<String, ?>) AppCore.getInstance().getStorage(mActivity).getAll();
					for (String keyName : values.keySet()) {
						if (keyName.startsWith("MANGA-") && !downloads.contains(keyName.replaceFirst("MANGA-","")))
						{
							MangaItem mangaItem = MangaParser.parse((String) values.get(keyName));
							for (int j=0; j<mangaItem.chapters.size(); j++)
							{
								mangaItem.chapters.get(j).pages.clear();
								MangaParser.save(mangaItem);
							}
						}
					}
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			try
			{
				// Empty string when no account is stored; it is passed as is to loadBackup and
				// uploadBackup.
				String email = mActivity.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE).getString("Email", "");
				if (syncMode)
				{
					HashMap<String, ?> allManga = AppCore.loadBackup("MangaDeutsch", email);
					// Passing the task gives importData access to reportProgress for updating the
					// dialog.
					CloudSync6.getInstance().importData(allManga, this);
					publishProgress(80);

					// An upload failure returns false, so onPostExecute shows the failure dialog
					// and skips the sign-out steps.
					if (!AppCore.uploadBackup("MangaDeutsch", email))
						return false;
				}
				else
				{
					// Read only in this branch, so the sign-out path may execute with no
					// arguments. The non-sync paths must pass one value; without it this line
					// throws, and the outer catch turns that into a failed sync.
					boolean restoreMode = booleans[0];
					HashMap<String, ?> restoreData = null;
					if (!restoreMode)
					{
						restoreData = AppCore.loadBackup("MangaDeutsch", email);
						if (restoreData==null)
							return false;
						// The local download and cache directories and the whole data store are
						// emptied only after the backup has loaded, so the imported copy replaces
						// local data instead of merging into it.
						File appstorage = new File(AppCore.downloadDir);
						if (appstorage.exists())
						{
							FileUtils.cleanDirectory(appstorage);
						}

						appstorage = new File(AppCore.CACHE_PATH);
						if (appstorage.exists())
						{
							FileUtils.cleanDirectory(appstorage);
						}

						AppCore.getInstance().getStorage(mActivity).clear();
					}
					publishProgress(10);

					// Example: the sync button passes true and lands here. Progress goes to 10,
					// then 80 after the import, then 100 if the upload succeeds.
					if (restoreMode)
					{
						HashMap<String, ?> allManga = AppCore.loadBackup("MangaDeutsch", email);
						CloudSync6.getInstance().importData(allManga, this);
						publishProgress(80);

						if (!AppCore.uploadBackup("MangaDeutsch", email))
							return false;
					}
					else
					{
						// The cloud copy was loaded before local data was cleared. A null result
						// ended the task as failed with local data left untouched.
						HashMap<String, ?> allManga = restoreData;
						if (allManga==null)
							return false;
						else
						{
							// The restore path reports 10, 30, 90, then 100; it never uploads, so
							// the cloud copy stays as loaded.
							publishProgress(30);
							CloudSync6.getInstance().importData(allManga, this);
							publishProgress(90);
						}
					}
				}

				publishProgress(100);
			}
			catch (Throwable te)
			{
				// Any exception, including a missing execute argument or a failed directory clean,
				// ends the task as failed.
				te.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			// The update service is stopped for the whole run; the success branch for syncMode
			// false in onPostExecute starts it again if it is not running.
			if (AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
				AppCore.getInstance().getCurrentActivity().stopService(new Intent(mActivity, MangaUpdateService.class));
			}
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			// Not cancelable, so the dialog stays until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(AppCore.getString(R.string.status_sync_data));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// On failure, only the dialog closes; the account and local data stay as they were.
			if (!success) {
				progressDialog.dismiss();
				AlertDialog alert = new AlertDialog.Builder(mActivity).create();
				alert.setTitle("Sync Failed");
				alert.setMessage("Can't synchronize data. Please check your connection and try again!");
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> {
					dialog.dismiss();
				});
				alert.show();
			} else {
				SharedPreferences msetting = mActivity.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = msetting.edit();
				if (syncMode)
				{
					try
					{
						// Removing Email makes onStart and SettingsLoadTask treat the user as
						// signed out.
						editor.remove("Email");
						editor.remove("EmailName");
						editor.apply();
						// Ads are turned back on, and row 16 shows the saved remove-ads price
						// again, falling back to the default when none was stored.
						AppCore.getInstance().getStorage().putBoolean("removeads", false);
						RecyclerHelper.adsRemoved = false;
						mItems.get(16).value = msetting.getString("removeads", "$9.99");
						// Here cleanData(true) only shows a confirmation dialog; local files are
						// deleted if the user accepts, after this method has returned.
						cleanData(true);
						updateUI(false);
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
					finally {
						// Dismissal, access revocation and sign-out run in finally, so the dialog
						// closes even when the reset above threw.
						try
						{
							progressDialog.dismiss();
							revokeAccess();

							AppCore.getInstance().getSignInClient().signOut();
						}
						catch (Throwable t)
						{
							t.printStackTrace();
						}
					}
				}
				else {
					progressDialog.dismiss();
					// The restarted service gets the current FAVORITES and FOLLOW lists as extras.
					if (!AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
						try {
							Intent serviceIntent = new Intent(getActivity(), MangaUpdateService.class);
							serviceIntent.putStringArrayListExtra("FAVORITES", AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES"));
							serviceIntent.putStringArrayListExtra("FOLLOW", AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW"));
							mActivity.startService(serviceIntent);
						} catch (Throwable et) {
							et.printStackTrace();
						}
					}

					// Reloading with refresh true replaces this fragment, so the rows are rebuilt
					// from the newly imported data.
					SettingsLoadTask lts = new SettingsLoadTask(true);
					lts.executeOnExecutor(THREAD_POOL_EXECUTOR);
				}
			}

			// Runs after both success and failure, clearing the changed flag either way.
			AppCore.getInstance().setDataChanged(getContext(), false);
		}

		/**
		 * Exposes the protected publishProgress, so code holding this task can move the dialog.
		 */
		public void reportProgress(int percent){
			publishProgress(percent);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}
	}

	/**
	 * Revokes the account's access through the sign-in client and shows the signed-out header when
	 * that completes; errors raised while starting the call are only printed.
	 */
	private void revokeAccess()
	{
		try {
			AppCore.getInstance().getSignInClient().revokeAccess()
					.addOnCompleteListener(task -> updateUI(false));
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Fills the computed rows. doInBackground returns the size of the app's manga folder and a
	 * storage info string, and onPostExecute puts them into rows 11 and 12. With refreshFragment
	 * true, the whole fragment is replaced by a new instance instead of only notifying the
	 * adapter.
	 */
	private class SettingsLoadTask extends AsyncTask<Void, Void, String[]>{
		ProgressDialog progressDialog;
		boolean refreshFragment;

		public SettingsLoadTask(boolean mode)
		{
			this.refreshFragment = mode;
		}

		@Override
		protected String[] doInBackground(Void... voids) {
			// Both slots start null; if a lookup throws before they are set, onPostExecute writes
			// null into the rows.
			String output[] = new String[2];
			try
			{
				String path = AppCore.getStoragePath(mActivity, false);
				String mangaPath = AppCore.getInstance().getFilePath(path, AppCore.getString(io.presage.R.string.app_name));

				long folderSize = 0;
				File mangaFolder = new File(mangaPath);
				// A missing folder counts as zero bytes. Example: a folder of 1,572,864 bytes
				// displays as 1 MB, because byteCountToDisplaySize rounds down to whole units.
				if (mangaFolder.exists()) folderSize = FileUtils.sizeOfDirectory(mangaFolder);

				output[0] = FileUtils.byteCountToDisplaySize(folderSize);

				String syncInfo = AppCore.getInstance().getStorageInfo(path);
				// A null result from the storage lookup is shown as a fixed text instead.
				if (syncInfo == null) syncInfo = "Not Available!";

				output[1] = syncInfo;
			}
			catch (Throwable te){
				te.printStackTrace();
			}
			return output;
		}

		@Override
		protected void onPreExecute() {
			isLoaded = false;
			SharedPreferences setting = mActivity.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
			String email = setting.getString("Email", "");
			// The counts of the FAVORITES, FOLLOW, DOWNLOAD and RECENT lists and the last sync
			// date are filled only when an email is stored.
			if (!email.isEmpty())
			{
				try
				{
					txtFavorites.setText(String.valueOf(
							AppCore.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
					txtFollow.setText(String.valueOf(
							AppCore.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
					txtDownload.setText(String.valueOf(
							AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
					txtRecent.setText(String.valueOf(
							AppCore.getInstance().getStorage(mActivity).getList("RECENT").size()));
					txtSyncDate.setText(AppCore.getString(R.string.sync_date) + ": "
							+ AppCore.getInstance().getLastSyncDate(mActivity));
					txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				}
				catch (Throwable te)
				{
					te.printStackTrace();
				}
			}

			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMessage(AppCore.getString(R.string.loading));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String[] output) {
			try{
				isLoaded = true;
				// output[0] becomes the value of row 11 and output[1] the summary of row 12.
				mItems.get(11).value = output[0];
				mItems.get(12).summary = output[1];
				progressDialog.dismiss();

				if (refreshFragment){
					// The fresh instance reruns onCreateView, which starts its own load with
					// refresh false, so the replacement does not repeat itself.
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.replace(com.smaato.sdk.nativead.R.id.container, FragmentSetting.newInstance());
					ft.commit();
				} else mSettingAdapter.notifyDataSetChanged();
			}
			catch (Throwable te) {
				te.printStackTrace();
			}
		}
	}

	/**
	 * Asks for confirmation before signing out; the yes button starts SyncTask in sign-out mode,
	 * which uploads the backup before the account is cleared.
	 */
	private void signOut() {
		AlertDialog alert = new AlertDialog.Builder(mActivity).create();
		alert.setMessage(AppCore.getString(R.string.confirm_sync_data));
		alert.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(R.string.action_yes), (dialog, whichButton) -> {
			dialog.dismiss();
			new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(R.string.menu_opt_exit), (dialog, whichButton) -> dialog.dismiss());
		alert.show();
	}

	/**
	 * Switches between the login button and the profile plus status views; true shows the profile.
	 */
	private void updateUI(boolean loggedIn){
		if (loggedIn)
		{
			rootView.findViewById(R.id.setting_login).setVisibility(View.GONE);
			rootView.findViewById(R.id.setting_profile).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.layout_status).setVisibility(View.VISIBLE);
		}
		else
		{
			rootView.findViewById(R.id.setting_login).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.setting_profile).setVisibility(View.GONE);
			rootView.findViewById(R.id.layout_status).setVisibility(View.GONE);
		}
	}

	/**
	 * With deleteAll true, it asks for confirmation, then empties the download and cache
	 * directories on a worker thread and clears the data store on the UI thread. With false, it
	 * offers a list of narrower clean options. Each option that runs work ends by reloading with
	 * refresh true, which replaces the fragment.
	 */
	public void cleanData(boolean deleteAll){
		if (deleteAll)
		{
			AlertDialog alert = new AlertDialog.Builder(mActivity).create();
			alert.setMessage(AppCore.getString(R.string.delete_account));
			alert.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(R.string.action_yes), (dialog, whichButton) -> {
				//Delete all manga data in manga storage
				ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppCore.getString(R.string.status_sync_data), false, false);
				// Directory deletion runs off the UI thread; finally ensures that the store clear,
				// the dismissal and the reload happen even if deletion failed.
				new Thread(() -> {
					try
					{
						File appstorage = new File(AppCore.downloadDir);
						if (appstorage.exists())
						{
							FileUtils.cleanDirectory(appstorage);
						}

						appstorage = new File(AppCore.CACHE_PATH);
						if (appstorage.exists())
						{
							FileUtils.cleanDirectory(appstorage);
						}
					}
					catch (Throwable ee)
					{
						ee.printStackTrace();
					}
					finally {
						mActivity.runOnUiThread(() -> {
							AppCore.getInstance().getStorage(mActivity).clear();
							progressDialog.dismiss();

							new SettingsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						});
					}
				}).start();
			});
			alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(R.string.menu_opt_exit), (dialog, whichButton) -> {
				dialog.dismiss();
			});
			alert.show();
		}
		else
		{
			CharSequence[] options = new CharSequence[]{AppCore.getString(R.string.del_recent),
					AppCore.getString(R.string.del_download),
					AppCore.getString(R.string.del_allhist)};
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(AppCore.getString(R.string.title_clean_data));

			builder.setItems(options, (dialog, item) -> {
				// Created before the switch so that every branch, including default, dismisses it.
				ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppCore.getString(R.string.status_sync_data), false, false);
				// The item index follows the order of options: 0 wipes storage, the cache and the
				// whole data store; 1 removes downloads; 2 empties FAVORITES.
				switch (item) {
					case 0:
						new Thread(() -> {
							try
							{
								File appstorage = new File(AppCore.downloadDir);
								if (appstorage.exists())
								{
									FileUtils.cleanDirectory(appstorage);
								}

								appstorage = new File(AppCore.CACHE_PATH);
								if (appstorage.exists())
								{
									FileUtils.cleanDirectory(appstorage);
								}
							}
							catch (Throwable ee)
							{
								ee.printStackTrace();
							}
							finally {
								mActivity.runOnUiThread(() -> {
									AppCore.getInstance().getStorage(mActivity).clear();
									AppCore.getInstance().setDataChanged(getContext(), true);
									progressDialog.dismiss();
									SettingsLoadTask lts = new SettingsLoadTask(true);
									lts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								});
							}
						}).start();

						break;
					case 1:
						new Thread(() -> {
							try
							{
								// Each downloaded title is reset first: its download entry is
								// removed, its chapters are marked not downloaded with zero pages,
								// and its record is saved back. A title whose record does not load
								// only gets removeDownload. The files themselves are deleted
								// afterwards.
								for (String title : AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD")) {
									AppCore.getInstance().removeDownload(title);
									MangaItem mangaItem = MangaParser.load(title);
									if (mangaItem != null) {
										mangaItem.downloaded = false;
										for (MangaItem.MangaChapter mangaChapter : mangaItem.chapters) {
											mangaChapter.downloadStatus = 0;
											mangaChapter.downloadedPages = 0;
											mangaChapter.pages.clear();
										}
										mangaItem.downloadPath = "";
										MangaParser.save(mangaItem);
									}
								}

								File appstorage = new File(AppCore.downloadDir);
								if (appstorage.exists())
								{
									FileUtils.cleanDirectory(appstorage);
								}

								appstorage = new File(AppCore.CACHE_PATH);
								if (appstorage.exists())
								{
									FileUtils.cleanDirectory(appstorage);
								}
							}
							catch (Throwable ex)
							{
								ex.printStackTrace();
							}
							finally {
								mActivity.runOnUiThread(() -> {
									// The DOWNLOAD list is emptied in finally, so it ends empty
									// even if resetting a title threw partway.
									AppCore.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<String>());
									AppCore.getInstance().setDataChanged(getContext(), true);
									progressDialog.dismiss();
									SettingsLoadTask lts = new SettingsLoadTask(true);
									lts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								});
							}
						}).start();

						break;
					case 2:
						// No background work here; the thread only posts the update back to the UI
						// thread.
						new Thread(() -> mActivity.runOnUiThread(() -> {
							AppCore.getInstance().getStorage(mActivity).putList("FAVORITES", new ArrayList<String>());
							AppCore.getInstance().setDataChanged(getContext(), true);
							progressDialog.dismiss();
							SettingsLoadTask lts = new SettingsLoadTask(true);
							lts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						})).start();

						break;
					default:
						progressDialog.dismiss();
						dialog.dismiss();
						break;
				}
			});
			builder.setNegativeButton(AppCore.getString(R.string.action_close), (dialog, which) -> {
				dialog.dismiss();
			});
			builder.show();
		}
	}

	/**
	 * Offers the two first-sync choices after sign-in. The restore button runs SyncTask with
	 * false, replacing local data with the cloud copy. The other button runs it with true,
	 * importing the cloud copy and uploading the result.
	 */
	private void msgDataInfo(){
		AlertDialog alert = new AlertDialog.Builder(mActivity).create();
		alert.setMessage(AppCore.getString(R.string.msg_info_sync));
		alert.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(R.string.menu_opt_restore), (dialog, whichButton) -> {
			dialog.dismiss();
			AppCore.getInstance().setDataChanged(mActivity, false);

			new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
		});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(R.string.overwrite_cloud), (dialog, whichButton) -> {
			dialog.dismiss();
			AppCore.getInstance().setDataChanged(mActivity, false);

			new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
		});
		alert.show();
	}

	public static FragmentSetting newInstance() {
		return new FragmentSetting();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Main) activity).onSectionAttached(6);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings, container, false);

		// Falls back to the app's current activity when the fragment has none yet; all later
		// dialogs and storage calls use mActivity.
		mActivity = getActivity()==null ? AppCore.getInstance().getCurrentActivity() : getActivity();

		rootView.findViewById(R.id.setting_login).
				setOnClickListener(v -> signIn());

		rootView.findViewById(R.id.setting_logout).
				setOnClickListener(v -> signOut());

		txtFavorites = rootView.findViewById(R.id.txt_favorite);
		txtFollow = rootView.findViewById(R.id.txt_following);
		txtDownload = rootView.findViewById(R.id.txt_download);
		txtRecent = rootView.findViewById(R.id.txt_recent);
		txtSyncDate = rootView.findViewById(R.id.txt_sync_date);

		btnSync = rootView.findViewById(R.id.btn_sync);
		btnSync.setOnClickListener(v -> {
			YoYo.with(Techniques.Wave).
					duration(500).
					playOn(v);
			// Same flow as the overwrite choice in msgDataInfo: merge the cloud copy, then upload
			// it.
			new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
		});

		SharedPreferences mSetting = mActivity.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
		// Default price shown until a real price is known. A matching remove-ads SKU found below
		// replaces it and is saved, so later launches and the sign-out reset show it.
		String price = mSetting.getString("removeads", "$9.99");
		if (AppCore.appConfig == null) AppCore.appConfig = AppUtils.loadConfig(mActivity);
		if (!RecyclerHelper.adsRemoved) {
			if (null != AppCore.getInstance().skuDetailsList) {
				Iterator skuDetailsIterator = AppCore.getInstance().skuDetailsList.iterator();
				while (skuDetailsIterator.hasNext()) {
					SkuDetails skuDetails = (SkuDetails) skuDetailsIterator.next();
					String sku = skuDetails.getSku();
					String price1 = skuDetails.getPrice();
					if (sku.equals("removeads")) {
						SharedPreferences.Editor mseting = mSetting.edit();
						mseting.putString("removeads", price1);
						mseting.apply();
						price = price1;
					}
				}
			}
		}

		listSetting = rootView.findViewById(R.id.list_setting);

		String installWebSource = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "");
		// Upper-cased source name with two trailing spaces, shown as the value of the about row.
		installWebSource = installWebSource.toUpperCase() + "  ";
		mItems.add(new SettingItem(R.drawable.appgallery, "Anime World \u2013 Best Anime App", ""));
		mItems.add(new SettingItem(R.drawable.ic_launcher, AppCore.getString(R.string.myabout), installWebSource));
		// Rows with icon 0 and empty text serve as section headers.
		mItems.add(new SettingItem(0, "", "")); //header
		mItems.add(new SettingItem(R.drawable.rectangle, AppCore.getString(R.string.del_pages), ""));
		mItems.add(new SettingItem(R.drawable.trash, AppCore.getString(R.string.clear_sync_data), ""));
		mItems.add(new SettingItem(R.drawable.ic_lock, AppCore.getString(R.string.finger_unlock), ""));
		mItems.add(new SettingItem(R.drawable.ic_media, AppCore.getString(R.string.menu_opt_photo), ""));
		mItems.add(new SettingItem(R.drawable.stationary_back, AppCore.getString(R.string.content_setting), ""));
		mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppCore.getString(R.string.nav_title_browser), ""));
		mItems.add(new SettingItem(R.drawable.menu, AppCore.getString(R.string.menu_opt_setting), ""));
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.speed_rate, AppCore.getString(R.string.test_connection_string), "...KB"));
		mItems.add(new SettingItem(R.drawable.ic_brush, AppCore.getString(R.string.del_hist), ""));
		mItems.add(new SettingItem(R.drawable.list_check, AppCore.getString(R.string.del_user_data), ""));
		mItems.add(new SettingItem(R.drawable.black_list, AppCore.getString(R.string.title_activity_uspam), "" + AppCore.getInstance().getStorage(mActivity).getList("BLOCK").size()));
		mItems.add(new SettingItem(0, "", "")); //header

		// This is row 16; it holds the marker when ads are already removed, otherwise the price.
		if (RecyclerHelper.adsRemoved)
			mItems.add(new SettingItem(R.drawable.ads_removed, AppCore.getString(R.string.title_activity_purchase), "\u2714"));
		else
			mItems.add(new SettingItem(R.drawable.ads_removed, AppCore.getString(R.string.title_activity_purchase), price));
		mItems.add(new SettingItem(R.drawable.no_ads, AppCore.getString(R.string.title_activity_rateapp), ""));
		// Added only for non-official packages, so the rows after it shift by one; no row index
		// used in this class lies after it.
		if (!AppCore.isOfficialPackage(mActivity.getPackageName()))
			mItems.add(new SettingItem(R.drawable.premium, AppCore.getString(R.string.title_activity_upgrade), ""));
		mItems.add(new SettingItem(R.drawable.report, AppCore.getString(R.string.report_problem), ""));
		mItems.add(new SettingItem(R.drawable.share, AppCore.getString(R.string.share_if), ""));
		mItems.add(new SettingItem(R.drawable.ic_lock_open, AppCore.getString(R.string.clear_hist), ""));
		mItems.add(new SettingItem(0, "", "")); //header
		mItems.add(new SettingItem(R.drawable.facebook, "Facebook", ""));
		mItems.add(new SettingItem(R.drawable.support, AppCore.getString(R.string.action_help), ""));
		mItems.add(new SettingItem(R.drawable.setting, AppCore.getString(R.string.about_app), ""));
		mItems.add(new SettingItem(R.drawable.setting0, AppCore.getString(R.string.version), "4.10.2"));

		mSettingAdapter = new SettingAdap(this, mActivity, R.layout.item_setting, mItems);
		listSetting.setAdapter(mSettingAdapter);
		listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
		listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
		listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

		// The first load uses refresh false, so it only notifies the adapter instead of replacing
		// the fragment.
		SettingsLoadTask lts = new SettingsLoadTask(false);
		lts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return rootView;
	}

	/**
	 * Starts the remove-ads purchase flow on the current activity.
	 */
	public void removeAds() {
		AppCore.getInstance().purchaseRemoveAds(mActivity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one signIn uses; other results are ignored.
		if (requestCode == 1) {
			try {
				handleSignInResult(data);
			} catch (Throwable error) {
				error.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Picks up a purchase that finished while the screen was away; the adapter is notified
		// only when row 16 actually changes.
		if (RecyclerHelper.adsRemoved) {
			if (!mItems.get(16).value.equalsIgnoreCase("\u2714"))
			{
				mItems.get(16).value = "\u2714";
				mSettingAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences mSetting = mActivity.getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
		String eMail = mSetting.getString("Email", "");
		// Only the stored email decides which header shows. This path displays the email, while
		// the sign-in handler displays the name.
		if (eMail.isEmpty()) {
			updateUI(false);
		} else {
			((TextView) rootView.findViewById(R.id.setting_mail)).setText(mSetting.getString("Email", ""));
			updateUI(true);
		}
	}

	/**
	 * Reloads rows 11 and 12 in place without replacing the fragment.
	 */
	public void refreshData(){
		SettingsLoadTask lts = new SettingsLoadTask(false);
		lts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// Starts the activity only when an intent is available
	public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * Launches the sign-in client's intent with request code 1, which onActivityResult matches.
	 */
	private void signIn() {
		Intent signInIntent = AppCore.getInstance().getSignInClient().getSignInIntent();
		startActivityForResultSafely(this, signInIntent, 1);
	}
}
