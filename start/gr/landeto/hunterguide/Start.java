/*
 * The start command's host (not a test): starts the web service stand-in on a free local port,
 * points the app at it and launches the launcher activity, LoginActivity, under Robolectric; then
 * prints the texts that the first screen shows and draws it to target/start/login.png.
 * Run it with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package gr.landeto.hunterguide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.landeto.hunterguide.activities.LoginActivity;
import gr.landeto.hunterguide.server.HunterService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; url() reads back the port actually bound.
        HunterService service = new HunterService(Paths.get("stubs/server/data"), 0);
        System.setProperty("hunterguide.server", service.url());
        System.out.println("Web service stand-in at " + service.url());

        // setup() runs create, start and resume and makes the activity visible, so its view tree
        // exists before measuring.
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Exact 480 by 800 specs match the bitmap below, so the layout fills the image.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        System.out.println("The first screen, " + activity.getClass().getSimpleName() + ", shows:");
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The native graphics mode asked for on the class is what makes this draw real pixels.
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start/login.png");
        // Without the folder, FileOutputStream would throw.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + png.getAbsolutePath());
        service.stop();
    }

    /**
     * Depth first in child order; a view that is not VISIBLE is skipped with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text prints its hint in brackets, e.g. [Code] for an empty field hinted
            // Code, or [null] with no hint.
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view.getContentDescription() != null) {
            System.out.println("  (" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
