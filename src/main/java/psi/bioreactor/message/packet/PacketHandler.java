package psi.bioreactor.message.packet;

import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import psi.bioreactor.core.communication.packet.ParBase;

/**
 * A node of the packet tree: a component name, a parent, children by name and the master
 * handler that gets the operations addressed to the node. A node adds itself to its parent.
 */
public class PacketHandler {

  private final String component;
  private final PacketHandler parent;
  private final Map<String, PacketHandler> children = new ConcurrentHashMap<>();
  private volatile MasterPacketOperationHandler masterHandler;

  public PacketHandler(String component, PacketHandler parent) {
    this.component = component;
    this.parent = parent;
    if (parent != null) {
      parent.children.put(component, this);
    }
  }

  public void setMasterHandler(MasterPacketOperationHandler handler) {
    masterHandler = handler;
  }

  /**
   * The component names from the root's child down to this node (the root itself has none).
   */
  public String[] pathArray() {
    LinkedList<String> path = new LinkedList<>();
    for (PacketHandler h = this; h.parent != null; h = h.parent) {
      path.addFirst(h.component);
    }
    return path.toArray(new String[0]);
  }

  /**
   * The child of that name, or null. A node may override this to create a child on first use.
   */
  protected PacketHandler getChild(String name) throws Exception {
    return children.get(name);
  }

  protected void removeChild(PacketHandler child) {
    children.remove(child.component, child);
  }

  /**
   * Walks the path down from this node and hands the operation to the last node's master handler.
   * An operation that starts with '#' arrives there without it and with isError true.
   */
  public void handlePacket(Object connId, String[] path, String op, ParBase params) throws Exception {
    PacketHandler node = this;
    for (String name : path) {
      node = node.getChild(name);
      if (node == null) {
        throw new NoSuchElementException("No such path: " + String.join("/", path));
      }
    }
    MasterPacketOperationHandler handler = node.masterHandler;
    if (handler == null) {
      throw new UnsupportedOperationException("No handler on: " + String.join("/", path));
    }
    boolean isError = op.startsWith("#");
    handler.handlePacket(connId, isError ? op.substring(1) : op, params, isError);
  }
}
