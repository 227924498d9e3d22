package com.lorberio.vi;

import com.lorberio.AppCore;
import com.lorberio.AppTest;
import com.lorberio.vi.activity.Main;

import org.junit.After;
import org.junit.Before;

/** The Vietnamese tests' base: Main starts once viet.tvt is applied; its flags and Home's filter are reset after. */
public abstract class ViTest extends AppTest {
    @Before
    public void configNotApplied() {
        AppCore.useListHost = false;
        AppCore.useHostUpdated = false;
    }

    @After
    public void resetVietnamese() {
        AppCore.useListHost = false;
        AppCore.useHostUpdated = false;
        AppCore.selectedCategory = AppCore.filterTag = "";
    }

    /** Starts Main and waits until its background thread has applied viet.tvt. */
    protected static Main startMain() {
        Main main = start(Main.class);
        idleUntil("viet.tvt applied", () -> AppCore.useListHost && AppCore.getInstance().getStorage().getList("BLOCK").contains("Kiếm Bị Cấm"));
        return main;
    }
}
