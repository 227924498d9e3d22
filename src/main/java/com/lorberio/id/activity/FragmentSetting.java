/*
 * Builds the settings screen: a fixed list of setting rows, the app's storage usage, and sign-in
 * with a Google account that backs local data up to the cloud and restores it. Sign-in launches an
 * activity with request code 1. Its result saves the email in the "MangaIndoInfo" preferences and
 * opens a prompt that starts SyncTask. Sign-out runs SyncTask in its sign-out mode, which on
 * success removes the stored email and offers to wipe local data. InfoLoadTask measures the app
 * folder on a background thread and writes its results into rows 11 and 12 of mItems, while the
 * remove-ads row is always looked up at position 16.
 */
package com.lorberio.id.activity;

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
import com.lorberio.id.adapter.SettingAdap;
import com.lorberio.id.service.MangaUpdateService;
import com.lorberio.module.MangaItem;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;
import com.tapjoy.sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.CloudSync7;
import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.SettingItem;
import app.util.SuccessCallback;

import org.apache.commons.io.FileUtils;

/**
 * The tasks and dialogs below read mActivity, the text views and mItems, so onCreateView must have
 * run before any of them starts.
 */
public class FragmentSetting extends Fragment {

	private static final String TAG = "FragmentSetting.SignIn";
	/**
	 * Set to false when an InfoLoadTask starts and to true when its results are applied.
	 */
	Boolean isLoaded = false;
	/**
	 * Rows in display order. Other code here reads entries by position (11 folder size, 12 storage
	 * info, 16 remove ads), so adding or removing a row before index 16 shifts those lookups.
	 */
	ArrayList<SettingItem> mItems = new ArrayList<SettingItem>();
	SettingAdap mSettingAdapter;
	RecyclerView listSetting;
	/**
	 * Context for preferences, dialogs and storage. It is the host activity, or AppCore's current
	 * activity when getActivity returns null.
	 */
	Activity mActivity;

	private View rootView;
	private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
	private ImageButton btnSync;

	/**
	 * Returns a new fragment with no arguments. InfoLoadTask also uses it to replace this screen
	 * when reloading.
	 */
	public static FragmentSetting newInstance() {
		FragmentSetting fragment = new FragmentSetting();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the host is not Main. The value 6 is the section
		// number this screen reports.
		super.onAttach(activity);
		((Main) activity).onSectionAttached(6);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		mActivity = getActivity() != null ? getActivity() : AppCore.getInstance().getCurrentActivity();

		rootView.findViewById(R.id.layout_no_sign_in).setOnClickListener(view -> {
			signIn();
		});

		rootView.findViewById(R.id.btn_sign_out).setOnClickListener(view -> {
			signOut();
		});

		txtFavorites = (TextView) rootView.findViewById(R.id.txt_favorites);
		txtFollow = (TextView) rootView.findViewById(R.id.txt_follow);
		txtDownload = (TextView) rootView.findViewById(R.id.txt_download);
		txtRecent = (TextView) rootView.findViewById(R.id.txt_recent);
		txtSyncDate = (TextView) rootView.findViewById(R.id.txt_sync_date);

		btnSync = (ImageButton) rootView.findViewById(R.id.btn_refresh);
		// Only the refresh button is visible. Tapping it plays a 500 ms wave and runs a normal
		// sync with true, which restores the cloud backup and uploads again without first clearing
		// local files.
		btnSync.setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.btn_sync).setVisibility(View.GONE);
		btnSync.setOnClickListener(view -> {
			YoYo.with(Techniques.Wave).duration(500).playOn(view);
			new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
		});

		SharedPreferences mSettingPref = mActivity.getSharedPreferences("MangaIndoInfo", 0);
		// The cached price text. "$9.99" is shown until a billing query has stored the store's
		// price.
		String priceRemoveAds = mSettingPref.getString("removeads", "$9.99");

		if (AppCore.appConfig == null) AppCore.appConfig = AppUtils.loadConfig(mActivity);

