/*
 * GridLayoutManager whose only change is reporting no support for predictive item animations, so
 * RecyclerView runs plain item animations without predicting items moving in from off screen; each
 * constructor just forwards to the matching parent one.
 */
package pririzo.statussaver.ui.main;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class NGridLayoutManager extends GridLayoutManager {
    public NGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public NGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Disable predictive animations.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

}
