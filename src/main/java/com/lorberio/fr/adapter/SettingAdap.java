package com.lorberio.fr.adapter;

import android.app.Activity;

import com.lorberio.R;
import com.lorberio.SettingListAdapter;
import com.lorberio.fr.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.SettingItem;

/** Settings rows of the French variant: the source row chooses the source, the data cleaner row cleans data, the storage row reloads, remove ads buys. */
public class SettingAdap extends SettingListAdapter {
    public SettingAdap(FragmentSetting fragment, Activity activity, int rowLayout, ArrayList<SettingItem> items) {
        super(rowLayout, items, () -> fragment.cleanData(false), fragment::refreshData, fragment::removeAds);
        offerSources(activity, new String[] {"1", "4", "9"}, R.array.fr_sources);
    }
}
