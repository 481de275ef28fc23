package org.evlavex.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.function.Consumer;

import org.evlavex.port.launcher.Launch;

/**
 * The port's entry activity: sets up the settings, log, surface, touch controls and LAN lobby,
 * then starts the native engine (libevlavex.so) and answers its callbacks.
 */
public final class GameActivity extends Activity {
    /** The activity the engine's callbacks go to, read on the UI thread only. */
    private static GameActivity running;

    private Launch launch;
    private String profile;
    private FrameLayout layout;
    private TouchControlsView controls;
    private LanLobby lobby;

    // Entry points of the engine.
    private static native void nativeStart(String data, String language, boolean lan, boolean lanHost,
            String lanAddress, int lanPort, int lanPlayers);
    private static native void nativeSurface(Surface surface);
    static native void touchKey(int key, boolean down);
    static native void onPortSetting(int id, float value);
    static native int nativeTouchBinding(int action);
    /** 0 queues a connection, 1 starts the match, 2 drops the session; 0 is returned on success. */
    static native int nativeLanControl(int command);
    static native boolean nativeLanCanConnect();
    static native boolean nativeLanCanStart();
    static native String nativeLanStatus();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        launch = Launch.attach(this);
        launch.starting();
        // No "userdata" extra means the normal profile.
        profile = getIntent().getStringExtra("userdata");
        PortSettings settings;
        try {
            settings = new PortSettings(this, profile);
            settings.migrateLegacyData();
        } catch (IOException | RuntimeException e) {
            fail("Cannot migrate the settings: " + e);
            return;
        }
        SessionLog.begin(this, settings.dataDirectory());

        String language = "ru".equals(getIntent().getStringExtra("language")) ? "ru" : "jp";
        if (Build.VERSION.SDK_INT >= 28) getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        layout = new FrameLayout(this);
        layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        SurfaceView surface = new SurfaceView(this);
        layout.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        controls = new TouchControlsView(this, settings);
        controls.setRussian(language.equals("ru"));
        layout.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The controls keep clear of the display cutout.
        layout.setOnApplyWindowInsetsListener((view, insets) -> {
            DisplayCutout cutout = Build.VERSION.SDK_INT >= 28 ? insets.getDisplayCutout() : null;
            if (cutout != null) controls.setSafeInsets(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                    cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            return insets;
        });
        setContentView(layout);
        boolean lan = getIntent().getBooleanExtra("lan", false);
        if (lan) {
            lobby = new LanLobby(this, settings);
            lobby.show(layout);
        }

        try {
            System.loadLibrary("evlavex");
        } catch (UnsatisfiedLinkError e) {
            fail("Cannot load the engine: " + e);
            return;
        }
        running = this;
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { nativeSurface(holder.getSurface()); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) { nativeSurface(null); }
        });
        nativeStart(settings.dataDirectory().getAbsolutePath(), language, lan,
                getIntent().getBooleanExtra("lanHost", settings.lanHost()),
                getIntent().hasExtra("lanAddress") ? getIntent().getStringExtra("lanAddress") : settings.lanAddress(),
                getIntent().getIntExtra("lanPort", settings.lanPort()),
                getIntent().getIntExtra("lanPlayers", settings.lanPlayers()));
    }

    /** Records why the game did not start and reopens the launcher, whose card then shows it. */
    private void fail(String why) {
        launch.failed(why);
        Launch.openLauncher(this, launch.distribution());
        finish();
    }

    @Override public void onBackPressed() {
        // Back cancels the touch editor before it reaches the system.
        if (controls.isEditing()) controls.setEditing(false);
        else super.onBackPressed();
    }

    @Override protected void onPause() {
        controls.cancelTouch();
        super.onPause();
    }

    @Override protected void onDestroy() {
        closeLobby();
        if (running == this) running = null;
        super.onDestroy();
    }

    /** Closes the lobby and drops the LAN session; the game stays at its main menu. */
    void returnToMainMenu() {
        closeLobby();
        nativeLanControl(2);
    }

    private void closeLobby() {
        if (lobby != null) lobby.close(layout);
        lobby = null;
    }

    /** Hands an engine callback, made on any thread, to the running activity on the UI thread. */
    private static void post(Consumer<GameActivity> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (running != null) callback.accept(running);
        });
    }

    /** Engine callback: its first frame is drawn. */
    static void onEngineFirstFrame() {
        post(game -> game.launch.firstFrame(game.layout));
    }

    /** Engine callback: it exited with this code; a clean exit reopens the launcher. */
    static void onEngineExit(int code) {
        post(game -> game.launch.exited(code));
    }

    /**
     * Engine callback: the LAN item of its main menu. The choice is stored for the next launch,
     * the launcher is reopened to play it and this game ends.
     */
    static void onEngineLanMenu() {
        post(game -> LanDialog.show(game, (serve, host, port, players) -> {
            LauncherHooks.prepareLan(game, serve, host, port, players, game.profile);
            game.launch.exiting(0, game.launch.distribution());
            game.finishAndRemoveTask();
            Process.killProcess(Process.myPid());
        }));
    }

    /** Engine callback: the LAN match started; the lobby gives way to the game. */
    static void onEngineLanStarted() {
        post(GameActivity::closeLobby);
    }

    /** Engine callback: the touch-layout item of its settings; opens the touch editor. */
    static void onEngineTouchLayout() {
        post(game -> game.controls.setEditing(true));
    }
}
