package com.lorberio.vi.adapter;

import android.app.Activity;

import com.lorberio.SettingListAdapter;
import com.lorberio.vi.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.SettingItem;

/** Settings rows of the Vietnamese variant: storage size clears data, storage location reloads, remove ads buys. */
public class SettingAdap extends SettingListAdapter
{
    private final FragmentSetting fragment;

    public SettingAdap(FragmentSetting fragment, Activity activity, int rowLayout, ArrayList<SettingItem> items)
    {
        super(rowLayout, items);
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
