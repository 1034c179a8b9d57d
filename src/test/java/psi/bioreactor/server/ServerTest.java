/*
 * Starts the whole server once per class against an H2 test database with a generated config. It
 * seeds one experiment with an OD accessory and 100 data points, a protocol and three
 * calibrations, then logs in a fresh Client before each test. Tests send packets of path, op and
 * arguments and read the answers from the client's queue by op: an op starting with "#" marks an
 * error, and streamed answers are framed by -start and -done ops. The tests cover login,
 * experiments and events, graph thinning, export, protocols, calibrations, bad input and
 * notifications.
 */
package psi.bioreactor.server;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import psi.bioreactor.core.communication.message.ParBaseProcessor;
import psi.bioreactor.core.communication.packet.PacketBuilder;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.experiment.ExpAccessory;
import psi.bioreactor.core.experiment.Experiment;
import psi.bioreactor.core.experiment.ExperimentEvent;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;
import psi.bioreactor.server.db.DatabaseSupport;
import psi.bioreactor.server.db.H2TestServer;
import psi.bioreactor.server.watchdog.WatchDog;

/** A real server on H2, driven by a TCP client that speaks the packet format. */
class ServerTest {

  /**
   * Filled once in start and shared by every test.
   */
  static int port, expId, protoId, calibB;
  static String exp;
  static DatabaseSupport db;
  Client c;

  /** A client socket whose answers are read by a ParBaseProcessor into a queue. */
  static class Client implements AutoCloseable {
    /**
     * The socket connects in the field initializer, so port must already have been set by start.
     */
    final Socket s = new Socket("localhost", port);
    final BlockingQueue<ParBase> in = new LinkedBlockingQueue<>();

    Client() throws Exception {
      ParBaseProcessor proc = new ParBaseProcessor(in::add);
      // The reader thread passes raw bytes to the processor, which adds each complete packet to
      // the queue. The thread ends silently once read returns no bytes or the socket closes.
      Thread t = new Thread(() -> {
        byte[] b = new byte[65536];
        try {
          for (int n; (n = s.getInputStream().read(b)) > 0;) proc.processData(ByteBuffer.wrap(b, 0, n));
        } catch (Exception e) {
        }
      });
      // A daemon thread blocked in read does not keep the JVM alive.
      t.setDaemon(true);
      t.start();
    }

    void write(ParBase value) throws Exception {
      ByteBuffer bb = ParBaseProcessor.toBuffer(value);
      // Writes the encoded bytes from index 0 up to the buffer's limit.
      s.getOutputStream().write(bb.array(), 0, bb.limit());
    }

    void send(String path, String op, Object... args) throws Exception {
      // An empty path becomes an empty array rather than [""], for root ops such as login.
      write(PacketBuilder.createA(path.isEmpty() ? new String[0] : path.split("/"), op, args));
    }

    ParBase next() throws Exception {
      // Waits up to ten seconds before failing with "no answer".
      ParBase p = in.poll(10, TimeUnit.SECONDS);
      assertNotNull(p, "no answer");
      return p;
    }

    /** The params of the next packet, which must have this op. */
    ParBase expect(String op) throws Exception {
      ParBase p = next();
      assertEquals(op, op(p), p::toString);
      return p.getItem(1);
    }

    @Override
    public void close() throws Exception {
      s.close();
    }
  }

  /**
   * Item 0 of a packet is the header, whose item 1 is the op; item 1 of the packet holds the
   * arguments that expect returns.
   */
  static String op(ParBase p) {
    return p.getItem(0).getItem(1).getString();
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    H2TestServer.start();
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    Path cfg = dir.resolve("server.config");
    // Sets the database, the port found above, the admin credentials that login uses, and the
    // backup folder.
    Files.writeString(cfg, "db.type=H2\ndb.host=localhost\ndb.name=servertest\nclients.tcp.port=" + port
        + "\nadmin.login=admin\nadmin.pwd=secret\ndb.backupFolder=" + dir + "\n");
    // the config is one per JVM: drop one that an earlier test class may have made
    Field single = ConfigSession.class.getDeclaredField("configSession");
    single.setAccessible(true);
    single.set(null, null);
    // getInstance is called right after, so main must have built the server instance before it
    // returns.
    Server.main(new String[] {cfg.toString()});
    db = Server.getInstance().getDb();
    Experiment e = new Experiment();
    e.editableInfo.name = "Run A";
    try (Connection conn = db.createConnection()) {
      expId = db.addExperiment(conn, e, null);
      db.addAccessory(conn, new ExpAccessory("od", "OD", "AU", "0.00", Color.RED, 1, 0, EAccessoryType.SENSOR),
          expId, 1);
    }
    exp = "experiments/" + expId;
    for (int t = 0; t < 100; t++) {
      // Stores values 0..99 at times 0..990 in steps of 10; the writes are asynchronous, hence the
      // wait loop below.
      db.addDataAsync(expId, "od", t * 10, t, "i" + t);
    }
    Protocol proto = new Protocol();
    proto.name = "P1";
    protoId = db.addProtocol(proto);
    db.addProtocolHistory(expId, protoId, 60);
    // The first calibration gets an old creation time so the date filter later excludes it, while
    // calibB and the "ph" one are current.
    calib("od", 1_000_000_000_000L);
    calibB = calib("od", System.currentTimeMillis());
    calib("ph", System.currentTimeMillis());
    // Re-counts the stored od rows until all 100 are present, sleeping 100 ms after each pass.
    for (int n = 0; n < 100; Thread.sleep(100)) {
      n = 0;
      try (Connection conn = db.createConnection(); ResultSet set = db.loadSimpleData(conn, expId, "od", 0, -1, false)) {
        while (set.next()) n++;
      }
    }
  }

