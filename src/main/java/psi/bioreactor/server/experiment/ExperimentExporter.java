/*
 * Streams a stored experiment to a client connection as a series of packets, with each export run
 * as a task on the supplied executor. An export first sends the experiment description and its
 * events through startExport. It then sends either per-accessory scalar records or combined
 * multi-accessory rows, and ends with export-done even after errors or a stop. Exports are keyed
 * by target file name, and stop clears the running flag that the worker loops check between
 * packets. SQL errors reach the client as packets whose name starts with #.
 */
package psi.bioreactor.server.experiment;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.experiment.ExpExporterConfig;
import psi.bioreactor.core.experiment.ExperimentEvent;
import psi.bioreactor.core.experiment.RecordedMultiData;
import psi.bioreactor.core.experiment.RecordedSimpleData;
import psi.bioreactor.core.scripting.experiment.ExportFileFormat;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.db.DatabaseSupport;

/**
 * Handles data export of historical experiments
 *
 */
public class ExperimentExporter {

    private static final Logger logger = Logger.getLogger(ExperimentExporter.class.getName());

    private static final int RECORDS_PER_PACKET=200;

    /**
     * Adds a volatile running flag so that stop, called on another thread, can end a worker loop
     * between packets.
     */
    private abstract class MyRunnable implements Runnable {

        public volatile boolean running;
    }

    /**
     * Created on the first export. A later export to the same file replaces the entry, so stop
     * reaches only the newest one, and entries stay after their task ends.
     */
    private Map<String, MyRunnable> exportThreads;
    private ExperimentSubSystemCommon sys;
    private ExecutorService service;

    public ExperimentExporter(ExperimentSubSystemCommon expSys, ExecutorService service) {
        this.sys = expSys;
        this.service = service;
    }

    private void addExport(String file, MyRunnable run) {
        if (exportThreads == null)
            exportThreads = new HashMap<>();
        exportThreads.put(file, run);
    }

    private void startExport(Object connId, ExpExporterConfig cfg) {

        // Packets go out in a fixed order: export-start, the full experiment, export-events-start,
        // one export-event per stored event, then export-events-done.
        sys.sendPacket(connId, "export-start", cfg.file);
        logger.info("Start Export response: " + cfg.file);

        sys.sendPacket(connId, "export-experiment", cfg.file, sys.experiment.serializeFull());
        logger.info("Experiment export response: " + cfg.file);

        sys.sendPacket(connId, "export-events-start", cfg.file);
        DatabaseSupport db = Server.getInstance().getDb();
        try {
            try (Connection conn = db.createConnection()) {
                try (ResultSet set = sys.queryEventRecords(conn, sys.getId(), cfg.fromSec, cfg.toSec)) {
                    while (set.next()) {
                        ExperimentEvent event = new ExperimentEvent();
                        event.loadFromDb(set);
                        PersonBase person = Server.getPersonById(event.userId);
                        // Events whose user id matches no person are labelled "Unknown #" plus the
                        // id.
                        event.userFullName = person != null ? person.getFullName() : "Unknown #" + event.userId;
                        sys.sendPacket(connId, "export-event", cfg.file, event.serialize());
                    }
                    DatabaseSupport.closeStatement(set);
                } catch (SQLException sqlEx) {
                    logger.severe("SQL Exception during export:" + sqlEx);
                    sys.sendPacket(connId, "#export-event", cfg.file, sqlEx.toString());
                }
            }
        } catch (SQLException ex) {
            db.handleSQLException(ex);
        }
        sys.sendPacket(connId, "export-events-done", cfg.file);
    }

