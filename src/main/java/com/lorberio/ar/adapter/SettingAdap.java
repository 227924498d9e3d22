package com.lorberio.ar.adapter;

import android.app.Activity;

import com.lorberio.SettingListAdapter;
import com.lorberio.ar.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.SettingItem;

/** Settings rows of the Arabic variant: storage size clears data, storage location reloads, remove ads buys. */
public class SettingAdap extends SettingListAdapter {
    public SettingAdap(FragmentSetting fragment, Activity activity, int rowLayout, ArrayList<SettingItem> items) {
        super(rowLayout, items, () -> fragment.cleanData(false), fragment::refreshData, fragment::removeAds);
    }
}
