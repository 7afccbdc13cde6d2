package unnamed;

/**
 * The display's dots per inch on both axes.
 */
public final class ResolutionInfo {
    public final float xdpi;
    public final float ydpi;

    public ResolutionInfo(float xdpi, float ydpi) {
        this.xdpi = xdpi;
        this.ydpi = ydpi;
    }
}
