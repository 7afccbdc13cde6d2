package unnamed;

/**
 * Contador de eventos agrupados por origen y tipo de herramienta.
 */
public final class EventInfo {

    /**
     * Código del origen del evento.
     */
    public final int typeCode;

    /**
     * Código del tipo de herramienta del evento.
     */
    public final int rateCode;

    /**
     * Contador
     */
    public int count = 0;

    /**
     * Both codes become 0 for values the converters do not recognise.
     */
    public EventInfo(TouchEvent event) {
        this.typeCode = Converters.toCode(event.source);
        this.rateCode = Converters.toLevel(event.toolType);
    }

}
