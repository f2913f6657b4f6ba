/*
 * Tracks the default network as Route snapshots. Each snapshot carries an epoch that rises when
 * the network itself changes, and HTTP connections are opened as Leases tied to the snapshot the
 * caller started with. A ConnectivityManager callback on the main looper handles two cases. When
 * the network changes, it bumps the epoch, marks each tracked open lease invalid, notifies
 * listeners and disconnects those leases. A capability change on the same network replaces the
 * route at the same epoch. Leases check their route at each reported stage and throw Changed once
 * it is stale; close unregisters them, logs timings and disconnects.
 */
package cn.syraro.watch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Start-time network snapshots and HTTP leases bound to the default network.
 */
public final class NetworkTransport {
  /**
   * As a subclass of InterruptedIOException it is also caught by handlers of IOException.
   */
  public static final class Changed extends InterruptedIOException {
    Changed() { super("网络已切换，未确认的操作请先核对结果"); }
  }

  public interface Listener { void changed(Route route); }

  public static final class Route {
    public final long epoch;
    public final String transport;
    public final boolean validated;
    public final boolean metered;
    private final Network network;
    private Route(long epoch, Network network, NetworkCapabilities capabilities) {
      this.epoch = epoch; this.network = network;
      // VPN is tested before Wi-Fi, cellular and Ethernet; no network gives none and missing
      // capabilities give unknown.
      transport = network == null ? "none" : capabilities == null ? "unknown"
          : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "vpn"
          : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
          : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
          : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
      validated = capabilities != null
          && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
      // Unknown capabilities count as metered.
      metered = capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }
  }

  /** One HTTP exchange tied to the route snapshot it was opened on. */
  public final class Lease implements AutoCloseable {
    public final HttpURLConnection connection;
    private final Route owner;
    /**
     * False for loopback hosts or when no callback was registered; untracked leases skip the epoch
     * test and are not invalidated by change.
     */
    private final boolean tracked;
    private final String id = UUID.randomUUID().toString();
    private final String kind, correlation;
    private final boolean verbose;
    private final long began = SystemClock.elapsedRealtime();
    private final AtomicBoolean ended = new AtomicBoolean();
    private final AtomicBoolean disconnecting = new AtomicBoolean();
    private volatile boolean invalid;
    private long bytes;
    private String stage = "open", failure = "none";
    private long connected = -1, uploaded = -1, headers = -1, firstByte = -1, finished = -1;
    private int status = -1;
    private Lease(HttpURLConnection value, Route route, boolean enforced,
        String kind, String correlation) {
      connection = value; owner = route; tracked = enforced; this.kind = kind;
      this.correlation = correlation == null ? "" : correlation;
      // Kinds starting with voice, plus asr_start, asr_finish and tts, are always logged on close.
      verbose = kind.startsWith("voice") || kind.equals("asr_start") || kind.equals("asr_finish")
          || kind.equals("tts");
      // The same random id is sent as a request header and printed in the close log.
      value.setRequestProperty("X-Moshi-Client-Trace", id);
    }
    public void check() throws Changed { if (invalid || tracked && !current(owner)) throw new Changed(); }
    public boolean routeCurrent() { return !invalid && (!tracked || current(owner)); }
    /**
     * Each progress call checks the route first, so a request on a replaced network fails at its
     * next stage. Timestamps are milliseconds since the lease opened, and -1 means the stage was
     * never reached.
     */
    public void phase(String value) throws Changed { check(); stage = value; }
    public void connected() throws Changed { check(); connected = SystemClock.elapsedRealtime() - began; }
    public void uploaded() throws Changed { check(); uploaded = SystemClock.elapsedRealtime() - began; }
    public void headers(int value) throws Changed {
      check(); status = value; headers = SystemClock.elapsedRealtime() - began;
    }
    public void received(int count) throws Changed {
      check();
      if (count > 0) {
        // Only the first positive read sets firstByte; zero or negative counts change nothing.
        if (firstByte < 0) firstByte = SystemClock.elapsedRealtime() - began;
        bytes += count;
      }
    }
    public void complete() throws Changed {
      check(); finished = SystemClock.elapsedRealtime() - began; stage = "complete";
    }
    public void failed(Throwable error) { failure = error.getClass().getSimpleName(); }
    /** Makes blocking header/stream reads return without waiting on the caller's thread. */
    public void abort() {
      // The shared flag means disconnect runs at most once across abort and close. It runs on a
      // closer thread so callers such as change on the main thread do not block.
      if (!disconnecting.compareAndSet(false, true)) return;
      closers.execute(() -> { try { connection.disconnect(); } catch (RuntimeException ignored) {} });
    }
    @Override public void close() {
      // Only the first close removes the lease and logs; later calls return at once.
      if (!ended.compareAndSet(false, true)) return;
      synchronized (lock) { requests.remove(this); }
      long elapsed = SystemClock.elapsedRealtime() - began;
      // Logs when the lease is verbose, invalidated, failed, or took 600 ms or more.
      if (verbose || invalid || !failure.equals("none") || elapsed >= 600) Log.i("MoshiNet",
          "http_timing id=" + id + " correlation=" + correlation + " kind=" + kind
              + " epoch=" + owner.epoch + " transport=" + owner.transport
              + " stage=" + stage + " status=" + status + " connect_ready_ms=" + connected
              + " upload_done_ms=" + uploaded + " headers_ms=" + headers
              + " first_byte_ms=" + firstByte + " body_done_ms=" + finished
              + " elapsed_ms=" + elapsed + " bytes=" + bytes
              + " route_changed=" + !routeCurrent() + " failure=" + failure);
      // Skips the disconnect if abort already started one.
      if (disconnecting.compareAndSet(false, true)) try { connection.disconnect(); }
      catch (RuntimeException ignored) {}
    }
  }

