package com.lorberio.pt.adapter;

import android.app.Activity;

import com.lorberio.R;
import com.lorberio.SettingListAdapter;
import com.lorberio.pt.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.SettingItem;

/** Settings rows of the Portuguese variant: the source row chooses the source, storage size clears data, storage location reloads, remove ads buys. */
public class SettingAdap extends SettingListAdapter {
    /** The row layout pt names, list_setting, is the French settings screen in this one res/: rows use the shared item_setting. */
    public SettingAdap(FragmentSetting fragment, Activity activity, int rowLayout, ArrayList<SettingItem> items) {
        super(R.layout.item_setting, items, () -> fragment.cleanData(false), fragment::refreshData, fragment::removeAds);
        offerSources(activity, new String[] {"0", "9"}, R.array.pt_sources);
    }
}
