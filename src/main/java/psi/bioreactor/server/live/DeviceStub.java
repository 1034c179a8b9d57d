package psi.bioreactor.server.live;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.module.Module;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandClientDispatcher;
import psi.bioreactor.message.command.CommandDefs;

/**
 * The live side of one device reached through a command dispatcher; I and O are the device's
 * incoming and outgoing message types. When the connection is up it asks for the device type
 * and then reports "handshaked" and "activated" to the dispatcher's listeners ("error" if the
 * device does not answer).
 */
public class DeviceStub<I, O> implements Module {

  private static final Logger logger = Logger.getLogger(DeviceStub.class.getName());
  /** How long the handshake waits for the device type at each line speed. */
  private static final long HANDSHAKE_TIMEOUT_MS = 3000;
  private final CommandClientDispatcher disp;
  private final StatusListener listener = this::statusChanged;
  private volatile ModuleState state = ModuleState.CREATED;
  private volatile String type;

  public DeviceStub(CommandClientDispatcher disp) {
    this.disp = disp;
  }

  public CommandClientDispatcher getDispatcher() {
    return disp;
  }

  /**
   * The type the device reported in the handshake, null before it.
   */
  public String getType() {
    return type;
  }

  /**
   * Connects the dispatcher's transport. The stub listens last, so the other listeners hear
   * "connected" before the handshake starts.
   */
  @Override
  public void startup() throws ModuleException {
    state = ModuleState.START_PENDING;
    disp.removeListener(listener);
    disp.addListener(listener);
    try {
      disp.getTransport().connect();
    } catch (ModuleException e) {
      disp.notifyChanged(new StatusEvent(disp.getConnId(), "error", e.getMessage()));
      throw e;
    }
    state = ModuleState.STARTED;
  }

  @Override
  public void shutdown() throws ModuleException {
    state = ModuleState.STOP_PENDING;
    disp.removeListener(listener);
    disp.getTransport().disconnect();
    state = ModuleState.STOPPED;
  }

  private void statusChanged(StatusEvent ev) {
    if ("connected".equals(ev.getName())) {
      type = null;
      Thread t = new Thread(this::handshake, "handshake " + getKey());
      t.setDaemon(true);
      t.start();
    }
  }

  /**
   * Runs on its own thread, so that "activated" listeners may wait for answers. Without an
   * answer the next line speed is tried, if the transport has one.
   */
  private void handshake() {
    String error;
    do {
      try {
        Command answer = disp.request(new Command(CommandDefs.get("get-device-type")), HANDSHAKE_TIMEOUT_MS);
        type = answer.getStringParam(0);
        logger.info(getKey() + ": device type " + type);
        fire("handshaked", type);
        fire("activated", type);
        return;
      } catch (MessageException | RuntimeException e) {
        error = e.getMessage();
      }
    } while (disp.getTransport().tryNextSpeed());
    fire("error", "Handshake failed: " + error);
  }

  private void fire(String name, String message) {
    disp.notifyChanged(new StatusEvent(disp.getConnId(), name, message));
  }

  @Override
  public String getKey() {
    return "stub:" + disp.getConnId();
  }

  @Override
  public ModuleState state() {
    return state;
  }
}
