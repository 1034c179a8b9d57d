package psi.bioreactor.server;

import psi.bioreactor.message.packet.PacketHandler;

/**
 * A node of the server's packet tree that sends packets from its own path to the clients.
 */
public class SubSystem extends PacketHandler {

  public SubSystem(String component, PacketHandler parent) {
    super(component, parent);
  }

  public Server getServer() {
    return Server.getInstance();
  }

  public String path() {
    return String.join("/", pathArray());
  }

  /**
   * Sends [[path, op], args] to one client: no args sends the header only, one arg is sent bare
   * and several as a sequence.
   */
  public void sendPacket(Object connId, String op, Object... args) {
    getServer().send(connId, false, pathArray(), op, args);
  }

  public void sendPacketToAll(String op, Object arg) {
    getServer().send(null, true, pathArray(), op, new Object[] {arg});
  }

  public void sendPacketToAllBut(Object connId, String op, Object arg) {
    getServer().send(connId, true, pathArray(), op, new Object[] {arg});
  }
}
