package com.sydera.myids.ui.setting.main.cview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layout whose children show only while it is expanded. It starts collapsed; setExpanded
 * switches the state and tells the listener.
 */
public class ExpandableLayout extends FrameLayout {

    public interface OnExpandListener {
        /**
         * @param offset 1 when fully expanded, 0 when collapsed
         */
        void onExpandOffset(ExpandableLayout view, View content, float offset, boolean isExpandOverScreen);

        @Deprecated
        void onToggle(ExpandableLayout view, View content, boolean expanded);
    }

    private boolean expanded = false;
    private OnExpandListener listener;

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        applyState();
    }

    public void setOnExpandListener(OnExpandListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expand) {
        setExpanded(expand, false);
    }

    /**
     * The change is applied at once; animate is accepted for the callers' sake.
     */
    public void setExpanded(boolean expand, boolean animate) {
        if (expanded == expand) {
            return;
        }
        expanded = expand;
        applyState();
        if (listener != null) {
            listener.onExpandOffset(this, this, expand ? 1f : 0f, false);
            listener.onToggle(this, this, expand);
        }
    }

    private void applyState() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(expanded ? VISIBLE : GONE);
        }
    }
}
