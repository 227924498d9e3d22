/*
 * Hands BaseMain the English variant's pieces: createSection maps section numbers to fragments,
 * createSearch gives the search fragment, and infoName names its stored info.
 */
package com.lorberio.en.activity;

import androidx.fragment.app.Fragment;

import com.lorberio.BaseMain;

/** Start screen of the English variant; it has Recent where the others have Home. */
public class Main extends BaseMain {
    @Override
    protected String infoName() {
        return "MangaOnlineInfo";
    }

    @Override
    protected int firstSection() {
        // Section 5 is the one createSection maps to Recent; section 1 and any number it does not
        // list get null.
        return 5;
    }

    @Override
    protected Fragment createSection(int section) {
        switch (section) {
            case 2: return FragmentFavorites.newInstance();
            case 3: return FragmentFollow.newInstance();
            case 5: return FragmentRecent.newInstance();
            case 6: return FragmentSetting.newInstance();
            default: return null;
        }
    }

    @Override
    protected Fragment createSearch() {
        return FragmentSearch.newInstance();
    }
}
