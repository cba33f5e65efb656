/*
 * Drives NativeTextHandler through a Robolectric activity and checks the views, pixels and images
 * it produces. Each test gets a new activity, handed over through UnityPlayer.currentActivity,
 * followed by an init call. The handler keeps its state between calls, so tearDown destroys the
 * overlay and clears the inline icon settings after every test. Helpers build the JSON arrays that
 * update takes (removals, layouts and styles). Other helpers read results back by view id, by
 * RelativeLayout params or by counting drawn pixels.
 */
package com.elbeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeTextHandlerTest {
    /**
     * Twelve words, enough to wrap to more than three lines in a 100 px width; the height and
     * image tests rely on that.
     */
    private static final String LONG_TEXT = "one two three four five six seven eight nine ten eleven twelve";
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through its start-up so its content view exists before init
        // adds the overlay to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before init so the handler and the lookups in these tests work on the same activity.
        UnityPlayer.currentActivity = activity;
        NativeTextHandler.init();
    }

    @After
    public void tearDown() {
        NativeTextHandler.destroy();
        // Icon settings have their own clear call, so this keeps a key registered in one test from
        // being known in the next.
        NativeTextHandler.clearInlineIconSetting();
    }

    /**
     * Keys are single-quoted, which org.json's parser accepts. As these tests use it, type 0 is a
     * text, 1 a mask and 2 a cut-out. x and y are window positions: a child at 130,120 inside a
     * mask at 100,100 ends up with margins 30,20.
     */
    private static String layout(int id, int parentId, int type, int x, int y, int w, int h, boolean fit) {
        return String.format("{'id':%d,'parentId':%d,'type':%d,'x':%d,'y':%d,'w':%d,'h':%d,'fit':%b}",
                id, parentId, type, x, y, w, h, fit);
    }

    /**
     * Baseline style: font size 20, opaque black text (-16777216 is 0xFF000000) and gravity 51
     * (Gravity.TOP 48 plus LEFT 3). The background is opaque blue (-16776961 is 0xFF0000FF), which
     * the image test reads back as Color.BLUE.
     */
    private static JSONObject style(int id, String text) throws Exception {
        return new JSONObject("{'active':true,'font_size':20,'color':-16777216,'gravity':51,'single_line':false,"
                + "'line_spacing':0,'inline_icon_params':[],'truncate_height':false,'backgroundColor':-16776961}")
                .put("id", id).put("text", text);
    }

    /**
     * Each part is wrapped in brackets, so passing "" sends an empty array and that part changes
     * nothing.
     */
    private static void update(String remove, String layout, Object text) {
        NativeTextHandler.update("[" + remove + "]", "[" + layout + "]", "[" + text + "]");
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private TextView textView(int id) {
        // The view found by id is the NativeText wrapper; its TextView sits in the field text.
        return ((NativeText) activity.findViewById(id)).text;
    }

    private static RelativeLayout.LayoutParams params(View view) {
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    /**
     * A red square of the given side, so tests can tell two icons apart by width; PNG is lossless,
     * so the quality 0 has no effect.
     */
    private static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
        return out.toByteArray();
    }

    /** Counts the pixels with ink in a part of the overlay as the window draws it. */
    private int ink(int left, int right, int height) {
        // Forces a measure and layout at the window's current size so views added since the last
        // pass have bounds before drawing.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        // Only the overlay root is drawn, so the count covers the handler's views and nothing else
        // in the window.
        View root = content().getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = 0; y < height; y++) {
                // Any pixel with non-zero alpha counts as ink, whatever its colour.
                count += Color.alpha(bitmap.getPixel(x, y)) != 0 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void initPlacesTheRootOverTheContentOnce() {
        assertEquals(1, content().getChildCount());
        View root = content().getChildAt(0);
        assertTrue(root instanceof ClipLayout);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().width);
        // A second init must reuse the existing root rather than stack another over the content.
        NativeTextHandler.init();
        assertEquals(1, content().getChildCount());
        assertSame(root, content().getChildAt(0));
    }

    @Test
    public void layoutsCreateAndMoveViewsRelativeToTheirMask() {
        // Mask 10 spans 100..300 by 100..200, text 11 lies inside it, and text 12 sits at the root
        // with fit on.
        update("", layout(10, 0, 1, 100, 100, 200, 100, false) + "," + layout(11, 10, 0, 130, 120, 50, 20, false)
                + "," + layout(12, 0, 0, 5, 6, 50, 20, true), "");
        View mask = activity.findViewById(10);
        View text = activity.findViewById(11);
        assertTrue(mask instanceof MaskLayout);
        assertSame(content().getChildAt(0), mask.getParent());
        assertSame(mask, text.getParent());
        assertEquals(Arrays.asList(100, 100, 200, 100), Arrays.asList(params(mask).leftMargin,
                params(mask).topMargin, params(mask).width, params(mask).height));
        assertEquals(Arrays.asList(30, 20, 50, 20), Arrays.asList(params(text).leftMargin,
                params(text).topMargin, params(text).width, params(text).height));
        View fit = activity.findViewById(12);
        assertEquals(50, params(fit).width);
        // With fit, the width stays as given while the height wraps the text.
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, params(fit).height);

        // Moving the mask to x 150 keeps the same views; the child's margins become 160-150=10 and
        // 130-100=30.
        update("", layout(10, 0, 1, 150, 100, 200, 100, false) + "," + layout(11, 10, 0, 160, 130, 50, 20, false), "");
        assertSame(mask, activity.findViewById(10));
        assertEquals(150, params(mask).leftMargin);
        assertEquals(10, params(text).leftMargin);
        assertEquals(30, params(text).topMargin);
    }

    @Test
    public void cutOutKeepsChildrenFromBeingDrawnInsideIt() throws Exception {
        // A row of wide letters at size 40, so the left 100 px surely hold ink.
        update("", layout(1, 0, 0, 0, 0, 300, 100, false), style(1, "WWWWWWWWWWWW").put("font_size", 40));
        assertTrue(ink(0, 100, 100) > 0);

        update("", layout(5, 0, 2, 0, 0, 100, 100, false), "");
        // The cut-out over 0..100 blanks that area while the text to its right still draws.
        assertEquals(0, ink(0, 100, 100));
        assertTrue(ink(100, 300, 100) > 0);

        // Sending id 5 again moves the one cut-out: the left area draws again and 150..250 goes
        // blank.
        update("", layout(5, 0, 2, 150, 0, 100, 100, false), "");
        assertTrue(ink(0, 100, 100) > 0);
        assertEquals(0, ink(150, 250, 100));
    }

    @Test
    public void textIsStyledFromJson() throws Exception {
        // The font scale is set to 0.85, yet the expected size below is 30 * density, so font_size
        // is applied without the font scale.
        RuntimeEnvironment.setFontScale(0.85f);
        update("", layout(1, 0, 0, 0, 0, 200, 50, false), style(1, "Hi").put("font_size", 30)
                .put("color", Color.GREEN).put("gravity", 17).put("single_line", true).put("line_spacing", 4));
        TextView text = textView(1);
        assertEquals(30 * activity.getResources().getDisplayMetrics().density, text.getTextSize(), 0.01);
        assertEquals(Color.GREEN, text.getCurrentTextColor());
        assertEquals(17, text.getGravity());
        assertEquals(1, text.getMaxLines());
        assertEquals(4, text.getLineSpacingExtra(), 0);
        assertEquals("Hi", text.getText().toString());

        // A style with no layout still reaches the existing view; active false hides it as
        // INVISIBLE rather than GONE.
        update("", "", style(1, "Hi").put("active", false));
        assertEquals(View.INVISIBLE, text.getVisibility());
        // A style for id 99, which has no layout, creates no view and does not stop the valid
        // entry beside it.
        update("", "", style(1, "Back") + "," + style(99, "nobody"));
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("Back", text.getText().toString());
        assertNull(activity.findViewById(99));
    }

    @Test
    public void inlineIconsReplaceTheirCharacterUntilCleared() throws Exception {
        NativeTextHandler.addInlineIconSetting("star", png(4));
        // The span below holds a 4 px bitmap, so of the two "star" entries the first registered is
        // the one used.
        NativeTextHandler.addInlineIconSetting("star", png(8));
        NativeTextHandler.addInlineIconSetting("bad", new byte[] {1, 2, 3});
        // In "a*b*c", index 1 gets the star, index 3 names an icon whose bytes do not decode, and
        // index 9 is past the end of the text. Only the first of these yields a span.
        JSONObject data = style(1, "a*b*c").put("inline_icon_params", new JSONArray(
                "[{'key':'star','index':1},{'key':'bad','index':3},{'key':'star','index':9}]"));
        update("", layout(1, 0, 0, 0, 0, 200, 50, false), data);

        TextView text = textView(1);
        Spanned spanned = (Spanned) text.getText();
        CustomImageSpan[] spans = spanned.getSpans(0, spanned.length(), CustomImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(1, spanned.getSpanStart(spans[0]));
        assertEquals(2, spanned.getSpanEnd(spans[0]));
        BitmapDrawable icon = (BitmapDrawable) spans[0].getDrawable();
        assertEquals(4, icon.getBitmap().getWidth());
        Paint.FontMetricsInt fm = text.getPaint().getFontMetricsInt();
        // The icon is scaled to a square whose side is the font's ascent-to-descent height,
        // whatever the bitmap's own size.
        assertEquals(Math.abs(fm.ascent - fm.descent), icon.getBounds().height());
        assertEquals(icon.getBounds().height(), icon.getBounds().width());

        NativeTextHandler.clearInlineIconSetting();
        // Resending the same data after clearing leaves the characters without spans.
        update("", "", data);
        spanned = (Spanned) text.getText();
        assertEquals(0, spanned.getSpans(0, spanned.length(), CustomImageSpan.class).length);
    }

    @Test
    public void removalsDropTextsMasksAndCutOuts() {
        update("", layout(1, 0, 0, 0, 0, 50, 20, false) + "," + layout(2, 0, 1, 0, 0, 50, 20, false)
                + "," + layout(3, 0, 2, 0, 0, 50, 20, false), "");
        // The ids 42 were never created; listing them for two types must not stop the real
        // removals.
        update("{'id':1,'type':0},{'id':2,'type':1},{'id':3,'type':2},{'id':42,'type':0},{'id':42,'type':1}", "", "");
        assertNull(activity.findViewById(1));
        assertNull(activity.findViewById(2));
        ClipLayout root = (ClipLayout) content().getChildAt(0);
        // Removing the only cut-out leaves the root with an empty clip rect.
        assertTrue(root.clipRect.isEmpty());
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void pendingCallsMergeIntoOneOrderedBatch() throws Exception {
        // Runs on the main thread, so view 2 exists at once.
        update("", layout(2, 0, 0, 0, 0, 50, 20, false), style(2, "old"));
        View old = activity.findViewById(2);
        String first = style(3, "first").toString();
        String second = style(2, "new").toString();
        Thread game = new Thread(() -> {
            update("", layout(3, 0, 0, 0, 0, 50, 20, false), first);
            update("{'id':2,'type':0}", layout(2, 0, 0, 0, 0, 50, 20, false), second);
        });
        game.start();
        // Calls from another thread wait for the main looper, so until it runs, view 2 is still
        // the old one.
        game.join();
        assertSame(old, activity.findViewById(2));

        // Running the looper applies both queued calls. View 3 is then absent, and view 2 is a new
        // view showing the second call's text.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(3));
        assertNotSame(old, activity.findViewById(2));
        assertEquals("new", textView(2).getText().toString());

        // A call from the game while the UI thread is styling the batch waits for it, then queues.
        Thread late = new Thread(() -> update("", "", second.replace("new", "late")));
        textView(2).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Only the first text change starts the thread; later changes, including the one
                // that sets "late", skip this.
                if (late.getState() == Thread.State.NEW) {
                    late.start();
                    // Spinning holds the UI thread inside the styling step until the late call is
                    // blocked waiting or has finished, so it cannot slip in beforehand.
                    while (late.getState() != Thread.State.BLOCKED && late.getState() != Thread.State.TERMINATED) {
                        Thread.yield();
                    }
                }
            }
        });
        // Called on the main thread, this sets the text at once and fires the watcher during the
        // update.
        update("", "", style(2, "during"));
        late.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("late", textView(2).getText().toString());
    }

    @Test
    public void destroyRemovesTheOverlayAndItsMasks() throws Exception {
        String layouts = layout(10, 0, 1, 100, 100, 200, 100, false) + "," + layout(11, 10, 0, 130, 120, 100, 20, false);
        update("", layouts, style(11, "Masked"));
        // An unrelated view below the overlay; destroy must take away the overlay and its masks
        // but leave this view.
        View game = new View(activity);
        content().addView(game, 0);
        NativeTextHandler.destroy();
        assertEquals(1, content().getChildCount());
        assertSame(game, content().getChildAt(0));

        // After a new init, the root is added above that view at index 1, and the same layouts
        // rebuild the mask and its child with margin 130-100=30.
        NativeTextHandler.init();
        update("", layouts, style(11, "Masked"));
        View mask = activity.findViewById(10);
        assertSame(content().getChildAt(1), mask.getParent());
        assertSame(mask, activity.findViewById(11).getParent());
        assertEquals(30, params(activity.findViewById(11)).leftMargin);
        assertEquals("Masked", textView(11).getText().toString());
    }

    @Test
    public void displayWidthGrowsWithTheText() throws Exception {
        // The width comes from the style alone, with no box to fit.
        float shortWidth = NativeTextHandler.getDisplayWidth(style(0, "abc").toString());
        assertTrue(shortWidth > 0);
        assertTrue(NativeTextHandler.getDisplayWidth(style(0, "abcdef").toString()) > shortWidth);
    }

    @Test
    public void displayHeightWrapsAndTruncatesToOneLine() throws Exception {
        float oneLine = NativeTextHandler.getDisplayHeight(style(0, "one").toString(), 1000, 1000);
        // At width 100, the long text takes over three line heights, well beyond the limit of 50,
        // since truncate_height is off.
        float wrapped = NativeTextHandler.getDisplayHeight(style(0, LONG_TEXT).toString(), 100, 50);
        assertTrue(wrapped > 3 * oneLine);
        JSONObject truncated = style(0, LONG_TEXT).put("truncate_height", true);
        // With room for every line (limit 1000), truncation changes nothing.
        assertEquals(wrapped, NativeTextHandler.getDisplayHeight(truncated.toString(), 100, 1000), 0);
        TextView line = new TextView(activity);
        line.setTextSize(20);
        // With a limit of 50, the truncated height is exactly one line of a plain TextView at the
        // style's size of 20.
        assertEquals(line.getLineHeight(), NativeTextHandler.getDisplayHeight(truncated.toString(), 100, 50), 0);
    }

    @Test
    public void viewImageIsPngOrJpegOfTheMeasuredSize() throws Exception {
        String hi = style(0, "Hi").toString();
        float width = NativeTextHandler.getDisplayWidth(hi);
        float height = NativeTextHandler.getDisplayHeight(hi, 300, 300);
        // Quality -1 gives PNG, which starts with 0x89 'P' 'N' 'G'; the image size is the measured
        // width and height cut to int.
        byte[] png = NativeTextHandler.createViewImage(hi, 300, 300, -1);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals((int) width, image.getWidth());
        assertEquals((int) height, image.getHeight());
        // The bottom-left pixel shows the style's blue background.
        assertEquals(Color.BLUE, image.getPixel(0, image.getHeight() - 1));

        // A quality of 80 gives JPEG, which starts with the FF D8 marker.
        byte[] jpeg = NativeTextHandler.createViewImage(hi, 300, 300, 80);
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));

        JSONObject cut = style(0, LONG_TEXT).put("truncate_height", true);
        // A limit of 1 px with truncation still returns one full line height, used here as the
        // unit.
        float lineHeight = NativeTextHandler.getDisplayHeight(cut.toString(), 100, 1);
        // A limit of 2.5 lines gives an image cut to whole lines, about 2 of them, within half a
        // line.
        byte[] twoLines = NativeTextHandler.createViewImage(cut.toString(), 100, 2.5f * lineHeight, -1);
        assertEquals(2 * lineHeight, BitmapFactory.decodeByteArray(twoLines, 0, twoLines.length).getHeight(), lineHeight / 2);

        // Empty text yields null rather than an image.
        assertNull(NativeTextHandler.createViewImage(style(0, "").toString(), 300, 300, -1));
    }
}
