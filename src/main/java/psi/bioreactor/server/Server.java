/*
 * Runs the server. main records the single instance and calls start, which reads the config, opens
 * the DB, loads the users, builds the packet tree and starts TCP. Each connection gets a
 * ParBaseProcessor whose decoded packets go through route to one worker thread. handle reads the
 * [[path, op], params] shape, walks the tree from root and answers any failure with #op. Nodes
 * reply through send, which encodes a packet once and writes it to one connection, to all, or to
 * all but one. The static accessors reach the running server through instance.
 */
package psi.bioreactor.server;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.communication.message.ParBaseProcessor;
import psi.bioreactor.core.communication.packet.PacketBuilder;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParNull;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.license.License;
import psi.bioreactor.message.packet.PacketHandler;
import psi.bioreactor.server.authentication.PersonImpl;
import psi.bioreactor.server.calibration.SavedCalibrationsSubSystem;
import psi.bioreactor.server.db.DatabaseSupport;
import psi.bioreactor.server.experiment.ExperimentSubSystemCommon;
import psi.bioreactor.server.protocol.SavedProtocolsSubSystem;
import psi.bioreactor.server.watchdog.WatchDog;
import psi.bioreactor.transport.tcp.TcpSelector;
import psi.bioreactor.transport.tcp.TcpServer;

/**
 * The server program: opens the DB, loads the users and serves TCP clients with the packet tree
 * of the experiments history, the saved calibrations and the saved protocols.
 */
public class Server {

  private static final Logger logger = Logger.getLogger(Server.class.getName());
  private static final WatchDog watchDog = new WatchDog();
  /**
   * Set in main before start runs, so nodes created during startup already find the server through
   * getInstance.
   */
  private static volatile Server instance;

