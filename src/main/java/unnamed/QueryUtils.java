/*
 * Static helpers that read the sample ring buffers and turn samples into Object[] rows for a
 * caller's list. queryRange and countInRange start at the buffer's position, step backward with
 * wraparound over each slot once, and treat position -1 as an empty buffer. Both lock each slot
 * while reading it, the same monitor the writers take. serializeEvents turns the newest-first
 * collection into oldest-first rows, and the normalize methods rebase the time columns of those
 * rows. collectMotion keeps per-pointer state across calls in maps the caller owns.
 */
package unnamed;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public abstract class QueryUtils {
    public static final SdkLogger log = new SdkLogger("QueryManager");

    public QueryUtils() {

    }

    /**
     * Keeps one result per pointer. lastSamples maps a pointer id to its last sample, and positions
     * maps it to that sample's index in queryResults. When an earlier sample matches (isSameAs, plus
     * an equal timestamp unless isMove), its result slot is set to null rather than removed, so stored
     * indices stay valid, and count drops by one.
     */
    public final static int collectMotion(final HashMap<Integer, MotionSample> lastSamples,
                                            final HashMap<Integer, Integer> positions,
                                            final MotionSample motionSample,
                                            final LinkedList queryResults,
                                            int count,
                                            final boolean isMove) {
        MotionSample existingSample = lastSamples.get(motionSample.pointerId);
        if (existingSample != null &&
                ((isMove && existingSample.isSameAs(motionSample)) ||
                        (!isMove && existingSample.isSameAs(motionSample) && existingSample.timestamp == motionSample.timestamp)) &&
                positions.containsKey(motionSample.pointerId)) {

            Integer i = positions.get(motionSample.pointerId);
            if (i != null) {
                count--;
                queryResults.set(i, null);
                lastSamples.remove(motionSample.pointerId);
                positions.remove(motionSample.pointerId);
            }
        }
        // This runs whether or not a match was found. The sample becomes the pointer's last one,
        // and its recorded index is queryResults.size(), the slot the next appended element will
        // take. For example, with 4 stored results, index 4 is recorded.
        lastSamples.put(motionSample.pointerId, motionSample);
        positions.put(motionSample.pointerId, queryResults.size());
        // Example: a count of 7 comes back as 6 after a match, and as 7 otherwise.
        return count;
    }

    /**
     * Counts samples with start <= timestamp <= end, newest first. It returns once the tally
     * reaches count, or after one pass over every slot. Example: with 5 slots and position 1, the
     * visit order is 1, 0, 4, 3, 2.
     */
    public final static long countInRange(final RingBuffer buffer,
                                          final long start,
                                          final long end, final int count) {
        long j = 0;
        int i = buffer.position;
        if (i == -1) {
            return 0;
        } else {
            int limit = ((MotionSample[]) buffer.items).length;
            while (limit > 0) {
                boolean inRange;
                synchronized (((MotionSample[]) buffer.items)[i]) {
                    MotionSample[] items = (MotionSample[]) buffer.items;
                    inRange = (items[i].timestamp >= start) && (items[i].timestamp <= end);
                }
                if (inRange) {
                    ++j;
                }
                if (j >= count) return j;
                --limit;
                i--;
                if (i < 0) {
                    i = ((MotionSample[]) buffer.items).length - 1;
                }
            }
            return j;
        }
    }

    /**
     * Subtracts millis from elements 0 and 1 of each Object[] row and clamps the result at 0.0.
     * Other rows are skipped, and a null list does nothing. Both elements must hold Double values.
     * Example: millis 1000 turns 1500.0 and 800.0 into 500.0 and 0.0.
     */
    public final static void normalizeInputTimes(final long millis,
                                            final LinkedList list) {
        if (list != null) {
            for (Object next : list) {
                if (next instanceof Object[]) {
                    ((Object[]) next)[0] = Math.max(0.0, (double) ((Object[]) next)[0] - Long.valueOf(millis).doubleValue());
                    ((Object[]) next)[1] = Math.max(0.0, (double) ((Object[]) next)[1] - Long.valueOf(millis).doubleValue());
                }
            }
        }
    }

    /**
     * Appends oldest-first rows for samples whose nonzero timestamp lies in [start, end]. count
     * caps how many are kept, and 0 means no cap. A null buffer or list, or position -1, does
     * nothing, and list is not cleared first.
     */
    public final static void queryRange(final RingBuffer buffer,
                                                 final List list,
                                                 final long start,
                                                 final long end,
                                                 final int count) {
        if ((buffer != null) && (buffer.position != -1) && (list != null)) {
            LinkedList linkedList = new LinkedList();
            int position = buffer.position;
            int limit = ((TimedSample[]) buffer.items).length;
            TimedSample timedSample = ((TimedSample[]) buffer.items)[0].duplicate();
            // Holds the last kept sample. A slot equal to it by isSameAs is dropped, which
            // collapses only runs of consecutive repeats.
            TimedSample duplicated = null;
            while (limit > 0) {
                synchronized (((TimedSample[]) buffer.items)[position]) {
                    ((TimedSample[]) buffer.items)[position].copyTo(timedSample);
                }
                if ((timedSample.timestamp != 0L) && (timedSample.timestamp >= start) && (timedSample.timestamp <= end)) {
                    // Once count samples are kept, the scan still visits every slot but adds
                    // nothing more, so the kept samples are the newest matches.
                    if (count == 0 || linkedList.size() < count) {
                        if ((duplicated == null) || (!duplicated.isSameAs(timedSample))) {
                            // A fresh copy is stored because timedSample is overwritten by the
                            // next slot.
                            duplicated = timedSample.duplicate();
                            linkedList.add(duplicated);
                        }
                    }
                }
                --limit;
                position--;
                if (position < 0) {
                    position = ((TimedSample[]) buffer.items).length - 1;
                }
            }
            serializeEvents(linkedList, list);
        }
    }

    /**
     * Drains linkedList from the tail, so newest-first input becomes oldest-first rows built by
     * toArray(). Null entries are dropped, and linkedList ends empty. Example: [t3, t2, t1] yields
     * rows for t1, t2, t3.
     */
    public final static void serializeEvents(final LinkedList<? extends TimedSample> linkedList,
                                    final List list) {
        while (!linkedList.isEmpty()) {
            int n = linkedList.size() - 1;
            TimedSample e = linkedList.get(n);
            if (e != null) {
                list.add(e.toArray());
            }
            linkedList.remove(n);
        }
    }

    /**
     * Like normalizeInputTimes, but shifts only element 0.
     */
    public final static void normalizeSensorTimes(final long millis, final List list) {
        if (list != null) {
            for (Object next : list) {
                if (next instanceof Object[]) {
                    ((Object[]) next)[0] = Math.max(0.0, (double) ((Object[]) next)[0] - Long.valueOf(millis).doubleValue());
                }
            }
        }
    }
}
