/*
 * Wraps Android's NsdManager for a single LAN service type. advertise() registers this device as a
 * host. search() discovers peers, queueing each newly seen service name and resolving the queue
 * one at a time through resolveNext(). NSD callbacks are turned into tasks posted to a main-looper
 * Handler, so the queue, the name set, the resolving flag and the Listener calls are handled
 * there. close() sets closed, drops posted work and stops both discovery and registration; posted
 * tasks check closed before acting.
 */
package org.evlavex.port;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.Inet4Address;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Zero-setup LAN host/client discovery backed by Android NSD. */
final class LanDiscovery implements AutoCloseable {
	static final String TYPE = "_evlavex._udp";
	static final int PORT = 6112;

	interface Listener {
		void status(String message);

		default void found(NsdServiceInfo service) {}

		default void lost(String serviceName) {}
	}

	private final NsdManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Listener listener;
	private final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>();
	/**
	 * Names reported as found and not yet lost. This set deduplicates found events and lets a
	 * retried or resolved service be dropped once it has been lost.
	 */
	private final Set<String> present = new HashSet<>();
	private NsdManager.DiscoveryListener discovery;
	private NsdManager.RegistrationListener registration;
	/**
	 * True while a resolveService call is outstanding, so that only one resolution runs at a time.
	 */
	private boolean resolving;
	/**
	 * Checked by posted tasks so that work queued before close() does nothing afterwards.
	 */
	private volatile boolean closed;

	LanDiscovery(Context context, Listener listener) {
		manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
		this.listener = listener;
	}

	private void status(String value) {
		// Posts to the main looper and checks closed there, because callers include NSD callbacks.
		handler.post(() -> { if (!closed) listener.status(value); });
	}

	/** Accept only Grief Syndrome's LAN service and parse its player capacity. */
	static int players(NsdServiceInfo service) {
		// Returns 0 for any unacceptable service, otherwise the advertised capacity, which is 2 or
		// 3.
		if (service == null || service.getServiceType() == null) return 0;
		// The type must match, ignoring case, one of three spellings: bare, with a trailing dot,
		// or with a leading dot.
		if (!TYPE.equalsIgnoreCase(service.getServiceType())
				&& !(TYPE + ".").equalsIgnoreCase(service.getServiceType())
				&& !("._evlavex._udp").equalsIgnoreCase(service.getServiceType())) return 0;
		// Only an IPv4 host that is not wildcard, loopback or multicast is accepted; a null host
		// fails the instanceof test. The port must lie in 1..65535.
		if (!(service.getHost() instanceof Inet4Address)
				|| service.getHost().isAnyLocalAddress()
				|| service.getHost().isLoopbackAddress()
				|| service.getHost().isMulticastAddress()
				|| service.getPort() < 1 || service.getPort() > 65535) return 0;
		if (!Arrays.equals(service.getAttributes().get("protocol"), new byte[] {'1'})) return 0;
		byte[] value = service.getAttributes().get("players");
		// The value must be exactly one byte, '2' or '3'. For example, '3' − '0' gives 3, while
		// "4" or "10" gives 0.
		return value != null && value.length == 1 && (value[0] == '2' || value[0] == '3')
				? value[0] - '0' : 0;
	}

	/** Advertise this device as a host on the given port. */
	void advertise(int port, int players) {
		NsdServiceInfo info = new NsdServiceInfo();
		info.setServiceName("Grief Syndrome · " + Build.MODEL);
		info.setServiceType(TYPE);
		info.setPort(port);
		info.setAttribute("protocol", "1");
		info.setAttribute("players", Integer.toString(players));
		registration = new NsdManager.RegistrationListener() {
			@Override
			public void onServiceRegistered(NsdServiceInfo registered) {
				handler.post(() -> {
					Log.i("EvlaVex", "LAN advertised: " + registered.getServiceName() + " port " + port);
					if (closed) unregister();
					else listener.status("Игра создана. Ожидание клиента в этой Wi-Fi сети…");
				});
			}

			@Override
			public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
				Log.w("EvlaVex", "LAN registration failed: " + errorCode);
				status("Не удалось объявить игру в сети. Проверьте Wi-Fi и повторите подключение.");
			}

			@Override
			public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
				Log.w("EvlaVex", "LAN unregister failed: " + errorCode);
			}

