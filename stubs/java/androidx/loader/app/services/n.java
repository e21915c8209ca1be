// Stand-in: onResume calls n.a(activity), but no served package holds this class and nothing in
// the project says what it does, so it does nothing.
package androidx.loader.app.services;

import android.app.Activity;

public final class n {
    private n() {
    }

    public static void a(Activity activity) {
    }
}
