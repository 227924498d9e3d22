package com.lorberio.pt.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lorberio.AppCore;
import com.lorberio.BaseMain;
import com.lorberio.R;

import app.util.SyncManager;

/** Start screen of the Portuguese variant: takes the stored source, then Home, Favorites, Follow, Settings and the search. */
public class Main extends BaseMain
{
    @Override
    protected String infoName() {
        return "MangaBrasilInfo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "");
        AppCore.initSource(getApplicationContext(), source.toLowerCase());
        SyncManager.sourceId = source.equals("9") ? "9" : "0";
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment createSection(int section)
    {
        switch (section)
        {
            case 1: return FragmentHome.newInstance();
            case 2: return FragmentFavorites.newInstance();
            case 3: return FragmentFollow.newInstance();
            case 6: return FragmentSetting.newInstance();
            default: return null;
        }
    }

    @Override
    protected Fragment createSearch()
    {
        return FragmentSearch.newInstance();
    }

    /** Favorites and Follow share one menu: updates only, edit, done editing, delete. */
    @Override
    protected int menuFor(int section)
    {
        return section == 2 || section == 3 ? R.menu.pt_list_menu : super.menuFor(section);
    }
}
