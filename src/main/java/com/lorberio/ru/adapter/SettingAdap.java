package com.lorberio.ru.adapter;

import android.app.Activity;

import com.lorberio.SettingListAdapter;
import com.lorberio.ru.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.SettingItem;

/** Settings rows of the Russian variant: offline storage reloads its size, clean cache clears data, ads-free buys. */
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
            fragment.refreshData();
        else if (position == 12)
            fragment.cleanData(false);
        else if (position == 16)
            fragment.removeAds();
    }
}
