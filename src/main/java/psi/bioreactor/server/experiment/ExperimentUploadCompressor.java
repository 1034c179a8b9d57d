package psi.bioreactor.server.experiment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import psi.bioreactor.core.experiment.RecordedSimpleData;

/**
 * Fills packets of recorded points from data rows (time in tenths, value, optional info). Without
 * a pixel width it copies the rows as they are; with one it keeps, per time bucket of
 * (to - from) / pixelsWidth, the first, the lowest and the highest point, in time order.
 */
public class ExperimentUploadCompressor {

    private static class Point {
        final int timeTenths;
        final double value;
        final String info;

        Point(int timeTenths, double value, String info)
        {
            this.timeTenths = timeTenths;
            this.value = value;
            this.info = info;
        }
    }

    /** Bucket width in tenths of a second; 0 copies every row */
    private final int bucketTenths;
    private final int fromTenths;
    private final Deque<Point> pending = new ArrayDeque<>();
    private long bucket;
    private Point first, lowest, highest;

    public ExperimentUploadCompressor(int fromSec, int toSec)
    {
        this(0, fromSec, toSec, 0);
    }

    /**
     * @param toSec end of the range; a negative one means durationSec
     */
    public ExperimentUploadCompressor(int pixelsWidth, int fromSec, int toSec, int durationSec)
    {
        int to = toSec < 0 ? durationSec : toSec;
        bucketTenths = pixelsWidth > 0 ? Math.max(0, (to - fromSec) * 10 / pixelsWidth) : 0;
        fromTenths = fromSec * 10;
    }

    public void clear()
    {
        pending.clear();
        first = null;
    }

    /**
     * Reads rows until data is full or the set ends; at its end the last bucket is added too.
     * A null set adds nothing. With skipMetadata, or without withInfo, the info text is left out.
     */
    public void fillAccessoryRecords(RecordedSimpleData data, ResultSet set, boolean skipMetadata,
            boolean withInfo) throws SQLException
    {
        drain(data);
        if (set == null) {
            return;
        }
        while (!data.isFull() && set.next()) {
            double value = set.getDouble("value");
            if (set.wasNull()) {
                value = Double.NaN;
            }
            String info = withInfo && !skipMetadata ? set.getString("info") : null;
            Point p = new Point(set.getInt("time"), value, info);
            if (bucketTenths == 0) {
                pending.add(p);
            }
            else {
                take(p);
            }
            drain(data);
        }
        if (!data.isFull()) {
            flush();
            drain(data);
        }
    }

    private void take(Point p)
    {
        long b = Math.floorDiv(p.timeTenths - fromTenths, bucketTenths);
        if (first != null && b != bucket) {
            flush();
        }
        if (first == null) {
            bucket = b;
            first = lowest = highest = p;
        }
        else if (!Double.isNaN(p.value)) {
            // a missing value (NaN) is never the lowest or highest of a bucket with real ones
            if (Double.isNaN(lowest.value) || p.value < lowest.value) {
                lowest = p;
            }
            if (Double.isNaN(highest.value) || p.value > highest.value) {
                highest = p;
            }
        }
    }

    private void flush()
    {
        if (first == null) {
            return;
        }
        Point a = lowest.timeTenths <= highest.timeTenths ? lowest : highest;
        Point b = a == lowest ? highest : lowest;
        pending.add(first);
        if (a != first) {
            pending.add(a);
        }
        if (b != first && b != a) {
            pending.add(b);
        }
        first = null;
    }

    private void drain(RecordedSimpleData data)
    {
        while (!data.isFull() && !pending.isEmpty()) {
            Point p = pending.poll();
            data.add(p.timeTenths, p.value, p.info);
        }
    }
}
