package com.lorberio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (mvn -q test -Dtest=Start -Dapp=pl): launches the variant's Main against the
 * stand-in servers, lets its first screen load, prints what it shows and writes
 * target/start-XX.png; with -Dsearch=QUERY it then searches and shows the results the same way
 * (target/start-XX-search.png). Host part only; the plain test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        String app = System.getProperty("app", "pl");
        Activity main = start(Class.forName("com.lorberio." + app + ".activity.Main").asSubclass(Activity.class));
        show(main, "start-" + app, false);
        String query = System.getProperty("search", "");
        if (!query.isEmpty()) {
            ((EditText) main.findViewById(R.id.search_text)).setText(query);
            main.findViewById(R.id.search_button).performClick();
            idle();
            show(main, "start-" + app + "-search", true);
        }
        main.finish();
    }

    /** Waits for the screen's list to load (scrolling to its end when asked), prints the screen and writes a picture of it. */
    private static void show(Activity main, String name, boolean scroll) throws Exception {
        View root = main.getWindow().getDecorView();
        RecyclerView list = findList(root);
        long end = System.currentTimeMillis() + 20000;
        while (list != null && list.getAdapter() != null && ((MangaListAdapter) list.getAdapter()).isLoading && System.currentTimeMillis() < end) {
            if (scroll)
                list.scrollToPosition(list.getChildCount() - 1);
            idle();
            Thread.sleep(50);
        }
        idle();
        System.out.println("== " + main.getClass().getName() + ": " + main.getTitle());
        for (String text : texts(root))
            System.out.println("  " + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window written to target/" + name + ".png");
    }

    /** The first list with an adapter: a shared layout may hold other variants' empty lists. */
    private static RecyclerView findList(View view) {
        // layouts shared by variants hold a list per variant: the one with an adapter is shown
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null)
            return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