  /**
   * A lazily created single instance built from the application context; synchronized creation
   * keeps it to one instance and one network callback.
   */
  private static NetworkTransport instance;
  public static synchronized NetworkTransport get(Context context) {
    if (instance == null) instance = new NetworkTransport(context.getApplicationContext());
    return instance;
  }

  private final Object lock = new Object();
  private final Set<Lease> requests = new HashSet<>();
  private final Set<Listener> listeners = new HashSet<>();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Up to four daemon threads perform disconnects, so callers stay free and these threads do not
   * keep the JVM alive.
   */
  private final ExecutorService closers = Executors.newFixedThreadPool(4,
      runnable -> {
        Thread thread = new Thread(runnable, "moshi-route-close");
        thread.setDaemon(true);
        return thread;
      });
  private volatile Route route;
  /**
   * Epochs start at 1 and only grow, so -1 keeps reachable false until markReachable runs.
   */
  private volatile long reachableEpoch = -1;
  /**
   * Stays false if callback registration fails; then available is always true and connections use
   * the process default network.
   */
  private volatile boolean monitoring;

  private NetworkTransport(Context context) {
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    Network active = null; NetworkCapabilities capabilities = null;
    if (manager != null) try {
      active = manager.getActiveNetwork();
      if (active != null) capabilities = manager.getNetworkCapabilities(active);
    } catch (RuntimeException ignored) {}
    route = new Route(1, active, capabilities);
    if (manager != null) {
      try {
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { change(network); }
        @Override public void onLost(Network network) {
          // Loss of a network other than the current one is ignored.
          if (network.equals(route.network)) change(null);
        }
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities value) {
          Route changed; synchronized (lock) {
            if (!network.equals(route.network)) return;
            // Keeps the epoch, so capability updates replace the snapshot without invalidating
            // requests or notifying listeners.
            changed = new Route(route.epoch, network, value);
            if (changed.transport.equals(route.transport)
                && changed.validated == route.validated
                && changed.metered == route.metered) return;
            route = changed;
          }
          logRoute("capabilities", route, 0);
        }
          }, main);
        monitoring = true;
      } catch (RuntimeException error) {
        Log.w("MoshiNet", "route_monitor_unavailable type=" + error.getClass().getSimpleName());
      }
    }
    logRoute("initial", route, 0);
  }

  public Route snapshot() { return route; }
  /**
   * Only epochs are compared, so a route rebuilt by a capability change stays current.
   */
  public boolean current(Route value) { return value != null && value.epoch == route.epoch; }
  public boolean available() { return !monitoring || route.network != null; }
  public boolean reachable() { return reachableEpoch == route.epoch; }
  /** Marks the given snapshot's epoch as reachable while it is still the current route. */
  public void markReachable(Route value) {
    synchronized (lock) {
      // Stale snapshots and repeats are ignored, so the log line appears once per epoch.
      if (!current(value) || reachableEpoch == value.epoch) return;
      reachableEpoch = value.epoch;
    }
    Log.i("MoshiNet", "endpoint_ready epoch=" + value.epoch);
  }
  public void require(Route value) throws Changed { if (!current(value)) throw new Changed(); }
  public void addListener(Listener listener) { synchronized (lock) { listeners.add(listener); } }
  public void removeListener(Listener listener) { synchronized (lock) { listeners.remove(listener); } }

  private void change(Network network) {
    Route changed; ArrayList<Lease> stale; ArrayList<Listener> notify;
    synchronized (lock) {
      // The same network again, or null twice, leaves the epoch alone.
      if (network == null ? route.network == null : network.equals(route.network)) return;
      // Capabilities are null here, so the new route reads unknown and metered until
      // onCapabilitiesChanged arrives; Wi-Fi at epoch 3 switching to another network yields epoch
      // 4 with transport unknown.
      changed = new Route(route.epoch + 1, network, null);
      route = changed; stale = new ArrayList<>();
      for (Lease request : requests) if (request.tracked) { request.invalid = true; stale.add(request); }
      notify = new ArrayList<>(listeners);
    }
    // Logging, listeners and aborts run outside the lock; a listener that throws is logged and
    // does not stop the others or the aborts.
    logRoute("changed", changed, stale.size());
    for (Listener listener : notify) try { listener.changed(changed); }
    catch (RuntimeException error) {
      Log.w("MoshiNet", "route_listener_failed type=" + error.getClass().getSimpleName());
    }
    for (Lease request : stale) request.abort();
  }

  private static void logRoute(String event, Route value, int affectedRequests) {
    Log.i("MoshiNet", "route_" + event + " epoch=" + value.epoch
        + " transport=" + value.transport + " validated=" + value.validated
        + " metered=" + value.metered + " affected=" + affectedRequests);
  }

  public Lease open(URL url, Route start, String kind, String correlationId) throws IOException {
    String host = url.getHost();
    // Loopback and emulator-host addresses skip the route checks and are opened untracked.
    boolean loopback = host.equals("127.0.0.1") || host.equals("localhost") || host.equals("10.0.2.2");
    if (!loopback) require(start);
    // With monitoring active and no network on the snapshot, it fails before opening anything.
    if (!loopback && monitoring && start.network == null) throw new IOException("当前没有可用网络");
    HttpURLConnection connection = (HttpURLConnection)
        (loopback || !monitoring || start.network == null
        ? url.openConnection()
        : start.network.openConnection(url));
    Lease request = new Lease(connection, start, !loopback && monitoring, kind, correlationId);
    synchronized (lock) {
      // Re-checks under the lock because a change may have run since require; a lease left out of
      // requests would escape invalidation.
      if (!loopback && !current(start)) { request.invalid = true; request.abort(); throw new Changed(); }
      requests.add(request);
    }
    return request;
  }
}
