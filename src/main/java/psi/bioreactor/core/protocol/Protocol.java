package psi.bioreactor.core.protocol;

import java.util.ArrayList;
import java.util.List;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;

/** Named sequence of protocol stages, saved by a user (proto_table) */
public class Protocol implements PacketSerializable {

  /** DB id (proto_id), 0 if not saved */
  public int id;
  public String name;
  public long createdTimeMs;
  public int userId;
  public final List<ProtocolStage> stages = new ArrayList<>();

  /** Layout: [id, name, createdTimeMs, userId] */
  public ParBase serializeShort() {
    return ParSequence.newVA(id, name, createdTimeMs, userId);
  }

  /** Layout: the short form followed by the sequence of stages */
  @Override
  public ParBase serialize() {
    return ParSequence.newVA(id, name, createdTimeMs, userId, stages);
  }

  @Override
  public void deserialize(ParBase o) {
    id = o.getItem(0).getInt();
    name = o.getItem(1).getString();
    createdTimeMs = o.getItem(2).getLong();
    userId = o.getItem(3).getInt();
    stages.clear();
    for (ParBase item : o.getItem(4).getArray()) {
      ProtocolStage stage = new ProtocolStage();
      stage.deserialize(item);
      stages.add(stage);
    }
  }
}
