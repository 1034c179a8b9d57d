/*
 * Server-side base for one experiment: it routes operation packets by name to handlers that edit
 * the experiment's info, add, modify or delete its events in the database and broadcast the
 * result, load saved protocols, stream events and graph data, and start or cancel exports. Event
 * and graph streaming run on one static pool of four daemon threads, and exports run on a second
 * such pool. Both pools are shared by every instance, created lazily under the class lock and
 * discarded by shutdownPools. Streamed replies are framed by a start packet and a done packet sent
 * around the data packets.
 */
package psi.bioreactor.server.experiment;

import java.awt.Color;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.experiment.ExpAccessory;
import psi.bioreactor.core.experiment.ExpExporterConfig;
import psi.bioreactor.core.experiment.Experiment;
import psi.bioreactor.core.experiment.ExperimentEvent;
import psi.bioreactor.core.experiment.RecordedMultiData;
import psi.bioreactor.core.experiment.RecordedSimpleData;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ExportFileFormat;
import psi.bioreactor.core.scripting.experiment.IExperiment;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.db.SqlBuilder;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.message.packet.PacketHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.SubSystem;
import psi.bioreactor.server.db.DatabaseSupport;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

/**
 * Common methods for experiment subsystems
 * 
 */
public class ExperimentSubSystemCommon extends SubSystem implements IExperiment {

    private static final Logger logger = Logger.getLogger(ExperimentSubSystemCommon.class.getName());

    /**
     * Capacity given to the RecordedSimpleData buffer that startGraphSender fills and sends as
     * add-range packets.
     */
    private static final int RECORDS_PER_PACKET = 200;

    /**
     * Static and shared across all instances; stays null until first needed, and shutdownPools
     * sets it back to null so the next request builds a fresh pool.
     */
    private static ExecutorService exportThreadPool;
    private static ExecutorService senderThreadPool;

    public final Experiment experiment;
    protected DatabaseSupport db;

    /**
     * Created on the first get-export packet; until then a cancel-export packet does nothing.
     */
    private ExperimentExporter exporter;

    //---------------- CONSTRUCTORS ----------------

