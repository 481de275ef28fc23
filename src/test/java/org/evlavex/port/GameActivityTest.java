package org.evlavex.port;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.evlavex.port.launcher.Launch;
import org.evlavex.port.launcher.LauncherActivity;
import org.evlavex.port.launcher.State;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game side's jobs with the engine stand-in loaded: starting GameActivity behind the
 * launcher's check, the touch controls and their editor, the LAN lobby and the LAN dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Thread.UncaughtExceptionHandler handler;

    @Before public void setUp() {
        // The game runs in landscape, as its manifest entry asks.
        RuntimeEnvironment.setQualifiers("+land");
        handler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After public void restore() {
        // SessionLog.begin installs its handler for the whole JVM.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test public void startReachesGameUnderTouchControls() {
        State.put(app, "launch-grief", "failed", "earlier failure");
        Activity game = start();
        assertEquals("1", State.get(app, "launch-grief", "reached", null));
        assertNull(State.get(app, "launch-grief", "failed", null));
        TouchControlsView controls = find(game.getWindow().getDecorView(), TouchControlsView.class);
        ViewGroup layout = (ViewGroup) controls.getParent();
        assertTrue(controls.isShown() && controls.getWidth() > 0);
        assertTrue(layout.getChildAt(0) instanceof SurfaceView);
        assertTrue(layout.indexOfChild(controls) > 0);
    }

    @Test public void migrationFailureReopensLauncher() throws Exception {
        // A legacy profile that is a file, not a folder, cannot be migrated.
        assertTrue(new File(app.getExternalFilesDir(null), "userdata").createNewFile());
        Activity game = Robolectric.buildActivity(GameActivity.class, intent()).create().get();
        assertTrue(game.isFinishing());
        assertTrue(State.get(app, "launch-grief", "failed", "").startsWith("Cannot migrate"));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void touchKeysFollowFinger() throws Exception {
        PortSettings settings = new PortSettings(app);
        settings.controlPosition("up", 0.5f, 0.55f);
        settings.controlPosition("down", 0.5f, 0.85f);
        TouchControlsView controls = find(start().getWindow().getDecorView(), TouchControlsView.class);
        float x = controls.getWidth() * 0.5f, h = controls.getHeight();
        touch(controls, MotionEvent.ACTION_DOWN, x, h * 0.55f);
        assertEquals("[" + GameActivity.nativeTouchBinding(0) + "]", held(controls));
        touch(controls, MotionEvent.ACTION_MOVE, x, h * 0.85f);
        assertEquals("[" + GameActivity.nativeTouchBinding(1) + "]", held(controls));
        touch(controls, MotionEvent.ACTION_UP, x, h * 0.85f);
        assertEquals("[]", held(controls));
    }

    @Test public void touchEditorDoneSavesCancelRestores() throws Exception {
        new PortSettings(app).controlPosition("up", 0.5f, 0.55f);
        Activity game = start();
        TouchControlsView controls = find(game.getWindow().getDecorView(), TouchControlsView.class);
        float w = controls.getWidth(), h = controls.getHeight();
        float dp = app.getResources().getDisplayMetrics().density;
        float moved = (w * 0.5f + 40) / w;

        // The editor's panel (dp): Cancel centred and Done at the right in the row at 10..46, the
        // labels toggle at 192..274 and − and + at w - 176..w - 136 and w - 128..w - 88 in the row
        // at 58..94, the opacity slider from 12 to w - 84 at 108..130. Drag Up, which stays
        // selected, make it 120% (+ twice, − once, + once), turn the labels off, set the opacity
        // at 30% of the slider, then Done.
        edit(controls, w * 0.5f, h * 0.55f);
        for (float x : new float[] {w - 108 * dp, w - 108 * dp, w - 156 * dp, w - 108 * dp})
            touch(controls, MotionEvent.ACTION_DOWN, x, 76 * dp);
        touch(controls, MotionEvent.ACTION_DOWN, 233 * dp, 76 * dp);
        float slider = 12 * dp + (w - 96 * dp) * 0.3f;
        touch(controls, MotionEvent.ACTION_DOWN, slider, 119 * dp);
        touch(controls, MotionEvent.ACTION_UP, slider, 119 * dp);
        // The knob is drawn under the finger.
        Bitmap shot = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
        controls.draw(new Canvas(shot));
        assertEquals(0xFFD7B7EF, shot.getPixel((int) slider, (int) (119 * dp)));
        touch(controls, MotionEvent.ACTION_DOWN, w - 53 * dp, 28 * dp);
        assertFalse(controls.isEditing());
        PortSettings saved = new PortSettings(app);
        assertEquals(moved, saved.controlX("up", -1), 0.002f);
        assertEquals(1.2f, saved.controlSize("up"), 0.001f);
        assertFalse(saved.controlLabels());

        // Cancel, and Back while the editor is open, drop what was changed.
        edit(controls, w * 0.5f + 40, h * 0.55f);
        touch(controls, MotionEvent.ACTION_DOWN, 233 * dp, 76 * dp);
        for (int i = 0; i < 9; i++) touch(controls, MotionEvent.ACTION_DOWN, w - 156 * dp, 76 * dp);
        touch(controls, MotionEvent.ACTION_DOWN, w * 0.5f, 28 * dp);
        assertFalse(controls.isEditing());
        edit(controls, w * 0.5f + 40, h * 0.55f);
        game.onBackPressed();
        assertFalse(controls.isEditing() || game.isFinishing());
        // Up, touched, grows from the 120% that Cancel kept and stops at 250%.
        GameActivity.onEngineTouchLayout();
        idle();
        touch(controls, MotionEvent.ACTION_DOWN, w * 0.5f + 40, h * 0.55f);
        touch(controls, MotionEvent.ACTION_UP, w * 0.5f + 40, h * 0.55f);
        for (int i = 0; i < 14; i++) touch(controls, MotionEvent.ACTION_DOWN, w - 108 * dp, 76 * dp);
        touch(controls, MotionEvent.ACTION_DOWN, w - 53 * dp, 28 * dp);
        saved = new PortSettings(app);
        assertEquals(moved, saved.controlX("up", -1), 0.002f);
        assertEquals(2.5f, saved.controlSize("up"), 0.001f);
        assertFalse(saved.controlLabels());
    }

    @Test public void lanHostQueuesThenStarts() {
        LauncherHooks.prepareLan(app, true, "127.0.0.1", 6112, 2, "");
        View screen = start().getWindow().getDecorView();
        TextView start = text(screen, "Начать игру");
        tick();
        assertFalse(start.isEnabled());
        tick();
        assertTrue(start.isEnabled());
        start.performClick();
        assertEquals("match started", GameActivity.nativeLanStatus());
        // The match is played, no longer hidden under the lobby.
        tick();
        assertNull(text(screen, "В главное меню"));
    }

    @Test public void lanClientConnectsAndMenuClosesLobby() {
        LauncherHooks.prepareLan(app, false, "127.0.0.1", 6112, 2, "");
        View screen = start().getWindow().getDecorView();
        assertNotNull(text(screen, "Клиент · LAN-игра"));
        tick();
        tick();
        assertNotNull(text(screen, "Соединение с хостом устанавливается. "
                + "Игра начнётся, когда хост нажмёт «Начать игру»."));
        assertFalse(GameActivity.nativeLanCanConnect());
        text(screen, "В главное меню").performClick();
        assertNull(text(screen, "В главное меню"));
        // The session is dropped: the engine could queue a new one.
        assertTrue(GameActivity.nativeLanCanConnect());
    }

    @Test public void lanDialogHostChoiceIsNextLaunch() {
        Activity game = start();
        GameActivity.onEngineLanMenu();
        idle();
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Создать игру · Хост").performClick();
        idle();
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(launcher.getBooleanExtra(Launch.EXTRA_PLAY, false));
        assertTrue(game.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
        Intent next = intent();
        assertTrue(next.getBooleanExtra("lan", false) && next.getBooleanExtra("lanHost", false));
        assertEquals("127.0.0.1", next.getStringExtra("lanAddress"));
        assertEquals(LanDiscovery.PORT, next.getIntExtra("lanPort", 0));
        assertEquals(3, next.getIntExtra("lanPlayers", 0));
    }

    /** The extras of Launch.start, then those of the port's hooks. */
    private Intent intent() {
        Intent intent = new Intent(app, GameActivity.class)
                .putExtra(Launch.EXTRA_DISTRIBUTION, "grief")
                .putExtra(Launch.EXTRA_RENDERER, "gles")
                .putExtra(Launch.EXTRA_SKIP_INTRO, false);
        new LauncherHooks().prepare(app, "grief", intent);
        return intent;
    }

    private Activity start() {
        Activity game = Robolectric.buildActivity(GameActivity.class, intent()).setup().get();
        idle();
        return game;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One poll of the LAN lobby. */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the editor as the engine's menu does and drags the button under (x, y) 40 px right. */
    private static void edit(TouchControlsView controls, float x, float y) {
        GameActivity.onEngineTouchLayout();
        idle();
        assertTrue(controls.isEditing());
        touch(controls, MotionEvent.ACTION_DOWN, x, y);
        touch(controls, MotionEvent.ACTION_MOVE, x + 40, y);
        touch(controls, MotionEvent.ACTION_UP, x + 40, y);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The keys the controls hold down, one per finger. The stand-in keeps the engine's keys
     * without a getter, so the view's own record of the keys it sent is read.
     */
    private static String held(TouchControlsView controls) throws Exception {
        Field field = TouchControlsView.class.getDeclaredField("ownerKeys");
        field.setAccessible(true);
        SparseIntArray keys = (SparseIntArray) field.get(controls);
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < keys.size(); i++) out.append(i > 0 ? "," : "").append(keys.valueAt(i));
        return out.append("]").toString();
    }

    private static TextView text(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
