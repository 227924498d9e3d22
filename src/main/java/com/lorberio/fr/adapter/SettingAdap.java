package com.lorberio.fr.adapter;

import android.app.Activity;

import com.lorberio.SettingListAdapter;
import com.lorberio.fr.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.SettingItem;

/** Settings rows of the French variant: the data cleaner row cleans data, the storage row reloads, remove ads buys. */
public class SettingAdap extends SettingListAdapter
{
    public SettingAdap(FragmentSetting fragment, Activity activity, int rowLayout, ArrayList<SettingItem> items)
    {
        super(rowLayout, items, () -> fragment.cleanData(false), fragment::refreshData, fragment::removeAds);
    }
}
