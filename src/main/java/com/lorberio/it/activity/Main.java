package com.lorberio.it.activity;

import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.lorberio.BaseMain;
import com.lorberio.R;

/** Start screen of the Italian variant: Home, Favorites, Follow and Settings; the search box opens FragmentSearch. */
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

    /** Favorites and Follow share one menu; their fragments handle it. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (section != 2 && section != 3)
            return super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_list_edit, menu);
        return true;
    }
}
