package unnamed;

/**
 * Contador de eventos agrupados por origen y tipo de herramienta.
 */
public final class EventInfo {

    /**
     * Código del origen del evento.
     */
    public final int sourceCode;

    /**
     * Código del tipo de herramienta del evento.
     */
    public final int toolTypeCode;

    /**
     * Contador
     */
    public int count = 0;

    /**
     * Both codes become 0 for values the converters do not recognise.
     */
    public EventInfo(TouchEvent event) {
        this.sourceCode = Converters.toCode(event.source);
        this.toolTypeCode = Converters.toToolTypeCode(event.toolType);
    }

}
