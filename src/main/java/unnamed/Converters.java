package unnamed;

import android.view.MotionEvent;

/**
 * Acumulador de métodos de utilidad para convertir entre tipos de datos.
 */
public abstract class Converters {

    /**
     * Convierte el tipo de herramienta del evento en un código numérico.
     *
     * @param toolType Tipo de herramienta del evento.
     * @return Código de la herramienta, o 0 si no se reconoce.
     */
    public static int toToolTypeCode(int toolType) {
        // An unknown tool type and any unlisted value both return 0, so 0 cannot tell them apart.
        switch (toolType) {
            case MotionEvent.TOOL_TYPE_FINGER:
                return 1;
            case MotionEvent.TOOL_TYPE_STYLUS:
                return 2;
            case MotionEvent.TOOL_TYPE_MOUSE:
                return 3;
            case MotionEvent.TOOL_TYPE_ERASER:
                return 4;
            case MotionEvent.TOOL_TYPE_UNKNOWN:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Convierte el origen del evento en un código numérico.
     *
     * @param source Origen del evento.
     * @return Código del origen, o 0 si no se reconoce.
     */
    public static int toCode(int source) {
        // The match is on the whole source value, not on its bits, so a combination not listed
        // here returns 0.
        switch (source) {
            //region EventInfo(s)
            case (int) 0x00000000:
                // Source 0 maps to 17, not 0, so a result of 0 always means an unlisted value.
                return 17;
            case (int) 0x00000001:
                return 20;
            case (int) 0x00000002:
                return 16;
            case (int) 0x00000004:
                return 14;
            case (int) 0x00000008:
                return 15;
            case (int) 0x00000010:
                return 19;
            case (int) 0x00000101:
                return 9;
            case (int) 0xFFFFFF00:
                return 22;
            case (int) 0x00000201:
                return 13;
            case (int) 0x00000401:
                return 12;
            case (int) 0x00001002:
                return 2;
            case (int) 0x00002002:
                return 8;
            case (int) 0x00004002:
                return 5;
            case (int) 0x00010004:
                return 1;
            case (int) 0x00020004:
                return 7;
            case (int) 0x00100008:
                return 3;
            case (int) 0x00200000:
                return 4;
            case (int) 0x00400000:
                return 6;
            case (int) 0x01000010:
                return 10;
            case (int) 0x02000001:
                return 11;
            case (int) 0x000000FF:
                return 18;
            case (int) 0x0000C002:
                return 21;
            //endregion
            default:
                return 0;
        }
    }


    /**
     * Empaqueta los indicadores en un paquete numérico
     * El último indicador será el <b>LSB</b> del paquete final.
     *
     * @param flags Valores binarios a empaquetar.
     * @return Paquete de valores.
     */
    public static long packBits(boolean... flags) {
        // Each flag shifts the earlier ones left, so the last flag becomes bit 0. For example,
        // packBits(true, false, true) is binary 101, which is 5. No flags give 0, and flags beyond
        // 64 push the first ones out of the long.
        long result = 0;
        for (boolean b : flags) {
            result = (result << 1) + (b ? 1 : 0);
        }
        return result;
    }

}
