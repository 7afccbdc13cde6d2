package unnamed;

import java.util.HashMap;

/**
 * Representación de un segmento con sus tiempos de inicio y fin y sus pares clave-valor.
 */
public final class Segment {

    public final String name;
    public long startTime;
    public long endTime;
    public long uptimeStart;
    public long uptimeEnd;
    public String additionalId;
    public String userId;
    public int depth;
    public final String id;
    public final AndroidMetaData metaData;
    public final HashMap<String, String> mapKeyValues;

    public final DisplayInfo resolution;

    /**
     * The short form uses "INIT" as the name and null as the user id.
     */
    public Segment(String id, AndroidMetaData metaData, DisplayInfo resolution) {
        this("INIT", null, id, metaData, resolution);
    }

    public Segment(String name, String userId, String id, AndroidMetaData metaData, DisplayInfo resolution) {
        // The additional id and depth fields are not set here.
        this.name = name;
        this.userId = userId;
        this.id = id;
        this.metaData = metaData;
        this.mapKeyValues = new HashMap<>();
        this.resolution = resolution;
    }

    public final String getName() {
        return name;
    }

    /**
     * Only the start pair is set; endTime and uptimeEnd stay 0 until assigned.
     */
    public final void setTimes(long utcTime, long uptime) {
        this.startTime = utcTime;
        this.uptimeStart = uptime;
    }

    /**
     * Putting an existing key replaces its previous value.
     */
    public final void putKeyValue(String key, String value) {
        mapKeyValues.put(key, value);
    }

    @Override
    public final String toString() {
        return "MilalorSegment{"
                + "name='" + name + '\''
                + ", mapKeyValues=" + mapKeyValues
                + ", startTime=" + startTime
                + ", endTime=" + endTime
                + ", uptimeStart=" + uptimeStart
                + ", uptimeEnd=" + uptimeEnd + '}';
    }

}