  /**
   * The root has no parent, so its pathArray is empty and its replies carry an empty path.
   */
  private final SubSystem root = new SubSystem("", null);
  private final Map<Integer, PersonImpl> users = new ConcurrentHashMap<>();
  /** Handles the received packets one after another, off the selector thread. */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "packet-handler"));
  private DatabaseSupport db;
  private SavedProtocolsSubSystem protocols;
  /**
   * Stays null until start has built the TCP server; until then send drops packets and
   * getConnProperty returns null.
   */
  private volatile TcpServer tcp;

  private Server() {
  }

  /**
   * Starts the server; the only argument is the config file, by default server.config.
   */
  public static void main(String[] args) throws Exception {
    Server server = new Server();
    instance = server;
    server.start(args.length > 0 ? args[0] : "server.config");
  }

  private void start(String configFile) throws Exception {
    ConfigSession cfg = ConfigSession.createInstance(configFile, true);
    // A port of 0 is taken to mean the config file could not be read.
    if (cfg.getServerTcpPort() == 0) {
      throw new FileNotFoundException("Cannot read config file: " + configFile);
    }
    db = DatabaseSupport.createInstance(cfg.getProperty("db.type", "H2"), cfg.getProperty("db.host", "localhost"),
        cfg.getProperty("db.name", "brdb"), cfg.getProperty("db.user", ""), cfg.getProperty("db.pwd", ""));
    // The DB must be open before loadUsers asks it for a connection.
    db.retryOpen();
    db.startWriter();
    loadUsers(cfg);

    // Only login is acted on at the root; any other op is ignored and gets no answer.
    root.setMasterHandler((connId, op, o, isError) -> {
      if (op.equals("login")) {
        login(connId, o);
      }
    });
    // Children are made on first use: for path [experiments, 12] the first lookup misses, node 12
    // is created and loaded from the DB, and later lookups find it in the map. A name that is not
    // a number throws, and handle answers it with #op.
    SubSystem experiments = new SubSystem("experiments", root) {
      @Override
      protected PacketHandler getChild(String name) throws Exception {
        PacketHandler child = super.getChild(name);
        if (child == null) {
          // The constructor adds the node to this parent's children before it is loaded.
          ExperimentSubSystemCommon exp = new ExperimentSubSystemCommon(Integer.parseInt(name), this);
          try {
            loadExperiment(exp);
          } catch (Exception e) {
            // Takes the half-built node out again, so an id that fails to load leaves nothing in
            // the tree.
            removeChild(exp);
            throw e;
          }
          child = exp;
        }
        return child;
      }
    };
    experiments.setMasterHandler((connId, op, o, isError) -> {
      if (op.equals("list")) {
        listExperiments(experiments, connId);
      }
    });
    new SavedCalibrationsSubSystem("calibrations", root);
    protocols = new SavedProtocolsSubSystem("protocols", root);

    // tcp is assigned before server.startup, so packets handled right after startup can already be
    // answered.
    TcpSelector selector = new TcpSelector();
    selector.startup();
    TcpServer server = new TcpServer(cfg.getServerTcpPort(), selector);
    // Each connection gets its own processor, which passes its decoded packets to route with that
    // connection's id.
    server.setMessageProcessorFactory(connId -> new ParBaseProcessor(p -> route(connId, p)));
    server.addListener(ev -> logger.info("Client " + ev.getName() + ": " + ev.getConnId()));
    tcp = server;
    server.startup();
  }

  private void loadUsers(ConfigSession cfg) throws SQLException, NoSuchAlgorithmException {
    try (Connection conn = db.createConnection()) {
      try (ResultSet set = db.loadUsers(conn)) {
        while (set.next()) {
          PersonImpl person = new PersonImpl();
          person.loadFromDb(set);
          users.put(person.getId(), person);
        }
      }
      // With an empty user table an administrator is made from admin.login and admin.pwd. Its
      // password is stored as SHA-256 hex, the same form login compares against, and it is mapped
      // under the id it has after addUser.
      if (users.isEmpty()) {
        PersonImpl admin = new PersonImpl();
        admin.setLogin(cfg.getProperty("admin.login", "admin"));
        admin.setName(admin.getLogin());
        admin.setEncryptedPwd(sha256(cfg.getProperty("admin.pwd", "")));
        db.addUser(conn, admin);
        users.put(admin.getId(), admin);
        logger.info("Administrator added: " + admin.getLogin());
      }
    }
  }

  private void loadExperiment(ExperimentSubSystemCommon exp) throws SQLException {
    try (Connection conn = db.createConnection(); ResultSet set = db.loadExperiment(conn, exp.getId())) {
      // No row gives NoSuchElementException, which getChild rethrows after removing the node.
      if (!set.next()) {
        throw new NoSuchElementException("No such experiment: " + exp.getId());
      }
      exp.loadExperiment(conn, set);
      exp.readAccessoriesFromDb(conn);
    }
  }

  private void listExperiments(SubSystem experiments, Object connId) {
    List<ParBase> list = new ArrayList<>();
    try (Connection conn = db.createConnection(); ResultSet set = db.loadExperiments(conn, null)) {
      while (set.next()) {
        // Each item is loaded as an opened experiment is, on a node outside the tree.
        ExperimentSubSystemCommon exp = new ExperimentSubSystemCommon(set.getInt("exp_id"), null);
        exp.loadExperiment(conn, set);
        exp.readAccessoriesFromDb(conn);
        list.add(exp.experiment.serializeFull());
      }
    } catch (SQLException e) {
      db.handleSQLException(e);
      experiments.sendPacket(connId, "#list", e.getMessage());
      return;
    }
    experiments.sendPacket(connId, "list", list);
  }

  /**
   * [login, pwd] or [login, pwd, clientTimeMs]: answers login [id, fullName] or #login.
   */
  private void login(Object connId, ParBase o) throws Exception {
    String login = o.getItem(0).getString();
    String pwd = sha256(o.getItem(1).getString());
    // Null when the client sent only login and password.
    ParBase clientTime = o.getItem(2);
    // Linear scan over all users; the first with that login is used.
    PersonImpl person = users.values().stream().filter(p -> p.getLogin().equals(login)).findFirst().orElse(null);
    // Unknown login and wrong password get the same answer.
    if (person == null || !pwd.equals(person.getEncryptedPwd())) {
      root.sendPacket(connId, "#login", "Wrong login or password");
      return;
    }
    tcp.setProperty(connId, "person", person);
    if (clientTime != null) {
      // Offset is server time minus client time: server 1000500 ms and client 1000000 ms give 500.
      tcp.setProperty(connId, "time-offset", System.currentTimeMillis() - clientTime.getLong());
    }
    logger.info("Logged in: " + login + " on " + connId);
    root.sendPacket(connId, "login", person.getId(), person.getFullName());
  }

  private static String sha256(String s) throws NoSuchAlgorithmException {
    // HexFormat.of() writes lowercase hex, 64 characters for the 32-byte digest.
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    return HexFormat.of().formatHex(hash);
  }

  private void route(Object connId, ParBase packet) {
    // Moves the work off the connection's thread; the single worker handles packets in the order
    // they arrive, one at a time.
    worker.execute(() -> handle(connId, packet));
  }

  /**
   * Hands [[path, op], params] to the packet tree. Whatever fails, also a packet of the wrong
   * shape, is answered with #op and the reason.
   */
  private void handle(Object connId, ParBase packet) {
    // Preset so the error reply can still be built when the header cannot be read; path changes
    // only once every name has been read.
    String[] path = {};
    String op = "";
    try {
      ParBase header = packet.getItem(0);
      ParBase[] items = header.getItem(0).getArray();
      String[] names = new String[items.length];
      for (int i = 0; i < names.length; i++) {
        names[i] = items[i].getString();
      }
      path = names;
      op = header.getItem(1).getString();
      ParBase params = packet.getItem(1);
      // A packet without params reaches the handlers as ParNull.NULL, never null.
      root.handlePacket(connId, path, op, params == null ? ParNull.NULL : params);
    } catch (Exception e) {
      // Exceptions without a message are reported by their toString.
      String reason = e.getMessage() != null ? e.getMessage() : e.toString();
      logger.warning("Packet " + String.join("/", path) + " " + op + " from " + connId + " failed: " + e);
      // If the header failed to parse, the reply has an empty path and op "#".
      send(connId, false, path, "#" + op, new Object[] {reason});
    }
  }

  /**
   * Sends [[path, op], args] to one connection, or with toAll to every one but connId (all when
   * connId is null). Nothing is sent before the TCP server exists, or to a null connection.
   */
  void send(Object connId, boolean toAll, String[] path, String op, Object[] args) {
    // Read once so the null check and the sends use the same server.
    TcpServer server = tcp;
    if (server == null || (!toAll && connId == null)) {
      return;
    }
    // Encoded once and shared by all the connections it goes to.
    ByteBuffer data = ParBaseProcessor.toBuffer(PacketBuilder.createA(path, op, args));
    try {
      if (!toAll) {
        server.sendData(connId, data);
      } else if (connId == null) {
        server.sendDataToAll(data);
      } else {
        server.sendDataToAllBut(connId, data);
      }
    } catch (IOException e) {
      logger.warning("Cannot send " + op + " to " + connId + ": " + e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see the interruption.
      Thread.currentThread().interrupt();
    }
  }

  public static Server getInstance() {
    return instance;
  }

  public DatabaseSupport getDb() {
    return db;
  }

  public SavedProtocolsSubSystem savedProtocols() {
    return protocols;
  }

  /** The root of the packet tree. */
  public SubSystem getRoot() {
    return root;
  }

  /** A property of a client connection, null if it has none. */
  public Object getConnProperty(Object connId, String key) {
    TcpServer server = tcp;
    return connId == null || server == null ? null : server.getProperty(connId, key);
  }

  public static WatchDog getWatchDog() {
    return watchDog;
  }

  public static void logEvent(Logger log, Level level, String source, String msg) {
    log.log(level, source + ": " + msg);
  }

  /** The person logged in on the connection, null if none. */
  public static PersonBase getPerson(Object connId) {
    Server server = instance;
    // The "person" property is set by login; before login there is none and null is returned.
    return server == null ? null : (PersonBase) server.getConnProperty(connId, "person");
  }

  public static PersonBase getPersonById(int id) {
    Server server = instance;
    return server == null ? null : server.users.get(id);
  }

  public static String getPersonName(Object connId) {
    PersonBase person = getPerson(connId);
    // Connections with nobody logged in are named unknown.
    return person == null ? "unknown" : person.getFullName();
  }

  public static boolean hasFeature(Feature feature) {
    return License.isLicensed(feature);
  }
}
