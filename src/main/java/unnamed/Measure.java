package unnamed;

/**
 * Muestra con la dirección, el origen y la cantidad de eventos.
 */
public final class Measure extends DataRecord {

    /**
     * Tiempo adicional de la muestra.
     */
    public long elapsed;

    /**
     * Dirección de la muestra: 1 descendente, 2 ascendente.
     */
    public int trend;

    /**
     * Origen del evento.
     */
    public int kind;

    /**
     * Cantidad de eventos.
     */
    public int count;

    /**
     * Crea una nueva instancia vacía.
     */
    public Measure() {}

    @Override
    public final DataRecord copy() {
        Measure m = new Measure();
        m.elapsed = this.elapsed;
        m.count = this.count;
        m.kind = this.kind;
        m.timestamp = this.timestamp;
        m.trend = this.trend;
        return m;
    }

    @Override
    public final void copyTo(DataRecord target) {
        // A target that is not a Measure is left unchanged, with no error.
        if ((target instanceof Measure)) {
            Measure m = (Measure) target;
            m.elapsed = this.elapsed;
            m.count = this.count;
            m.kind = this.kind;
            m.timestamp = this.timestamp;
            m.trend = this.trend;
        }
    }

    @Override
    public final boolean sameValuesAs(DataRecord data) {
        if (!(data instanceof Measure)) return false;
        Measure other = (Measure) data;
        // Timestamp is not compared, so two samples taken at different times with equal values
        // count as the same.
        return this.trend == other.trend && this.elapsed == other.elapsed && this.kind == other.kind && this.count == other.count;
    }

    @Override
    public final Double[] toDoubleArray() {
        // Only timestamp, elapsed and trend are exported, in that order.
        return new Double[]{(double) this.timestamp, (double) this.elapsed, (double) this.trend};
    }

    @Override
    public final Object clone() {
        Measure m = new Measure();
        // Builds an empty Measure and fills all five fields through copyTo.
        copyTo(m);
        return m;
    }

    @Override
    public final String toString() {
        String trendString = "?";
        // Any trend other than 1 or 2, including the default 0, keeps "?".
        switch (trend) {
            case 1:
                trendString = "\u2193";
                break;
            case 2:
                trendString = "\u2191";
                break;
        }
        // Kind goes through Converters.toCode first, so kind 0x00000002 prints as 16 and an
        // unlisted kind prints as 0.
        return String.format("[%s, %s, %s, %s]", trendString, timestamp, Converters.toCode(kind), count);
    }

}
