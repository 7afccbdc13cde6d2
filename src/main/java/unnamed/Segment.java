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
    public String category;
    public String parent;
    public int depth;
    public final String key;
    public final Config metadata;
    public final HashMap keyValues;

    public final Location owner;

    /**
     * The short form uses "INIT" as the name and null as the parent.
     */
    public Segment(String sectionName, Config config, Location trail) {
        this("INIT", null, sectionName, config, trail);
    }

    public Segment(String category, String parent, String sectionName, Config config, Location trail) {
        // The first argument goes to name and sectionName goes to key. The category and depth
        // fields are not set here.
        this.name = category;
        this.parent = parent;
        this.key = sectionName;
        this.metadata = config;
        this.keyValues = new HashMap();
        this.owner = trail;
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
        keyValues.put(key, value);
    }

    @Override
    public final String toString() {
        return "MilalorSegment{"
                + "name='" + name + '\''
                + ", mapKeyValues=" + keyValues
                + ", startTime=" + startTime
                + ", endTime=" + endTime
                + ", uptimeStart=" + uptimeStart
                + ", uptimeEnd=" + uptimeEnd + '}';
    }

}
