package com.lorberio.th.activity;

import androidx.fragment.app.Fragment;

import com.lorberio.BaseMain;
import com.lorberio.R;

/** Start screen of the Thai variant; its Favorites and Follow share the list menu. */
public class Main extends BaseMain
{
    @Override
    protected String infoName() {
        return "MangaThaiInfo";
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

    /** Favorites and Follow share the list menu. */
    @Override
    protected int menuFor(int section)
    {
        return section == 2 || section == 3 ? R.menu.list_menu : super.menuFor(section);
    }
}
