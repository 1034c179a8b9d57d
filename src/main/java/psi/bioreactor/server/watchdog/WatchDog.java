package psi.bioreactor.server.watchdog;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.server.Server;

/**
 * Watches registered parts, each of which must report alive within its timeout, and passes user
 * notifications to the log and to every client.
 */
public class WatchDog {

  private static final Logger logger = Logger.getLogger(WatchDog.class.getName());
  private static final long CHECK_PERIOD_MS = 200;

  private static class Watched {
    final int timeoutMs;
    volatile long aliveMs = System.currentTimeMillis();
    volatile boolean reported;

    Watched(int timeoutMs) {
      this.timeoutMs = timeoutMs;
    }
  }

  private final Map<String, Watched> watched = new ConcurrentHashMap<>();

  public WatchDog() {
    new Timer("watchdog", true).schedule(new TimerTask() {
      @Override
      public void run() {
        check();
      }
    }, CHECK_PERIOD_MS, CHECK_PERIOD_MS);
  }

  /**
   * A key that misses its timeout is logged once, and again only after it has been alive.
   */
  private void check() {
    long now = System.currentTimeMillis();
    watched.forEach((key, w) -> {
      if (!w.reported && now - w.aliveMs > w.timeoutMs) {
        w.reported = true;
        Server.logEvent(logger, Level.SEVERE, "watchdog", key + " not alive for " + (now - w.aliveMs) + " ms");
      }
    });
  }

  public void register(String key, int timeoutMs) {
    watched.put(key, new Watched(timeoutMs));
  }

  public void alive(String key) {
    Watched w = watched.get(key);
    if (w != null) {
      w.aliveMs = System.currentTimeMillis();
      w.reported = false;
    }
  }

  public void unregister(String key) {
    watched.remove(key);
  }

  /**
   * Logs the notice and sends notify [source, type, msg] from the root to every client.
   */
  public void notifyUser(String source, WatchDogEventType type, String msg) {
    Server.logEvent(logger, type == WatchDogEventType.INFO ? Level.INFO : Level.SEVERE, source, type + ": " + msg);
    Server server = Server.getInstance();
    if (server != null) {
      server.getRoot().sendPacketToAll("notify", new Object[] {source, type, msg});
    }
  }
}
