package com.lorberio.es.activity;

import androidx.fragment.app.Fragment;

import com.lorberio.BaseMain;
import com.lorberio.es.R;

/** Start screen of the Spanish variant: Home, Favorites, Follow and Settings, and the search. */
public class Main extends BaseMain
{
    @Override
    protected String infoName() {
        return "MangaSpanishInfo";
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

    /** Favorites and Follow share one menu: updates only, edit, cancel, done. */
    @Override
    protected int menuFor(int section)
    {
        return section == 2 || section == 3 ? R.menu.es_list_menu : super.menuFor(section);
    }
}
