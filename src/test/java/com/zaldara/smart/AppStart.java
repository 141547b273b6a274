/*
 * A smoke test that starts the app as a launcher would and records its first screen. start finds
 * the launcher activity through the package manager and runs it up to visible. It then renders the
 * window into a PNG and prints the visible texts that collectTexts gathers. Last, it checks that
 * the screen is LoginActivity with et_phone, et_psd, argeexy and tv_login.
 */
package com.zaldara.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as its host: Android's launcher intent opens the app's launcher
 * activity against the stand-in server; the first screen is saved to target/start.png and its texts
 * are printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The component of this intent names the manifest's launcher activity, so the test names
        // no activity class of its own.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the window is attached
        // and laid out before it is drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        // The size is taken from the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println(launcher.getSimpleName() + ": " + String.join(" | ", texts));

        // The assertions come after the screenshot and the printout, so both are written even when
        // the first screen is not the expected one.
        assertEquals("LoginActivity", launcher.getSimpleName());
        assertTrue(activity.findViewById(R.id.et_phone) instanceof EditText);
        assertTrue(activity.findViewById(R.id.et_psd) instanceof EditText);
        assertTrue(activity.findViewById(R.id.argeexy) instanceof CheckBox);
        assertTrue(activity.findViewById(R.id.tv_login).isShown());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible drops its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field contributes its hint instead, so unfilled inputs still show up in the
            // printed list.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        // Children are visited in child order, depth first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
