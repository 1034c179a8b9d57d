package psi.bioreactor.transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.message.MessageProcessorFactory;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;

/**
 * What every transport shares: status listeners, the processor and the property map of each
 * open connection, and the Module life cycle (startup connects, shutdown disconnects).
 * Subclasses report their connections with opened, received and lost.
 */
public abstract class TransportBase implements Transport {

  private static final Logger logger = Logger.getLogger(TransportBase.class.getName());
  private final List<StatusListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<Object, DataProcessor> processors = new ConcurrentHashMap<>();
  private final Map<Object, Map<String, Object>> properties = new ConcurrentHashMap<>();
  private volatile MessageProcessorFactory factory;
  private volatile ModuleState state = ModuleState.CREATED;

  /**
   * A new connection is open: it gets a processor and "connected" is reported.
   */
  protected void opened(Object connId) {
    properties.put(connId, new ConcurrentHashMap<>());
    processors.put(connId, factory.createProcessor(connId));
    notifyChanged(new StatusEvent(connId, "connected", null));
  }

  /**
   * Hands received bytes to the connection's processor. A processor that fails is replaced by a
   * new one, so the bad value's partial state is dropped and the connection goes on.
   */
  protected void received(Object connId, ByteBuffer data) {
    DataProcessor proc = processors.get(connId);
    if (proc == null) {
      return;
    }
    try {
      proc.processData(data);
    } catch (Exception e) {
      logger.log(Level.WARNING, getName() + ": bad data from " + connId + ", dropped", e);
      processors.replace(connId, proc, factory.createProcessor(connId));
    }
  }

  /**
   * A connection closed ("disconnected"), or one that never opened failed ("error").
   */
  protected void lost(Object connId, String message) {
    boolean wasOpen = processors.remove(connId) != null;
    properties.remove(connId);
    notifyChanged(new StatusEvent(connId, wasOpen ? "disconnected" : "error", message));
  }

  @Override
  public void notifyChanged(StatusEvent ev) {
    for (StatusListener l : listeners) {
      try {
        l.statusChanged(ev);
      } catch (RuntimeException e) {
        logger.log(Level.SEVERE, getName() + ": status listener failed on " + ev, e);
      }
    }
  }

  @Override
  public void sendDataToAll(ByteBuffer data) throws IOException, InterruptedException {
    sendDataToAllBut(null, data);
  }

  /**
   * A connection that cannot be written to is logged and skipped.
   */
  @Override
  public void sendDataToAllBut(Object except, ByteBuffer data) throws IOException, InterruptedException {
    for (Object connId : connIds()) {
      if (!connId.equals(except)) {
        try {
          sendData(connId, data.duplicate());
        } catch (IOException e) {
          logger.warning(getName() + ": cannot send to " + connId + ": " + e);
        }
      }
    }
  }

  @Override
  public void setMessageProcessorFactory(MessageProcessorFactory mpf) {
    factory = mpf;
  }

  /**
   * Properties live while their connection is open; a null value removes one.
   */
  @Override
  public void setProperty(Object connId, String key, Object val) throws ModuleException {
    Map<String, Object> props = properties.get(connId);
    if (props == null) {
      throw new ModuleException(getName() + ": no connection " + connId);
    }
    if (val == null) {
      props.remove(key);
    } else {
      props.put(key, val);
    }
  }

  @Override
  public Object getProperty(Object connId, String key) {
    Map<String, Object> props = properties.get(connId);
    return props == null ? null : props.get(key);
  }

  @Override
  public DataProcessor getProcessor(Object connId) {
    return processors.get(connId);
  }

  @Override
  public void reconnect() throws ModuleException {
    disconnect();
    connect();
  }

  @Override
  public void startup() throws ModuleException {
    state = ModuleState.START_PENDING;
    connect();
    state = ModuleState.STARTED;
  }

  @Override
  public void shutdown() throws ModuleException {
    state = ModuleState.STOP_PENDING;
    disconnect();
    state = ModuleState.STOPPED;
  }

  @Override
  public ModuleState state() {
    return state;
  }

  @Override
  public String getKey() {
    return getName();
  }

  /**
   * Only a serial line has speeds to try.
   */
  @Override
  public boolean tryNextSpeed() {
    return false;
  }

  @Override
  public void addListener(StatusListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(StatusListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void removeAllListeners() {
    listeners.clear();
  }
}