			@Override
			public void onServiceUnregistered(NsdServiceInfo serviceInfo) {}
		};
		try {
			manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
		} catch (RuntimeException e) {
			Log.w("EvlaVex", "Cannot advertise LAN game", e);
			status("Не удалось объявить игру. Разрешите доступ к локальной сети и проверьте Wi-Fi.");
		}
	}

	/** Discover available hosts; resolutions run one at a time. */
	void search() {
		discovery = new NsdManager.DiscoveryListener() {
			@Override
			public void onDiscoveryStarted(String serviceType) {
				status("Поиск комнат в этой Wi-Fi сети…");
			}

			@Override
			public void onServiceFound(NsdServiceInfo found) {
				handler.post(() -> {
					// present.add returns false for a name already seen, so repeated found events
					// for the same name queue only one resolution.
					if (!closed && present.add(found.getServiceName())) {
						pending.add(found);
						resolveNext();
					}
				});
			}

			@Override
			public void onServiceLost(NsdServiceInfo lost) {
				handler.post(() -> {
					// This cleanup runs even after close; only the listener call is skipped once
					// closed.
					present.remove(lost.getServiceName());
					pending.removeIf(service -> service.getServiceName().equals(lost.getServiceName()));
					if (!closed) listener.lost(lost.getServiceName());
				});
			}

			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				handler.post(() -> {
					if (closed) return;
					Log.w("EvlaVex", "LAN discovery failed: " + errorCode);
					listener.status("Не удалось начать поиск. Разрешите доступ к локальной сети и проверьте Wi-Fi.");
					// Clears the discovery listener so a later close() does not try to stop a
					// discovery that never started.
					stopSearch();
				});
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				Log.w("EvlaVex", "LAN stop discovery failed: " + errorCode);
			}

			@Override
			public void onDiscoveryStopped(String serviceType) {}
		};
		try {
			manager.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
		} catch (RuntimeException e) {
			Log.w("EvlaVex", "Cannot discover LAN games", e);
			status("Не удалось начать поиск. Разрешите доступ к локальной сети и проверьте Wi-Fi.");
		}
	}

	private void resolveNext() {
		// Does nothing while closed, while another resolution is outstanding, or when the queue is
		// empty. Each completion callback clears resolving and calls back in here to drain the
		// queue.
		if (closed || resolving || pending.isEmpty()) return;
		NsdServiceInfo service = pending.removeFirst();
		resolving = true;
		try {
			manager.resolveService(service, new NsdManager.ResolveListener() {
				@Override
				public void onResolveFailed(NsdServiceInfo failed, int errorCode) {
					handler.post(() -> {
						resolving = false;
						if (closed) return;
						// Moves on to the next queued service first. The failed service is retried
						// after 1500 ms, but only if its name is still present and nothing has
						// closed meanwhile.
						resolveNext();
						handler.postDelayed(() -> {
							if (!closed && present.contains(service.getServiceName())) {
								pending.add(service);
								resolveNext();
							}
						}, 1500);
					});
				}

				@Override
				public void onServiceResolved(NsdServiceInfo resolved) {
					handler.post(() -> {
						resolving = false;
						if (closed) return;
						// A resolved service is reported only if players() accepts it and it was
						// not lost during resolution. A rejected name stays in present, so it is
						// not resolved again until it is lost and found anew.
						if (players(resolved) != 0 && present.contains(service.getServiceName())) {
							Log.i("EvlaVex", "LAN found: " + resolved.getHost().getHostAddress()
									+ ":" + resolved.getPort());
							listener.found(resolved);
						}
						resolveNext();
					});
				}
			});
		} catch (RuntimeException e) {
			// Clears the flag so the next found event can restart resolution; the service already
			// taken off the queue is dropped.
			resolving = false;
			Log.w("EvlaVex", "Cannot resolve LAN game", e);
			status("Не удалось определить адрес хоста. Повторите поиск.");
		}
	}

	private void stopSearch() {
		// Null when search() never ran or discovery was already stopped; an
		// IllegalArgumentException from NSD is treated as already stopped.
		if (discovery == null) return;
		try { manager.stopServiceDiscovery(discovery); } catch (IllegalArgumentException e) {
			Log.d("EvlaVex", "LAN search already stopped", e);
		}
		discovery = null;
	}

	private void unregister() {
		if (registration == null) return;
		try { manager.unregisterService(registration); } catch (IllegalArgumentException e) {
			Log.d("EvlaVex", "LAN advertisement already stopped", e);
		}
		registration = null;
	}

	@Override
	public void close() {
		if (closed) return;
		closed = true;
		// Removes every pending task on this handler, including delayed resolve retries, before
		// the NSD teardown.
		handler.removeCallbacksAndMessages(null);
		stopSearch();
		unregister();
		pending.clear();
		present.clear();
	}
}
