package psi.bioreactor.core.communication.message;

import java.nio.ByteBuffer;

/**
 * Receives the bytes of one connection as they arrive.
 */
public interface DataProcessor {

  /**
   * Consumes all remaining bytes of data; a value split across calls is resumed on the next call.
   */
  void processData(ByteBuffer data) throws MessageException;
}
