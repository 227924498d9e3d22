package com.lorberio.pt.adapter;

import android.app.Activity;

import com.lorberio.R;
import com.lorberio.SettingListAdapter;
import com.lorberio.pt.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.SettingItem;

/** Settings rows of the Portuguese variant: storage size clears data, storage location reloads, remove ads buys. */
public class SettingAdap extends SettingListAdapter
{
    private final FragmentSetting fragment;

    /** The row layout pt names, list_setting, is the French settings screen in this one res/: rows use the shared item_setting. */
    public SettingAdap(FragmentSetting fragment, Activity activity, int rowLayout, ArrayList<SettingItem> items)
    {
        super(R.layout.item_setting, items);
        this.fragment = fragment;
    }

    @Override
    protected void onRowClick(int position)
    {
        if (position == 11)
            fragment.cleanData(false);
        else if (position == 12)
            fragment.refreshData();
        else if (position == 16)
            fragment.removeAds();
    }
}
