package com.lorberio.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.recyclerview.widget.RecyclerView;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.R;
import com.lorberio.pl.activity.Main;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import app.util.RecyclerHelper;

public class SettingsTest extends AppTest
{
    @Test
    public void showsStorageSizeAndTheUnpaidRemoveAdsPrice() throws Exception
    {
        FileUtils.writeByteArrayToFile(new File(AppCore.downloadDir, "Alpha/1.jpg"), new byte[3 * 1024]);
        Main main = start(Main.class);
        main.findViewById(R.id.nav_setting).performClick();
        RecyclerView list = main.findViewById(2131428007);
        idleUntil("storage size", () -> texts(list).contains("3 KB"));

        List<String> rows = texts(list);
        assertEquals("3 KB", rows.get(rows.indexOf("Storage used") + 1));
        assertEquals("$9.99", rows.get(rows.indexOf("Remove ads") + 1));

        list.getChildAt(16).performClick();
        idle();
        assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
        assertFalse(RecyclerHelper.adsRemoved);
    }
}
