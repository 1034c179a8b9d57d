package psi.bioreactor.commander;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.ICommandSender;
import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.dispatch.ListenerRegistry;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.plugin.PluginManager;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandClientDispatcher;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.command.CommandUnsupportedException;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.server.plugin.ServerPlugin;
import psi.bioreactor.server.plugin.ServerPluginManager;
import psi.bioreactor.transport.serial.SerialClient;
import psi.bioreactor.transport.tcp.TcpClient;
import psi.bioreactor.transport.tcp.TcpSelector;

/** Offers possibility to control Bioreactor Hub device
 */
public class CommanderConnector implements ICommandScripter, ICommandSender, ListenerRegistry<StatusListener> {

  private static final Logger logger = Logger.getLogger(CommanderConnector.class.getName());
  private final Object waitActivated = new Object();
  private DeviceStub<Command, Command> stub;
  private CommandClientDispatcher disp;
  /**
   * Null until the device reports "activated". The send and query methods use it without a check,
   * so they are only usable after connect has returned with the device activated.
   */
  private volatile DirectDeviceWrapper wrap;
  /**
   * Stays 0 for the TCP constructor, so no speed is pushed to the device on activation.
   */
  private int speed;
  private final List<Runnable> whoChangedListeners = new CopyOnWriteArrayList<>();
  private volatile BiConsumer<Command, Command> commandListener;
  private final StatusListener statusListener = new StubStatusListener();

  /**
   * If the TCP selector cannot be created, disp stays null and a later connect fails with
   * IllegalArgumentException from createStubFromPlugin.
   */
  public CommanderConnector(String configFile, InetSocketAddress addr) {
    initialize(configFile);

    CommanderApp instance = new CommanderApp();

    TcpSelector tcpSelector;
    try {
      tcpSelector = instance.getTcpSelector();
    } catch (ModuleException e) {
      // Show error and leave the connector without a dispatcher
      DialogUtils.showErrorMessage("Error creating TCP selector");
      return;
    }
    final Transport transport = new TcpClient(addr, tcpSelector);

    disp = new CommandClientDispatcher(transport, null);
  }

  /** Connects to the device via serial or USB interface at 9600 bauds.
   *
   * @param configFile Name of the configuration file
   * @param portName Name of the serial port
   */
  public CommanderConnector(String configFile, String portName) {
    this(configFile, portName, 9600);
  }


  /** Connects to the device via serial or USB interface.
   *
   * @param configFile Name of the configuration file
   * @param portName Name of the serial port
   * @param speed Speed (symbol rate) of the port in bauds (bits per second)
   */
  public CommanderConnector(String configFile, String portName, final int speed) {
    initialize(configFile);

    this.speed = speed;

    final Transport transport = new SerialClient(portName);

    disp = new CommandClientDispatcher(transport, null);
  }

  private void initialize(String configFile) {
    ConfigSession cfg  = ConfigSession.getInstance();
    if (cfg == null)
      cfg = ConfigSession.createInstance(configFile, false);
    final String manifestsDir = cfg.getProperty("commands.dir", "commands");
    CommandDefs.initialize(manifestsDir, true);
  }


  /** Connects to the device and optionally waits until it is activated
   *
   * @param timeoutMs How long to wait for the connection to be established.
   * If negative, the function returns immediately. If zero, waits until the device
   * is actually detected and activated.
   * @throws IOException Connection timeout or error
   * @throws InterruptedException Interrupted
   */
  public void connect(int timeoutMs) throws IOException, InterruptedException {
    DeviceStub<Command, Command> stubP = createStubFromPlugin(disp);
    if (stubP == null) {
      throw new IOException("No plugin creates a stub for the device.");
    }
    stub = stubP;

    // The listener is registered before startup so the "activated" event that sets wrap is not
    // missed, and only once however often connect is called.
    disp.removeListener(statusListener);
    disp.addListener(statusListener);
    wrap = null;

    try {
      // Connect or re-connect dispatcher
      stub.startup();
    } catch (ModuleException e) {
      disconnect();
      throw new IOException("Error connecting to the device.", e);
    }

    // The wait is counted in 100 ms steps and not by the clock, and a notify ends a step early.
    // For example, timeoutMs 250 allows up to three steps, about 300 ms.
    if (timeoutMs >= 0) {
      int wait = 0;
      synchronized (waitActivated) {
        while (wrap == null && (timeoutMs == 0 || wait < timeoutMs)) {
          waitActivated.wait(100);
          wait += 100;
        }
      }

      if (wrap == null) {
        disconnect();
        if (wait >= timeoutMs)
          throw new IOException("Connection timed out.");
        else
          throw new IOException("Error connecting to the device.");
      }
    }
  }

  public void disconnect() {
    try {
      stub.shutdown();
    } catch (ModuleException e) {
      logger.log(Level.SEVERE, null, e);
    }
  }


  @Override
  public void addListener(StatusListener listener) {
    disp.addListener(listener);
  }

  @Override
  public void removeListener(StatusListener listener) {
    disp.removeListener(listener);
  }

