/*
 * STAND-IN for the bioreactor hub device, which cannot be had here. It speaks the device command
 * protocol over TCP (for the serial path, join a pseudo-terminal to it with socat).
 */
package psi.bioreactor.stubs;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.CommandParamType;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.message.ParBaseProcessor;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParDouble;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.transport.tcp.TcpSelector;
import psi.bioreactor.transport.tcp.TcpServer;

/**
 * Stand-in hub: answers get-device-type/-name/-id from its settings, keeps what set-X stores
 * and returns it to get-X as X, acknowledges set-speed with ok, and answers anything else with
 * error. Usage: {@code HubDevice <port> <name> <id>} (commands from the "commands" folder).
 */
public class HubDevice {

  public static final String TYPE = "hub-standin";
  private static final Logger logger = Logger.getLogger(HubDevice.class.getName());
  private final String name;
  private final long id;
  private final TcpSelector selector = new TcpSelector();
  private final TcpServer server;
  private final Map<String, ParBase[]> values = new ConcurrentHashMap<>();
  private volatile long speed;

  public HubDevice(int port, String name, long id) throws ModuleException {
    this.name = name;
    this.id = id;
    CommandDefs.initialize("commands", false);
    selector.startup();
    server = new TcpServer(port, selector);
    server.setMessageProcessorFactory(connId -> new ParBaseProcessor(p -> handle(connId, p)));
    server.startup();
  }

  public static void main(String[] args) throws Exception {
    new HubDevice(Integer.parseInt(args[0]), args[1], Long.parseLong(args[2]));
    Thread.currentThread().join();
  }

  /**
   * The line speed last asked for with set-speed, 0 before.
   */
  public long getSpeed() {
    return speed;
  }

  public void close() throws ModuleException {
    server.shutdown();
    selector.shutdown();
  }

  private void handle(Object connId, ParBase p) {
    int seq = 0;
    Command answer;
    try {
      seq = p.getItem(0).getInt();
      answer = answer(seq, Command.parse(p), p.getItem(2));
    } catch (MessageException | RuntimeException e) {
      answer = reply(seq, "error", String.valueOf(e.getMessage()));
    }
    try {
      server.sendData(connId, ParBaseProcessor.toBuffer(answer.serialize()));
    } catch (IOException | InterruptedException e) {
      logger.warning("Cannot answer " + connId + ": " + e);
    }
  }

  private Command answer(int seq, Command req, ParBase pars) throws MessageException {
    String cmd = req.getName();
    switch (cmd) {
      case "get-device-type":
        return reply(seq, "device-type", TYPE);
      case "get-device-name":
        return reply(seq, "device-name", name);
      case "get-device-id":
        return reply(seq, "device-id", id);
      default:
    }
    CommandDef target = CommandDefs.get(cmd.substring(cmd.indexOf('-') + 1));
    if (cmd.startsWith("set-")) {
      ParBase[] vals = check(CommandDefs.get(cmd), pars);
      if (target != null) {
        values.put(target.getName(), vals);
      } else if (cmd.equals("set-speed")) {
        speed = vals[0].getLong();
      } else {
        throw new MessageException("Unsupported command: " + cmd);
      }
      return reply(seq, "ok");
    }
    if (cmd.startsWith("get-") && target != null && pars.isNull()) {
      ParBase[] vals = values.get(target.getName());
      if (vals == null) {
        throw new MessageException("Nothing set for " + target.getName());
      }
      return new Command(seq, target, (Object[]) vals);
    }
    throw new MessageException("Unsupported command: " + cmd);
  }

  /**
   * The values must match the definition's parameters in number and type; floats are kept as
   * doubles.
   */
  private static ParBase[] check(CommandDef def, ParBase pars) throws MessageException {
    ParBase[] vals = pars.isNull() ? new ParBase[0] : pars.getArray();
    if (vals.length != def.paramCount()) {
      throw new MessageException(def.getName() + " needs " + def.paramCount() + " parameter(s)");
    }
    for (int i = 0; i < vals.length; i++) {
      CommandParamType t = def.getParam(i).getType();
      boolean ok;
      switch (t) {
        case BOOL:
          ok = vals[i].isType(ParBase.TYPE_BOOL);
          break;
        case STRING:
          ok = vals[i].isType(ParBase.TYPE_STRING);
          break;
        case FLOAT:
          ok = vals[i].isNumber();
          vals[i] = ok ? new ParDouble(vals[i].getDouble()) : vals[i];
          break;
        default:
          ok = vals[i].isType(ParBase.TYPE_INT) || vals[i].isType(ParBase.TYPE_LONG);
      }
      if (!ok) {
        throw new MessageException(def.getParam(i).getName() + " must be " + t);
      }
    }
    return vals;
  }

  private static Command reply(int seq, String answerName, Object... pars) {
    return new Command(seq, CommandDefs.get(answerName), pars);
  }
}
