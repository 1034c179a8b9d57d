package psi.bioreactor.message.packet;

import psi.bioreactor.core.communication.packet.ParBase;

/**
 * Gets the operations addressed to one node of the packet tree.
 */
public interface MasterPacketOperationHandler {

  /**
   * @param op the operation, without the leading '#' of an error packet
   * @param params the packet's parameters, ParNull.NULL when it has none
   * @param isError true when the operation arrived with a leading '#'
   */
  void handlePacket(Object connId, String op, ParBase params, boolean isError) throws Exception;
}
