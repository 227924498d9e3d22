package com.lorberio.id.activity;

import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.lorberio.BaseMain;
import com.lorberio.id.R;

/** Start screen of the Indonesian variant: Home, Favorites, Follow, Settings and the search box. */
public class Main extends BaseMain
{
    private int section;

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
        section = 0;
        return FragmentSearch.newInstance();
    }

    @Override
    public void onSectionAttached(int number)
    {
        section = number;
        super.onSectionAttached(number);
    }

    /** Favorites and Follow share one menu, handled by the fragments, in place of BaseMain's Polish ones. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        menu.clear();
        if (section == 2 || section == 3)
            getMenuInflater().inflate(R.menu.id_list_menu, menu);
        return true;
    }
}
