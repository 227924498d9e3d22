package com.lorberio.es.activity;

import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.lorberio.BaseMain;
import com.lorberio.es.R;

/** Start screen of the Spanish variant: Home, Favorites, Follow and Settings, and the search. */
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

    /** Favorites and Follow share one menu: updates only, edit, cancel, done. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (section != 2 && section != 3)
            return super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.es_list_menu, menu);
        return true;
    }
}
