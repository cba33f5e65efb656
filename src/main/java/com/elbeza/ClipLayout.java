/*
 * Keeps a set of rectangles keyed by id and draws its children everywhere except inside them, so
 * content under those areas is cut out. Each add, move or removal triggers a redraw.
 */
package com.elbeza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.widget.RelativeLayout;

import java.util.HashMap;

public class ClipLayout extends RelativeLayout {
    boolean initialized = false;

    HashMap<Integer, Rect> clipRect = new HashMap<>();
    public ClipLayout(Context context) {
        super(context);
    }

    public void setRect(int id, int x, int y, int width, int height) {
        Rect rect = this.clipRect.get(id);
        if(rect == null) {
            rect = new Rect();
            this.clipRect.put(id, rect);
        }
        // Width and height become the right and bottom edges: x 10, y 20, width 30 and height 40
        // give (10,20,40,60). Reusing an id moves its rectangle instead of adding another.
        rect.set(x, y, width + x, height + y);
        this.invalidate();
    }

    public void removeRect(int id) {
        if(!this.clipRect.containsKey(id)) {
            return;
        }

        this.clipRect.remove(id);
        this.invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // Children are not drawn inside any of the registered rects
            for(Rect rect : clipRect.values()) {
                canvas.clipRect(rect, Region.Op.DIFFERENCE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Children are drawn even if setting up the clip throws.
            super.dispatchDraw(canvas);
        }
    }
}