		// When ads are not removed and the billing list is loaded, the product with id "removeads"
		// supplies the price. The assignment inside putString updates both the cache and the local
		// value, and the variable named price actually holds the product id.
		if (!RecyclerHelper.adsRemoved && AppCore.getInstance().skuDetailsList != null) {

			List<SkuDetails> skuDetailsList = AppCore.getInstance().skuDetailsList;
			for (SkuDetails skuDetails1 : skuDetailsList) {
				String price = skuDetails1.getSku();
				String str = skuDetails1.getPrice();
				if (price.equals("removeads")) {
					SharedPreferences.Editor preferencesEditor = mSettingPref.edit();
					preferencesEditor.putString("removeads", priceRemoveAds = str);
					preferencesEditor.apply();
				}
			}
		}

		listSetting = (RecyclerView) rootView.findViewById(R.id.list_setting);
		// Current source from the "RootInfo" preferences, uppercased with two trailing spaces.
		// With nothing stored it becomes just the two spaces.
		String mangaSources = mActivity.getSharedPreferences("RootInfo", 0)
				.getString("MANGA-SOURCE", "").toUpperCase() + "  ";

		mItems.add(new SettingItem(R.drawable.ic_app_e, "Anime World – Best Anime App",""));
		mItems.add(new SettingItem(R.drawable.ic_launcher, AppCore.getString(R.string.Setting_ChangeService), mangaSources));
		// Entries with icon 0 and empty text sit between groups of rows, and they count toward the
		// fixed indexes used later.
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.set_theme, AppCore.getString(R.string.Setting_App_Setting), ""));
		mItems.add(new SettingItem(R.drawable.set_clearcache, AppCore.getString(R.string.Setting_Reader_Setting), ""));
		mItems.add(new SettingItem(R.drawable.ic_order, AppCore.getString(R.string.Setting_Sort_Preffered), ""));
		mItems.add(new SettingItem(R.drawable.set_history, AppCore.getString(R.string.Setting_Notifications), ""));
		mItems.add(new SettingItem(R.drawable.set_download, AppCore.getString(R.string.Setting_Filter), ""));
		mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppCore.getString(R.string.Settings_Search_Engine), ""));
		mItems.add(new SettingItem(R.drawable.set_delete, AppCore.getString(R.string.Setting_Auto_Delete_App), ""));
		mItems.add(new SettingItem(0, "", ""));
		// Index 11. InfoLoadTask replaces this value with the measured folder size.
		mItems.add(new SettingItem(R.drawable.set_auto, AppCore.getString(R.string.Setting_RESERVED_MEMORY), "...KB"));
		// Index 12. InfoLoadTask writes the storage info into this row's summary.
		mItems.add(new SettingItem(R.drawable.set_theme1, AppCore.getString(R.string.Setting_App_Intime), ""));
		mItems.add(new SettingItem(2131231100, AppCore.getString(R.string.Setting_Reader_InTime), ""));
		// The value is the number of entries in the "BLOCK" list in app storage.
		mItems.add(new SettingItem(R.drawable.lock_open, AppCore.getString(R.string.block_genre_menu_text),
				"" + AppCore.getInstance().getStorage(mActivity).getList("BLOCK").size()));
		mItems.add(new SettingItem(0, "", ""));
		// Index 16 shows a tick when ads are removed and the price otherwise. onResume, the
		// purchase check and sign-out update this entry by index.
		if (RecyclerHelper.adsRemoved) {
			mItems.add(new SettingItem(R.drawable.set_adblock_on, AppCore.getString(R.string.Setting_RemoveAds), "✔"));
		} else {
			mItems.add(new SettingItem(R.drawable.set_adblock_on, AppCore.getString(R.string.Setting_RemoveAds), priceRemoveAds));
		}

		mItems.add(new SettingItem(R.drawable.set_rate, AppCore.getString(R.string.Setting_Rate), ""));

		// This row is only added for non-official package names. It comes after index 16, so it
		// does not shift the fixed lookups.
		if (!AppCore.isOfficialPackage(mActivity.getPackageName()))
			mItems.add(new SettingItem(R.drawable.set_ads, AppCore.getString(R.string.Setting_UpdateAppToKnowMore), ""));

		mItems.add(new SettingItem(R.drawable.set_productivty, AppCore.getString(R.string.Setting_SharingAppWithFriends), ""));
		mItems.add(new SettingItem(R.drawable.set_license, AppCore.getString(R.string.Setting_GoogleAppLicensingDetail), ""));
		mItems.add(new SettingItem(R.drawable.set_data_usage, AppCore.getString(R.string.Setting_FAQS), ""));
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.set_fb, "Facebook", ""));
		mItems.add(new SettingItem(R.drawable.set_moreapps, AppCore.getString(R.string.Setting_MoreApps), ""));
		mItems.add(new SettingItem(R.drawable.set_telegram, AppCore.getString(R.string.Setting_Telegram), ""));
		mItems.add(new SettingItem(R.drawable.set_about, AppCore.getString(R.string.Setting_Version), "4.10.2"));

		mSettingAdapter = new SettingAdap(this, mActivity, R.layout.admob_unified_media_view_content, mItems);

		listSetting.setAdapter(mSettingAdapter);
		final LinearLayoutManager llm = new LinearLayoutManager(getContext());
		listSetting.setLayoutManager(llm);
		listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
		listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

		// Fills the storage rows in place, without replacing the fragment.
		new InfoLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return rootView;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only request code 1, the one signIn uses, is handled, and resultCode is not checked. Any
		// error while reading the result is printed and then ignored.
		if (requestCode == 1) {
			try {
				handleSignInResult(data);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Updates row 16 if the global flag was set while the screen was in the background. It
		// skips the adapter refresh when the tick is already there.
		if (RecyclerHelper.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("✔")) {
			mItems.get(16).value = "✔";
			mSettingAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences mBackupPref = mActivity.getSharedPreferences("MangaIndoInfo", 0);
		// A non-empty stored email counts as signed in. Because the panels are switched on every
		// start, the sign-in state shown follows the preferences rather than the sign-in client.
		String Email = mBackupPref.getString("Email", "");
		if (Email.isEmpty()) {
			updateUI(false);
		} else {
			((TextView) rootView.findViewById(R.id.txt_email)).setText(mBackupPref.getString("Email", ""));
			updateUI(true);
		}
	}

	private void signIn() {

		Intent signInIntent = AppCore.getInstance().getSignInClient().getSignInIntent();
		// The helper logs the call and skips the launch when the intent is null. The request code
		// 1 must match the check in onActivityResult.
		safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(this, signInIntent, 1);
	}

	private void handleSignInResult(Intent completedTask) {
		// The account is read from the returned intent as an asynchronous task. The listeners run
		// when that task completes.
		GoogleSignIn.getSignedInAccountFromIntent(completedTask)
				.addOnSuccessListener(googleAccount -> {
					StringBuilder sb = new StringBuilder();
					sb.append("Signed in as ");
					sb.append(googleAccount.getEmail());
					((TextView) rootView.findViewById(R.id.txt_email)).setText(googleAccount.getDisplayName());
					SharedPreferences backupPref = mActivity.getSharedPreferences("MangaIndoInfo", 0);
					SharedPreferences.Editor prefEditor = backupPref.edit();
					// Saved under the keys that onStart, InfoLoadTask and SyncTask read. apply
					// writes in the background.
					prefEditor.putString("Email", googleAccount.getEmail());
					prefEditor.putString("EmailName", googleAccount.getDisplayName());
					prefEditor.apply();
					// If the purchase check succeeds for this email, row 16 switches to the tick.
					AppCore.getInstance().checkPurchase(googleAccount.getEmail(), new SuccessCallback() {
						@Override
						public void onSuccess() {
							mItems.get(16).value = "✔";
							mSettingAdapter.notifyDataSetChanged();
						}
					});
					// Showing the prompt does not block, so updateUI and onSignedIn run at once
					// rather than waiting for the user's choice.
					msgDataInfo();
					updateUI(true);

					AppCore.getInstance().onSignedIn(googleAccount);
				})
				.addOnFailureListener(e -> {
					updateUI(false);
					Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
				});
	}

	/**
	 * Both buttons mark data as unchanged and start a normal SyncTask. The positive button passes
	 * false, which loads the cloud backup, clears local files and storage, then restores. The
	 * negative button passes true, which restores and re-uploads without clearing.
	 */
	private void msgDataInfo() {

		AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);

		AlertDialog mDialog = mBuilder.create();
		mDialog.setMessage(AppCore.getString(R.string.ask_VerifySignedAccount));

		mDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(R.string.ask_UseExisting),
				(dialog, id) -> {
					dialog.dismiss();
					AppCore.getInstance().setDataChanged(mActivity, false);
					new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
				});
		mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(R.string.ask_ClearExisting),
				(dialog, id) -> {
					dialog.dismiss();
					AppCore.getInstance().setDataChanged(mActivity, false);
					new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
				});

		mDialog.show();
	}

	private void revokeAccess() {
		try {
			// Switches to the signed-out panel once revocation completes. Errors thrown while
			// starting the call are printed.
			AppCore.getInstance().getSignInClient().revokeAccess().addOnCompleteListener(task -> updateUI(false));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Only asks for confirmation. The actual work is in SyncTask(true): it restores and uploads,
	 * and it clears account state only if the upload succeeds.
	 */
	private void signOut() {

		AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);

		AlertDialog mDialog = mBuilder.create();
		mDialog.setMessage(AppCore.getString(R.string.ask_IfSignOut));

		mDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(R.string.ic_continue), (dialog, id) -> {
			dialog.dismiss();
			new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		});
		mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(R.string.ic_cancel), (dialog, id) -> dialog.dismiss());

		mDialog.show();
	}

	private void updateUI(boolean isSignedIn) {

		// A third view is shown together with the signed-in panel and hidden with the signed-out
		// one.
		if (isSignedIn) {
			rootView.findViewById(R.id.layout_no_sign_in).setVisibility(View.GONE);
			rootView.findViewById(R.id.layout_signed_in).setVisibility(View.VISIBLE);
			rootView.findViewById(2131428433).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.layout_no_sign_in).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.layout_signed_in).setVisibility(View.GONE);
			rootView.findViewById(2131428433).setVisibility(View.GONE);
		}
	}

	/**
	 * With true, asks for confirmation and then wipes the download and cache folders and all app
	 * storage. With false, offers a menu of three separate wipes. Each path finishes with
	 * InfoLoadTask(true), which replaces this fragment with a new one.
	 */
	public void cleanData(boolean onlyInCurSource) {

		if (onlyInCurSource) {
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);

			AlertDialog mDialog = mBuilder.create();
			mDialog.setMessage(AppCore.getString(R.string.clean_Data_Desc));

			mDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppCore.getString(R.string.ic_continue), (dialog, id) -> {
				// A non-cancelable spinner. It is dismissed in the finally block, so it also
				// closes when cleaning throws.
				ProgressDialog mProgress = ProgressDialog.show(mActivity, null, AppCore.getString(R.string.ic_wait), false, false);
				// Folder cleaning runs off the UI thread, and the storage change and reload are
				// posted back to the UI thread.
				new Thread(() -> {
					try {
						File mediaStorageDir = new File(AppCore.downloadDir);
						// Missing folders are skipped. cleanDirectory empties a folder but keeps
						// the folder itself.
						if (mediaStorageDir.exists()) FileUtils.cleanDirectory(mediaStorageDir);
						File mediaStorageDir2 = new File(AppCore.CACHE_PATH);
						if (mediaStorageDir2.exists()) FileUtils.cleanDirectory(mediaStorageDir2);
					} catch (Throwable t) {
						t.printStackTrace();
					} finally {
						mActivity.runOnUiThread(() -> {
							// Clears every stored list and entry but, unlike menu option 0, does
							// not mark data as changed.
							AppCore.getInstance().getStorage(mActivity).clear();
							mProgress.dismiss();
							new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						});
					}
				}).start();
			});
			mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppCore.getString(R.string.ic_cancel), (dialog, id) -> dialog.dismiss());

			mDialog.show();

		} else {

			// The order matches the which values handled below: 0 retrieved data, 1 downloads, 2
			// favorites.
			final CharSequence[] items = {
					AppCore.getString(R.string.ic_retrieved_data),
					AppCore.getString(R.string.ic_downloads),
					AppCore.getString(R.string.ic_favorite_data)};

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(AppCore.getString(R.string.ic_delete));
			builder.setItems(items, (dialog, which) -> {
				// The spinner appears before the choice is handled, so every branch, including
				// default, must dismiss it.
				final ProgressDialog mProgress = ProgressDialog.show(mActivity, null, AppCore.getString(R.string.ic_wait), false, false);
				switch (which) {
					case 0: //Retrieved Manga Data
						new Thread(() -> {
							try {
								File mediaStorageDir = new File(AppCore.downloadDir);
								if (mediaStorageDir.exists()) FileUtils.cleanDirectory(mediaStorageDir);
								File mediaStorageDir2 = new File(AppCore.CACHE_PATH);
								if (mediaStorageDir2.exists()) FileUtils.cleanDirectory(mediaStorageDir2);
							} catch (Throwable t) {
								t.printStackTrace();
							} finally {
								mActivity.runOnUiThread(() -> {
									AppCore.getInstance().getStorage(mActivity).clear();
									AppCore.getInstance().setDataChanged(getContext(), true);
									mProgress.dismiss();
									new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								});
							}
						}).start();

						break;

					case 1: //Download Data
						new Thread(() -> {
							try {
								// Each downloaded manga has its download record removed. Its saved
								// item is then reset: marked not downloaded, every chapter's page
								// counts set to zero and its pages emptied, and the download path
								// blanked.
								for (String manga : AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD")) {
									AppCore.getInstance().removeDownload(manga);

									// A null result from load is skipped, leaving only the
									// download record removal.
									MangaItem mangaItem = MangaParser.load(manga);
									if (mangaItem != null) {
										mangaItem.downloaded = false;
										for (MangaItem.MangaChapter chapterItem : mangaItem.chapters) {
											chapterItem.downloadedPages = 0;
											chapterItem.totalPages = 0;
											chapterItem.pages.clear();
										}
										mangaItem.downloadPath = "";
										MangaParser.save(mangaItem);
									}
								}

								// Folders are emptied only after every record is reset. An
								// exception midway skips the deletion, but the finally block still
								// empties the "DOWNLOAD" list.
								File mediaStorageDir = new File(AppCore.downloadDir);
								if (mediaStorageDir.exists()) FileUtils.cleanDirectory(mediaStorageDir);
								File mediaStorageDir2 = new File(AppCore.CACHE_PATH);
								if (mediaStorageDir2.exists()) FileUtils.cleanDirectory(mediaStorageDir2);
							} catch (Throwable t) {
								t.printStackTrace();
							} finally {
								mActivity.runOnUiThread(() -> {
									AppCore.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<String>());
									AppCore.getInstance().setDataChanged(getContext(), true);
									mProgress.dismiss();
									new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								});
							}

						}).start();
						break;

					case 2: //Favorite Data
						// No files are touched, so the new thread only posts the list reset back
						// to the UI thread.
						new Thread(() -> mActivity.runOnUiThread(() -> {

							AppCore.getInstance().getStorage(mActivity).putList("FAVORITES", new ArrayList<String>());
							AppCore.getInstance().setDataChanged(getContext(), true);
							mProgress.dismiss();
							new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						})).start();
						break;

					// Not reached with three items. It still closes the spinner and the menu.
					default:
						mProgress.dismiss();
						dialog.dismiss();
						break;
				}
			});

			builder.setNegativeButton(AppCore.getString(2131886439), (dialog, id) -> dialog.dismiss());

			builder.show();
		}
	}

	/**
	 * Starts an activity for a result through the given fragment after logging the call. A null
	 * intent returns without launching anything.
	 */
	public static void safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(
Fragment fragment, Intent intent, int requestCode) {
			Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
			if(intent == null) return;
			fragment.startActivityForResult(intent,requestCode);
		}

	/**
	 * Re-measures storage and updates the rows in place.
	 */
	public void refreshData() {

		new InfoLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void removeAds() {

		// Starts the remove-ads purchase through AppCore, using the host activity.
		AppCore.getInstance().purchaseRemoveAds(mActivity);
	}


	/**
	 * Measures the app folder and reads storage info in the background while a spinner shows.
	 * reloadFragment decides whether the results update the list in place or the whole fragment is
	 * replaced.
	 */
	private class InfoLoadTask extends AsyncTask<Void, Void, String[]> {

		ProgressDialog mProgress;
		boolean reloadFragment;

		public InfoLoadTask(boolean reload) {
			reloadFragment = reload;
		}

		@Override
		protected void onPreExecute() {

			isLoaded = false;

			SharedPreferences mBackupPref = mActivity.getSharedPreferences("MangaIndoInfo", 0);
			String Email = mBackupPref.getString("Email", "");
			// The counters are only filled for a signed-in user. They read list sizes from storage
			// on the UI thread before the background work starts.
			if (!Email.isEmpty()) {
				try {
					txtFavorites.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
					txtFollow.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
					txtDownload.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
					txtRecent.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("RECENT").size()));
					txtSyncDate.setText(AppCore.getString(R.string.Setting_LastUploadDate)+": "+AppCore.getInstance().getLastSyncDate(mActivity));
					// The last sync date is shown in 10sp text.
					txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			mProgress = new ProgressDialog(mActivity);
			mProgress.setIndeterminate(false);
			mProgress.setMessage(AppCore.getString(R.string.pref_Space_Used));
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.show();
		}

		@Override
		protected String[] doInBackground(Void... voids) {

			// Slot 0 holds the folder size text and slot 1 the storage info. A slot stays null if
			// its step throws.
			String[] results = new String[2];
			try {
				String strRootPath = AppCore.getStoragePath(mActivity,false);
				// The folder is named after the app name string, under the root returned by
				// getStoragePath.
				String appDirPath = AppCore.getInstance().getFilePath(strRootPath, AppCore.getString(io.presage.R.string.app_name));
				File objDir = new File(appDirPath);

				// For example, a 3,500,000-byte folder shows as "3 MB", because
				// byteCountToDisplaySize rounds down to whole units. A missing folder gives "0
				// bytes".
				results[0] = FileUtils.byteCountToDisplaySize((objDir.exists()) ? FileUtils.sizeOfDirectory(objDir) : 0);
				String lastUpdateApp = AppCore.getInstance().getStorageInfo(strRootPath);
				// A null result is shown as "Not Available!".
				results[1] = (lastUpdateApp == null) ? "Not Available!" : lastUpdateApp;
			} catch (Throwable t) {
				t.printStackTrace();
			}

			return results;
		}

		@Override
		protected void onPostExecute(String[] results) {

			try {
				isLoaded = true;
				// The size goes into row 11's value and the info into row 12's summary before the
				// spinner closes.
				mItems.get(11).value = results[0];
				mItems.get(12).summary = results[1];
				mProgress.dismiss();

				// On reload, a new FragmentSetting replaces this one in the container and rebuilds
				// all rows. Otherwise the adapter is notified. If getActivity is null here, the
				// exception is caught below.
				if (reloadFragment) {
					FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
					tr.replace(com.smaato.sdk.nativead.R.id.container, FragmentSetting.newInstance());
					tr.commit();
				} else mSettingAdapter.notifyDataSetChanged();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Syncs local data with the cloud for the stored email, with progress from 0 to 100. With
	 * signingOut, it restores and uploads, then clears account state. Otherwise its single Boolean
	 * parameter chooses restore-then-upload (true) or load-clear-restore (false).
	 */
	public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {

		ProgressDialog progressDialog;
		boolean signingOut;

		public SyncTask(boolean signOut) {
			this.signingOut = signOut;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread for each publishProgress call, including those forwarded by
			// reportProgress.
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPreExecute() {
			// The update service is stopped before syncing and started again in onPostExecute
			// after a successful normal sync.
			if (AppCore.getInstance().isServiceRunning(MangaUpdateService.class))
				AppCore.getInstance().getCurrentActivity().stopService(new Intent(mActivity, MangaUpdateService.class));
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(AppCore.getString(R.string.ic_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {

			try {
				// delete invalid data in download
				ArrayList<String> downloadItems = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
				// For each download entry, every stored "MANGA-" entry whose remaining key is not
				// in the download list has its chapter pages cleared and is saved back. An error
				// ends this cleanup but not the sync.
				for (String downloadItem : downloadItems) {
					Map<String, ?> allEntries = AppCore.getInstance().getStorage(mActivity).getAll();
					for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
						// Check Manga Item in Database
						if (entry.getKey().startsWith("MANGA-")) {
							// Check Manga Item in Download List
							String mangaKey = entry.getKey().replaceFirst("MANGA-", "");
							if (!downloadItems.contains(mangaKey)) {
								// The stored value is cast to String. A value of another type
								// throws and ends the cleanup.
								MangaItem tmpItem = MangaParser.parse((String) entry.getValue());
								for (int i = 0; i < tmpItem.chapters.size(); i++) {
									MangaItem.MangaChapter chapterItem = tmpItem.chapters.get(i);
									chapterItem.pages.clear();
									MangaParser.save(tmpItem);
								}
							}
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			try {
				SharedPreferences mBackupPref = mActivity.getSharedPreferences("MangaIndoInfo", 0);
				String Email = mBackupPref.getString("Email", "");

				if (signingOut) {

					// Restores the loaded backup, passing this task, then uploads. A failed upload
					// returns false, so the stored email stays in place.
					CloudSync7.getInstance().restore(AppCore.loadBackup("MangaIndo", Email), this);
					publishProgress(80);

					if (!AppCore.uploadBackup("MangaIndo", Email)) {
						return false;
					}

				} else {

					// Only read on the normal path. Sign-out runs pass no parameters, so reading
					// params[0] there would throw.
					boolean overrideWithLocal = params[0];
					HashMap<String, Object> backupData = null;
					if (!overrideWithLocal) {
						// With no backup for the account, the sync fails before local data is
						// cleared.
						if ((backupData = AppCore.loadBackup("MangaIndo", Email)) == null) {
							return false;
						}
						// Local folders and storage are wiped only once the backup has loaded.
						File mediaStorageDir = new File(AppCore.downloadDir);
						if (mediaStorageDir.exists()) FileUtils.cleanDirectory(mediaStorageDir);
						File mediaStorageDir2 = new File(AppCore.CACHE_PATH);
						if (mediaStorageDir2.exists()) FileUtils.cleanDirectory(mediaStorageDir2);
						AppCore.getInstance().getStorage(mActivity).clear();

					}

					publishProgress(10);

					if (overrideWithLocal) {
						// The backup is loaded again here, because backupData is only filled when
						// overrideWithLocal is false.
						CloudSync7.getInstance().restore(AppCore.loadBackup("MangaIndo", Email), this);
						publishProgress(80);

						if (!AppCore.uploadBackup("MangaIndo", Email)) {
							return false;
						}
					} else {

						// The backup was loaded and checked before local data was cleared.
						publishProgress(30);

						CloudSync7.getInstance().restore(backupData, this);

						publishProgress(90);
					}
				}

				// Reached only when no earlier step returned false.
				publishProgress(100);

			} catch (Throwable t) {
				t.printStackTrace();
				// Any exception, including one from restore or clearing, reports failure.
				return false;
			}

			return true;
		}

		/**
		 * A public bridge to the protected publishProgress for code outside this task that holds a
		 * reference to it.
		 */
		public void reportProgress(int progress) {
			publishProgress(progress);
		}

		@Override
		protected void onPostExecute(Boolean success) {

			// On failure the progress dialog closes and an error dialog shows. No stored account
			// or data flag changes.
			if (!success) {
				progressDialog.dismiss();
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);
				AlertDialog mDialog = mBuilder.create();
				mDialog.setTitle("Sync Failed");
				mDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
				mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (DialogInterface dialog, int _id) -> dialog.dismiss());
				mDialog.show();
			} else {
				SharedPreferences mBackupPref = mActivity.getSharedPreferences("MangaIndoInfo", 0);
				SharedPreferences.Editor prefEditor = mBackupPref.edit();

				if (signingOut) {
					try {

						// Sign-Out
						prefEditor.remove("Email");
						prefEditor.remove("EmailName");
						prefEditor.apply();
						// Ad removal is reset in storage, in the global flag and in row 16, which
						// goes back to the cached price.
						AppCore.getInstance().getStorage().putBoolean("removeads", false);
						RecyclerHelper.adsRemoved = false;
						mItems.get(16).value = mBackupPref.getString("removeads", "$9.99");
						// cleanData(true) only shows its confirmation here, so local data is wiped
						// only if the user continues.
						cleanData(true);
						updateUI(false);
					} catch (Throwable t) {
						t.printStackTrace();
					} finally {
						// Revocation and sign-out run in finally, so they still happen if a step
						// above throws.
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

					// After a normal sync, the update service is started with the favorites and
					// follow lists if it is not already running.
					if (!AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
						try {
							Intent mUpdateService = new Intent(getActivity(), MangaUpdateService.class);
							mUpdateService.putStringArrayListExtra("FAVORITES", AppCore.getInstance().
									getStorage(getActivity()).getList("FAVORITES"));
							mUpdateService.putStringArrayListExtra("FOLLOW", AppCore.getInstance().
									getStorage(getActivity()).getList("FOLLOW"));
							mActivity.startService(mUpdateService);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}

					// Replaces the fragment so every row reflects the restored data.
					new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

				// The changed flag is cleared only after a successful sync.
				AppCore.getInstance().setDataChanged(getContext(), false);
			}
		}
	}
}