  static int calib(String acc, long created) throws Exception {
    ServerAccessoryCalibration cal = new ServerAccessoryCalibration();
    // The arguments follow the order deserialize reads; the last array is the one the load test
    // finds as item 12 with four entries.
    cal.deserialize(ParSequence.newVA(0, "std", acc, acc + "-cal", "sn", 1, 1, "", created, "LINEAR", "",
        new double[] {0, 1}, new double[] {0, 0, 1, 1}));
    return db.addCalibration(cal);
  }

  @BeforeEach
  void login() throws Exception {
    c = new Client();
    // The answer carries a positive user id and the login name.
    c.send("", "login", "admin", "secret");
    ParBase me = c.expect("login");
    assertTrue(me.getItem(0).getInt() > 0);
    assertEquals("admin", me.getItem(1).getString());
  }

  @AfterEach
  void close() throws Exception {
    c.close();
  }

  @Test
  void loginRefusesWrongPasswordOrUser() throws Exception {
    // Both a wrong password and an unknown user must get the "#login" error op.
    c.send("", "login", "admin", "wrong", System.currentTimeMillis());
    c.expect("#login");
    c.send("", "login", "nobody", "secret");
    c.expect("#login");
  }

  @Test
  void listsOpensRenamesAndEditsEvents() throws Exception {
    c.send(exp, "set-editable", ParSequence.newVA("Run B", 0, "notes", null, null, null, null));
    // the licence stand-in refuses EXP_EVENTS, so no "renamed" add-event comes before it
    assertEquals("Run B", c.expect("editable").getItem(0).getString());
    c.send("experiments", "list");
    // The seeded experiment is picked out of the list by id, since other experiments may exist.
    ParBase item = Arrays.stream(c.expect("list").getArray()).filter(x -> x.get("id").getInt() == expId)
        .findFirst().orElseThrow();
    assertEquals("Run B", item.get("name").getString());
    assertEquals("od", item.get("accessories").getItem(0).getItem(0).getString());

    // The add-event answer carries the new event id as item 0, which the modify and delete calls
    // reuse.
    c.send(exp, "add-event", ParSequence.newVA(0, 50, 0, null, "INFO", "fed", true));
    int id = c.expect("add-event").getItem(0).getInt();
    c.send(exp, "modify-event", ParSequence.newVA(id, 50, 0, null, "INFO", "fed 5 ml", true));
    assertEquals("fed 5 ml", c.expect("modify-event").getItem(5).getString());
    // get-events streams each stored event as an add-event packet between events-start and
    // events-done; after the delete the stream is empty.
    c.send(exp, "get-events", 0, -1);
    c.expect("events-start");
    ParBase ev = c.expect("add-event");
    assertEquals(id, ev.getItem(0).getInt());
    assertEquals("fed 5 ml", ev.getItem(5).getString());
    c.expect("events-done");
    c.send(exp, "delete-event", id);
    assertEquals(id, c.expect("delete-event").getInt());
    c.send(exp, "get-events", 0, -1);
    c.expect("events-start");
    c.expect("events-done");
  }

  @Test
  void graphSendsFewerPointsKeepingFirstAndLast() throws Exception {
    // Asks for the od range with 10 as the point target; the answer may hold more than 10 points
    // but must hold fewer than the 100 stored, and must keep times 0 and 990.
    c.send(exp, "get-graph", Map.of("od", new int[] {0, 99}), 10);
    c.expect("graph-start");
    List<Integer> times = new ArrayList<>();
    // add-range packets are collected until graph-refresh; each one's times sit in item 1 of its
    // data.
    for (ParBase p; !op(p = c.next()).equals("graph-refresh");) {
      assertEquals("add-range", op(p));
      for (ParBase t : p.getItem(1).getItem(1).getArray()) times.add(t.getInt());
    }
    c.expect("graph-done");
    assertTrue(times.size() > 10 && times.size() < 100, times::toString);
    assertEquals(0, times.get(0));
    assertEquals(990, times.get(times.size() - 1));
  }

