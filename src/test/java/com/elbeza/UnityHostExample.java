/*
 * The start: plays Unity's part for the plug-in, since Unity can't run here. It builds an activity
 * with Robolectric, hands it over through the UnityPlayer stand-in in stubs/, and makes the calls
 * listed in a JSON file the way the game's C# side does, by name. Run it with
 *   mvn -q test -Dtest=UnityHostExample -Dcalls=examples/calls.json
 * (-Dcalls defaults to examples/calls.json, -Dout to target/example). Its name keeps it out of the
 * plain test run.
 */
package com.elbeza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Unlike the tests, no init is made here; the calls file alone decides what runs and in
        // what order.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Returned images are written here, named by the index of their call.
        File out = new File(System.getProperty("out", "target/example"));
        out.mkdirs();
        String callsFile = System.getProperty("calls", "examples/calls.json");
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(callsFile)), StandardCharsets.UTF_8));

        // Each entry is an object such as {"call": name, "args": [...]}. Args may be missing; args
        // is then null, and only a method without parameters can run, since args is read once per
        // parameter.
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String name = call.getString("call");
            JSONArray args = call.optJSONArray("args");
            // Matches by name only; if a name is overloaded, whichever comes first from getMethods
            // is used.
            Method method = find(name);
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int j = 0; j < types.length; j++) {
                // Arguments follow the parameter types: byte[] parameters get the contents of the
                // named file, and float and int take the JSON number. Any other type gets the
                // value's string form, so a JSON object reaches a String parameter as its JSON
                // text.
                if (types[j] == byte[].class) {
                    values[j] = Files.readAllBytes(Paths.get(args.getString(j)));
                } else if (types[j] == float.class) {
                    values[j] = (float) args.getDouble(j);
                } else if (types[j] == int.class) {
                    values[j] = args.getInt(j);
                } else {
                    values[j] = args.get(j).toString();
                }
            }
            // Static methods, hence the null target. Idling afterwards applies any work posted to
            // the main thread before the next call runs.
            Object result = method.invoke(null, values);
            shadowOf(Looper.getMainLooper()).idle();

            if (result instanceof byte[]) {
                byte[] bytes = (byte[]) result;
                // A first byte of 0x89 starts a PNG; anything else is saved as .jpg.
                File file = new File(out, i + (bytes[0] == (byte) 0x89 ? ".png" : ".jpg"));
                Files.write(file.toPath(), bytes);
                result = file + ", " + bytes.length + " bytes";
            } else if (method.getReturnType() == void.class) {
                result = "done";
            }
            System.out.println(name + ": " + result);
        }

        // Measures, lays out and draws the whole window into screen.png.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File screenFile = new File(out, "screen.png");
        try (OutputStream stream = new FileOutputStream(screenFile)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + screenFile);
    }

    private static Method find(String name) throws NoSuchMethodException {
        for (Method method : NativeTextHandler.class.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
