package com.lorberio.de.activity;

import androidx.fragment.app.Fragment;

import com.lorberio.BaseMain;

/** Start screen of the German variant: Home, Favorites, Follow and Settings, and the search box. */
public class Main extends BaseMain
{
    @Override
    protected String infoName() {
        return "MangaDeutschInfo";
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

    /** Favorites and Follow handle the same menu: updates only, edit, cancel, remove. */
    @Override
    protected int menuFor(int section)
    {
        return section == 2 || section == 3 ? R.menu.de_list_menu : 0;
    }
}
