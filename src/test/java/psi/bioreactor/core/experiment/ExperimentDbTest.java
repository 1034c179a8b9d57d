package psi.bioreactor.core.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.server.db.H2;
import psi.bioreactor.server.db.H2TestServer;

class ExperimentDbTest {

  @Test
  void storedExperimentLoadsBackWithItsDevices() throws Exception {
    H2TestServer.start();
    H2 db = new H2("localhost", "domainb_exp");
    db.open();
    Experiment exp = new Experiment();
    exp.editableInfo.name = "Run 1";
    exp.groupInfo.name = "G";
    DeviceInfo dev = new DeviceInfo(5);
    dev.setProperty("name", "PBR 1");
    dev.setProperty("type", "pbr");
    dev.setProperty("serial", "X1");
    exp.devicesInfo.put(5, dev);

    try (Connection conn = db.createConnection()) {
      int id = db.addExperiment(conn, exp, null);
      Experiment got = new Experiment(id);
      try (ResultSet set = db.loadExperiment(conn, id)) {
        assertTrue(set.next());
        got.loadFromDb(set);
      }
      try (ResultSet set = db.loadExpDevices(conn, id)) {
        got.loadDevicesFromDb(set);
      }
      assertEquals(id, got.getId());
      assertEquals("Run 1", got.getName());
      assertEquals("G", got.groupInfo.name);
      // NULL means nobody, not person #0
      assertNull(got.getStartedById());
      assertNull(got.getStoppedById());
      assertEquals(1, got.devicesInfo.size());
      DeviceInfo d = got.devicesInfo.get(5);
      assertEquals("PBR 1", d.name);
      assertEquals("pbr", d.getType());
      assertEquals("X1", d.getProperties().asString("serial"));
      assertEquals(1, d.getProperties().size());
    }
    finally {
      db.close();
    }
  }
}
