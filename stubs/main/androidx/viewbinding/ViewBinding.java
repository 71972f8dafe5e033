/* Stand-in for androidx.viewbinding (not served by Maven Central): the members that the app calls. */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
