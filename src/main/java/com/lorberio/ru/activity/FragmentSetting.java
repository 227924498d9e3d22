/*
 * Builds and drives the settings screen: a fixed list of setting rows shown through SettingAdap, a
 * Google sign-in header, and cloud sync and cleanup actions. onCreateView fills mItems and starts
 * CacheInfoTask, which computes the offline folder size and storage summary off the UI thread and
 * writes them into rows 11 and 12. Sign-in goes through signIn, onActivityResult and
 * handleSignInResult, which then offers a choice of SyncTask modes. SyncTask either merges,
 * replaces or uploads backup data, and then re-runs CacheInfoTask or resets the signed-out state.
 * mItems is shared by all of these and addressed by fixed positions, so its order must stay
 * stable.
 */
package com.lorberio.ru.activity;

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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.lorberio.AppCore;
import com.lorberio.AppUtils;
import com.lorberio.ShadowVerticalSpaceItemDecorator;
import com.lorberio.VerticalSpaceItemDecorator;
import com.lorberio.module.MangaItem;
import com.lorberio.module.MangaItem.MangaChapter;
import com.lorberio.ru.adapter.SettingAdap;
import com.lorberio.ru.service.MangaUpdateService;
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

import app.util.CloudSync2;
import app.util.MangaParser;
import app.util.RecyclerHelper;
import app.util.SettingItem;
import app.util.SuccessCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class FragmentSetting extends Fragment
{
	/**
	 * Header button that starts a merge sync (SyncTask with merge set to true).
	 */
	private ImageButton btnSync;
	private static final String TAG = "FragmentSetting.SignIn";
	/**
	 * The four counters and the sync-date label in the header; CacheInfoTask.onPreExecute fills
	 * them only when an e-mail is stored.
	 */
	private TextView txtFavorites;
	private TextView txtFollow;
	private TextView txtDownload;
	private TextView txtRecent;
	private TextView txtSyncDate;
	private View rootView;
	/**
	 * Shows mItems through mSettingAdapter; rows are located by index elsewhere in this class.
	 */
	RecyclerView listSetting;
	/**
	 * Host activity used for preferences, dialogs and storage; set in onCreateView from
	 * getActivity(), or from AppCore's current activity when getActivity() returns null.
	 */
	Activity mActivity;
	/**
	 * Set false when CacheInfoTask starts and true when its results are applied.
	 */
	Boolean isLoaded=false;
	SettingAdap mSettingAdapter;
	/**
	 * Row model for the list, in fixed order: 11 is offline storage, 12 is clean cache and 16 is
	 * ads-free. The optional rate row is added after 17, so these indices never shift.
	 */
	ArrayList<SettingItem> mItems=new ArrayList<SettingItem>();
	
	public FragmentSetting() 
	{
		// Empty constructor required for fragment subclasses
	}
	
	
	/**
	 * Measures the offline folder and reads a storage summary on a worker thread, then writes both
	 * into rows 11 and 12 on the UI thread.
	 */
	private class CacheInfoTask extends AsyncTask<Void, Void, String[]>
	{
        ProgressDialog progressDialog;
        boolean recreateFragment;

        /**
         * When recreate is true, onPostExecute swaps in a new instance of this fragment instead of
         * only refreshing the adapter, so the whole list is rebuilt.
         */
        public CacheInfoTask(boolean recreate)
        {
     		super();
        	recreateFragment=recreate;
        }
        /**
         * Returns a two-slot array: slot 0 holds the readable folder size and slot 1 holds the
         * storage summary. A slot stays null if an exception is thrown before it is set.
         */
        @Override
        protected String[] doInBackground(Void[] p1)
        {
            String[] values = new String[2];
            try
            {
                String offlineDir = AppCore.getStoragePath(mActivity,false);
                // The offline folder is a subfolder named after the app_name string inside the
                // storage path returned for mActivity.
                final String cache=AppCore.getInstance().getFilePath(offlineDir, AppCore.getString(io.presage.R.string.app_name));
                File offLineDirSize=new File(cache);
                long size=0;
                // A missing folder counts as size 0, which byteCountToDisplaySize shows as "0
                // bytes". Sizes are rounded down to whole units, so 1,536,000 bytes show as "1
                // MB".
                if(offLineDirSize.exists())
                {
              	  size= FileUtils.sizeOfDirectory(offLineDirSize);
                }

                values[0]= FileUtils.byteCountToDisplaySize(size);

                String syncInfo = AppCore.getInstance().getStorageInfo(offlineDir);
                // A null summary is shown as the fixed text "Not Available!".
                values[1] = (syncInfo != null) ? syncInfo : "Not Available!";
            }
            catch (Throwable ignored)
            {
                ignored.printStackTrace();
            }
            return values;
        }
		@Override
		protected void onPostExecute(String[] result)
		{
			try
			{
				isLoaded=true;
				// Index 11 is the offline-storage row, which starts as "...KB". Index 12 is the
				// clean-cache row; only its summary line is set here.
				mItems.get(11).value=result[0];
				mItems.get(12).summary=result[1];
				progressDialog.dismiss();
				if(recreateFragment)
				{
					// Replacing the container with a fresh fragment reruns onCreateView, so the
					// list, header and login state are rebuilt from current storage.
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(com.smaato.sdk.nativead.R.id.container, newInstance());
					fragmentTransaction.commit();
				}
				else
				mSettingAdapter.notifyDataSetChanged();
			}
			catch (Throwable ignored)
			{
				ignored.printStackTrace();
			}
		}
		@Override
		protected void onPreExecute()
		{
			isLoaded = false;
			
			// Header counts come from the FAVORITES, FOLLOW, DOWNLOAD and RECENT storage lists,
			// and are updated only for a signed-in user.
			SharedPreferences appPref = mActivity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
			String email = appPref.getString("Email", "");
			if(!email.isEmpty())
			{
				try
				{
					txtFavorites.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
					txtFollow.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
					txtDownload.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
					txtRecent.setText(String.valueOf(AppCore.getInstance().getStorage(mActivity).getList("RECENT").size()));
					txtSyncDate.setText(AppCore.getString(R.string.recent_sync) + ": " + AppCore.getInstance().getLastSyncDate(mActivity));
					txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				} 
				catch (Throwable ignored)
				{
					ignored.printStackTrace();
				}
			}
			// The spinner stays up until onPostExecute dismisses it. It can be cancelled, unlike
			// the sync dialog.
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMessage(AppCore.getString(R.string.loading));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

		}
	}
	/**
	 * Runs a cloud sync on a worker thread with a 0–100 progress dialog. The update service is
	 * stopped for the duration. In upload mode it imports the server copy, uploads, and then signs
	 * the user out; otherwise the Boolean argument chooses merge (true) or replace (false).
	 */
	public class SyncTask extends AsyncTask<Boolean, Integer, Boolean>
	{
		ProgressDialog progressDialog;
		/**
		 * True only for the sign-out path; in that mode doInBackground never reads its argument,
		 * so it can be executed with no parameters.
		 */
		boolean uploadMode;
		public SyncTask(boolean upload)
		{
			super();
			uploadMode = upload;
		}
		@Override
		protected Boolean doInBackground(Boolean[] p1)
		{
			try
			{
				// For each entry in the DOWNLOAD list, every stored "MANGA-" record whose id is
				// not in that list has its chapter pages cleared and is saved again. With an empty
				// DOWNLOAD list, none of this runs.
				ArrayList<String> listDownload=AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD");
				for (final String key:listDownload)
				{
					HashMap<String, ?> storedData=(HashMap<String, ?>) AppCore.getInstance().getStorage(mActivity).getAll();
					for (final String dataKey:storedData.keySet())
					{
						if(dataKey.startsWith("MANGA-"))
						{
							// Storage keys look like "MANGA-<id>". Stripping the prefix gives the
							// id that is compared against the DOWNLOAD list.
							if(!listDownload.contains(dataKey.replaceFirst("MANGA-", "")))
							{
								MangaItem mangaItem=MangaParser.parse((String)storedData.get(dataKey));
								for (int i = 0; i < mangaItem.chapters.size(); i++)
								{
									mangaItem.chapters.get(i).pages.clear();
									MangaParser.save(mangaItem);
								}
							}
						}
					}	
				}
				
			}
			catch (Throwable ignored)
			{
				ignored.printStackTrace();
			}
			// Failures in the pruning step above are only logged; the sync below still runs.
			try
			{
				SharedPreferences appPref = mActivity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
				final String email = appPref.getString("Email", "");
				if (uploadMode)
				{
					
					// Upload mode first imports the server backup for the stored e-mail into local
					// storage, then uploads the combined data. A failed upload returns false, and
					// the user stays signed in.
					CloudSync2.getInstance().importData(AppCore.loadBackup("MangaRussian", email), SyncTask.this);
					publishProgress(80);
					if (!AppCore.uploadBackup("MangaRussian", email))
					{
						return false;
					}

				}
				else
				{
					// p1[0] is true for a merge (header button or the server-with-local choice)
					// and false for a replace (the local-with-server choice).
					boolean merge = p1[0];
					HashMap backup=null;
					if(!merge)
					{
						// The server copy is fetched before the wipe. If the download returns
						// null, the task reports failure with local files and storage kept.
						backup=AppCore.loadBackup("MangaRussian", email);
						if(backup==null)
						{
							return false;
						}
						// Replace mode deletes the contents of the download folder and the cache
						// folder, then clears all storage before the backup is imported.
						File dirFile=new File(AppCore.downloadDir);
						if(dirFile.exists())
						{
							FileUtils.cleanDirectory(dirFile);
						}
						File coverFile=new File(AppCore.CACHE_PATH);
						if(coverFile.exists())
						{
							FileUtils.cleanDirectory(coverFile);
						}
						AppCore.getInstance().getStorage(mActivity).clear();
					}
					// Progress steps are 10, then 80 for a merge or 30 and 90 for a replace, then
					// 100. The object given SyncTask.this in importData may post more values
					// through reportProgress.
					publishProgress(10);
					if (merge)
					{
						// A merge imports the server copy over the local data, then uploads the
						// result so both sides match. A failed upload returns false.
						CloudSync2.getInstance().importData(AppCore.loadBackup("MangaRussian", email), SyncTask.this);
						publishProgress(80);
						if (!AppCore.uploadBackup("MangaRussian", email))
						{
							return false;
						}
					}
					else
					{
						publishProgress(30);
						// Imports the copy fetched before the wipe instead of downloading it a
						// second time.
						CloudSync2.getInstance().importData(backup, SyncTask.this);
						publishProgress(90);
					}
					
				}
				publishProgress(100);
			}
			catch (Throwable ignored)
			{
				// Any exception, including in the file wipe, ends the task with false, which shows
				// the failure dialog.
				ignored.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPreExecute()
		{
			// The update service is stopped before storage changes. Only the non-upload success
			// path starts it again.
			if (AppCore.getInstance().isServiceRunning(MangaUpdateService.class))
			{
				Intent service = new Intent(mActivity, MangaUpdateService.class);
				AppCore.getInstance().getCurrentActivity().stopService(service);
			}
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(AppCore.getString(R.string.calculating));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		}
		@Override
		protected void onPostExecute(Boolean result)
		{
			// On failure only the alert is shown. The data-changed flag is left as it was and the
			// update service is not restarted.
			if (!result)
			{
				progressDialog.dismiss();
				AlertDialog alertDialog=new AlertDialog.Builder(mActivity).create();
				alertDialog.setTitle("Sync Failed");
				alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which){dismissDialog(dialog, which);}});
				alertDialog.show();
				return;
			}
			SharedPreferences appPref = mActivity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = appPref.edit();
			if (uploadMode)
			{
				try
				{
					// Sign-out success removes the stored e-mail and name, resets the ads-removed
					// flag in storage and in RecyclerHelper, and shows the saved price again in
					// row 16.
					editor.remove("Email");
					editor.remove("EmailName");
					editor.apply();
					AppCore.getInstance().getStorage().putBoolean("removeads", false);
					RecyclerHelper.adsRemoved = false;
					mItems.get(16).value = appPref.getString("removeads", "$9.99");
					// Shows the confirmation dialog for wiping local downloads, cache and storage;
					// the wipe runs only if the user confirms.
					cleanData(true);
					updateUI(false);
				}
				catch (Throwable ignored)
				{
					ignored.printStackTrace();
				}
				finally
				{
					// Runs in finally, so the dialog is dismissed and the sign-in client is
					// revoked and signed out even if the reset above throws.
					try
					{
						progressDialog.dismiss();
						revokeAccess();
						AppCore.getInstance().getSignInClient().signOut();
					}
					catch (Throwable ignored)
					{
						ignored.printStackTrace();
					}
				}
			}
			else
			{
				progressDialog.dismiss();
				// After a merge or replace, the update service is restarted with the current
				// FAVORITES and FOLLOW lists, unless it is already running.
				if (!AppCore.getInstance().isServiceRunning(MangaUpdateService.class))
				{
					try
					{
						Intent service = new Intent(getActivity(), MangaUpdateService.class);
						service.putStringArrayListExtra("FAVORITES", AppCore.getInstance().getStorage(getActivity()).getList("FAVORITES"));
						service.putStringArrayListExtra("FOLLOW", AppCore.getInstance().getStorage(getActivity()).getList("FOLLOW"));
						mActivity.startService(service);
					}
					catch (Throwable ignored)
					{
						ignored.printStackTrace();
					}
				}
				// Rebuilds the fragment so the list and header reflect the synced data.
				new CacheInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			// Reached after every successful sync, in both modes; it clears the data-changed flag.
			AppCore.getInstance().setDataChanged(getContext(), false);
		}
		private static void dismissDialog(DialogInterface p1, int p2)
		{
			p1.dismiss();
		}
		/**
		 * publishProgress is protected in AsyncTask. This public method lets other classes that
		 * hold the task post a progress value, which should stay within the dialog's 0–100 range.
		 */
		public void reportProgress(int progress)
		{
			publishProgress(progress);
		}
		@Override
		protected void onProgressUpdate(Integer[] progress)
		{	
			// Only the first value of each batch is applied to the dialog.
			progressDialog.setProgress(progress[0]);
		}
	}
	
	//TAG: OnAttach
	@Override
	public void onAttach(Activity activity)
	{
		// Reports section 6 to the host. The cast requires the host to be a Main activity.
		super.onAttach(activity);
		((Main) activity).onSectionAttached(6);
	}
	//TAG: OnCreateView
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// The fragment_setting layout's header section is hidden; only the item list and the
		// sign-in controls are used.
		rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		rootView.findViewById(R.id.settings_header).setVisibility(View.GONE);
		mActivity = (getActivity() == null) ? AppCore.getInstance().getCurrentActivity() : getActivity();
		
		//Set the OnClick listener
		rootView.findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener(){@Override public void onClick(View view) {signIn();}});
		rootView.findViewById(R.id.signOutButton).setOnClickListener(new View.OnClickListener(){@Override public void onClick(View view) {signOut();}});

		txtFavorites = rootView.findViewById(R.id.txtFavorites);
		txtFollow = rootView.findViewById(R.id.txtFollow);
		txtDownload = rootView.findViewById(R.id.txtDownload);
		txtRecent = rootView.findViewById(R.id.txtRecent);
		txtSyncDate = rootView.findViewById(R.id.txtSyncDate);
		
		btnSync = rootView.findViewById(R.id.btnSync);
		btnSync.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// The button plays a short wave animation, then starts a merge sync, the same
					// mode as the "server with local" choice.
					YoYo.with(Techniques.Wave).duration(500).playOn(v);
					(new SyncTask(false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,true);
				}
			});

		SharedPreferences appPref = mActivity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);

		// Default price text "$9.99" is replaced by the last saved price under "removeads".
		String price=appPref.getString("removeads", "$9.99");
		if(AppCore.appConfig ==null)
		{
			AppCore.appConfig =AppUtils.loadConfig(mActivity);
		}

		// When ads are not removed and product details are loaded, the "removeads" product price
		// is shown and saved to preferences. The sign-out reset later reads that saved price for
		// row 16.
		if (!RecyclerHelper.adsRemoved && AppCore.getInstance().skuDetailsList != null)
		{
			for (final SkuDetails productItem:AppCore.getInstance().skuDetailsList)
			{
				String productId = productItem.getSku();
				final String productPrice = productItem.getPrice();
				if (productId.equals("removeads"))
				{
					SharedPreferences.Editor editor = appPref.edit();
					editor.putString("removeads", productPrice);
					editor.apply();
					price=productPrice;
				}

			}
		}

		//Initialize the listSetting
		listSetting = rootView.findViewById(R.id.itemRecView);
		listSetting.setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.list_setting).setVisibility(View.GONE);
		// The saved source name is upper-cased and followed by two spaces, so "mangalib" is shown
		// as "MANGALIB  ".
		String source = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toUpperCase() + "  ";
		mItems.add(new SettingItem(R.drawable.banner_asoul, "Anime World – Best Anime App", ""));
		mItems.add(new SettingItem(R.drawable.ic_launcher, AppCore.getString(R.string.source), source));
		// Rows with icon 0 and empty text act as section separators. They still take an index, so
		// they count toward positions 11, 12 and 16.
		mItems.add(new SettingItem(0, "", ""));
 		mItems.add(new SettingItem(R.drawable.ic_action_favorite, AppCore.getString(R.string.favorites), "" ));
		mItems.add(new SettingItem(R.drawable.ic_action_bookmark_border, AppCore.getString(R.string.manga_follow), ""));
		mItems.add(new SettingItem(R.drawable.ic_action_watch_later, AppCore.getString(R.string.history), ""));
		mItems.add(new SettingItem(R.drawable.ic_action_group, AppCore.getString(R.string.manga_parody), ""));
		mItems.add(new SettingItem(R.drawable.ic_action_translate, AppCore.getString(R.string.select_language), ""));
		mItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, AppCore.getString(R.string.manga_size), ""));
		mItems.add(new SettingItem(R.drawable.ic_action_do_not_disturb, AppCore.getString(R.string.manga_block), ""));
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.ic_action_import_export, AppCore.getString(R.string.offline_storage), "...KB" ));
		mItems.add(new SettingItem(R.drawable.ic_action_delete, AppCore.getString(R.string.clean_cache), "" ));
		mItems.add(new SettingItem(R.drawable.ic_action_backup, AppCore.getString(R.string.sync_data), ""));
		// The blocked-pages row shows the size of the BLOCK list, for example "3".
		mItems.add(new SettingItem(R.drawable.ic_action_gavel, AppCore.getString(R.string.blocked_pages), AppCore.getInstance().getStorage(mActivity).getList("BLOCK").size()+""));
		mItems.add(new SettingItem(0, "", ""));
		// Row 16 shows a check mark when ads are already removed, otherwise the product price.
		if (RecyclerHelper.adsRemoved)
			mItems.add(new SettingItem(R.drawable.ic_action_payment, AppCore.getString(R.string.adsfree), "✔" ));
		else
			mItems.add(new SettingItem(R.drawable.ic_action_payment, AppCore.getString(R.string.adsfree), price));
		mItems.add(new SettingItem(R.drawable.ic_action_refresh, AppCore.getString(R.string.restore_purchase), ""));
		// The rate row is only added for the official package name, and it comes after every index
		// used by fixed position.
		if(AppCore.isOfficialPackage(mActivity.getPackageName())){
			mItems.add(new SettingItem(R.drawable.ic_action_thumb_up, AppCore.getString(R.string.rate_us), ""));}
		mItems.add(new SettingItem(R.drawable.ic_action_email, AppCore.getString(R.string.contact_us), ""));
		mItems.add(new SettingItem(R.drawable.ic_action_share, AppCore.getString(R.string.tell_friend), ""));
		mItems.add(new SettingItem(R.drawable.ic_action_report_problem, AppCore.getString(R.string.bug_report), ""));
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.ic_action_thumb_up_alt, "Facebook", ""));
		mItems.add(new SettingItem(R.drawable.ic_action_forum, AppCore.getString(R.string.tell_Translate), ""));
		mItems.add(new SettingItem(R.drawable.ic_action_language, AppCore.getString(R.string.cache_path), ""));
		mItems.add(new SettingItem(R.drawable.ic_action_info, AppCore.getString(R.string.version), "4.10.2"));

		mSettingAdapter = new SettingAdap(this, mActivity, R.layout.item_setting, mItems);
		listSetting.setAdapter(mSettingAdapter);
		listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
		listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), DividerItemDecoration.VERTICAL));
		listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));
		// Fills rows 11 and 12 asynchronously. The list shows "...KB" until the task finishes.
		new CacheInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Picks up an ads-removed change made while the fragment was paused, such as after the
		// purchase flow, and updates the row only if it does not already show the check mark.
		if (RecyclerHelper.adsRemoved && !mItems.get(16).value.equalsIgnoreCase("✔"))
		{
			mItems.get(16).value = "✔";
			mSettingAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onStart()
	{
		super.onStart();
		// A stored e-mail means the user has signed in before
		SharedPreferences appPref = mActivity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
		// The login state comes from preferences, not from the sign-in client, so header
		// visibility follows whatever handleSignInResult or sign-out last wrote.
		String email = appPref.getString("Email", "");

		// this user is NOT logged in yet
		if (email.isEmpty())
		{
			updateUI(false);
		}
		else
		{
			((TextView) rootView.findViewById(R.id.userEmail)).setText(email);
			updateUI(true);
		}
	}

	public static FragmentSetting newInstance()
	{
		FragmentSetting fragment = new FragmentSetting();
		return fragment;
	}

	/**
	 * Logs a debug line, then starts the intent for a result from the given fragment; a null
	 * intent is ignored.
	 */
	public static void safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(Fragment fragment,Intent intent, int requestCode)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
		if(intent == null)
		{
			return;
		}
		fragment.startActivityForResult(intent, requestCode);
	}

	private void signIn()
	{
			Intent signInIntent = AppCore.getInstance().getSignInClient().getSignInIntent();
			// Request code 1 is the only code that onActivityResult handles.
			safedk_Fragment_startActivityForResult_6fd6bf7695baae8f1a141a4d4340bbe1(this, signInIntent, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1)
		{
			try
			{
				// Errors from reading the result are logged and leave the UI unchanged; the
				// failure listener covers a rejected sign-in.
				handleSignInResult(data);
			}
			catch (Throwable ignored)
			{
				ignored.printStackTrace();
			}
		}
	}
	private void handleSignInResult(Intent completedTask)
	{
		GoogleSignIn
			.getSignedInAccountFromIntent(completedTask)
			.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>()
			{
				@Override
				public void onSuccess(GoogleSignInAccount account)
				{
					// Signed in successfully
					((TextView) rootView.findViewById(R.id.userEmail)).setText(account.getDisplayName());
					SharedPreferences appPref = mActivity.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = appPref.edit();
					// Saves the e-mail as the login marker checked by onStart and used as the
					// backup key in SyncTask.
					editor.putString("Email", account.getEmail());
					editor.putString("EmailName", account.getDisplayName());
					editor.apply();
					// If a purchase exists for this e-mail, row 16 switches to the check mark when
					// the callback fires.
					AppCore.getInstance().checkPurchase(account.getEmail(), new SuccessCallback() {
						@Override
						public void onSuccess() {
							mItems.get(16).value = "✔";
							mSettingAdapter.notifyDataSetChanged();
						}
					});
					
					// Opens the sync choice dialog immediately after every successful sign-in.
					msgDataInfo();
					updateUI(true);
					AppCore.getInstance().onSignedIn(account);
				}
			})
			.addOnFailureListener(new OnFailureListener()
			{
				@Override
				public void onFailure(Exception e)
				{
					// Signed in failed
					updateUI(false);
					Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
				}
			});
	}
	/**
	 * Asks how to sync after sign-in. Positive runs a replace, which wipes local data and imports
	 * the server copy; negative runs a merge and upload. Both clear the data-changed flag first.
	 */
	private void msgDataInfo()
	{
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppCore.getString(R.string.sync_desc));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(R.string.sync_local_with_server), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    arg0.dismiss();
                    AppCore.getInstance().setDataChanged(mActivity, false);
                    (new SyncTask(false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                }
            });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(R.string.sync_server_with_local), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    arg0.dismiss();
                    AppCore.getInstance().setDataChanged(mActivity, false);
                    (new SyncTask(false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                }
            });
        alertDialog.show();
	}

	private void signOut()
	{
        // Asks for confirmation before sign-out. OK runs SyncTask in upload mode, whose success
        // path removes the stored account; Cancel only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppCore.getString(R.string.sync_logout_desc));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(R.string.OK), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    arg0.dismiss();
                    (new SyncTask(true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(R.string.cancel), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    arg0.dismiss();
                }
            });
        alertDialog.show();
	}
	/**
	 * Revokes the app's access for the signed-in account and shows the signed-out header when the
	 * call completes, whether it succeeded or not.
	 */
	private void revokeAccess()
	{
		try
		{
			AppCore.getInstance().getSignInClient().revokeAccess()
				.addOnCompleteListener(new OnCompleteListener<Void>(){
					@Override
					public void onComplete(Task<Void> task)
					{
						updateUI(false);
					}
				});
		}
		catch (Throwable ignored)
		{
			ignored.printStackTrace();
		}
	}
	private void updateUI(boolean login)
	{
		// true hides the sign-in button and shows the local-sync row, the sign-out row and the
		// prgMail view; false reverses all four.
		if (login)
		{
			rootView.findViewById(R.id.signInButton).setVisibility(View.GONE);
			rootView.findViewById(R.id.llLocalSync).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.llSignOut).setVisibility(View.VISIBLE);
			// The sync button stands in the shared layout's sync row.
			rootView.findViewById(R.id.prgMail).setVisibility(View.VISIBLE);
		}
		else
		{
			rootView.findViewById(R.id.signInButton).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.llLocalSync).setVisibility(View.GONE);
			rootView.findViewById(R.id.llSignOut).setVisibility(View.GONE);
			rootView.findViewById(R.id.prgMail).setVisibility(View.GONE);
		}
	}
	/**
	 * Recomputes rows 11 and 12 and refreshes the adapter without rebuilding the fragment.
	 */
	public void refreshData()
	{
		new CacheInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	public void removeAds()
	{
		AppCore.getInstance().purchaseRemoveAds(mActivity);
	}
	/**
	 * true shows a single confirmation for wiping folders and storage after sign-out; false shows
	 * a three-choice menu for cleaning the cache, the downloads or the favorites.
	 */
	public void cleanData(final boolean isGoogleSync)
	{
		if(isGoogleSync)
		{
			AlertDialog alertDialog=new AlertDialog.Builder(mActivity).create();
			alertDialog.setMessage(AppCore.getString(R.string.sync_clean_info));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppCore.getString(R.string.OK), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						// Folder deletion runs on a new thread. The storage clear and the fragment
						// rebuild run on the UI thread in finally, so they happen even if deletion
						// throws.
						final ProgressDialog dialog = ProgressDialog.show(mActivity, null, AppCore.getString(R.string.calculating), false, false);
						(new Thread(new Runnable() {public void run() {
							try {
								File dirFile = new File(AppCore.downloadDir);
								if(dirFile.exists()) FileUtils.cleanDirectory(dirFile);
								File coverFile = new File(AppCore.CACHE_PATH);
								if(coverFile.exists()) FileUtils.cleanDirectory(coverFile);
							} catch (Throwable ignored) {
								ignored.printStackTrace();
							} finally {
								mActivity.runOnUiThread(new Runnable() {public void run() {
									AppCore.getInstance().getStorage(mActivity).clear();
									dialog.dismiss();
									new CacheInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}});
							}
						}})).start();
					}
				});

			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppCore.getString(R.string.cancel), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						arg0.dismiss();
					}
				});

			alertDialog.show();
		}

		else
		{
			// Menu positions 0, 1 and 2 match the switch cases below.
			final CharSequence[] listState = new CharSequence[]{AppCore.getString(R.string.setting_clean_cache), AppCore.getString(R.string.clean_downloads), AppCore.getString(R.string.clean_favorites)};
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(AppCore.getString(R.string.clean_title));
			builder.setItems(listState, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialogInterface, final int i)
					{
						// The progress dialog is shown before the switch, so every branch, the
						// default included, dismisses it.
						final ProgressDialog dialog = ProgressDialog.show(mActivity, null, AppCore.getString(R.string.calculating), false, false);
						switch (i)
						{
							// Cache cleaning deletes both folders' contents, then clears all
							// storage and sets the data-changed flag.
							case 0:
                                (new Thread(new Runnable() {public void run() {
                                    try
                                    {
                                        File dirFile2 = new File(AppCore.downloadDir);
                                        if(dirFile2.exists())
                                        {
                                            FileUtils.cleanDirectory(dirFile2);
                                        }
                                        File coverFile2 = new File(AppCore.CACHE_PATH);
                                        if(coverFile2.exists())
                                        {
                                            FileUtils.cleanDirectory(coverFile2);
                                        }
                                    }
                                    catch (Throwable ignored)
                                    {
                                        ignored.printStackTrace();
                                    }
                                    finally
                                    {
                                        mActivity.runOnUiThread(new Runnable(){public void run(){
                                            AppCore.getInstance().getStorage(mActivity).clear();
                                            AppCore.getInstance().setDataChanged(getContext(), true);
                                            dialog.dismiss();
                                            new CacheInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }});
                                                    }
                                }})).start();
                                break;
                            // Each downloaded manga is removed from downloads, and its saved
                            // record is reset to no pages, status 0 and an empty path. Then the
                            // folders are emptied and the DOWNLOAD list is set to an empty list.
                            case 1:
                                (new Thread(new Runnable() {public void run(){
                                    try
                                    {
                                        // Reset the download state of every downloaded manga
                                        for (String key : AppCore.getInstance().getStorage(mActivity).getList("DOWNLOAD"))
                                        {
                                            AppCore.getInstance().removeDownload(key);
                                            MangaItem mangaItem = MangaParser.load(key);
                                            if (mangaItem != null)
                                            {
                                                mangaItem.downloaded = false;
                                                for (MangaChapter chapter : mangaItem.chapters)
                                                {
                                                    chapter.downloadedPages = 0;
                                                    chapter.downloadStatus = 0;
                                                    chapter.pages.clear();
                                                }
                                                mangaItem.downloadPath = "";
                                                MangaParser.save(mangaItem);
                                            }
                                        }
                                        File dirFile3 = new File(AppCore.downloadDir);
                                        if(dirFile3.exists())
                                        {
                                            FileUtils.cleanDirectory(dirFile3);
                                        }
                                        File coverFile3 = new File(AppCore.CACHE_PATH);
                                        if(coverFile3.exists())
                                        {
                                            FileUtils.cleanDirectory(coverFile3);
                                        }
                                    }
                                    catch (Throwable ignored)
                                    {
                                        ignored.printStackTrace();
                                    }
                                    finally
                                    {
                                        mActivity.runOnUiThread(new Runnable(){public void run(){
                                            // The list is emptied on the UI thread in finally,
                                            // even when the reset loop above throws partway
                                            // through.
                                            AppCore.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<String>());
                                            AppCore.getInstance().setDataChanged(getContext(), true);
                                            dialog.dismiss();
                                            new CacheInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }});
                                    }
                                }})).start();

                                break;
                            // Only the FAVORITES list is emptied; the extra thread does nothing
                            // but post that work back to the UI thread.
                            case 2:
                                (new Thread(
                                        new Runnable() {public void run(){mActivity.runOnUiThread(
                                                new Runnable(){public void run()
                                                {
                                                    AppCore.getInstance().getStorage(mActivity).putList("FAVORITES", new ArrayList<String>());
                                                    AppCore.getInstance().setDataChanged(getContext(), true);
                                                    dialog.dismiss();
                                                    new CacheInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                }
                                    });}})).start();
                                break;

                            // Positions outside 0–2 close both dialogs without changing any data.
                            default:
                                dialog.dismiss();
                                dialogInterface.dismiss();
                                return;
                        }
					};
				});

			builder.setNegativeButton(AppCore.getString(R.string.close), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
					}
				});
			// The Close button only dismisses the menu.
			AlertDialog alert = builder.create();
			alert.show();
		}
	}


}
