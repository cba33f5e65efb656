/*
 * Wraps one TextView in a container attached to a given parent and styles it from a JSON
 * description: size, colour, gravity, line mode, spacing and text. Inline icons are registered
 * once as decoded bitmaps in a static map shared by every instance. When text is built, each icon
 * parameter replaces one character with a square image span sized to the current font height. The
 * static updateText also works on detached TextViews, so styling does not depend on an instance.
 */
package com.elbeza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeText extends RelativeLayout {
    /**
     * Shared by all instances and changed only by the static add and clear methods.
     */
    private static Map<String, BitmapDrawable> inlineIconMap = new HashMap<>();
    RelativeLayout parent;
    TextView text;
    boolean fit;
    public NativeText(Context context, RelativeLayout parent, int id, boolean fit) {
        super(context);
        this.parent = parent;
        this.fit = fit;
        setId(id);
        text = new TextView(getContext());
        parent.addView(this);
        // In fit mode the TextView takes its own content height, and updateLayout leaves the
        // container's height alone.
        if(fit) {
            addView(text, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else {
            addView(text, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

    }

    public void destroy() {
        removeView(text);
        parent.removeView(this);
    }

    public void update(JSONObject data, float scale) {
        try {
            boolean isActive = data.getBoolean("active");
            // An inactive entry only hides the TextView. updateText makes it visible again on the
            // next active update.
            if(!isActive) {
                text.setVisibility(INVISIBLE);
                return;
            }

            updateText(text, data, scale);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateLayout(int x, int y, int width, int height) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.width = width;
        if(!fit) {
            layoutParams.height = height;
        }
        setLayoutParams(layoutParams);
    }
    public static void updateText(TextView text, JSONObject data, float scale) {
        try {

            // setTextSize takes units that the system font scale multiplies, so dividing by that
            // scale cancels it out. font_size 30 with scale 1.5 gives 20, which is shown at 30
            // times density.
            float fontSize = (float)(data.getDouble("font_size") / scale);
            text.setVisibility(VISIBLE);
            text.setTextSize(fontSize);
            text.setTextColor(data.getInt("color"));
            text.setGravity(data.getInt("gravity"));
            text.setSingleLine(data.getBoolean("single_line"));
            float spacing = (float)data.getDouble("line_spacing");
            text.setLineSpacing(spacing, 1.0F);
            text.setEllipsize(TextUtils.TruncateAt.END);

            // Metrics are read after setTextSize so that icons match the new size.
            Paint.FontMetricsInt fm = text.getPaint().getFontMetricsInt();
            text.setText(GetDisplayText(data, Math.abs(fm.ascent - fm.descent)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static SpannableStringBuilder GetDisplayText(JSONObject data, int textHeight) {
        SpannableStringBuilder text = null;
        try {
            text = new SpannableStringBuilder(data.getString("text"));
            JSONArray iconParams = data.getJSONArray("inline_icon_params");
            for(int i = 0; i < iconParams.length(); ++i) {

                JSONObject oneParam = iconParams.getJSONObject(i);
                String key = oneParam.getString("key");
                int index = oneParam.getInt("index");
                BitmapDrawable icon = getIcon(key);
                if(icon==null) {
                    continue;
                }
                // An index past the end, or a key with no registered icon, is skipped instead of
                // failing the whole text.
                if(text.length() <= index) {
                    continue;
                }

                icon.setBounds(0,0,textHeight, textHeight);
                // The span covers the single character at index, and the icon replaces that
                // character on screen.
                text.setSpan(new CustomImageSpan(icon), index,index + 1,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If parsing fails partway, the spans already set are kept. If the text itself is missing,
        // null is returned.
        return text;

    }
    private static BitmapDrawable getIcon(String name) {

        if (inlineIconMap != null && inlineIconMap.containsKey(name)) {
            // A new drawable is made for each use over the shared bitmap, so each span sets its
            // own bounds without touching the stored one.
            return new BitmapDrawable(UnityPlayer.currentActivity.getResources(), inlineIconMap.get(name).getBitmap());
        }

        return null;

    }

    public static void clearInlineIconSetting() {
       inlineIconMap.clear();
    }

    public static void addInlineIconSetting(String filename, byte[] bytes) {
        // The first registration for a name wins. Later bytes for that name are ignored, and so
        // are bytes that fail to decode.
        if( inlineIconMap.containsKey(filename)) {
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return;
        }

        inlineIconMap.put(filename, new BitmapDrawable(UnityPlayer.currentActivity.getResources(), bitmap));

    }


}
