/*
 * A container that attaches itself to its parent when built, is placed by margins and size, and
 * detaches with its children on destroy.
 */
package com.elbeza;

import android.content.Context;
import android.widget.RelativeLayout;

public class MaskLayout extends RelativeLayout {
    RelativeLayout parent;
    public MaskLayout(Context context, RelativeLayout parent) {
        super(context);
        this.parent = parent;
        parent.addView(this);
    }

    public void destroy() {
        this.removeAllViews();
        parent.removeView(this);
    }

    public void updateLayout(int x, int y, int width, int height) {
        // The cast holds because the constructor added this view to a RelativeLayout.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)getLayoutParams();
        p.leftMargin = x;
        p.topMargin = y;
        p.width = width;
        p.height = height;
        setLayoutParams(p);
    }
}
