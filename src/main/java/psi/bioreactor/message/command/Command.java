package psi.bioreactor.message.command;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.packet.PacketBuilder;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParNull;
import psi.bioreactor.core.communication.packet.ParSequence;

/**
 * One device command: a definition plus its parameter values. On the wire it is the value
 * [seq, id, [params]] (params NULL when there are none); an answer repeats the request's seq.
 */
public class Command implements DeviceIncomingMessage, DeviceOutgoingMessage {

  private final CommandDef def;
  private final ParBase params;
  /** Set by the dispatcher when the command is sent. */
  int seq;
  long sentTimeMs;
  private long receivedTimeMs;

  public Command(CommandDef def, Object... params) {
    this(0, def, params);
  }

  /**
   * @param params Java values or ParBase values, converted by PacketBuilder.toSerialized
   */
  public Command(int seq, CommandDef def, Object... params) {
    this.seq = seq;
    this.def = def;
    this.params = params == null || params.length == 0 ? ParNull.NULL : PacketBuilder.toSerialized(params);
  }

  /**
   * Reads a received value; its id must be a loaded definition.
   */
  public static Command parse(ParBase p) throws MessageException {
    ParBase[] items = p.isType(ParBase.TYPE_SEQUENCE) ? p.getArray() : null;
    if (items == null || items.length != 3 || !items[0].isType(ParBase.TYPE_INT) || !items[1].isNumber()
            || !(items[2].isNull() || items[2].isType(ParBase.TYPE_SEQUENCE))) {
      throw new MessageException("Malformed command: " + p);
    }
    CommandDef def = CommandDefs.get(items[1].getShort());
    if (def == null) {
      throw new MessageException("Unknown command id: " + items[1]);
    }
    Command cmd = new Command(items[0].getInt(), def, items[2].isNull() ? null : items[2].getArray());
    cmd.receivedTimeMs = System.currentTimeMillis();
    return cmd;
  }

  public ParBase serialize() {
    return ParSequence.newVA(seq, (int) def.getId(), params);
  }

  public String getName() {
    return def.getName();
  }

  @Override
  public String getStringParam(int idx) {
    return params.getItem(idx).getString();
  }

  @Override
  public int getIntParam(int idx) {
    return params.getItem(idx).getInt();
  }

  @Override
  public long getReceivedTimeMs() {
    return receivedTimeMs;
  }

  @Override
  public long getSentTimeMs() {
    return sentTimeMs;
  }

  @Override
  public String toString() {
    return def.getName() + "#" + seq + " " + params;
  }
}