    public ExperimentSubSystemCommon(int id, PacketHandler parentHandler)
    {
        // The numeric experiment id, as a string, becomes this subsystem's component name.
        super(Integer.toString(id), parentHandler);
        experiment = new Experiment(id);
        db = Server.getInstance().getDb();

        // Forwards every operation to the overridable handlePacket, so subclasses that override it
        // receive these packets; the protected constructor below installs no such handler.
        MasterPacketOperationHandler masterHandler = new MasterPacketOperationHandler() {

            @Override
            public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
                ExperimentSubSystemCommon.this.handlePacket(connId, op, o, isError);
            }
        };
        setMasterHandler(masterHandler);
    }

    /**
     * Builds an experiment with no id and registers no master handler, so packets are routed here
     * only if a subclass sets one.
     */
    protected ExperimentSubSystemCommon(String component, PacketHandler parentHandler)
    {
        super(component, parentHandler);
        experiment = new Experiment();
        db = Server.getInstance().getDb();
    }

    //---------------- INTERFACE IExperiment ----------------

    @Override
    public String getName() {
        return experiment.getName();
    }

    @Override
    public int getDurationSec() {
        return experiment.getDurationSec();
    }

    @Override
    public long getStart() {
        return experiment.getStartMs();
    }

    @Override
    public int getStartedById() {
        return experiment.getStartedById();
    }

    @Override
    public ResultSet queryData(String accKey, int timeFrom, int timeTo) {
        // Returns null in this class.
        return null;
    }

    //---------------- PROTECTED ----------------

    protected void handlePacket(Object connId, String op, ParBase o, boolean isError)
    {
        // Operations not listed here are ignored without any reply; the info log after each edit
        // operation is written even when the handler has sent an error packet.
        switch (op) {
            case "set-editable":
                updateEditable(connId, o);
                logger.info("Experiment info updated on " + path() + " expId:" + getId() +
                        " by " + Server.getPersonName(connId));
                break;

            case "add-event":
                handleAddEvent(connId, o);
                logger.info("Added event on " + path() + " expId:" + getId() +
                        " by " + Server.getPersonName(connId));
                break;

            case "modify-event":
                handleModifyEvent(connId, o);
                logger.info("Modified event on " + path() + " expId:" + getId() +
                        " by " + Server.getPersonName(connId));
                break;

            case "delete-event":
                handleDeleteEvent(connId, o);
                logger.info("Deleted event on " + path() + " expId:" + getId() +
                        " by " + Server.getPersonName(connId));
                break;

            case "get-events": {
                // A get-events payload holds the start and end second as items 0 and 1.
                int fromSec = o.getItem(0).getInt();
                int toSec = o.getItem(1).getInt();
                startEventSender(connId, fromSec, toSec);
                break;
            }

            case "get-graph": {
                // Item 0 maps accessory keys to hole arrays or null, and item 1 is the graph width
                // in pixels used by the compressor.
                ParBase accHolesMapObj = o.getItem(0);
                int pixelsWidth = o.getItem(1).getInt();
                startGraphSender(connId, accHolesMapObj, pixelsWidth);
                break;
            }

            case "get-export":
                handleExportPacket(connId, o, isError);
                break;

            case "cancel-export":
                handleCancelExportPacket(connId, o, isError);
                break;

            case "list-protocols":
                handleListProtocolsPacket(connId, o);
                break;

            case "load-protocol":
                handleLoadProtocolPacket(connId, o);
                break;
        }
    }

    protected void handleLoadProtocolPacket(Object connId, ParBase o)
    {
        // The payload is the protocol id, matched against proto_table.proto_id; only the first
        // loaded protocol is used.
        int protoId = o.getInt();
        Protocol proto = null;
        boolean error = false;

        try {
            SqlBuilder bld = getServer().getDb().createSqlBuilder();
            String sql = bld.eq(bld.col("proto_table", "proto_id"), protoId).toString();
            List<Protocol> list = getServer().savedProtocols().loadProtocols(sql, null, true);
            proto = list.isEmpty() ? null : list.get(0);
        }
        catch (SQLException ex) {
            logger.severe("Error loading protocol #" + protoId + ": " + ex);
            error = true;
        }

        // An SQL failure and an unknown id both give the client the same "#load-protocol" reply
        // carrying "load error".
        if (error || proto == null) {
            sendPacket(connId, "#load-protocol", "load error");
        }
        else {
            sendPacket(connId, "load-protocol", proto);
        }
    }

    protected void handleListProtocolsPacket(Object connId, ParBase o)
    {
        // The client always gets list-protocols-start first and list-protocols-done last, the done
        // packet coming from the finally block even after an SQL error.
        sendPacket(connId, "list-protocols-start");

        SqlBuilder bld = getServer().getDb().createSqlBuilder();
        String sql = bld.eq(bld.col("exp_proto_table", "exp_id"), getId()).toString();
        try {
            List<Protocol> list = getServer().savedProtocols().loadProtocols(sql, "INNER", false);
            final int size = list.size();
            final int bundleSize = 100;
            // The buffer holds at most 100 entries, so protocols go out in batches: 250 protocols
            // give packets of 100, 100 and 50; with none the array is empty, the loop never runs
            // and no list-protocols packet is sent.
            ParBase[] arr = new ParBase[Math.min(bundleSize, size)];
            int i = 0;
            for (Protocol proto :  list) {
                arr[i++] = proto.serializeShort();
                if (i >= bundleSize) {
                    sendPacket(connId, "list-protocols", new ParSequence(arr, 0, i));
                    i = 0;
                }
            }
            // Sends the final partial batch; when fewer than 100 protocols exist this is the only
            // batch.
            if (i > 0) {
                sendPacket(connId, "list-protocols", new ParSequence(arr, 0, i));
            }
        }
        catch (SQLException e) {
            logger.severe("Error loading protocols: " + e);
            sendPacket(connId, "#list-protocols", e.getMessage());
        }
        finally {
            sendPacket(connId, "list-protocols-done");
        }
    }

    protected void handleCancelExportPacket(Object connId, ParBase o, boolean isError)
    {
        // The payload names the export file to stop.
        String file = o.getString();
        if (exporter != null)
            exporter.stop(connId, file);
    }

    protected void handleExportPacket(Object connId, ParBase o, boolean isError)
    {
        // The exporter is built once per instance on the shared export pool and reused for later
        // exports.
        if (exporter == null) {
            ExecutorService pool = exportPool();
            exporter = new ExperimentExporter(this, pool);
        }
        // An error-flagged get-export is handled like a cancel for the named file instead of
        // starting an export.
        if (isError) {
            String file = o.getString();
            exporter.stop(connId, file);
        }
        else {
            ExpExporterConfig cfg = new ExpExporterConfig(false);
            cfg.deserialize(o);

            logger.info("Export started: " + cfg.file);

            // CSV_MULTI_COLUMN, XML_MULTI_COLUMN and EXCEL go to the multi-column exporter; every
            // other format goes to the simple exporter.
            switch (cfg.exportFormat) {
                case CSV_MULTI_COLUMN:
                case XML_MULTI_COLUMN:
                case EXCEL:
                    exporter.startMultiExporter(connId, cfg);
                    break;

                default:
                    exporter.startSimpleExporter(connId, cfg);
                    break;
            }
        }
    }

    /**
     * Returns the given pool unchanged when it is non-null; otherwise builds a fixed pool of
     * threadCount daemon threads that all carry threadName, so they never keep the JVM alive on
     * their own. A priority outside MIN_PRIORITY..MAX_PRIORITY is ignored and the thread keeps its
     * default priority.
     */
    private static ExecutorService existingOrNewPool(ExecutorService pool, String threadName, int prio, int threadCount)
    {
        ExecutorService retPool = pool;

        if (pool == null) {
            ThreadFactory factory = new ThreadFactory() {
                @Override
                    public Thread newThread(Runnable run)
                    {
                        Thread t = new Thread(run, threadName);
                        if (prio >= Thread.MIN_PRIORITY && prio <= Thread.MAX_PRIORITY) {
                            t.setPriority(prio);
                        }
                        t.setDaemon(true);
                        return t;
                    }
            };
            retPool = Executors.newFixedThreadPool(threadCount, factory);
        }
        return retPool;
    }

    /**
     * Synchronized on the class so that two first calls at the same time still create a single
     * pool; this one has 4 threads at minimum priority.
     */
    private static synchronized ExecutorService exportPool()
    {
        exportThreadPool = existingOrNewPool(exportThreadPool, "data-export", Thread.MIN_PRIORITY, 4);
        return exportThreadPool;
    }

    /**
     * Same lazy, class-locked creation as exportPool, for the event and graph senders.
     */
    private static synchronized ExecutorService senderPool()
    {
        senderThreadPool = existingOrNewPool(senderThreadPool, "data-sender", Thread.MIN_PRIORITY, 4);
        return senderThreadPool;
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones; the fields are then nulled, so a
     * later export or sender request starts new pools.
     */
    public static synchronized void shutdownPools()
    {
        if (senderThreadPool != null) {
            senderThreadPool.shutdownNow();
            senderThreadPool = null;
        }

        if (exportThreadPool != null) {
            exportThreadPool.shutdownNow();
            exportThreadPool = null;
        }
    }

    protected void updateEditable(Object connId, ParBase o)
    {
        // The old name is captured before deserializing so that a rename can be detected
        // afterwards.
        String name = experiment.getName();

        experiment.editableInfo.deserialize(o);

        if (! name.equals(experiment.getName())) {
            // The rename event goes through the public addEvent, so it is recorded only when the
            // EXP_EVENTS feature is present and the sender maps to a known person.
            addEvent(connId, WatchDogEventType.INFO, "Experiment renamed to \"" + experiment.getName() +
                    "\" by " + Server.getPersonName(connId));
        }

        // The deserialized values stay in experiment whether or not the database update succeeds;
        // on success the raw payload o is broadcast to all clients, on failure only the requester
        // gets "#editable".
        String err = updateToDb();
        if (err != null) {
            sendPacket(connId, "#editable", err);
        }
        else {
            sendPacketToAll("editable", o);
        }
    }

    public void addEvent(Object connId, WatchDogEventType type, String message)
    {
        // Does nothing unless EXP_EVENTS is licensed; add-event packets reach the private overload
        // through handleAddEvent and skip this check.
        if (!Server.hasFeature(Feature.EXP_EVENTS)) {
            return;
        }
        ExperimentEvent event = new ExperimentEvent(type, message);
        addEvent(connId, event);
    }

    /**
     * Needs a known person for connId; with an unknown person or an SQL error the requester gets
     * an error packet, but with a null connId the event is dropped silently. A negative timeTenths
     * means the current experiment time: at a duration of 125 s it becomes 1250.
     */
    private void addEvent(Object connId, ExperimentEvent event)
    {
        PersonBase person = Server.getPerson(connId);
        if (person == null) {
            if (connId != null) {
                sendPacket(connId, "#add-event", "No such person");
            }
            return;
        }

        if (event.timeTenths < 0) {
            event.timeTenths = experiment.getDurationSec() * 10;
        }
        event.userId = person.getId();
        event.userFullName = person.getFullName();

        try {
            // The event is stored before it is broadcast, so clients only see events the database
            // accepted.
            db.addEvent(getId(), event);
            sendPacketToAll("add-event", event.serialize());
        }
        catch (SQLException e) {
            if (connId != null) {
                sendPacket(connId, "#add-event", e.toString());
            }
        }
    }

    /**
     * Same time and user stamping as addEvent, but the "No such person" reply is sent even when
     * connId is null, and the event object itself is broadcast rather than its serialized form.
     */
    private void modifyEvent(Object connId, ExperimentEvent event)
    {
        PersonBase person = Server.getPerson(connId);
        if (person == null) {
            sendPacket(connId, "#modify-event", "No such person");
            return;
        }

        if (event.timeTenths < 0) {
            event.timeTenths = experiment.getDurationSec() * 10;
        }
        event.userId = person.getId();
        event.userFullName = person.getFullName();

        try {
            db.modifyEvent(getId(), event);
            sendPacketToAll("modify-event", event);
        }
        catch (SQLException e) {
            if (connId != null) {
                sendPacket(connId, "#modify-event", e.toString());
            }
        }
    }

    /**
     * Deletes by event id alone, with no person lookup and no experiment id passed to the
     * database.
     */
    private void deleteEvent(Object connId, int id)
    {
        try {
            db.deleteEvent(id);
            sendPacketToAll("delete-event", id);
        }
        catch (SQLException e) {
            if (connId != null) {
                sendPacket(connId, "#delete-event", e.toString());
            }
        }
    }

    protected void handleAddEvent(Object connId, ParBase o)
    {
        ExperimentEvent event = new ExperimentEvent();
        // The payload carries the full event; user fields are overwritten from the sender's person
        // in addEvent.
        event.deserialize(o);

        addEvent(connId, event);
    }

    protected void handleModifyEvent(Object connId, ParBase o)
    {
        ExperimentEvent event = new ExperimentEvent();
        event.deserialize(o);

        modifyEvent(connId, event);
    }

    protected void handleDeleteEvent(Object connId, ParBase o)
    {
        // The payload is the database id of the event to delete.
        int id = o.getInt();

        deleteEvent(connId, id);
    }

    public int getId()
    {
        return experiment.getId();
    }

    @Override
    public void export(String file, ExportFileFormat format) throws IOException
    {
        // A null key collection is passed through to the full overload.
        export(file, null, format);
    }

    @Override
    public void export(String file, Collection<String> accKeys, ExportFileFormat format) throws IOException
    {
        // Uses 0 to -1 as the time range; the five-argument overload reached here throws
        // UnsupportedOperationException in this class.
        export(file, accKeys, 0, -1, format);
    }

    @Override
    public void export(String file, Collection<String> accKeys, int fromTimeSec, int toTimeSec,
            ExportFileFormat format) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Package-private query helpers that read on the caller's connection and leave closing the
     * returned ResultSet to the caller.
     */
    ResultSet queryEventRecords(Connection conn, int expId, int fromTimeSec, int toTimeSec) throws SQLException
    {
        return db.loadExpEvents(conn, expId, fromTimeSec, toTimeSec);
    }

    ResultSet querySimpleRecords(Connection conn, int expId, String accKey, int fromTimeSec,
            int toTimeSec, boolean withInfo) throws SQLException
    {
        return db.loadSimpleData(conn, expId, accKey, fromTimeSec, toTimeSec, withInfo);
    }

    ResultSet queryPrecedingRecords(Connection conn, int expId, String accKey, int fromTimeSec,
            boolean withInfo) throws SQLException
    {
        return db.loadPrecedingData(conn, expId, accKey, fromTimeSec);
    }

    ResultSet queryFollowingRecords(Connection conn, int expId, String accKey, int toTimeSec,
            boolean withInfo) throws SQLException
    {
        return db.loadFollowingData(conn, expId, accKey, toTimeSec);
    }

    ResultSet queryExportRecords(Connection conn, List<String> accKeyList, int from, int to) throws SQLException
    {
        // A null key list is passed on as a null id list; keys whose looked-up id is negative are
        // dropped, so a list of only unknown keys becomes an empty list rather than null.
        List<Integer> accList = null;

        if (accKeyList != null) {
            accList = new ArrayList<>();
            for (String accKey : accKeyList) {
                int accId = db.getAccessoryId(conn, getId(), accKey);
                if (accId >= 0) {
                    accList.add(accId);
                }
            }
        }

        return db.loadMultiData(conn, getId(), accList, from, to);
    }

    /**
     * Assume that expData is never null here (but it can be filled with previous data)
     */
    RecordedMultiData.Row fillMultiExportRecords(RecordedMultiData.Row row, RecordedMultiData expData,
            ResultSet set, Map<Integer, String> accKeyMap) throws SQLException
    {

        // Turns result rows of (time, acc_id, value) into multi-column rows, one per time, until
        // expData holds getCapacity() rows. The row still being built is returned so the caller
        // can pass it back on the next call and continue it, while expData is cleared at the start
        // of each call.
        int i = 0;
        boolean next = true;

        expData.clear();

        // A null or closed set leaves expData empty and hands back the incoming row unchanged.
        if (set == null || set.isClosed()) {
            return row;
        }

        // Capacity is checked before next(), so a full buffer stops without consuming a row and
        // the set stays open for the next call.
        while (i < expData.getCapacity() && (next = set.next())) {
            int timeTenths = set.getInt("time");

            // Only whole-second records are kept: a time of 1230 tenths is used, 1235 is skipped.
            if ((timeTenths % 10) != 0) {
                continue;
            }

            // A later time finishes the current row and starts a new one; records whose time is
            // not later are merged into the current row.
            if (row == null || timeTenths > row.timeTenths) {
                if (row != null && !row.isEmpty()) {
                    expData.add(row);
                    ++i;
                }
                row = new RecordedMultiData.Row();
                row.timeTenths = timeTenths;
            }
            int accId = set.getInt("acc_id");
            String accKey = null;

            // Keys are cached in accKeyMap; each miss opens its own connection to look the key up.
            if (accKeyMap.containsKey(accId)) {
                accKey = accKeyMap.get(accId);
            }
            else {
                try (Connection conn = db.createConnection()) {
                    accKey = db.getAccessoryKey(conn, accId);
                    accKeyMap.put(accId, accKey);
                }
            }

            Number value = (Number)set.getObject("value");
            row.put(accKey, value);
        }

        // Once the set is exhausted the last row is flushed and the set closed; a full buffer
        // skips this and keeps the row pending.
        if (!next) {
            if (row != null && !row.isEmpty()) {
                expData.add(row);
            }
            set.close();
        }
        return row;
    }

    /**
     * events-start goes out on the caller's thread and the query runs on the sender pool; if the
     * pool rejects the task only a warning is logged and no events-done follows.
     */
    public void startEventSender(Object connId, int fromSec, int toSec)
    {
        sendPacket(connId, "events-start");

        Runnable run = new Runnable() {
            @Override
                public void run() {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Events sender started: " + connId);
                    }

                    try (Connection conn = db.createConnection()) {

                        try (ResultSet set = queryEventRecords(conn, getId(), fromSec, toSec)) {
                            while (set.next()) {
                                ExperimentEvent event = new ExperimentEvent();
                                event.loadFromDb(set);
                                // Names are resolved per event; a user id with no person shows as
                                // "Unknown #" plus the id.
                                PersonBase person = Server.getPersonById(event.userId);
                                if (person != null) {
                                    event.userFullName = person.getFullName();
                                }
                                else {
                                    event.userFullName = "Unknown #" + event.userId;
                                }
                                sendPacket(connId, "add-event", event.serialize());
                            }
                            DatabaseSupport.closeStatement(set);
                        }
                        catch (SQLException e) {
                            sendPacket(connId, "#add-event", e.toString());
                        }
                    }
                    catch (SQLException e) {
                        sendPacket(connId, "#add-event", e.toString());
                    }
                    // Sent after both success and SQL failure, so the client can always close the
                    // stream once the task runs.
                    sendPacket(connId, "events-done");
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Events sender finished: " + connId);
                    }
                }
        };

        ExecutorService pool = senderPool();

        try {
            pool.execute(run);
        }
        catch (RejectedExecutionException e) {
            logger.warning("Task rejected: events-sender");
        }
    }

    /**
     * graph-start goes out on the caller's thread and the rest runs on the sender pool. For each
     * accessory key, holes is a flat list of from/to second pairs, and each pair is sent in three
     * steps: data before the range, the range itself in chunks, then data after it.
     */
    public void startGraphSender(Object connId, ParBase accHolesMapObj, int pixelsWidth)
    {
        sendPacket(connId, "graph-start");

        Runnable run = new Runnable() {
            @Override
                public void run() {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Data sender started: " + connId);
                    }

                    final int durationSec = experiment.getDurationSec();
                    final boolean withInfo = false;

                    for (String accKey : accHolesMapObj.getKeys()) {
                        List<Integer> holes = new ArrayList<>();
                        ParBase holesObj = accHolesMapObj.get(accKey);
                        // A null hole list stands for the single pair (0, -1).
                        if (holesObj.isNull()) {
                            holes.add(0);
                            holes.add(-1);
                        }
                        else {
                            for (ParBase o : holesObj.getArray()) {
                                holes.add(o.getInt());
                            }
                        }

                        // Pairs are read two at a time and an odd trailing value is ignored: holes
                        // [10, 20, 50] give only the pair (10, 20).
                        for (int i = 0; i < holes.size() - 1; i += 2) {
                            int fromSec = holes.get(i);
                            int toSec = holes.get(i + 1);

                            // Each pair gets its own connection and a compressor sized to the
                            // pixel width, range and experiment duration.
                            try (Connection conn = db.createConnection()) {

                                RecordedSimpleData accData = new RecordedSimpleData(RECORDS_PER_PACKET);
                                ExperimentUploadCompressor compressor = new ExperimentUploadCompressor(
                                        pixelsWidth, fromSec, toSec, durationSec);

                                compressor.clear();
                                accData.clear();
                                accData.setAccessoryKey(accKey);

                                // Preceding records are left in accData rather than sent here; the
                                // first pass of the loop below sends them with the first chunk of
                                // the range, or alone if the range has no data.
                                try (ResultSet set = db.loadPrecedingData(conn, getId(), accKey, fromSec)) {
                                    compressor.fillAccessoryRecords(accData, set, false, withInfo);
                                    DatabaseSupport.closeStatement(set);
                                }
                                catch (SQLException e) {
                                    sendPacket(connId, "#add-range", accKey + ": " + e.toString());
                                }

                                try (ResultSet set = querySimpleRecords(conn, getId(), accKey, fromSec, toSec, withInfo)) {
                                    boolean empty = true;
                                    // Refills and sends until a pass leaves the buffer empty; each
                                    // non-empty chunk is sent as add-range and cleared before the
                                    // next fill.
                                    do {
                                        compressor.fillAccessoryRecords(accData, set, false, withInfo);
                                        empty = accData.isEmpty();
                                        if (!empty) {
                                            sendPacket(connId, "add-range", accData);
                                            accData.clear();
                                        }
                                    }
                                    while (!empty);
                                    DatabaseSupport.closeStatement(set);
                                }
                                catch (SQLException e) {
                                    sendPacket(connId, "#add-range", accKey + ": " + e.toString());
                                }

                                // The buffer is empty after the loop, so this packet holds only
                                // the following records.
                                try (ResultSet set = db.loadFollowingData(conn, getId(), accKey, toSec)) {
                                    compressor.fillAccessoryRecords(accData, set, false, withInfo);
                                    if (!accData.isEmpty()) {
                                        sendPacket(connId, "add-range", accData);
                                    }
                                    DatabaseSupport.closeStatement(set);
                                }
                                catch (SQLException e) {
                                    // Anything already filled before the error is still sent,
                                    // followed by the error packet.
                                    if (!accData.isEmpty()) {
                                        sendPacket(connId, "add-range", accData);
                                    }
                                    sendPacket(connId, "#add-range", accKey + ": " + e.toString());
                                }
                            }
                            catch (SQLException e) {
                                // A failure to open the connection goes only to the database error
                                // handler, with no error packet to the client.
                                db.handleSQLException(e);
                            }
                            finally {
                                // In finally, so the client gets graph-refresh for the key after
                                // every pair, even a failed one.
                                sendPacket(connId, "graph-refresh", accKey);
                            }
                        }
                    }
                    // Sent once, after every key and pair has been processed.
                    sendPacket(connId, "graph-done");
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Data sender finished: " + connId);
                    }
                }
        };

        // Same pool and rejection behaviour as the event sender; a rejected task leaves the client
        // without graph-done.
        ExecutorService pool = senderPool();

        try {
            pool.execute(run);
        }
        catch (RejectedExecutionException e) {
            logger.warning("Task rejected: data-sender");
        }
    }

    @Override
    public boolean isRecording()
    {
        // Always false in this class; its result is passed to the database update in updateToDb.
        return false;
    }

    //---------------- PUBLIC ----------------

    public void loadExperiment(Connection conn, ResultSet set) throws SQLException
    {
        // Reads from the row the caller's ResultSet is positioned on.
        experiment.loadFromDb(set);

        if (experiment.getStartedById() != null) {
            try {
                // A null person makes getFullName throw; the catch logs it and leaves startedBy
                // unset.
                experiment.startedBy = Server.getPersonById(experiment.getStartedById()).getFullName();
            } catch (Exception e) {
                logger.severe("Unexpected exception " + e);
            }
        }

        if (experiment.getStoppedById() != null) {
            try {
                // Same handling as startedBy: an unknown stopper id is logged and leaves stoppedBy
                // unset.
                experiment.stoppedBy = Server.getPersonById(experiment.getStoppedById()).getFullName();
            } catch (Exception e) {
                logger.severe("Unexpected exception " + e);
            }
        }

        // Devices are read on the caller's connection with the experiment id just loaded.
        try (ResultSet devicesSet = db.loadExpDevices(conn, getId())) {
            experiment.loadDevicesFromDb(devicesSet);
            DatabaseSupport.closeStatement(devicesSet);
        }
    }

    public void readAccessoriesFromDb(Connection conn) {
        // Accessories are rebuilt from scratch; an SQL error is only logged, so the list may end
        // up partly loaded.
        experiment.clearAccessories();
        try (ResultSet set = db.loadExpAccessories(conn, getId())) {
            while (set.next()) {
                String accKey = set.getString("key");
                // With duplicate keys the first row wins and later rows are skipped.
                if (experiment.getAccessory(accKey) == null) {
                    String name = set.getString("name");
                    String unit = set.getString("unit");
                    // The stored int becomes an opaque RGB colour, since Color(int) uses bits 0 to
                    // 23 and ignores alpha.
                    Color color = new Color(set.getInt("color"));
                    int line = set.getInt("line");
                    String fmtString = set.getString("fmt");
                    int sortOrder = set.getInt("sort");
                    short dbType = set.getShort("type");
                    EAccessoryType type = EAccessoryType.fromType(dbType);
                    ExpAccessory acc = new ExpAccessory(accKey, name, unit, fmtString, color, line, sortOrder, type);
                    experiment.addAccessory(acc);
                }
            }
            DatabaseSupport.closeStatement(set);
        } catch (SQLException e) {
            logger.log(Level.SEVERE,  "", e);
        }
    }

    /**
     *
     * @return String with error message, or null if no error
     */
    protected String updateToDb()
    {
        // The SQLException becomes its toString text, which updateEditable sends to the client as
        // the error reply.
        try {
            db.updateExperiment(experiment, isRecording());
            logger.info("Experiment " + experiment.getId() + " was updated in DB");
            return null;
        }
        catch (SQLException e) {
            logger.log(Level.SEVERE, "", e);
            return e.toString();
        }
    }

    public void deleteFromDb() throws SQLException
    {
        try {
            // Logs with the experiment id and rethrows, so callers still see the failure.
            db.deleteExperiment(getId());
        }
        catch (SQLException e) {
            logger.log(Level.SEVERE, "Error deleting experiment " + getId(), e);
            throw e;
        }
    }

    //---------------- ACCESSORIES ----------------

    public Collection< ? extends IAccessory> accessories()
    {
        return experiment.accessories();
    }

    public IServerAccessory getAccessory(String accKey)
    {
        // The cast throws ClassCastException if a stored accessory is not an IServerAccessory; an
        // absent key returns null, as readAccessoriesFromDb relies on.
        return (IServerAccessory)experiment.getAccessory(accKey);
    }
}
