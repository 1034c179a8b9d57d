package psi.bioreactor.core.communication.message;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import psi.bioreactor.core.communication.packet.ParBase;

/**
 * Reads a stream of ParBase values that follow each other with no other framing, and hands
 * each complete value to its handler. A value split across calls is resumed on the next call;
 * the bytes that a value leaves unread until more arrive (a number, a count) are kept for it.
 */
public class ParBaseProcessor implements DataProcessor {

  private final Consumer<ParBase> handler;
  private ParBase current;
  /** Bytes of the last call that the current value left unread. */
  private ByteBuffer pending;

  public ParBaseProcessor(Consumer<ParBase> handler) {
    this.handler = handler;
  }

  /**
   * The wire form of one value, ready to send.
   */
  public static ByteBuffer toBuffer(ParBase value) {
    ByteBuffer bb = ByteBuffer.allocate(value.length());
    value.serialize(bb);
    bb.flip();
    return bb;
  }

  @Override
  public synchronized void processData(ByteBuffer data) throws MessageException {
    if (pending != null) {
      data = ByteBuffer.allocate(pending.remaining() + data.remaining()).put(pending).put(data).flip();
      pending = null;
    }
    while (data.hasRemaining()) {
      if (current == null) {
        current = ParBase.deserializeObj(data);
      } else {
        current.deserialize(data);
      }
      if (!current.isDeserialized()) {
        if (data.hasRemaining()) {
          pending = ByteBuffer.allocate(data.remaining()).put(data).flip();
        }
        return;
      }
      ParBase done = current;
      current = null;
      handler.accept(done);
    }
  }
}
