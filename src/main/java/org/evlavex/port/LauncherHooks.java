/*
 * Connects the launcher to this port by turning persisted launcher choices into GameActivity
 * intent extras. prepareLan stores a pending LAN request under "pending." keys in the "choices"
 * state, and prepare reads and clears it on the next launch. migrate copies older PortSettings
 * values into launcher choices, and missing reports a game-data problem for the given root, if
 * any.
 */
package org.evlavex.port;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evlavex.port.launcher.Launch;
import org.evlavex.port.launcher.PortHooks;
import org.evlavex.port.launcher.State;

/**
 * Supplies the game-data check and the intent extras understood by {@link GameActivity}.
 */
public final class LauncherHooks implements PortHooks {
    @Override public void migrate(Context context) {
        PortSettings settings = new PortSettings(context);
        Map<String, String> old = new HashMap<>();
        // Old boolean settings become "1" or "0" strings under the launcher's choice keys.
        old.put("intro.grief", settings.skipLogo() ? "1" : "0");
        old.put("option.russian", "ru".equals(settings.language()) ? "1" : "0");
        Launch.adopt(context, old);
    }

    @Override public List<String> missing(Context context, String distribution, String part, File root) {
        String missing = PortSettings.gameDataProblem(root);
        // A null problem means the data is complete, so nothing is listed.
        return missing == null ? Collections.emptyList() : Collections.singletonList(missing);
    }

    @Override public void prepare(Context context, String distribution, Intent intent) {
        // Russian is used only when its data is installed and the choice, which defaults to "1",
        // is on; otherwise "jp" is used.
        boolean ru = PortSettings.hasRussianData(context)
                && "1".equals(State.get(context, "choices", "option.russian", "1"));
        intent.putExtra("language", ru ? "ru" : "jp");
        if ("1".equals(State.get(context, "choices", "pending.lan", "0"))) {
            PortSettings options = new PortSettings(context, State.get(context, "choices", "pending.profile", ""));
            // A LAN launch is refused with an exception while any QA flag of the pending profile
            // is set.
            if (options.qaFlags() != 0)
                throw new IllegalStateException("Disable every QA option before using LAN");
            // Missing keys fall back to host "1", an empty address, LanDiscovery.PORT and 2
            // players; non-numeric port or player values make parseInt throw.
            intent.putExtra("lan", true)
                    .putExtra("lanHost", "1".equals(State.get(context, "choices", "pending.lanHost", "1")))
                    .putExtra("lanAddress", State.get(context, "choices", "pending.lanAddress", ""))
                    .putExtra("lanPort", Integer.parseInt(State.get(context, "choices", "pending.lanPort",
                            Integer.toString(LanDiscovery.PORT))))
                    .putExtra("lanPlayers", Integer.parseInt(State.get(context, "choices", "pending.lanPlayers", "2")));
            // The LAN request is one-shot: it is cleared so a later ordinary launch does not
            // rejoin LAN.
            State.put(context, "choices", "pending.lan", null);
        }
        String pendingProfile = State.get(context, "choices", "pending.profile", "");
        if (!pendingProfile.isEmpty()) intent.putExtra("userdata", pendingProfile);
        // The profile is cleared on every launch; an empty value adds no userdata extra.
        State.put(context, "choices", "pending.profile", null);
    }

    /**
     * Stores a LAN request that the next prepare call turns into intent extras.
     */
    static void prepareLan(Context context, boolean host, String address, int port, int players,
                           String profile) {
        State.put(context, "choices", "pending.lan", "1");
        State.put(context, "choices", "pending.lanHost", host ? "1" : "0");
        State.put(context, "choices", "pending.lanAddress", address);
        State.put(context, "choices", "pending.lanPort", Integer.toString(port));
        State.put(context, "choices", "pending.lanPlayers", Integer.toString(players));
        State.put(context, "choices", "pending.profile", profile);
    }
}
