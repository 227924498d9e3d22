package com.lorberio.en.adapter;

import android.app.Activity;

import com.lorberio.SettingListAdapter;
import com.lorberio.en.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.SettingItem;

/** Settings rows of the English variant: clean data, reload the storage info, remove ads. */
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
