package com.lorberio.en.adapter;

import android.app.Activity;

import com.lorberio.SettingListAdapter;
import com.lorberio.en.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.SettingItem;

/** Settings rows of the English variant: clean data, reload the storage info, remove ads. */
public class SettingAdap extends SettingListAdapter {
    public SettingAdap(FragmentSetting fragment, Activity activity, int rowLayout, ArrayList<SettingItem> items) {
        super(rowLayout, items, () -> fragment.cleanData(false), fragment::refreshData, fragment::removeAds);
    }
}
