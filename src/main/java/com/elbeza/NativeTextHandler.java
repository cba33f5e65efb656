/*
 * Drives the native text overlay from JSON strings. A clipping root layout is placed over the
 * activity content, and maps keyed by id hold the text views and mask containers that are created,
 * moved, restyled and removed on the UI thread. Each batch runs in a fixed order, removals then
 * layouts then text, so restyling finds views created in the same batch. Positions arrive in root
 * coordinates and are turned into margins relative to the enclosing mask. Separate detached
 * TextViews measure text and render it to PNG or JPEG bytes without touching the visible views.
 */
package com.elbeza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeTextHandler {
    private static ClipLayout viewLayout;
    private static TextView tempText;
    private static TextView tempImageText;
    /**
     * Holds the latest pending batch. update overwrites these, and the UI-thread runnable consumes
     * them and sets them to null.
     */
    private static JSONArray removeArray;
    private static JSONArray layoutArray;
    private static JSONArray textArray;
    private static Activity activity;
    private static final HashMap<Integer, NativeText> texts = new HashMap<>();
    private static final HashMap<Integer, MaskLayout> maskLayouts = new HashMap<>();
    private static ViewGroup group;
    /**
     * Non-null while a batch is queued. Later update calls only replace the pending arrays, so
     * several calls made before it runs are merged into the newest data.
     */
    private static Runnable runnable;

    /**
     * Cached system font scale. It is refreshed before text updates and measuring, and
     * createViewImage reuses it.
     */
    private static float systemFontScale;



    public static void init() {
        // Once the root exists, repeated calls do nothing.
        if(group != null) {
            return;
        }

        activity = UnityPlayer.currentActivity;
        tempText = new TextView(activity);
        tempText.setTextColor(Color.TRANSPARENT);
        tempText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        tempImageText = new TextView(activity);
        tempImageText.setTextColor(Color.TRANSPARENT);
        tempImageText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));


        // The root is built on the UI thread. Until that runs, group stays null and update returns
        // early.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                group = activity.findViewById(android.R.id.content);
                viewLayout = new ClipLayout(activity);

                group.addView(viewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            }
        });
    }

    public static void destroy() {
        if(group==null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                texts.clear();
                maskLayouts.clear();
                viewLayout.removeAllViews();
                // Removes only the root layout, leaving the game's own views in the content view.
                group.removeView(viewLayout);
                viewLayout = null;
                group = null;
            }
        });
    }

    public static synchronized void update(String removeJson, String layoutJson, String textJson) {
        if(group==null) {
            return;
        }
        try {
            // Arrays parsed before a failure are replaced. The array that fails and any after it
            // keep their pending values.
            removeArray = new JSONArray(removeJson);
            layoutArray = new JSONArray(layoutJson);
            textArray = new JSONArray(textJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(runnable!=null) {
            return;
        }

        runnable = new Runnable() {
            @Override
            public void run() {
                // Holds the lock that update takes, so a call made while the batch runs waits
                // for it instead of having its arrays cleared or its batch left unqueued.
                synchronized (NativeTextHandler.class) {
                    try {
                        if (removeArray != null) {
                            for(int i = 0; i < removeArray.length(); i++) {
                                // Each element is itself a JSON object string and is parsed here.
                                removeView(new JSONObject(removeArray.getString(i)));
                            }
                            removeArray = null;
                        }
                        if (layoutArray != null) {
                            for(int i = 0; i < layoutArray.length(); i++) {
                                updateView(new JSONObject(layoutArray.getString(i)));
                            }
                            layoutArray = null;
                        }

                        if (textArray != null) {
                            // Read on every batch so a change in the system font size reaches restyled
                            // text.
                            systemFontScale = activity.getResources().getConfiguration().fontScale;
                            for(int i = 0; i < textArray.length(); i++) {
                                updateText(new JSONObject(textArray.getString(i)));
                            }
                            textArray = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared even on failure so the next update can queue a new batch.
                        runnable = null;
                    }
                }
            }

        };

        activity.runOnUiThread(runnable);

    }

    private static RelativeLayout getParent(int parentId) {
        // Id 0, or an id with no mask, places the view directly in the root.
        if(parentId==0) {
            return viewLayout;
        }

        if(!maskLayouts.containsKey(parentId)) {
            return viewLayout;
        }

        return maskLayouts.get(parentId);
    }
    /**
     * Sums the margins of every container from the view's parent up to the root, giving the
     * parent's position in root coordinates. A view placed directly in the root gives (0,0). A
     * failure during the walk is caught, and the sum so far is returned.
     */
    private static Point getParentPosition(RelativeLayout v) {
        Point p = new Point(0,0);
        try {
            RelativeLayout parent = (RelativeLayout) v.getParent();
            while(parent!=viewLayout) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parent.getLayoutParams();
                p.x += params.leftMargin;
                p.y += params.topMargin;
                parent = (RelativeLayout) parent.getParent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }
    private static void updateView(JSONObject data) throws JSONException {
        int id = data.getInt("id");
        int parentId = data.getInt("parentId");
        int type = data.getInt("type");
        int x = data.getInt("x");
        int y = data.getInt("y");
        int w = data.getInt("w");
        int h = data.getInt("h");
        boolean fit = data.getBoolean("fit");
        // Type 2 is a cut-out rectangle on the root, type 0 a text view and type 1 a mask
        // container. Any other type does nothing.
        if(type==2) {
            viewLayout.setRect(id, x, y, w, h);
            return;
        }
        if (type==0) {
            NativeText text = texts.get(id);

            if (text == null) {
                // The constructor attaches the view, which getParentPosition needs just below. The
                // parent is fixed at creation, and later parentId values are ignored.
                text = new NativeText(activity,getParent(parentId), id, fit);

                texts.put(id, text);
            }
            Point p = getParentPosition(text);
            // A mask at left margin 100 and a text at x 130 give the text a margin of 30.
            text.updateLayout(x - p.x, y - p.y, w, h);


        } else if (type==1) {
            MaskLayout mask = maskLayouts.get(id);
            if (mask == null) {

                mask = new MaskLayout(activity, getParent(parentId));
                mask.setId(id);
                maskLayouts.put(id, mask);
            }
            Point p = getParentPosition(mask);
            mask.updateLayout(x - p.x, y - p.y, w, h);
        }
    }
    private static void removeView(JSONObject data) throws  JSONException {
        int id = data.getInt("id");

        int type = data.getInt("type");

        // An unknown id does nothing, so repeating a removal has no effect.
        if (type == 0) {
            if (!texts.containsKey(id)) {
                return;
            }
            NativeText text = texts.get(id);
            text.destroy();
            texts.remove(id);
        } else if (type == 1) {
            if (!maskLayouts.containsKey(id)) {
                return;
            }
            MaskLayout mask = maskLayouts.get(id);
            mask.destroy();
            maskLayouts.remove(id);
        } else if(type==2) {
            viewLayout.removeRect(id);
        }
    }
    private static void updateText(JSONObject data) throws JSONException {
        int id = data.getInt("id");
        if (!texts.containsKey(id)) {
            return;
        }
        NativeText text = texts.get(id);
        text.update(data, systemFontScale);
    }
    public static float getDisplayWidth(String obj) {
        try {
            systemFontScale = activity.getResources().getConfiguration().fontScale;
            JSONObject data = new JSONObject(obj);
            NativeText.updateText(tempText, data, systemFontScale);

            // An unspecified width lets the text take its natural width without wrapping.
            tempText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST));
            // updateText applied the colour and visibility from the data, so both are reset to
            // keep the scratch view hidden.
            tempText.setTextColor(Color.TRANSPARENT);
            tempText.setVisibility(View.INVISIBLE);

            return tempText.getMeasuredWidth();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

    public static float getDisplayHeight(String obj, float maxWidth, float maxHeight) {
        try {
            systemFontScale = activity.getResources().getConfiguration().fontScale;
            JSONObject data = new JSONObject(obj);
            NativeText.updateText(tempText, data, systemFontScale);

            // Width is capped at maxWidth so lines wrap, and height is left free, which gives the
            // full wrapped height.
            tempText.measure(View.MeasureSpec.makeMeasureSpec((int) maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            tempText.setTextColor(Color.TRANSPARENT);
            tempText.setVisibility(View.INVISIBLE);

            int textHeight =  tempText.getMeasuredHeight();
            boolean truncateHeight = data.getBoolean("truncate_height");
            // A measured height of 150 with maxHeight 100 and line height 40 returns 40.
            if(truncateHeight && textHeight> maxHeight) {
                textHeight =  tempText.getLineHeight();
            }
            return textHeight;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }
    public static byte[] createViewImage(String obj, float maxWidth, float maxHeight, int quality) {
        try {
            JSONObject data = new JSONObject(obj);
            // Uses the font scale last cached by update or the measuring calls instead of reading
            // it again.
            NativeText.updateText(tempImageText, data, systemFontScale);

            if(data.getBoolean("truncate_height")) {
                int lineHeight =  tempImageText.getLineHeight();
                // maxHeight 100 with line height 40 allows two lines, and the END ellipsis set by
                // updateText marks the cut.
                int maxLine = (int)maxHeight/ lineHeight;
                tempImageText.setMaxLines(maxLine);
            }
            tempImageText.setBackgroundColor(data.getInt("backgroundColor"));

            tempImageText.measure(View.MeasureSpec.makeMeasureSpec((int) maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int measuredWidth = tempImageText.getMeasuredWidth();
            int measuredHeight = tempImageText.getMeasuredHeight();
            // Bitmap.createBitmap rejects zero sizes, so empty text yields null.
            if(measuredWidth <= 0 || measuredHeight <= 0) {
                return null;
            }

            // The detached view has no parent to lay it out, so it is laid out by hand before
            // drawing.
            tempImageText.layout(0, 0,measuredWidth, measuredHeight);

            Bitmap bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            tempImageText.layout(tempImageText.getLeft(), tempImageText.getTop(), tempImageText.getRight(), tempImageText.getBottom());
            tempImageText.draw(canvas);
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            // A negative quality selects PNG, otherwise JPEG with that quality
            if( quality<0 ) {
                format =  Bitmap.CompressFormat.PNG;
                // PNG is lossless, so the quality value has no effect there.
                quality = 0;
            } else {
                format =  Bitmap.CompressFormat.JPEG;
            }
            bitmap.compress(format, quality, blob);
            byte[] resultBytes = blob.toByteArray();

            blob.reset();
            blob.close();
            // toByteArray has already copied the bytes, so the bitmap can be freed at once.
            bitmap.recycle();
            tempImageText.setVisibility(View.INVISIBLE);
            return resultBytes;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static void clearInlineIconSetting() {
        // Text built afterwards shows the plain characters where those icons were.
        NativeText.clearInlineIconSetting();
    }

    public static void addInlineIconSetting(String filename, byte[] bytes) {
        NativeText.addInlineIconSetting(filename ,bytes);
    }



}
