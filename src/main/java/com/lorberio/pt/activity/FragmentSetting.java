/*
 * Builds and drives a settings screen: a fixed-order list of setting rows, a sign-in header with
 * library counters, and the sync and cache-clearing actions. onCreateView fills mItems in a set
 * order, and later callbacks patch rows by position (11 for cache size, 12 for a summary, 16 for
 * remove-ads), so adding a row before index 16 shifts every one of them. Signing in stores the
 * account email under "Email" in the "MangaBrasilInfo" preferences, and that key decides both the
 * logged-in layout and whether the counters are filled. SyncTask moves data to or from the backup,
 * then hands off to CacheInfoTask, which reloads the figures and can replace this fragment with a
 * fresh instance.
 */
package com.lorberio.pt.activity;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.lorberio.pt.adapter.SettingAdap;
import com.lorberio.pt.service.MangaUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;
import com.tapjoy.sdk.R;

import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.SettingItem;
import app.util.SuccessCallback;
import app.util.SyncManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment {
    /**
     * Rows shown by the adapter. Positions matter because other methods write to items 11, 12 and
     * 16 directly.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
	/**
	 * Host activity used for preferences, dialogs and storage. It falls back to AppCore's current
	 * activity when getActivity() is still null in onCreateView.
	 */
	android.app.Activity mActivity;
	SettingAdap mSettingAdapter;
	RecyclerView listSetting;
	private View rootView;
	private TextView txtFavorites;
	private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;
    private ImageButton btnSync;
	/**
	 * Log tag; the code shown never reads it.
	 */
	private static final String TAG = "FragmentSetting.SignIn";
	/**
	 * False while a CacheInfoTask is loading and true once its result has been applied.
	 */
	Boolean	isLoaded = false;

	@Override
	public void onAttach(Activity activity) {
		// The cast needs the host to be Main; any other activity throws ClassCastException here.
		super.onAttach(activity);
		((Main) activity).onSectionAttached(6);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        SharedPreferences prefs;
		rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		// mActivity must be set before anything below, because every preferences and storage
		// lookup goes through it.
		mActivity = getActivity();
		if (mActivity == null)
			mActivity = AppCore.getInstance().getCurrentActivity();

		rootView.findViewById(R.id.setting_login).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				signIn();
			}
		});

		rootView.findViewById(R.id.setting_logout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				signOut();
			}
		});

		txtFavorites = (TextView) rootView.findViewById(R.id.txt_favorite);
        txtFollow = (TextView) rootView.findViewById(R.id.txt_following);
        txtDownload = (TextView) rootView.findViewById(R.id.txt_download);
        txtRecent = (TextView) rootView.findViewById(R.id.txt_recent);
        txtSyncDate = (TextView) rootView.findViewById(R.id.txt_sync_date);
		
		btnSync = (ImageButton) rootView.findViewById(R.id.btn_sync);
		btnSync.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				// The wave animation only gives visual feedback; the sync starts at once without
				// waiting for it.
				YoYo.with(Techniques.Wave)
						.duration(500)
						.playOn(v);

                // The manual button always passes true (force), so it syncs with the current local
                // data and uploads it instead of wiping local data and restoring.
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });

        prefs = mActivity.getSharedPreferences(
                "MangaBrasilInfo", mActivity.MODE_PRIVATE);

		// The last known price is cached in preferences so the row has a label before the billing
		// details load; "$9.99" is used only if nothing was ever stored.
		String price = prefs.getString("removeads", "$9.99");

		if (AppCore.appConfig == null)
			AppCore.appConfig = AppUtils.loadConfig(mActivity);

		// The live store price is looked up only when ads are not yet removed and the SKU list has
		// loaded. A "removeads" SKU priced "€4,99" replaces the cached value and is also saved for
		// the next time the screen opens.
		if (!RecyclerHelper.adsRemoved && AppCore.getInstance().skuDetailsList != null) {
			for (SkuDetails skuDetails : AppCore.getInstance().skuDetailsList) {
				String sku = skuDetails.getSku();
				String mPrice = skuDetails.getPrice();

				if (sku.equals("removeads")) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString ("removeads", mPrice);
					editor.apply ();

					price = mPrice;
				}
			}
		}
 
		listSetting = (RecyclerView) rootView.findViewById(R.id.list_setting);

		// Upper-cased with two trailing spaces, so a stored source "abc" shows as "ABC  "; a
		// missing key gives just the two spaces.
		String sourceName = mActivity.getSharedPreferences(
				"RootInfo", mActivity.MODE_PRIVATE).getString(
				"MANGA-SOURCE", "").toUpperCase() + "  ";

		// Rows 0–2: banner, ad-block/source row, separator. SettingItem(0, "", "") is the spacer
		// row used between groups.
		mItems.add(new SettingItem( R.drawable.banner, "Anime World – Best Anime App", ""));
		mItems.add(new SettingItem(R.drawable.ic_launcher, AppCore
				.getString(R.string.set_title_adblock), sourceName));
		mItems.add(new SettingItem(0, "", ""));

		// Rows 3–9: info, rate, share, contact, language, find and unfollow entries.
		mItems.add(new SettingItem(R.drawable.info,
				AppCore.getString(R.string.set_title_this), ""));
		mItems.add(new SettingItem(R.drawable.like,
				AppCore.getString(R.string.set_title_write), ""));
		mItems.add(new SettingItem(R.drawable.star,
				AppCore.getString(R.string.set_title_send), ""));
		mItems.add(new SettingItem(R.drawable.email,
				AppCore.getString(R.string.set_title_contact), ""));
		mItems.add(new SettingItem(R.drawable.language,
				AppCore.getString(R.string.set_title_lang), ""));
		mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom,
				AppCore.getString(R.string.set_title_find), ""));
		mItems.add(new SettingItem(R.drawable.block,
				AppCore.getString(R.string.unfollow_author), ""));

		mItems.add(new SettingItem(0, "", ""));

		// Row 11 starts as "...KB"; CacheInfoTask replaces that placeholder with the measured size
		// of the app folder.
		mItems.add(new SettingItem(R.drawable.disk,
				AppCore.getString(R.string.set_title_cache), "...KB"));
		mItems.add(new SettingItem(R.drawable.name,
				AppCore.getString(R.string.set_title_genre), ""));
		mItems.add(new SettingItem(R.drawable.background,
				AppCore.getString(R.string.set_title_data), ""));
		// Row 14 shows how many entries the "BLOCK" list holds, so a list of 3 displays "3".
		mItems.add(new SettingItem(R.drawable.style,
				AppCore.getString(R.string.blocked_list), ""
						+ AppCore.getInstance().getStorage(mActivity)
								.getList("BLOCK").size()));
		mItems.add(new SettingItem(0, "", ""));

		// Item 16: remove-ads entry
		if (RecyclerHelper.adsRemoved) {
			mItems.add(new SettingItem(R.drawable.ads,
					AppCore.getString(R.string.set_title_removeads), "✔"));
		} else {
			mItems.add(new SettingItem(R.drawable.ads,
					AppCore.getString(R.string.set_title_removeads), price));
		}
		mItems.add(new SettingItem(R.drawable.ads2,
				AppCore.getString(R.string.set_title_ads), ""));
		// The restore row is added only for packages that are not the official one. It comes after
		// index 16, so it never shifts the indexed rows.
		if (!AppCore.isOfficialPackage(mActivity.getPackageName())) {
			mItems.add(new SettingItem(R.drawable.quality,
					AppCore.getString(R.string.set_title_restore), ""));
		}

		mItems.add(new SettingItem(R.drawable.ic_privacy,
        		AppCore.getString(R.string.set_title_privacy), ""));
		mItems.add(new SettingItem(R.drawable.ic_tos,
				AppCore.getString(R.string.set_title_terms), ""));
		mItems.add(new SettingItem(R.drawable.card,
				AppCore.getString(R.string.set_title_help), ""));

		mItems.add(new SettingItem(0, "", ""));

		// Rows from here to the end are grouped after the last separator; the final row shows the
		// fixed version string as its value.
		mItems.add(new SettingItem(R.drawable.facebook,
				"Facebook", ""));
		mItems.add(new SettingItem(R.drawable.volume,
				AppCore.getString(R.string.set_title_report), ""));
		mItems.add(new SettingItem(R.drawable.externalshare,
				AppCore.getString(R.string.set_title_copyright_mail), ""));
		mItems.add(new SettingItem(R.drawable.lock, AppCore.getString(R.string.set_title_version), "4.10.2"));

		// The adapter gets this fragment as well as the item list, which lets row taps call back
		// into public methods such as cleanData, refreshData and removeAds.
		mSettingAdapter = new SettingAdap(this, mActivity, R.layout.list_setting, mItems);
		listSetting.setAdapter (mSettingAdapter);
		listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
		// Two decorators are stacked: one draws a shadow and one adds vertical spacing between
		// rows.
		listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
		listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Runs without reload so the first measurement only refreshes the adapter; passing true
        // here would replace the fragment every time it is created.
        new CacheInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return rootView;
	}
    
	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so signing in or out elsewhere updates the header when the screen
		// comes back.
		SharedPreferences prefs = mActivity.getSharedPreferences(
				"MangaBrasilInfo", mActivity.MODE_PRIVATE);
		if(prefs.getString("Email", "").isEmpty()) {
			updateUI(false);
		} else {
			((TextView) rootView.findViewById(R.id.setting_mail)).setText(prefs.getString("Email", ""));
			updateUI(true);
		}
	}

	@Override
	public void onResume () {
		super.onResume ();
		// Catches a purchase that finished while the screen was hidden. The equality check avoids
		// refreshing the adapter when the tick is already in place.
		if (RecyclerHelper.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("✔")) {
			mItems.get(16).value = "✔";
			mSettingAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Measures the app folder and reads storage info in the background, and refreshes the header
	 * counters and a progress spinner on the UI thread. With reload set it ends by swapping in a
	 * new FragmentSetting.
	 */
	private class CacheInfoTask extends AsyncTask<Void, Void, String[]> {
		ProgressDialog loadingDialog;
		/**
		 * True makes onPostExecute replace this fragment with a new instance instead of just
		 * refreshing the adapter.
		 */
		boolean					reloadFragment;

		public CacheInfoTask(boolean reload) {
			reloadFragment = reload;
		}

        @Override
        protected String[] doInBackground(Void... params) {
            // Slot 0 holds the display size and slot 1 the storage info. If the try block throws,
            // the slots not yet filled stay null and are passed on as null.
            String []result = new String[2];
			try {
                String basePath = AppCore.getStoragePath(mActivity, false);
                // The folder measured is named after the app_name string and sits under the
                // storage path.
                String bundlePath = AppCore.getInstance().getFilePath(basePath, AppCore.getString(io.presage.R.string.app_name));

                File fBundle = new File (bundlePath);
				// byteCountToDisplaySize rounds down to whole units, so 2,500,000 bytes shows as
				// "2 MB". A missing folder counts as 0 and shows "0 bytes".
				result[0] = FileUtils.byteCountToDisplaySize(fBundle.exists() ? FileUtils.sizeOfDirectory(fBundle) : 0);
                String syncInfo = AppCore.getInstance().getStorageInfo(basePath);
				// A null from getStorageInfo becomes a readable placeholder instead of an empty
				// summary.
				result[1] = (syncInfo == null ? "Not Available!" : syncInfo);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return result;
        }

        @Override
        protected void onPostExecute(String[] result) {
			try {
				isLoaded = true;
				// Writes into row 11 (cache) and row 12 (summary) by position, which is why the
				// row order in onCreateView must stay fixed.
				mItems.get(11).value = result[0];
				mItems.get(12).summary = result[1];
				loadingDialog.dismiss();

				if (reloadFragment) {
					// Replacing the fragment rebuilds the whole screen, including the header
					// counts, after data changed. If the fragment is detached, getActivity() is
					// null and the catch below swallows the failure.
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.replace(com.smaato.sdk.nativead.R.id.container, newInstance());
					transaction.commit();
				} else
					mSettingAdapter.notifyDataSetChanged();

			} catch (Throwable e) {
				e.printStackTrace();
			}
        }

        @Override
        protected void onPreExecute() {
			// Cleared first so isLoaded is false for as long as the task is running.
			isLoaded = false;

			SharedPreferences prefs = mActivity.getSharedPreferences(
					"MangaBrasilInfo", mActivity.MODE_PRIVATE);

			// Counters are filled only for a signed-in user, which is the only case where updateUI
			// shows the status layout.
			if(!prefs.getString("Email", "").isEmpty()) {
				try {
					// Each counter is the size of a named storage list, shown as a plain number.
					txtFavorites.setText (String.valueOf(AppCore.getInstance().getStorage(mActivity)
							.getList("FAVORITES").size()));
					txtFollow.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity)
							.getList("FOLLOW").size()));
					txtDownload.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity)
							.getList("DOWNLOAD").size()));
					txtRecent.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity)
							.getList("RECENT").size()));
					txtSyncDate.setText (AppCore.getString(R.string.sync_date) + ": " + AppCore.getInstance().getLastSyncDate(mActivity));
					txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
            // A new spinner is made for each task run; onPostExecute dismisses the one created
            // here.
            loadingDialog = new ProgressDialog(mActivity);
            loadingDialog.setIndeterminate(false);
            loadingDialog.setMessage(AppCore.getString(R.string.loading));
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();
        }
    }
    
	/**
	 * Moves library data between local storage and the backup keyed by the signed-in email,
	 * showing a 0–100 progress bar. It stops the update service before running and, on a
	 * non-sign-out success, restarts it.
	 */
	public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {
		ProgressDialog	progress;
		/**
		 * True runs the sign-out path: sync, upload, then clear the account from preferences.
		 * False uses the force flag passed to execute.
		 */
		boolean			signOutMode;

		public SyncTask(boolean mode) {
			signOutMode = mode;
        }
		
		@Override
		protected Boolean doInBackground(Boolean... params) {
			try {
				// First prunes cached manga. For every "MANGA-" storage key whose id is not in the
				// DOWNLOAD list, each chapter's page list is emptied and saved. With an empty
				// DOWNLOAD list the outer loop never runs, so nothing is pruned.
				ArrayList<String> listItems = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
				Iterator itr = listItems.iterator();

				while (itr.hasNext ()) {
					String item = (String) itr.next ();
					HashMap<String, ?> allItems = (HashMap<String, ?>) AppCore.getInstance().getStorage(mActivity).getAll();
					for (String key : allItems.keySet()) {
						if (key.startsWith("MANGA-")) {
							// The id is the key with its first "MANGA-" prefix removed, so
							// "MANGA-42" is checked against "42" in the list.
							if (!listItems.contains(key.replaceFirst("MANGA-", ""))) {
								MangaItem m = MangaParser.parse((String) allItems.get(key));
								for (int i = 0; i < m.chapters.size(); i++) {
									m.chapters.get(i).pages.clear();
									MangaParser.save(m);
								}
							}
						}
					}
				}
			} catch (Throwable e){
				e.printStackTrace ();
			}

			try {
				// An empty string is used when no email is stored, and the backup calls receive
				// that empty value.
				String email = mActivity.getSharedPreferences(
					"MangaBrasilInfo", mActivity.MODE_PRIVATE).getString(
					"Email", "");

				// Sign out mode
				if (signOutMode) {
					// Sign-out merges the backup with local data and then uploads the result, so
					// local changes are saved before the account is removed.
					HashMap<String, Object> map = AppCore.loadBackup("MangaBrasil", email);
					SyncManager.getInstance().sync(map, SyncTask.this);
					publishProgress(80);
					if (!AppCore.uploadBackup("MangaBrasil", email))
						return false;
				}
				else {
					// Read only on this path, because signOut starts the task with no arguments.
					boolean force = params[0];

					HashMap<String, Object> backup = null;
					// Non-force restore: the backup must load before anything is deleted, so a
					// failed download leaves local data untouched and returns false.
					if (!force) {
						backup = AppCore.loadBackup("MangaBrasil", email);
						if (backup == null)
							return false;
						File fManga = new File (AppCore.downloadDir);
						if (fManga.exists())
							FileUtils.cleanDirectory(fManga);
						File fImages = new File (AppCore.CACHE_PATH);
						if (fImages.exists())
							FileUtils.cleanDirectory(fImages);

						// Downloaded files, cached images and every storage entry are wiped so
						// that the following sync rebuilds them from the backup alone.
						AppCore.getInstance().getStorage(mActivity).clear();
					}

					publishProgress(10);

					// Force mode merges the fetched backup into current local data and uploads the
					// result; the upload decides the outcome.
					if (force) {
						HashMap<String, Object> map = AppCore.loadBackup("MangaBrasil", email);
						SyncManager.getInstance().sync(map, SyncTask.this);
						publishProgress(80);
						if (!AppCore.uploadBackup("MangaBrasil", email))
							return false;
					}
					else {
						// Restore mode reuses the backup loaded above instead of fetching it
						// again; it syncs it into the emptied storage and uploads nothing.
						HashMap<String, Object> map = backup;
						if (map == null)
							return false;

						publishProgress(30);

						SyncManager.getInstance().sync(map, SyncTask.this);
						publishProgress(90);
					}
				}

				// Reached only when no step returned false; any exception instead ends the task
				// with false.
				publishProgress(100);
			} catch (Throwable e) {
				e.printStackTrace ();
                return false;
            }
			return true;
		}
		
		@Override
		protected void onPreExecute()
		{
			// The update service is stopped before sync touches storage. The non-sign-out success
			// path restarts it with fresh lists.
			if (AppCore.getInstance().isServiceRunning(MangaUpdateService.class)){
				AppCore.getInstance().getCurrentActivity().stopService(new Intent(mActivity, MangaUpdateService.class));
			}
            progress = new ProgressDialog(mActivity);
            progress.setIndeterminate(false);
            progress.setMax(100);
            // Not cancelable, so the user cannot dismiss the bar while storage is half rewritten.
            progress.setCancelable(false);
            progress.setMessage(AppCore.getString(R.string.please_wait));
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.show();
        }

        /**
         * publishProgress is protected in AsyncTask; this public wrapper lets other code holding
         * the task, such as the SyncManager.sync call that receives it, move the bar.
         */
        public void reportProgress (int progress) {
        	publishProgress (progress);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            int unit = progress[0];
            this.progress.setProgress(unit);
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	if (result) {
                SharedPreferences prefs = mActivity.getSharedPreferences(
                        "MangaBrasilInfo", mActivity.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();

				// Sign-out success clears the stored account, resets the ads flag and row 16 to
				// the cached price, asks whether to clear local data, and finally revokes and
				// signs out of Google.
				if (signOutMode) {
                	try {
						editor.remove("Email");
						editor.remove("EmailName");
						editor.apply();
						
						// Remove single purchase
						AppCore.getInstance().getStorage().putBoolean("removeads", false);
						RecyclerHelper.adsRemoved = false;
						mItems.get(16).value = prefs.getString("removeads", "$9.99");

						// With true, cleanData only shows a confirmation; files are deleted only
						// if the user agrees.
						cleanData(true);
						updateUI(false);
					} catch (Throwable e) {
                		e.printStackTrace();
					} finally {
                		// Runs even if the cleanup above throws, so the dialog always closes and
                		// the Google session is always ended.
                		try {
							progress.dismiss();
							revokeAccess();
							AppCore.getInstance().getSignInClient().signOut();
						} catch (Throwable ee) {
							ee.printStackTrace();
						}
					}
                }
            	else {
					progress.dismiss();

					// Start the update service if it isn't running yet
					if (!AppCore.getInstance().isServiceRunning(MangaUpdateService.class)) {
						try {
							Intent myIntent = new Intent(FragmentSetting.this.getActivity(), MangaUpdateService.class);
							myIntent.putStringArrayListExtra("FAVORITES", AppCore.getInstance().getStorage(FragmentSetting.this.getActivity()).getList("FAVORITES"));
							myIntent.putStringArrayListExtra("FOLLOW", AppCore.getInstance().getStorage(FragmentSetting.this.getActivity()).getList("FOLLOW"));
							mActivity.startService(myIntent);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					// Reloads with replacement, so the rebuilt screen shows the counts and cache
					// size that sync has just produced.
					new CacheInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            	}
            }
            else {
				progress.dismiss();
            	AlertDialog myAlertDialog = new AlertDialog.Builder(
					mActivity).create();
            	
            	myAlertDialog.setTitle("Sync Failed");
				myAlertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");

				myAlertDialog.setButton(
					DialogInterface.BUTTON_NEGATIVE, "Close",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
				myAlertDialog.show();
				// Returning here skips the setDataChanged(..., false) call below, so that call runs
				// only after a successful sync.
				return;
            }
        	// The data-changed flag is cleared only after success, because the failure branch
        	// returns first.
        	AppCore.getInstance().setDataChanged(getContext(), false);
        }
	}


    private void signIn() {
    	// Request code 1 is the code onActivityResult routes to handleSignInResult.
    	FragmentSetting.startActivityForResultSafely(this, AppCore.getInstance().getSignInClient().getSignInIntent(), 1);
    }

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Only request code 1 is handled; any other code is ignored. Exceptions from a bad result
		// intent are logged and dropped.
		switch (requestCode) {
		case 1:
			try {
				handleSignInResult(data);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	private void handleSignInResult(Intent result) {
		// Success saves the account to preferences, starts the purchase check, asks how to sync
		// and shows the profile. Failure keeps the login button and shows a toast.
		GoogleSignIn.getSignedInAccountFromIntent(result)
				.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
					@Override
					public void onSuccess(GoogleSignInAccount googleSignInAccount) {
						((TextView) rootView.findViewById (R.id.setting_mail)).setText(googleSignInAccount.getDisplayName());

						SharedPreferences prefs = mActivity.getSharedPreferences(
								"MangaBrasilInfo", mActivity.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// Both keys are removed again by a successful SyncTask sign-out.
						editor.putString("Email", googleSignInAccount.getEmail());
						editor.putString("EmailName", googleSignInAccount.getDisplayName());
						editor.apply();

						// Mark the remove-ads entry once the email is verified
						AppCore.getInstance().checkPurchase(googleSignInAccount.getEmail(), new SuccessCallback() {
							@Override
							public void onSuccess() {
								mItems.get(16).value = "✔";
								mSettingAdapter.notifyDataSetChanged();
							}
						});

            			msgDataInfo ();

						updateUI (true);
						// Called last, after the UI and preferences already show the signed-in
						// state.
						AppCore.getInstance().onSignedIn(googleSignInAccount);
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						updateUI(false);
						Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
					}
				});
	}

    /**
     * Asks how to sync after sign-in. Both buttons clear the data-changed flag and start a
     * non-sign-out SyncTask; they differ only in the force flag.
     */
    private void msgDataInfo () {
    		AlertDialog myAlertDialog = new AlertDialog.Builder(mActivity).create();
        	myAlertDialog.setMessage(AppCore.getString(R.string.data_info));
        	
        	// The positive button, labelled with button_no, passes false: it wipes local data and
        	// restores from the backup.
        	myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(R.string.button_no),
                new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                		dialog.dismiss();
						AppCore.getInstance().setDataChanged(mActivity, false);
						new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                	}
                });
        	
        	// The negative button, labelled with button_ok, passes true: it merges local data with
        	// the backup and uploads the result.
        	myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
                    		dialog.dismiss();
							AppCore.getInstance().setDataChanged(mActivity, false);
							new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                    	}
                    });
        	myAlertDialog.show();
    }

	private void revokeAccess() {
        try {
			// The UI resets only once revocation completes; a synchronous failure is logged and
			// the UI is left as it is.
			AppCore.getInstance().getSignInClient().revokeAccess()
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							updateUI(false);
						}
					});
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }    
	
	/**
	 * Nothing is removed here. Confirming starts a sign-out SyncTask, which saves data before
	 * clearing the account.
	 */
	private void signOut() {
    	AlertDialog myAlertDialog = new AlertDialog.Builder(mActivity).create();
    	
    	myAlertDialog.setMessage(AppCore.getString(R.string.signout_message));
    	
    	myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(R.string.button_cont),
            new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		dialog.dismiss();
            		new SyncTask (true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            	}
            });

    	myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(R.string.button_cancel),
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
               }
         });
    	myAlertDialog.show();
        
    }
	
	/**
	 * Toggles between the login button and the profile with its status counters; the two states
	 * always hide each other.
	 */
	private void updateUI(boolean isLogin) {
		if (isLogin) {
			rootView.findViewById(R.id.setting_login).setVisibility(View.GONE);
			rootView.findViewById(R.id.setting_profile).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.layout_status).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.setting_login).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.setting_profile).setVisibility(View.GONE);
			rootView.findViewById(R.id.layout_status).setVisibility(View.GONE);
		}
	}

	/**
	 * Public refresh that updates rows and counters in place, without replacing the fragment.
	 */
	public void refreshData () {
        new CacheInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Used by CacheInfoTask to swap in a fresh screen after data changes.
	 */
	public static FragmentSetting newInstance() {
		return new FragmentSetting();
	}

    /**
     * With true, asks to confirm a full wipe of downloads, cached images and storage. With false,
     * offers three narrower choices. Every branch ends with a reloading CacheInfoTask.
     */
    public void cleanData (boolean withFavorite) {
    	if (withFavorite) {
	    	AlertDialog myAlertDialog = new AlertDialog.Builder(mActivity).create();
	    	
	    	myAlertDialog.setMessage(AppCore.getString(R.string.clear_cache_question));
	    	
	    	myAlertDialog.setButton(
	    		DialogInterface.BUTTON_POSITIVE,
	    		AppCore.getString(R.string.button_cont), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	final ProgressDialog loadingDialog = ProgressDialog.show(mActivity, null,
								AppCore.getString(R.string.please_wait), false, false);
			        	// File deletion runs off the UI thread. Storage clearing and dialog work
			        	// are posted back to the UI thread in finally, so they run even if
			        	// deletion fails.
			        	new Thread(new Runnable() {
			        		public void run() {
			        			try { 
			                        File fManga = new File (AppCore.downloadDir);
			                        if (fManga.exists())
			                    		FileUtils.cleanDirectory(fManga);
			                        File fImages = new File (AppCore.CACHE_PATH);
			                        if (fImages.exists())
			                    		FileUtils.cleanDirectory(fImages);
			                    } catch (Throwable e) {
			                    	e.printStackTrace();
			                    } finally {
				                	mActivity.runOnUiThread(new Runnable() {
				                		public void run() {
                                            // Unlike the option-list wipe, this path does not set
                                            // the data-changed flag.
                                            AppCore.getInstance().getStorage(mActivity).clear();
			        	                	loadingDialog.dismiss();
			        	                	new CacheInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    });
                                }
                        	}
                        }).start();
			        }        
		        });
	
	       	myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(R.string.button_cancel),
	               new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int which) {
	                      dialog.dismiss();
	                  }
	            });
	        myAlertDialog.show();
	        return;
    	} else {
            // The three options map by position to which values 0, 1 and 2 in the switch below.
            CharSequence array [] = {
            		AppCore.getString(R.string.button_option1), AppCore.getString(R.string.button_option2),
                    AppCore.getString(R.string.button_option3)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppCore.getString(R.string.title_clear_cache));
            builder.setItems(array,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // The spinner is shown before the switch, so every case, including
                            // default, has to dismiss it.
                            final ProgressDialog loadingDialog = ProgressDialog.show(mActivity, null,
                                    AppCore.getString(R.string.please_wait), false, false);
                            switch (which) {
                            // Option 0: delete downloaded files and cached images, clear all
                            // storage, and mark data as changed.
                            case 0:
                            	new Thread(new Runnable() {
			                		public void run() {
			                			try { 
			                                File fManga = new File (AppCore.downloadDir);
			                                if (fManga.exists())
			                            		FileUtils.cleanDirectory(fManga);
			                                File fImages = new File (AppCore.CACHE_PATH);
			                                if (fImages.exists())
			                            		FileUtils.cleanDirectory(fImages);
			                            } catch (Throwable e) {
			                            	e.printStackTrace();
			                            } finally {
						                	mActivity.runOnUiThread(new Runnable() {
						                		public void run() {
                                                    AppCore.getInstance().getStorage(mActivity).clear();
						                			AppCore.getInstance().setDataChanged(getContext(), true);
								        			loadingDialog.dismiss();
								        			new CacheInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                }
                                            });
                                        }
			                    	}
			                    }).start();
                                break;
                            // Option 1: remove only downloads. Each listed manga gets its download
                            // record removed and its saved state reset before the folders are
                            // emptied.
                            case 1:
                                new Thread(new Runnable() {
			                		public void run() {
			                			try {
                                            ArrayList<String> listItems = AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                                            Iterator itr = listItems.iterator();
                                            while (itr.hasNext()) {
                                                String key = (String) itr.next();

                                                AppCore.getInstance().removeDownload(key);

                                                // A key that no longer loads (null) is skipped, but
                                                // removeDownload has already been called for it.
                                                MangaItem  m = MangaParser.load(key);
                                                if (m != null) {
                                                    m.downloaded = false;
                                                    
                                                    // Read and download counters and page lists are
                                                    // reset so every chapter looks untouched; lastUpdate
                                                    // is blanked as well.
                                                    for (MangaItem.MangaChapter c : m.chapters) {
                                                    	c.downloadedPages = 0;
														c.readPages = 0;
                                                        c.pages.clear();
                                                    }
                                                    m.lastUpdate = "";
                                                    MangaParser.save(m);
                                                }
                                            }

	                                        File fManga = new File (AppCore.downloadDir);
	                                        if (fManga.exists())
	                                    		FileUtils.cleanDirectory(fManga);
	                                        File fImages = new File (AppCore.CACHE_PATH);
	                                        if (fImages.exists())
	                                    		FileUtils.cleanDirectory(fImages);
                                        } catch (Throwable e) {
			                            	e.printStackTrace();
			                            }
                                        finally {
						                	mActivity.runOnUiThread(new Runnable() {
						                		public void run() {
                                                    // The DOWNLOAD list is emptied even if the loop
                                                    // above threw partway through.
                                                    AppCore.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<String>());
						                			AppCore.getInstance().setDataChanged(getContext(), true);
								        			loadingDialog.dismiss();
								        			new CacheInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                }
                                            });
                                        }
			                         }
                                }).start();  
                                break;
                            // Option 2: only empties the FAVORITES list. The work is posted
                            // straight back to the UI thread, so the extra thread does nothing
                            // else.
                            case 2:
                                new Thread(new Runnable() {
			                		public void run() {
			                			mActivity.runOnUiThread(new Runnable() {
					                		public void run() {
                                                AppCore.getInstance().getStorage(mActivity).putList("FAVORITES", new ArrayList<String>());
					                			AppCore.getInstance().setDataChanged(getContext(), true);
							        			loadingDialog.dismiss();
							        			new CacheInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        });
			                		}
                                }).start();
                                break;
                            default:
                            	loadingDialog.dismiss();
                            	dialog.dismiss();
                            }	                            
                        }
                    });
            builder.setNegativeButton(AppCore.getString(R.string.button_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

	public void removeAds () {
		// The purchase flow is left entirely to AppCore; row 16 changes later through onResume or
		// the sign-in purchase check.
		AppCore.getInstance().purchaseRemoveAds(mActivity);
	}

	/**
	 * Logs the call, then forwards to startActivityForResult. A null intent makes it return
	 * without starting anything.
	 */
	public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode){
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		fragment.startActivityForResult(intent, requestCode);
	}
}
