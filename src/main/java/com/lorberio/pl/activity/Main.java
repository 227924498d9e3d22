package com.lorberio.pl.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lorberio.BaseMain;

import app.util.MangaScraper;

/** Start screen of the Polish variant; loads the remote config and schedules the update check. */
public class Main extends BaseMain
{
    @Override
    protected String infoName() {
        return "MangaPolishInfo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        new Thread(() -> {
            try
            {
                MangaScraper.getInstance().loadConfig();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }).start();
        MangaScraper.getInstance().scheduleUpdateJob(this);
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
            case 7: return FragmentComment.newInstance();
            default: return null;
        }
    }

    @Override
    protected Fragment createSearch()
    {
        return FragmentSearch.newInstance();
    }
}
