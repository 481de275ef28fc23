/*
 * Builds the LAN lobby as a chain of dialogs: show() opens a screen offering to host or search,
 * and search() replaces it with a room list fed by a LanDiscovery. Choosing to host or tapping a
 * room closes everything and hands connection parameters to the Listener. The closed flag and the
 * current dialog field are shared by both screens. close() can be reached from button taps,
 * dismissals or the caller, and its teardown runs only once.
 */
package org.evlavex.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.nsd.NsdServiceInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Android-dialog wrapper around LanDiscovery for hosting and joining games. */
final class LanDialog implements AutoCloseable {
	interface Listener {
		/**
		 * serve is true on the hosting path, which passes the loopback address, the fixed
		 * LanDiscovery port and 3 players. Clients pass the resolved host address, the port and
		 * the capacity parsed by LanDiscovery.players.
		 */
		void connect(boolean serve, String host, int port, int maxPlayers);
	}

	private final Activity activity;
	private final Listener listener;
	private LanDiscovery discovery;
	private AlertDialog dialog;
	/**
	 * Set by close(); discovery callbacks check it so they stop updating views after teardown.
	 */
	private boolean closed;

	private LanDialog(Activity activity, Listener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	static LanDialog show(Activity activity, Listener listener) {
		LanDialog self = new LanDialog(activity, listener);
		LinearLayout page = self.panel();
		page.addView(self.text("Подключите устройства к одной Wi-Fi сети. На одном создайте игру, на остальных найдите её."));

		Button host = new Button(activity);
		host.setText("Создать игру · Хост");
		self.style(host);
		host.setOnClickListener(view -> {
			// Closing before connect dismisses the dialog first, so the dismiss listener then
			// finds closed already set and does nothing.
			self.close();
			listener.connect(true, "127.0.0.1", LanDiscovery.PORT, 3);
		});
		page.addView(host, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		Button search = new Button(activity);
		search.setText("Найти игру · Клиент");
		self.style(search);
		search.setOnClickListener(view -> self.search());
		page.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		AlertDialog created = new AlertDialog.Builder(activity)
				.setTitle("LAN-мультиплеер")
				.setView(page)
				.setNegativeButton("В главное меню", null)
				.create();
		self.dialog = created;
		// search() points self.dialog at the new dialog before dismissing this one, so this
		// identity check keeps that swap from closing the lobby. Only a dismissal while this
		// dialog is still current, such as back or the menu button, closes it.
		created.setOnDismissListener(dialog -> {
			if (self.dialog == created) self.close();
		});
		created.show();
		return self;
	}

	private void search() {
		AlertDialog previous = dialog;
		LinearLayout page = panel();
		TextView status = text("Поиск комнат…");
		page.addView(status);

		FrameLayout frame = new FrameLayout(activity);
		ListView rooms = new ListView(activity);
		// Kept in the same order as the adapter rows, because update() rebuilds the names from
		// this list; a clicked position therefore indexes the matching service.
		List<NsdServiceInfo> discovered = new ArrayList<>();
		ArrayAdapter<String> names = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setTextColor(0xffe3e5ee);
				return view;
			}
		};
		rooms.setBackgroundColor(0xff1e222c);
		rooms.setAdapter(names);
		frame.addView(rooms, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		TextView empty = text("Пока нет доступных комнат.\nНа другом устройстве нажмите «Создать игру · Хост». Список обновится автоматически.");
		empty.setGravity(Gravity.CENTER);
		frame.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		rooms.setEmptyView(empty);
		// Screen height in dp. The list gets that height minus 240, clamped to 100..240 dp: a 640
		// dp screen gives 400, so 240 dp; a 300 dp screen gives 60, so 100 dp.
		int screenHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels
				/ activity.getResources().getDisplayMetrics().density);
		page.addView(frame, new LinearLayout.LayoutParams(MATCH_PARENT, dp(Math.min(240, Math.max(100, screenHeight - 240)))));
		rooms.setOnItemClickListener((parent, view, position, id) -> {
			NsdServiceInfo service = discovered.get(position);
			close();
			listener.connect(false, service.getHost().getHostAddress(), service.getPort(),
					LanDiscovery.players(service));
		});

		dialog = new AlertDialog.Builder(activity)
				.setTitle("LAN · Выберите комнату")
				.setView(page)
				.setNegativeButton("В главное меню", null)
				.create();
		// Unlike the first dialog, any dismissal of the room list closes the lobby and stops
		// discovery.
		dialog.setOnDismissListener(dialog -> close());
		// Dismissed only after dialog refers to the new dialog, so the first dialog's listener
		// sees it is no longer current and leaves the lobby open.
		previous.dismiss();
		dialog.show();

		discovery = new LanDiscovery(activity, new LanDiscovery.Listener() {
			@Override
			public void status(String message) {
				if (!closed) status.setText(message);
			}

			@Override
			public void found(NsdServiceInfo service) {
				if (closed) return;
				// A service name seen again replaces its earlier entry instead of being listed
				// twice, and moves to the end of the list.
				discovered.removeIf(existing -> existing.getServiceName().equals(service.getServiceName()));
				discovered.add(service);
				update();
			}

			@Override
			public void lost(String name) {
				// update() runs only when an entry was actually removed.
				if (!closed && discovered.removeIf(service -> service.getServiceName().equals(name))) update();
			}

			private void update() {
				names.clear();
				for (NsdServiceInfo service : discovered) {
					names.add(service.getServiceName() + " · до "
							+ LanDiscovery.players(service) + " игроков");
				}
				status.setText("Найдено комнат: " + discovered.size()
						+ ". Нажмите на комнату, чтобы подключиться.");
			}
		});
		discovery.search();
	}

	private LinearLayout panel() {
		LinearLayout page = new LinearLayout(activity);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setPadding(dp(24), dp(8), dp(24), dp(8));
		page.setBackgroundColor(0xff101218);
		return page;
	}

	private TextView text(String value) {
		TextView view = new TextView(activity);
		view.setText(value);
		view.setTextSize(16);
		view.setTextColor(0xffe3e5ee);
		view.setPadding(0, dp(8), 0, dp(8));
		return view;
	}

	/**
	 * Converts dp to pixels using the display density, e.g. 24 dp at density 2.0 is 48 px.
	 */
	private int dp(int value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	private void style(Button button) {
		button.setTextColor(0xff101218);
		button.setBackgroundColor(0xffffffff);
	}

	@Override
	public void close() {
		// Repeat calls return here, including the one from the dismiss listener that
		// dialog.dismiss() below triggers.
		if (closed) return;
		closed = true;
		if (discovery != null) discovery.close();
		if (dialog != null) dialog.dismiss();
	}
}
