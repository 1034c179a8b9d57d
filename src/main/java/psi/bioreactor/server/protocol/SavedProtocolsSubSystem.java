package psi.bioreactor.server.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.message.packet.PacketHandler;
import psi.bioreactor.server.SubSystem;
import psi.bioreactor.server.db.DatabaseSupport;

/**
 * The protocols saved in the DB (proto_table).
 */
public class SavedProtocolsSubSystem extends SubSystem {

  public SavedProtocolsSubSystem(String component, PacketHandler parentHandler) {
    super(component, parentHandler);
  }

  /**
   * Loads the protocols that match the condition; with withBinary each one's stages are unzipped
   * from its stored protocol, else only the id, name, creation time and user are read.
   *
   * @param joinExp null, or the kind of join with exp_proto_table (INNER, OUTER, LEFT, RIGHT)
   */
  public List<Protocol> loadProtocols(String sqlCondition, String joinExp, boolean withBinary) throws SQLException {
    DatabaseSupport db = getServer().getDb();
    List<Protocol> list = new ArrayList<>();
    try (Connection conn = db.createConnection();
         ResultSet set = db.loadProtocols(conn, sqlCondition, joinExp, withBinary)) {
      while (set.next()) {
        Protocol proto = new Protocol();
        if (withBinary) {
          try (InputStream is = set.getBinaryStream("protocol")) {
            proto.deserialize(ParBase.loadZipFromStream(is));
          } catch (IOException | MessageException | RuntimeException e) {
            throw new SQLException("Cannot unzip protocol #" + set.getInt("proto_id") + ": " + e, e);
          }
        }
        proto.id = set.getInt("proto_id");
        proto.name = set.getString("name");
        Timestamp created = set.getTimestamp("create_time");
        proto.createdTimeMs = created == null ? 0 : created.getTime();
        proto.userId = set.getInt("user_id");
        list.add(proto);
      }
    } catch (SQLException e) {
      db.handleSQLException(e);
      throw e;
    }
    return list;
  }
}
