package com.lorberio.it.adapter;

import android.app.Activity;

import com.lorberio.SettingListAdapter;
import com.lorberio.it.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.SettingItem;

/** Settings rows of the Italian variant: storage size clears data, sync reloads the rows, remove ads buys. */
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