  @Override
  public void removeAllListeners() {
    // Only listeners added one by one can be removed.
    throw new UnsupportedOperationException();
  }


  @Override
  public DeviceIncomingMessage send(String cmdName, Object... pars)
          throws CommandUnsupportedException, MessageException {
    return wrap.send(cmdName, pars);
  }

  @Override
  public void sendNoWait(String cmdName, Object... pars)
          throws CommandUnsupportedException, MessageException {
    wrap.sendNoWait(cmdName, pars);
  }

  @Override
  public DeviceIncomingMessage send(short cmdId, Object... pars)
          throws CommandUnsupportedException, MessageException {
    return wrap.send(cmdId, pars);
  }

  @Override
  public void sendNoWait(short cmdId, Object... pars)
          throws CommandUnsupportedException, MessageException {
    wrap.sendNoWait(cmdId, pars);
  }

  @Override
  public boolean isIdSupported(short cmdId) {
    return wrap.isIdSupported(cmdId);
  }

  @Override
  public boolean isNameSupported(String cmdName) {
    return wrap.isNameSupported(cmdName);
  }

  public String getType() {
    return wrap.getType();
  }


  /**
   * The listener is told (sent, null) for each command that sendCommand has sent, and
   * (null, received) for every command received from the device, on the transport's thread.
   */
  public void setCommandListener(BiConsumer<Command, Command> listener) {
    commandListener = listener;
    disp.setMessageListener(cmd -> listener.accept(null, cmd));
  }

  /** The listeners run on the event dispatch thread after each activation. */
  @Override
  public void addWhoChangedListener(Runnable listener) {
    whoChangedListeners.add(listener);
  }

  /**
   * @param sorted true sorts by name, false keeps the order of the manifests
   */
  @Override
  public Collection<CommandDef> commandDefinitions(boolean sorted) {
    List<CommandDef> defs = CommandDefs.definitions();
    if (sorted) {
      defs.sort(Comparator.comparing(CommandDef::getName));
    }
    return defs;
  }

  /** The definitions are loaded by the constructor, so the callback runs at once. */
  @Override
  public void requestCommandDefinitions(Runnable callback) {
    callback.run();
  }

  @Override
  public CommandDef getDefinitionNoThrow(short id, boolean logMissing) {
    CommandDef def = CommandDefs.get(id);
    if (def == null && logMissing) {
      logger.warning("Unknown command id: " + id);
    }
    return def;
  }

  /** Sends without waiting for the answer; a failure is shown to the user. */
  @Override
  public void sendCommand(short id, Object... pars) {
    Command cmd = new Command(CommandDefs.get(id), pars);
    try {
      disp.send(cmd);
    } catch (MessageException e) {
      logger.log(Level.WARNING, null, e);
      DialogUtils.showErrorMessage(e.getMessage());
      return;
    }
    BiConsumer<Command, Command> listener = commandListener;
    if (listener != null) {
      listener.accept(cmd, null);
    }
  }


  private class StubStatusListener implements StatusListener {

    @Override
    public void statusChanged(StatusEvent e) {
      switch (e.getName()) {
        case "activated":
          // A new wrapper is built on every activation, and the speed is applied only for a
          // positive serial speed.
          wrap = new DirectDeviceWrapper(stub);
          if (speed > 0) wrap.setSpeed(speed);
          // Notifying under the monitor connect waits on wakes the waiting loop immediately.
          synchronized (CommanderConnector.this.waitActivated) {
            waitActivated.notifyAll();
          }
          for (Runnable listener : whoChangedListeners) {
            EventQueue.invokeLater(listener);
          }
          break;
        case "connected":
          break;
        case "handshaked":
          break;
        case "error":
          break;
        case "disconnected":
          break;
      }
    }
  }

  /**
   * Plugins are tried in order and the first non-null stub wins. A plugin that throws, or lacks a
   * class at runtime, is logged and skipped. Returns null when no plugin accepts the dispatcher.
   */
  private DeviceStub<Command, Command> createStubFromPlugin(final Dispatcher<Command, Command> dispP) {

    if (dispP == null) {
      throw new IllegalArgumentException("Dispatcher is null");
    }

    PluginManager<ServerPlugin> mgr = ServerPluginManager.getInstance();
    // Holding the manager's lock keeps the plugin list stable while iterating.
    synchronized (mgr) {
      for (ServerPlugin plugin : mgr.plugins()) {
        try {
          DeviceStub<Command, Command> stubP = plugin.createStub(dispP);
          if (stubP != null) {
            logger.info("Stub created: " + Utilities.shortConnId(dispP.getConnId()) + " " + dispP.getProtocol());
            return stubP;
          }
        } catch (Exception | NoClassDefFoundError e) {
          logger.severe("Exception in " + plugin.getName() + ".createStub(): " + e);
        }
      }
    }

    logger.warning("Stub NOT created: " + Utilities.shortConnId(dispP.getConnId()) + " " + dispP.getProtocol());
    return null;
  }
}
