package com.lorberio.zh.adapter;

import android.app.Activity;

import com.lorberio.SettingListAdapter;
import com.lorberio.zh.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.SettingItem;

/** Settings rows of the Chinese variant: clean data and storage size clear data, storage reloads, remove ads buys. */
public class SettingAdap extends SettingListAdapter {
    private final FragmentSetting fragment;

    public SettingAdap(FragmentSetting fragment, Activity activity, int rowLayout, ArrayList<SettingItem> items) {
        super(rowLayout, items, () -> fragment.cleanData(false), fragment::refreshData, fragment::removeAds);
        this.fragment = fragment;
    }

    @Override
    protected void onRowClick(int position) {
        if (position == 9)
            fragment.cleanData(false);
        else
            super.onRowClick(position);
    }
}
