// Stand-in for androidx.recyclerview.widget.DividerItemDecoration (not served by the registries
// here): only the member this app calls, the orientation constant it hands to its own decorator.
package androidx.recyclerview.widget;

import android.widget.LinearLayout;

public class DividerItemDecoration {
    public static final int VERTICAL = LinearLayout.VERTICAL;
}
