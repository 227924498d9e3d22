package com.lorberio.vi.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lorberio.BaseMain;

import app.util.MangaSourceHelper;

/**
 * Start screen of the Vietnamese variant: Home, Favorites, Follow, Settings and the search box;
 * applies the remote config and schedules the sync job.
 */
public class Main extends BaseMain
{
    @Override
    protected String infoName() {
        return "MangaVietInfo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        new Thread(() -> {
            try
            {
                MangaSourceHelper.getInstance().applyRemoteConfig();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }).start();
        MangaSourceHelper.getInstance().scheduleSync(this);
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

    /** Favorites and Follow handle the same menu: updates only, edit, cancel, save. */
    @Override
    protected int menuFor(int section)
    {
        return section == 2 || section == 3 ? R.menu.vi_list_menu : 0;
    }
}
