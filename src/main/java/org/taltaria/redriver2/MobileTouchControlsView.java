package org.taltaria.redriver2;

import android.content.Context;
import android.view.View;

/**
 * Legacy Android overlay, retained as an inert, hidden compatibility stub.
 */
@Deprecated
final class MobileTouchControlsView extends View {
    MobileTouchControlsView(Context context) {
        super(context);
        // GONE, so it takes no layout space and receives no touch events.
        setVisibility(View.GONE);
    }
}
