package com.lorberio.ru.adapter;

import android.app.Activity;

import com.lorberio.R;
import com.lorberio.SettingListAdapter;
import com.lorberio.ru.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.CloudSync2;
import app.util.SettingItem;

/** Settings rows of the Russian variant: source chooses one, offline storage reloads its size, clean cache clears data, ads-free buys. */
public class SettingAdap extends SettingListAdapter {
    public SettingAdap(FragmentSetting fragment, Activity activity, int rowLayout, ArrayList<SettingItem> items) {
        super(rowLayout, items, fragment::refreshData, () -> fragment.cleanData(false), fragment::removeAds);
        offerSources(activity, CloudSync2.sources, R.array.ru_sources);
    }
}
