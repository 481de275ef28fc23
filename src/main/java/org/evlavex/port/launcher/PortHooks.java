package org.evlavex.port.launcher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Port-specific behaviour the launcher calls into. The implementing class is
 * named in the spec's hooks field; empty means no quirks.
 */
public interface PortHooks {
	
	/** What an install of one part still lacks; empty when nothing. */
	default List<String> missing(Context launcher, String distribution, String part, File root) {
		// By default an installed part lacks nothing.
		return Collections.emptyList();
	}
	
	/** Renames state keys a past build left behind, once per process, before anything is read. */
	default void migrate(Context launcher) {
	}
	
	/** Why this dependency makes an install unusable, or null. */
	default String installationProblem(Context launcher, String distribution, String part, File dependency) {
		return null;
	}
	
	/** Fails the installed part before it is trusted. */
	default void verifyInstallation(Context launcher, String distribution, String part, File root) throws IOException {
	}
	
	/** Runs before the entry starts, with the intent that will start it. */
	default void prepare(Context launcher, String distribution, Intent intent) {
	}
	
	/**
	 * The renderer the port's own settings say will run.
	 * @return The settings' value, or null when they answer nothing.
	 */
	default String renderer(Context launcher) {
		return null;
	}
	
	/** Writes the renderer into the port's own settings. */
	default void setRenderer(Context launcher, String value) {
	}
	
	/**
	 * Instantiates the named hooks class, the no-op when there is none or it
	 * does not load.
	 */
	static PortHooks of(Context launcher) {
		// An empty hooks name means the no-op hooks below.
		String name = Spec.get(launcher).hooks;
		if(!name.isEmpty()) {
			try {
				// The class needs a no-argument constructor and must implement PortHooks.
				// Otherwise the error is logged and the no-op is used.
				return (PortHooks)Class.forName(name).getDeclaredConstructor().newInstance();
			} catch(ReflectiveOperationException | ClassCastException e) {
				Log.e("Launcher", "hooks " + name + ": " + e);
			}
		}
		
		// Every method keeps its default, so the launcher behaves as if the port has no quirks.
		return new PortHooks() {
		};
	}
}
