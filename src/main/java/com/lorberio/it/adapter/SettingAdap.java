package com.lorberio.it.adapter;

import android.app.Activity;

import com.lorberio.R;
import com.lorberio.SettingListAdapter;
import com.lorberio.it.activity.FragmentSetting;

import java.util.ArrayList;

import app.util.SettingItem;

/** Settings rows of the Italian variant: the source row chooses the source, storage size clears data, sync reloads the rows, remove ads buys. */
public class SettingAdap extends SettingListAdapter {
    public SettingAdap(FragmentSetting fragment, Activity activity, int rowLayout, ArrayList<SettingItem> items) {
        super(rowLayout, items, () -> fragment.cleanData(false), fragment::refreshData, fragment::removeAds);
        offerSources(activity, new String[] {"0", "1", "9"}, R.array.it_sources);
    }
}
