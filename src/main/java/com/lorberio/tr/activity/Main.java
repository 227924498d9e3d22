package com.lorberio.tr.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lorberio.BaseMain;

import app.util.CloudSync4;

/** Start screen of the Turkish variant: Home on the current source, Favorites, Follow, Settings and search. */
public class Main extends BaseMain
{
    @Override
    protected String infoName() {
        return "MangaTurkishInfo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CloudSync4.useSource(getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", ""));
        // Fragments are not restored (FragmentActivity), so a Main recreated on another source starts on Home again.
        super.onCreate(null);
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

    /** Favorites and Follow handle the same menu: updates only, edit, done, remove. */
    @Override
    protected int menuFor(int section)
    {
        return section == 2 || section == 3 ? R.menu.tr_list_menu : 0;
    }
}
