package psi.bioreactor.message.command;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.message.MessageProcessorFactory;
import psi.bioreactor.core.communication.message.ParBaseProcessor;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.transport.Transport;

/**
 * Sends Commands over a transport connection and hands received ones on: an answer to a waiting
 * request, and every one to the message listener. It is the transport's processor factory and
 * relays the transport's status events to its own listeners.
 */
public class CommandClientDispatcher implements Dispatcher<Command, Command>, MessageProcessorFactory {

  private static final Logger logger = Logger.getLogger(CommandClientDispatcher.class.getName());
  private final Transport transport;
  private final Object connId;
  private final List<StatusListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<Integer, CompletableFuture<Command>> waiting = new ConcurrentHashMap<>();
  private final AtomicInteger lastSeq = new AtomicInteger();
  private volatile Consumer<Command> messageListener;

  /**
   * @param connId the connection to use; null means the transport's only connection
   */
  public CommandClientDispatcher(Transport transport, Object connId) {
    this.transport = transport;
    this.connId = connId;
    transport.setMessageProcessorFactory(this);
    transport.addListener(this::notifyChanged);
  }

  public Transport getTransport() {
    return transport;
  }

  @Override
  public Object getConnId() {
    return connId != null ? connId : transport.getConnId();
  }

  @Override
  public String getProtocol() {
    return "command";
  }

  /**
   * The listener is called on the transport's reading thread.
   */
  public void setMessageListener(Consumer<Command> listener) {
    messageListener = listener;
  }

  @Override
  public DataProcessor createProcessor(Object id) {
    return new ParBaseProcessor(this::received);
  }

  private void received(ParBase value) {
    Command cmd;
    try {
      cmd = Command.parse(value);
    } catch (MessageException e) {
      logger.warning("Dropped from device: " + e.getMessage());
      return;
    }
    CompletableFuture<Command> answer = waiting.remove(cmd.seq);
    if (answer != null) {
      answer.complete(cmd);
    }
    Consumer<Command> listener = messageListener;
    if (listener != null) {
      listener.accept(cmd);
    }
  }

  /**
   * Sends without waiting for the answer; gives the command the next seq.
   */
  public void send(Command cmd) throws MessageException {
    transmit(cmd, null);
  }

  /**
   * Sends and waits for the answer with the same seq.
   *
   * @throws MessageException on a send failure, a timeout, or an {@code error} answer
   */
  public Command request(Command cmd, long timeoutMs) throws MessageException {
    CompletableFuture<Command> answer = new CompletableFuture<>();
    try {
      transmit(cmd, answer);
      Command ans = answer.get(timeoutMs, TimeUnit.MILLISECONDS);
      if ("error".equals(ans.getName())) {
        throw new MessageException("Device error on " + cmd.getName() + ": " + ans.getStringParam(0));
      }
      return ans;
    } catch (TimeoutException e) {
      throw new MessageException("No answer to " + cmd.getName() + " in " + timeoutMs + " ms");
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new MessageException("Interrupted waiting for " + cmd.getName(), e);
    } catch (ExecutionException e) {
      throw new MessageException("Answer to " + cmd.getName() + " failed", e);
    } finally {
      waiting.remove(cmd.seq);
    }
  }

  /**
   * The answer is registered before sending, since it may arrive before sendData returns.
   */
  private void transmit(Command cmd, CompletableFuture<Command> answer) throws MessageException {
    cmd.seq = lastSeq.incrementAndGet();
    if (answer != null) {
      waiting.put(cmd.seq, answer);
    }
    try {
      cmd.sentTimeMs = System.currentTimeMillis();
      transport.sendData(getConnId(), ParBaseProcessor.toBuffer(cmd.serialize()));
    } catch (IOException e) {
      throw new MessageException("Cannot send " + cmd.getName() + ": " + e.getMessage(), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new MessageException("Interrupted sending " + cmd.getName(), e);
    }
  }

  /**
   * Tells this dispatcher's listeners; the transport's events come here too.
   */
  public void notifyChanged(StatusEvent ev) {
    for (StatusListener l : listeners) {
      try {
        l.statusChanged(ev);
      } catch (RuntimeException e) {
        logger.log(Level.SEVERE, "Status listener failed on " + ev, e);
      }
    }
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
