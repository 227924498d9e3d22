package com.lorberio.id.adapter;

import android.app.Activity;

import com.lorberio.SettingListAdapter;
import com.lorberio.id.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.SettingItem;

/** Settings rows of the Indonesian variant: storage size clears data, last update reloads, remove ads buys. */
public class SettingAdap extends SettingListAdapter {
    public SettingAdap(FragmentSetting fragment, Activity activity, int rowLayout, ArrayList<SettingItem> items) {
        super(rowLayout, items, () -> fragment.cleanData(false), fragment::refreshData, fragment::removeAds);
    }
}
