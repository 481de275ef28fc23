package org.evlavex.port;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.evlavex.port.launcher.Launch;
import org.evlavex.port.launcher.LauncherActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, which does the part that Android does: {@code -Dtest=Start#launcher}
 * opens the launcher as the home-screen icon does, {@code -Dtest=Start#game} the game as the launcher
 * starts it once its check has passed ({@code -Dlan=host} or {@code -Dlan=join} for LAN play). Each
 * prints the texts on screen, top to bottom, and writes a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void launcher() throws Exception {
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        show(Robolectric.buildActivity(LauncherActivity.class, icon).setup().get(), "launcher");
    }

    @Test public void game() throws Exception {
        // The game runs in landscape, as its manifest entry asks.
        RuntimeEnvironment.setQualifiers("+land");
        android.content.Context context = RuntimeEnvironment.getApplication();
        String lan = System.getProperty("lan", "");
        if (lan.equals("host")) LauncherHooks.prepareLan(context, true, "", 6112, 2, "");
        // The client joins this machine.
        if (lan.equals("join")) LauncherHooks.prepareLan(context, false, "127.0.0.1", 6112, 2, "");
        // The extras of Launch.start, then those of the port's hooks.
        Intent intent = new Intent(context, GameActivity.class)
                .putExtra(Launch.EXTRA_DISTRIBUTION, "grief")
                .putExtra(Launch.EXTRA_RENDERER, "gles")
                .putExtra(Launch.EXTRA_SKIP_INTRO, false);
        new LauncherHooks().prepare(context, "grief", intent);
        show(Robolectric.buildActivity(GameActivity.class, intent).setup().get(), "game");
    }

    /** Lets background work and posted callbacks finish, then prints the screen and saves it. */
    private static void show(Activity activity, String name) throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        List<TextView> texts = new ArrayList<>();
        collect(root, texts);
        texts.sort((a, b) -> {
            int[] p = new int[2], q = new int[2];
            a.getLocationOnScreen(p);
            b.getLocationOnScreen(q);
            return p[1] != q[1] ? Integer.compare(p[1], q[1]) : Integer.compare(p[0], q[0]);
        });
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (TextView text : texts) System.out.println(text.getText());
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void collect(View view, List<TextView> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