  /** Also an experiment with no accessories and a system event (user 0) ends with export-done. */
  @Test
  void exportsMultiColumnAndSimple() throws Exception {
    Experiment e = new Experiment();
    e.editableInfo.name = "Bare";
    int bare;
    try (Connection conn = db.createConnection()) {
      bare = db.addExperiment(conn, e, null);
    }
    db.addEvent(bare, new ExperimentEvent(WatchDogEventType.INFO, "started"));
    // stopping an export before any has started answers nothing
    c.send("experiments/" + bare, "#get-export", "none");
    for (int id : new int[] {expId, bare}) {
      for (String fmt : new String[] {"CSV_MULTI_COLUMN", "CSV"}) {
        // Each answer is framed by export-start, export-experiment and export-events-start, then
        // any mix of events and ranges until export-done, which echoes the format.
        c.send("experiments/" + id, "get-export", fmt, fmt, 0, 99, null);
        assertEquals(fmt, c.expect("export-start").getString());
        assertEquals(id, c.expect("export-experiment").getItem(1).get("id").getInt());
        c.expect("export-events-start");
        int rows = 0;
        ParBase p;
        while (!op(p = c.next()).equals("export-done")) {
          if (op(p).equals("export-event")) {
            // The system event was stored without a user, so its user column reads "Unknown #0".
            assertEquals("Unknown #0", p.getItem(1).getItem(1).getItem(3).getString());
          } else if (op(p).equals("export-range")) {
            ParBase data = p.getItem(1).getItem(1);
            // CSV carries its rows in item 1 of the range data, while the multi-column form is
            // itself the row array. The seeded experiment must yield all 100 points and the bare
            // one none.
            rows += (fmt.equals("CSV") ? data.getItem(1) : data).getArray().length;
          }
        }
        assertEquals(fmt, p.getItem(1).getString());
        assertEquals(id == expId ? 100 : 0, rows, fmt);
      }
    }
  }

  @Test
  void listsAndLoadsProtocols() throws Exception {
    c.send(exp, "list-protocols");
    c.expect("list-protocols-start");
    assertEquals("P1", c.expect("list-protocols").getItem(0).getItem(1).getString());
    c.expect("list-protocols-done");
    c.send(exp, "load-protocol", protoId);
    ParBase p = c.expect("load-protocol");
    assertEquals(protoId, p.getItem(0).getInt());
    assertEquals("P1", p.getItem(1).getString());
  }

  @Test
  void listsFiltersLoadsAndRemovesCalibrations() throws Exception {
    c.send("calibrations", "list");
    assertEquals(3, c.expect("list").getArray().length);
    long dayAgo = System.currentTimeMillis() - 86_400_000L;
    // The filter keeps od keys matching "o%" created after dayAgo, so only calibB passes: "ph"
    // fails the key pattern and the first od calibration fails the time bound.
    c.send("calibrations", "list", List.of(Map.of("acc_key", "o%"), Map.of(), dayAgo, 0L));
    ParBase list = c.expect("list");
    assertEquals(1, list.getArray().length);
    assertEquals(calibB, list.getItem(0).getItem(0).getInt());
    c.send("calibrations", "load", calibB);
    // Item 12 is the four-value array passed to calib.
    assertEquals(4, c.expect("load").getItem(12).getArray().length);
    c.send("calibrations", "remove", calibB);
    assertEquals(calibB, c.expect("remove").getInt());
    c.send("calibrations", "list");
    // Two remain after removing calibB from the three seeded.
    assertEquals(2, c.expect("list").getArray().length);
  }

  @Test
  void answersBadPacketsWithErrorOpsAndStaysConnected() throws Exception {
    // An unknown experiment id is answered with "#get-events", whose message names the id.
    c.send("experiments/99999", "get-events", 0, -1);
    assertTrue(c.expect("#get-events").getString().contains("99999"));
    // A bare integer in place of a packet is answered with the op "#".
    c.write(PacketBuilder.toSerialized(5));
    assertEquals("#", op(c.next()));
    // A string where delete-event expects an id is refused; the following list shows the
    // connection still works.
    c.send(exp, "delete-event", "x");
    c.expect("#delete-event");
    c.send("experiments", "list");
    c.expect("list");
  }

  @Test
  void notifiesUsersAndReportsMissedWatchDogTimeouts() throws Exception {
    // The backup notifies the logged-in client with "db" as the first item.
    db.userBackup(Server.getWatchDog());
    assertEquals("db", c.expect("notify").getItem(0).getString());

    List<LogRecord> logged = new CopyOnWriteArrayList<>();
    Logger.getLogger(WatchDog.class.getName()).addHandler(new Handler() {
      @Override
      public void publish(LogRecord r) {
        logged.add(r);
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    // probe is registered with 50 and left for a second without being reset, yet exactly one
    // WatchDog log record for it is expected.
    Server.getWatchDog().register("probe", 50);
    Thread.sleep(1000);
    Server.getWatchDog().unregister("probe");
    assertEquals(1, logged.stream().filter(r -> r.getMessage().startsWith("watchdog: probe")).count());
  }
}
