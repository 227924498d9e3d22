package com.lorberio.id.activity;

import androidx.fragment.app.Fragment;

import com.lorberio.BaseMain;
import com.lorberio.id.R;

/** Start screen of the Indonesian variant: Home, Favorites, Follow, Settings and the search box. */
public class Main extends BaseMain
{
    @Override
    protected String infoName() {
        return "MangaIndoInfo";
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

    /** Favorites and Follow share one menu, handled by the fragments, in place of BaseMain's Polish ones. */
    @Override
    protected int menuFor(int section)
    {
        return section == 2 || section == 3 ? R.menu.id_list_menu : 0;
    }
}
