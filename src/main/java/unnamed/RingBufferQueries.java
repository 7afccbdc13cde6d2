package unnamed;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

// Queries over the ring buffers of recorded events; each buffer entry
// is read while holding its own lock.
public abstract class RingBufferQueries {

    public static final SdkLogger logger;

    static {
        // Ensures the shared locale setting is initialized before the logger
        Locale locale = LogConfig.locale;
        logger = new SdkLogger("QueryManager");
    }

    /**
     * Keeps the latest event per pointerId. If the new event repeats the stored one (same values,
     * plus the same timestamp when byValues is false), the old slot is nulled and the count drops
     * by one. The new event's position is eventStack.size(), so the caller must append it right
     * after this call.
     */
    public static int replaceEntry(HashMap<Integer, TouchEvent> checkOld,
                                   HashMap<Integer, Integer> onlyPosition,
                                   TouchEvent insertEntry,
                                   LinkedList eventStack,
                                   int itemsRemaining,
                                   boolean byValues) {

        TouchEvent entry = checkOld.get(insertEntry.pointerId);
        if (entry != null && ((byValues && entry.sameValuesAs(insertEntry)) ||
                (!byValues && entry.sameValuesAs(insertEntry) && entry.timestamp == insertEntry.timestamp))) {

            if (onlyPosition.containsKey(insertEntry.pointerId)) {

                Integer position = onlyPosition.get(insertEntry.pointerId);
                if (position != null) {
                    // Drop the repeated event from its old position
                    --itemsRemaining;
                    eventStack.set(position, null);

                    checkOld.remove(insertEntry.pointerId);
                    onlyPosition.remove(insertEntry.pointerId);
                }
            }
        }

        checkOld.put(insertEntry.pointerId, insertEntry);
        onlyPosition.put(insertEntry.pointerId, eventStack.size());

        return itemsRemaining;

    }

    // buffer:     The ringbuffer object
    // startTime:  Only values with a timestamp at or after this time are taken
    // endTime:    Only values with a timestamp at or before this time are taken
    // maxResults: maximum result size (0 for all)
    public static LinkedList copyInRange(MotionBuffer<Measure> buffer,
                                         long startTime,
                                         long endTime,
                                         int maxResults) {

        LinkedList copyList = new LinkedList();
        // index is the newest slot; -1 means nothing has been recorded yet, and the result is an
        // empty list.
        final int startIndex = buffer.index;

        if (startIndex == -1) return copyList;

        int nRemain = buffer.buffer.length;

        // One scratch object is filled under the slot lock, and a fresh copy is kept only on a
        // match, so no returned entry aliases the scratch.
        Measure copy = new Measure();
        int idx = startIndex;

        // Visits every slot once, newest to oldest, so results come out in descending order; for
        // example, length 4 and index 1 visit 1, 0, 3, 2.
        while (nRemain > 0) {

            // Pick values

            synchronized (buffer.buffer[idx]) {
                buffer.buffer[idx].copyTo(copy);
            }

            // Insert values

            if (copy.timestamp >= startTime && copy.timestamp <= endTime &&
                    (maxResults == 0 || copyList.size() < maxResults)) {
                Measure newEntry = new Measure();
                copy.copyTo(newEntry);
                copyList.add(newEntry);
            }

            // Step back, wrapping around

            --idx;
            if (idx < 0) {
                idx = buffer.buffer.length-1;
            }

            --nRemain;
        }

        return copyList;
    }

    @SuppressWarnings("unchecked")
    public static void collectInRange(MotionBuffer<DataRecord> buffer,
                                      List resultList,
                                      long startTime,
                                      long endTime,
                                      int maxResults) {

        // A null buffer, a buffer with index -1, or a null result list returns without adding
        // anything.
        if (buffer == null || buffer.index == -1 || resultList == null) {
            return;
        }

        LinkedList<DataRecord> localHolder = new LinkedList<>();
        final int startIndex = buffer.index;

        int nRemain = buffer.buffer.length;

        // The scratch record comes from slot 0 so it has the same concrete type as the buffer
        // entries.
        DataRecord copy = (buffer.buffer[0]).copy();
        DataRecord motionData = null;
        int idx = startIndex;

        while (nRemain > 0) {

            // Pick values

            synchronized (buffer.buffer[idx]) {
                buffer.buffer[idx].copyTo(copy);
            }

            // Insert values, skipping entries equal to the last one taken

            if (copy.timestamp != 0 && copy.timestamp >= startTime && copy.timestamp <= endTime &&
                    (maxResults == 0 || localHolder.size() < maxResults) &&
                    (motionData == null || !motionData.sameValuesAs(copy))) {
                motionData = copy.copy();
                localHolder.add(motionData);
            }

            // Step back, wrapping around

            --idx;
            if (idx < 0) {
                idx = buffer.buffer.length-1;
            }

            --nRemain;
        }

        // localHolder runs newest-first; draining from its end adds entries to resultList
        // oldest-first.
        drainEntries(localHolder, resultList);
    }

    public static long countInRange(MotionBuffer<TouchEvent> buffer,
                                    long startTime,
                                    long endTime,
                                    int maxResults) {

        long counter = 0;

        int startIndex = buffer.index;

        if (startIndex == -1) return counter;

        int nRemain = buffer.buffer.length;

        while (nRemain > 0) {

            synchronized (buffer.buffer[startIndex]) {
                if (buffer.buffer[startIndex].timestamp >= startTime && buffer.buffer[startIndex].timestamp <= endTime) {
                    ++counter;
                }
            }

            if (counter >= maxResults) {
                break;
            }

            --startIndex;
            if (startIndex < 0) {
                startIndex = buffer.buffer.length - 1;
            }

            --nRemain;
        }

        return counter;
    }

    // Moves the entries from the end of sourceList to targetList as double arrays
    public static void drainEntries(LinkedList sourceList, List targetList) {
        while (!sourceList.isEmpty()) {
            int idx = sourceList.size()-1;
            DataRecord dataRec = (DataRecord) sourceList.get(idx);
            if (dataRec != null) {
                targetList.add(dataRec.toDoubleArray());
            }
            sourceList.remove(idx);
        }
    }

    // Subtracts offset from the first two values of each Object[] entry, not going below zero
    public static void subtractFromFirstTwo(long offset, List entries) {
        if (entries == null) {
            return;
        }
        for (Object entry : entries) {
            if (!(entry instanceof Object[])) {
                continue;
            }
            Object[] values = (Object[]) entry;
            values[0] = Math.max(0.0, (Double) values[0] - (double) offset);
            values[1] = Math.max(0.0, (Double) values[1] - (double) offset);
        }
    }

    // Subtracts offset from the first value of each Object[] entry, not going below zero
    public static void subtractFromFirst(long offset, List entries) {
        if (entries == null) {
            return;
        }
        for (Object entry : entries) {
            if (!(entry instanceof Object[])) {
                continue;
            }
            Object[] values = (Object[]) entry;
            values[0] = Math.max(0.0, (Double) values[0] - (double) offset);
        }
    }
}
