package com.lorberio.ru.activity;

import androidx.fragment.app.Fragment;

import com.lorberio.BaseMain;
import com.lorberio.R;

/** Start screen of the Russian variant: Home, Favorites, Follow, Download and Settings; the search box opens FragmentSearch. */
public class Main extends BaseMain
{
    @Override
    protected String infoName() {
        return "MangaRussianInfo";
    }

    @Override
    protected Fragment createSection(int section)
    {
        switch (section)
        {
            case 1: return FragmentHome.newInstance();
            case 2: return FragmentFavorites.newInstance();
            case 3: return FragmentFollow.newInstance();
            case 4: return FragmentDownload.newInstance();
            case 6: return FragmentSetting.newInstance();
            default: return null;
        }
    }

    @Override
    protected Fragment createSearch()
    {
        return FragmentSearch.newInstance();
    }

    /** Favorites, Follow and Download share one menu; their fragments handle it. */
    @Override
    protected int menuFor(int section)
    {
        return section >= 2 && section <= 4 ? R.menu.menu_list_links : super.menuFor(section);
    }
}
