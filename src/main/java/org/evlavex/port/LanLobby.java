/*
 * Shows a full-screen LAN lobby for host or client and tracks the native connection through a 500
 * ms polling loop on the main thread. Each tick reads the native readiness flags, drives a small
 * state machine (queued, connected, wasReady), and updates the status text and the start and retry
 * buttons. When a host session connects, LanDiscovery advertises the port and player count. The
 * caller must call show to attach the panel and start polling, and close to stop polling and
 * detach it.
 */
package org.evlavex.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class LanLobby {
    private final GameActivity activity;
    private final boolean host;
    private final int port;
    private final int players;
    private final LinearLayout panel;
    private final TextView status;
    private final Button start;
    private final Button retry;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout container;
    private LanDiscovery discovery;
    /**
     * Cleared by close so that a tick already running exits at once instead of reposting itself.
     */
    private boolean active = true;
    /**
     * Set once native control code 0 has been accepted; cleared by retry or by a host reset.
     */
    private boolean queued;
    private boolean connected;
    /**
     * The previous tick's canStart value, which lets the host notice a client that has dropped.
     */
    private boolean wasReady;
    /**
     * Elapsed-realtime timestamp of the last accepted attempt, used for the 2000 ms failure
     * timeout.
     */
    private long attemptedAt;

    LanLobby(GameActivity activity, PortSettings settings) {
        this.activity = activity;
        // Intent extras override the stored settings; LauncherHooks.prepare fills them for a
        // pending LAN launch.
        host = activity.getIntent().getBooleanExtra("lanHost", settings.lanHost());
        port = activity.getIntent().getIntExtra("lanPort", settings.lanPort());
        players = activity.getIntent().getIntExtra("lanPlayers", settings.lanPlayers());
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(28), dp(24), dp(28), dp(24));
        panel.setBackgroundColor(0xff101218);

        TextView title = new TextView(activity);
        title.setText(host ? "Хост · LAN-игра" : "Клиент · LAN-игра");
        title.setTextColor(Color.WHITE);
        title.setTextSize(26);
        title.setGravity(Gravity.CENTER);
        panel.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        status = new TextView(activity);
        status.setTextColor(0xffe3e5ee);
        status.setTextSize(19);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(24), 0, dp(24));
        panel.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        start = new Button(activity);
        style(start);
        start.setText("Начать игру");
        start.setEnabled(false);
        // Only the host may start the game, so clients never see this button.
        start.setVisibility(host ? View.VISIBLE : View.GONE);
        start.setOnClickListener(v -> {
            // Disabled at once to block repeated taps; the next refresh sets it again from
            // nativeLanCanStart.
            start.setEnabled(false);
            GameActivity.nativeLanControl(1);
        });
        panel.addView(start, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        retry = new Button(activity);
        style(retry);
        retry.setText("Повторить подключение");
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(v -> {
            // Closes any running advertisement before asking native for reset code 2.
            if (discovery != null) {
                discovery.close();
                discovery = null;
            }
            GameActivity.nativeLanControl(2);
            // Clearing both flags and hiding retry lets the next refresh issue a new attempt.
            connected = queued = false;
            retry.setVisibility(View.GONE);
        });
        panel.addView(retry, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        Button menuButton = new Button(activity);
        style(menuButton);
        menuButton.setText("В главное меню");
        menuButton.setOnClickListener(v -> activity.returnToMainMenu());
        panel.addView(menuButton, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        status.setText(host ? "Создаём игру…" : "Подключаемся к хосту…");
    }

    void show(FrameLayout layout) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        container = scroll;
        layout.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The first poll runs after 500 ms; each run then reposts itself.
        handler.postDelayed(refresh, 500);
    }

    void close(FrameLayout layout) {
        active = false;
        // A null token removes every pending refresh post from this handler.
        handler.removeCallbacksAndMessages(null);
        if (discovery != null) discovery.close();
        layout.removeView(container);
    }

    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!active) return;
            // While ready is true no session is live; it turning false after a queued attempt is
            // read as connected.
            boolean ready = GameActivity.nativeLanCanConnect();
            // Attempts are made only when none is pending and the failure screen is not showing,
            // and they count only if native returns 0.
            if (!queued && retry.getVisibility() != View.VISIBLE && ready &&
                    GameActivity.nativeLanControl(0) == 0) {
                queued = true;
                attemptedAt = SystemClock.elapsedRealtime();
            }
            if (queued && !ready) {
                connected = true;
                // Advertising starts once per connection, because discovery stays non-null until
                // it is closed.
                if (host && discovery == null) {
                    discovery = new LanDiscovery(activity, text -> status.setText(text));
                    discovery.advertise(port, players);
                }
                if (!host) status.setText("Соединение с хостом устанавливается. " +
                        "Игра начнётся, когда хост нажмёт «Начать игру».");
            } else if (queued && ready && (connected || SystemClock.elapsedRealtime() - attemptedAt > 2000)) {
                if (discovery != null) {
                    discovery.close();
                    discovery = null;
                }
                // A host that had a session reopens the room automatically; every other case goes
                // to the retry screen.
                if (host && connected) {
                    Log.i("EvlaVex", "LAN host reopening after disconnected session");
                    queued = connected = wasReady = false;
                    status.setText("Соединение прервано. Снова открываем комнату…");
                } else {
                    // Logs only on the first failing tick, since retry stays visible afterwards.
                    if (retry.getVisibility() != View.VISIBLE)
                        Log.w("EvlaVex", "LAN connection failed: " + GameActivity.nativeLanStatus());
                    status.setText("Не удалось подключиться. Проверьте, что оба устройства в одной Wi-Fi сети, " +
                            "и повторите подключение.");
                    retry.setVisibility(View.VISIBLE);
                }
            }
            // Starting requires a live session that this lobby has seen as connected, plus native
            // approval.
            boolean canStart = !ready && connected && GameActivity.nativeLanCanStart();
            start.setEnabled(canStart);
            if (host && canStart) status.setText("Игрок подключился. Можно начинать!");
            else if (host && wasReady && !ready) status.setText("Клиент отключился. " +
                    "Ожидание повторного подключения…");
            wasReady = canStart;
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Converts dp to pixels, e.g. dp(28) at density 2.0 gives 56 px.
     */
    private int dp(int dips) { return Math.round(dips * activity.getResources().getDisplayMetrics().density); }

    /**
     * White buttons with grey text when disabled and dark text otherwise; the disabled state is
     * listed first because the first matching state set wins.
     */
    private void style(Button button) {
        button.setBackgroundColor(Color.WHITE);
        button.setTextColor(new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
                new int[] {0xff8c909c, 0xff101218}));
    }
}
