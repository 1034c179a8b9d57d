/*
 * Feeds an in-memory H2 query of time/value rows into ExperimentUploadCompressor and checks which
 * times it keeps. Of times 0 to 40, it keeps the NULL row at 0, 20 with the lowest value 1.0 and
 * 30 with the highest 9.0, dropping 10 (5.0) and 40 (4.0).
 */
package psi.bioreactor.server.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.experiment.RecordedSimpleData;

class ExperimentUploadCompressorTest {

    /** One bucket of 10 s that starts with a missing value keeps it, then its lowest and highest. */
    @Test
    void bucketStartingWithMissingValueKeepsLowestAndHighest() throws Exception {
        // A jdbc:h2:mem URL gives a private database, so no server is needed.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:compressor");
                ResultSet set = conn.createStatement().executeQuery("SELECT C1 AS time, C2 AS value FROM "
                        + "(VALUES (0, CAST(NULL AS DOUBLE)), (10, 5.0), (20, 1.0), (30, 9.0), (40, 4.0))")) {
            RecordedSimpleData data = new RecordedSimpleData(10);
            new ExperimentUploadCompressor(1, 0, 10, 10).fillAccessoryRecords(data, set, true, false);
            // The kept times are read from item 1 of the serialized record.
            ParBase[] times = data.serialize().getItem(1).getArray();
            assertEquals("[0, 20, 30]", Arrays.toString(Arrays.stream(times).mapToInt(ParBase::getInt).toArray()));
        }
    }
}
