package com.lorberio.tr.adapter;

import android.app.Activity;

import com.lorberio.R;
import com.lorberio.SettingListAdapter;
import com.lorberio.tr.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.CloudSync4;
import app.util.SettingItem;

/** Settings rows of the Turkish variant: source chooses one, storage size reloads, clean storage clears data, remove ads buys. */
public class SettingAdap extends SettingListAdapter {
    public SettingAdap(FragmentSetting fragment, Activity activity, int rowLayout, ArrayList<SettingItem> items) {
        super(rowLayout, items, fragment::refreshData, () -> fragment.cleanData(false), fragment::removeAds);
        offerSources(activity, new String[]{CloudSync4.SOURCE, CloudSync4.ALTERNATE}, R.array.tr_sources);
    }
}
