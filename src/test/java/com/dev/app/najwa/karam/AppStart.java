/*
 * Runs one screen end to end: start() owns a local media server for the run's whole length, while
 * show() sets up the host and the activity, pumps their work, draws the decor view into a fixed
 * 480x800 bitmap saved as PNG, and lists the visible texts. The host must exist before the
 * activity is set up so that binds and AsyncTasks are caught.
 */
package com.dev.app.najwa.karam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: the launcher, or the screen named by -Dscreen=Audio3735NN. It lays
 * the window out, writes it to target/<name>.png and prints the texts it shows, with the media
 * host's stand-in serving the tracks on localhost. Run it with the README's start command; the
 * normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        // An empty value means the launcher, MainActivity; otherwise the value is a class name
        // inside the app's package.
        String screen = System.getProperty("screen", "");
        LocalMediaServer media = new LocalMediaServer(new File("stubs/media"), AppHost.MEDIA_PORT);
        media.start();
        // The finally block stops the media server even when building or drawing the screen
        // throws.
        try
        {
            show(screen);
        }
        finally
        {
            media.stop();
        }
    }

    private void show(String screen) throws Exception
    {
        // Built before the activity, so its binds, media info and task queue are in place for the
        // activity's creation.
        AppHost host = new AppHost();
        Class<? extends Activity> cls = screen.isEmpty() ? MainActivity.class
                : Class.forName("com.dev.app.najwa.karam." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, new Intent()).setup().get();
        // Lets started services, AsyncTasks and posted messages finish, so the picture shows
        // loaded content instead of a first empty frame.
        host.pump();
        View root = activity.getWindow().getDecorView();
        // Exact specs force the window to 480x800 whatever its content asks for, matching the
        // bitmap below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file name is the screen's simple class name, so each screen overwrites only its own
        // picture.
        File png = new File("target", cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + cls.getSimpleName() + " (" + activity.getTitle() + "), picture: " + png);
        printTexts(root);
    }

    private static void printTexts(View view)
    {
        // Prints only text views that are shown and not empty, walking the tree depth first in
        // child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
