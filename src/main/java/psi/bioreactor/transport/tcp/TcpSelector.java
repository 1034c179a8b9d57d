/*
 * Runs one Selector on a daemon thread between startup and shutdown. register never touches the
 * selector from the caller's thread: it queues a registration and wakes the selector, and the loop
 * runs the queue after each select, before it dispatches ready keys to their Handler attachments.
 * shutdown sets STOP_PENDING, wakes the loop and joins the thread; the loop then closes the
 * selector and sets STOPPED.
 */
package psi.bioreactor.transport.tcp;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.module.Module;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;

/**
 * Owns one java.nio Selector and the daemon thread that waits on it. TCP transports register
 * their channels here and are called back on that thread when a channel is ready.
 */
public class TcpSelector implements Module {

  /** Called on the selector thread when its channel is ready for what it registered. */
  interface Handler {
    void ready(SelectionKey key);
  }

  private static final Logger logger = Logger.getLogger(TcpSelector.class.getName());
  /**
   * Filled from any thread but drained only on the selector thread, since
   * SelectableChannel.register blocks while another thread sits in select on the same selector.
   */
  private final Queue<Runnable> registrations = new ConcurrentLinkedQueue<>();
  private volatile ModuleState state = ModuleState.CREATED;
  private Selector selector;
  private Thread thread;

  @Override
  public synchronized void startup() throws ModuleException {
    if (state == ModuleState.STARTED) {
      return;
    }
    try {
      selector = Selector.open();
    } catch (IOException e) {
      throw new ModuleException("Cannot open the TCP selector", e);
    }
    // Set before the thread starts, because the loop runs only while the state is STARTED.
    state = ModuleState.STARTED;
    thread = new Thread(this::run, "TcpSelector");
    thread.setDaemon(true);
    thread.start();
  }

  @Override
  public synchronized void shutdown() throws ModuleException {
    if (state != ModuleState.STARTED) {
      return;
    }
    state = ModuleState.STOP_PENDING;
    // Wakes a blocked select, so the loop sees the new state and ends.
    selector.wakeup();
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ModuleException("Interrupted stopping the TCP selector", e);
    }
  }

  /**
   * Registers the channel (non-blocking) on the selector thread.
   */
  void register(SelectableChannel ch, int ops, Handler handler) {
    // Needs startup to have run, since selector is set there.
    registrations.add(() -> {
      try {
        ch.register(selector, ops, handler);
      } catch (ClosedChannelException e) {
        logger.fine("Channel closed before registration");
      }
    });
    selector.wakeup();
  }

  private void run() {
    try (Selector sel = selector) {
      while (state == ModuleState.STARTED) {
        sel.select();
        // Pending registrations run whenever select returns, whether from a wakeup or from ready
        // keys.
        for (Runnable r; (r = registrations.poll()) != null;) {
          r.run();
        }
        for (Iterator<SelectionKey> it = sel.selectedKeys().iterator(); it.hasNext();) {
          SelectionKey key = it.next();
          // The selector never clears its selected set, so each key is removed here, or it would
          // be handled again in the next round.
          it.remove();
          try {
            // A key whose channel was closed or cancelled, for example by an earlier handler, is
            // skipped.
            if (key.isValid()) {
              ((Handler) key.attachment()).ready(key);
            }
          } catch (RuntimeException e) {
            // A failing handler is logged and the loop goes on serving the other channels.
            logger.log(Level.SEVERE, "Channel handler failed", e);
          }
        }
      }
    } catch (IOException e) {
      logger.log(Level.SEVERE, "TCP selector failed", e);
    }
    // Reached after a stop request or after the selector failed.
    state = ModuleState.STOPPED;
  }

  @Override
  public String getKey() {
    return "tcp-selector";
  }

  @Override
  public ModuleState state() {
    return state;
  }
}
