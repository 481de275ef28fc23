/*
 * Formats progress for repeated describe() calls, each passing the job's current byte and item
 * counters. Every call first runs update(), which keeps the start time, a smoothed byte rate and
 * an estimate of the remaining time across calls. describe() then builds two lines: amount and
 * item counts, then elapsed time, speed and remaining time. One instance should follow one job,
 * since the start time is fixed by its first update.
 */
package org.evlavex.port.launcher;

import java.util.Locale;

/**
 * Formats the background work counters shown by the visible screen and by its notification:
 * percent, sizes, item counts, elapsed time, smoothed throughput and remaining time.
 */
final class WorkProgress {
	/**
	 * A value of -1 in remainingSeconds or percent means unknown, and describe() leaves it out.
	 */
	long elapsedSeconds, bytesPerSecond, remainingSeconds = -1;
	int percent = -1;
	/**
	 * started is -1 until the first update; changed is the last time bytes advanced.
	 */
	private long started = -1, sampled, changed, previous, previousTotal;
	private int samples;
	private double speed;

	void update(long now, long done, long total) {
		done = Math.max(0, done);
		if (started < 0) started = now;
		elapsedSeconds = Math.max(0, now - started) / 1_000;
		// 250 of 1000 bytes gives 25; more done than total is capped at 100.
		percent = total > 0 ? (int) Math.min(100, done * 100d / total) : -1;
		// A new or rewound byte stream restarts the speed measurement.
		if (samples == 0 || now < sampled || done < previous || total != previousTotal) {
			speed = 0;
			samples = 1;
			changed = sampled = now;
			previous = done;
			previousTotal = total;
		} else if (now - sampled >= 500) {
			if (done > previous) {
				double instant = (done - previous) * 1_000d / (now - sampled);
				// Example: 2,000,000 B/s smoothed with a 1,000,000 B/s sample gives 0.75·2,000,000
				// + 0.25·1,000,000 = 1,750,000 B/s.
				speed = speed == 0 ? instant : 0.75 * speed + 0.25 * instant;
				samples++;
				changed = now;
			}
			sampled = now;
			previous = done;
		}
		// No bytes for too long is no speed either.
		if (now - changed >= 3_000) {
			speed = 0;
			samples = 1;
		}
		bytesPerSecond = (long) speed;
		// No estimate in the first seconds, while the speed is still settling.
		remainingSeconds =
				total <= done || elapsedSeconds < 5 || samples < 4 || speed <= 0
						? -1
						: (long) Math.ceil((total - done) / speed);
	}

	/**
	 * Renders byte and file/texture progress; the percentage is omitted when the total is unknown.
	 */
	String describe(
			String languageTag, boolean textures, long done, long total, long items,
			long itemsTotal) {
		// nanoTime is monotonic, so changes to the wall clock do not affect timing.
		update(System.nanoTime() / 1_000_000L, done, total);
		// Takes the first tag of a comma list and turns underscores into hyphens: "pt_BR,en" gives
		// "pt-BR" and language "pt".
		String locale = languageTag.split(",")[0].trim().replace('_', '-');
		String language = locale.split("-")[0];
		String[] words;
		if ("ru".equals(language) || "be".equals(language))
			words = new String[] {"файлы", "текстуры", "прошло", "осталось"};
		else if ("uk".equals(language))
			words = new String[] {"файли", "текстури", "минуло", "залишилось"};
		else if ("de".equals(language))
			words = new String[] {"Dateien", "Texturen", "vergangen", "verbleibend"};
		else if ("pl".equals(language))
			words = new String[] {"pliki", "tekstury", "upłynęło", "pozostało"};
		else if ("fr".equals(language))
			words = new String[] {"fichiers", "textures", "écoulé", "restant"};
		else if ("es".equals(language))
			words = new String[] {"archivos", "texturas", "transcurrido", "restante"};
		else if ("it".equals(language))
			words = new String[] {"file", "texture", "trascorso", "rimanente"};
		else if ("pt".equals(language))
			words = new String[] {"arquivos", "texturas", "decorrido", "restante"};
		else if ("ja".equals(language))
			words = new String[] {"ファイル", "テクスチャ", "経過", "残り"};
		else if ("zh".equals(language))
			words = new String[] {"文件", "纹理", "已用时间", "剩余时间"};
		else words = new String[] {"files", "textures", "elapsed", "remaining"};
		Locale formatting = Locale.forLanguageTag(locale);

		String amount = (percent < 0 ? "" : percent + "% · ") + size(formatting, done)
				+ (total > 0 ? " / " + size(formatting, total) : "");
		// The item part appears when either counter is positive.
		if (itemsTotal > 0 || items > 0)
			amount += " · " + words[textures ? 1 : 0] + ": " + Math.max(0, items)
					+ (itemsTotal > 0 ? " / " + itemsTotal : "");
		String text = amount + "\n" + words[2] + ": " + duration(elapsedSeconds);
		if (bytesPerSecond > 0) text += " · " + size(formatting, bytesPerSecond) + "/s";
		if (remainingSeconds >= 0) text += " · " + words[3] + ": ~" + duration(remainingSeconds);
		return text;
	}

	private static String size(Locale locale, long bytes) {
		double value = Math.max(0, bytes);
		String unit = "B";
		for (String next : new String[] {"kB", "MB", "GB", "TB"}) {
			if (value < 1000) break;
			value /= 1000;
			unit = next;
		}
		// Decimal units: 1,500,000 gives "1.5 MB", 15,000,000 gives "15 MB", and 0 gives "0 B".
		return String.format(locale, value >= 10 || value == 0 ? "%.0f %s" : "%.1f %s", value, unit);
	}

	static String duration(long sec) {
		sec = Math.max(0, sec);
		// 3725 s gives "1:02:05"; 125 s gives "2:05".
		return sec >= 3_600
				? String.format(Locale.ROOT, "%d:%02d:%02d", sec / 3_600, sec / 60 % 60, sec % 60)
				: String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60);
	}
}