    /**
     * Starts async scalar data exporting
     *
     * @param connId caller conn id
     * @param cfg export config
     */
    public void startSimpleExporter(final Object connId, final ExpExporterConfig cfg) {

        MyRunnable run = new MyRunnable() {

            @Override
            public void run() {
                running = true;

                startExport(connId, cfg);

                // The compressor covers the requested time window and is cleared for each
                // accessory; accData is sized for RECORDS_PER_PACKET (200) records per packet.
                ExperimentUploadCompressor compressor = new ExperimentUploadCompressor(cfg.fromSec, cfg.toSec);
                RecordedSimpleData accData = new RecordedSimpleData(RECORDS_PER_PACKET);
                Collection<String> accKeys = cfg.selectedAccessoryKeys;
                // With no selection, every accessory key stored for the experiment is exported. If
                // none are found the list is empty, so only the header packets and export-done are
                // sent.
                if (accKeys == null) {
                    accKeys = sys.db.accessoryKeys(sys.getId());
                    if (accKeys == null)
                        accKeys = Collections.emptyList();
                }
                // Only the importable XML format keeps metadata in the records.
                boolean skipMetadata = cfg.exportFormat != ExportFileFormat.XML_IMPORTABLE; // XML export uses native format
                boolean withInfo=true;
                DatabaseSupport db = Server.getInstance().getDb();
                try {
                    try (Connection conn = db.createConnection()) {
                        for (String accKey : accKeys) {
                            compressor.clear();
                            try {
                                try (ResultSet set = sys.querySimpleRecords(conn, sys.getId(), accKey, cfg.fromSec, cfg.toSec, withInfo)) {
                                    // Each pass refills the packet from the same result set. An
                                    // empty packet means the set is exhausted and ends this
                                    // accessory, and a stop also ends it.
                                    do {
                                        accData.clear();
                                        compressor.fillAccessoryRecords(accData, set, skipMetadata, withInfo);
                                        if (!accData.isEmpty()) {
                                            accData.setAccessoryKey(accKey);
                                            sys.sendPacket(connId, "export-range", cfg.file, accData);
                                        }
                                    } while (running && !accData.isEmpty());
                                    DatabaseSupport.closeStatement(set);
                                }
                            } catch (SQLException sqlEx) {
                                logger.severe("SQL Exception during export:" + sqlEx);
                                sys.sendPacket(connId, "#export-range", cfg.file, accKey + ": " + sqlEx.toString());
                            }
                            if (!running)
                                break;
                        }
                    }
                } catch (SQLException ex) {
                    db.handleSQLException(ex);
                }
                sys.sendPacket(connId, "export-done", cfg.file);
                logger.info("Data export finished: " + connId);
            }
        };
        // Registered before submission so that stop can find the task as soon as it runs.
        addExport(cfg.file, run);
        try {
            service.execute(run);
        } catch (RejectedExecutionException e) {
            logger.warning("Task rejected: acc export");
        }

    }

    /**
     * Starts async multiple data exporting
     *
     * @param connId caller conn id
     * @param cfg export config
     */
    public void startMultiExporter(final Object connId, final ExpExporterConfig cfg) {

        MyRunnable run = new MyRunnable() {

            @Override
            public void run() {
                running = true;

                startExport(connId, cfg);

                // Multi rows use half the packet size: 200 / 2 gives 100 rows per packet.
                int capacity = RECORDS_PER_PACKET / 2;
                RecordedMultiData exportData = new RecordedMultiData(capacity);
                RecordedMultiData.Row row = null;

                DatabaseSupport db = Server.getInstance().getDb();
                final Map<Integer, String> accKeyMap = new HashMap<>();
                try {
                    try (Connection conn = db.createConnection()) {
                        try (ResultSet set = sys.queryExportRecords(conn, cfg.selectedAccessoryKeys, cfg.fromSec, cfg.toSec)) {
                            do {
                                // The returned row is passed into the next call, and accKeyMap
                                // persists across calls, so both carry state from one packet to
                                // the next.
                                row = sys.fillMultiExportRecords(row, exportData, set, accKeyMap);
                                if (!exportData.isEmpty()) {
                                    sys.sendPacket(connId, "export-range", cfg.file, exportData);
                                    if (logger.isLoggable(Level.FINE))
                                        logger.fine("Range export response: " + cfg.file);
                                } else {
                                    // An empty packet means there are no more rows, so clearing
                                    // running ends the loop the same way stop does.
                                    running = false;
                                }
                            } while (running);
                            DatabaseSupport.closeStatement(set);
                        }
                    }
                } catch (SQLException sqlEx) {
                    db.handleSQLException(sqlEx);
                    logger.severe("SQL Exception during export:" + sqlEx);
                    sys.sendPacket(connId, "#export-range", cfg.file, sqlEx.toString());
                }
                sys.sendPacket(connId, "export-done", cfg.file);
                logger.info("Done export response: " + cfg.file);
            }
        };
        addExport(cfg.file, run);
        try {
            service.execute(run);
        } catch (RejectedExecutionException e) {
            logger.warning("Task rejected: multi export");
        }
    }

    public void stop(final Object connId, String file) {
        // An unknown file, or no export started yet, does nothing; for a finished export only the
        // flag is cleared.
        MyRunnable run = exportThreads == null ? null : exportThreads.get(file);
        if (run != null)
            run.running = false;
    }


}
