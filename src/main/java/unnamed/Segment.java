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
    public String sessionName;
    public String category;
    public int depth;
    public final String parentName;
    public final AndroidMetaData metaData;
    public final HashMap<String, String> mapKeyValues;

    public final DisplayInfo listener;

    /**
     * The short form uses "INIT" as the name and null as the user id (category).
     */
    public Segment(String sectionName, AndroidMetaData config, DisplayInfo trail) {
        this("INIT", null, sectionName, config, trail);
    }

    public Segment(String name, String category, String sectionName, AndroidMetaData config, DisplayInfo trail) {
        // The first argument goes to name and sectionName goes to parentName, the segment id. The
        // additional id and depth fields are not set here.
        this.name = name;
        this.category = category;
        this.parentName = sectionName;
        this.metaData = config;
        this.mapKeyValues = new HashMap<>();
        this.listener = trail;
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
