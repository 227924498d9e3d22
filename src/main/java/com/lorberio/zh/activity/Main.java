package com.lorberio.zh.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lorberio.BaseMain;
import com.lorberio.R;

/** Start screen of the Chinese variant: Home, Favorites, Follow and Settings; it has no search. */
public class Main extends BaseMain
{
    private int section;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        findViewById(R.id.search_text).setVisibility(View.GONE);
        findViewById(R.id.search_button).setVisibility(View.GONE);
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

    /** Never asked for: the search box is hidden. */
    @Override
    protected Fragment createSearch()
    {
        return null;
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
            getMenuInflater().inflate(R.menu.zh_list_menu, menu);
        return true;
    }
}
