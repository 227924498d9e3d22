package com.lorberio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (mvn -q test -Dtest=Start -Dapp=pl): launches the variant's Main against the
 * stand-in servers, lets its first screen load, prints what it shows and writes
 * target/start-XX.png. Host part only; the plain test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest
{
    @Test
    public void start() throws Exception
    {
        String app = System.getProperty("app", "pl");
        Activity main = start(Class.forName("com.lorberio." + app + ".activity.Main").asSubclass(Activity.class));
        View root = main.getWindow().getDecorView();
        RecyclerView list = findList(root);
        long end = System.currentTimeMillis() + 20000;
        while (list != null && list.getAdapter() != null && ((MangaListAdapter) list.getAdapter()).isLoading && System.currentTimeMillis() < end)
        {
            idle();
            Thread.sleep(50);
        }
        idle();
        System.out.println("== " + main.getClass().getName() + ": " + main.getTitle());
        for (String text : texts(root))
            System.out.println("  " + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start-" + app + ".png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window written to target/start-" + app + ".png");
        main.finish();
    }

    /** The first list with an adapter: a shared layout may hold other variants' empty lists. */
    private static RecyclerView findList(View view)
    {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null)
            return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
            {
                RecyclerView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
