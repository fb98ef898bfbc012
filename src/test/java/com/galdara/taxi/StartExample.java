package com.galdara.taxi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (README): starts the taxi server stand-in, launches BaseActivity through
 * TaxiApplication as the manifest declares them, lets the app load, then prints the screen that
 * shows with its visible texts and saves a screenshot to target/screenshot.png. Not a test: the
 * README's test command does not run it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        launch();
        // The register button becomes enabled once the regions have loaded.
        waitFor("the regions", () -> screen().getView().findViewById(R.id.button_register).isEnabled());

        View window = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(window, texts);
        System.out.println("Screen: " + screen().getClass().getSimpleName() + texts);

        // createBitmap rejects a zero width or height, so this must follow the launch that lays
        // out the window. NATIVE graphics mode makes draw fill real pixels.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The path is relative to the working directory, and the target directory must already
        // exist for the file to open.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) texts.append("\n  ").append(shown);
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            // Spinner is tested before the ViewGroup branch, so its item views are not walked.
            texts.append("\n  ").append(((Spinner) view).getSelectedItem());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
