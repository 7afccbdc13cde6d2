/*
 * Texture id derived from a sample's value, with a reference count starting at zero.
 */
package unnamed;

public final class TextureHandle {
   public int refCount;
   public final int id;

   public TextureHandle(TrendSample sample) {
      this.refCount = 0;
      this.id = DeviceFlags.toTextureId(sample.value);
   }
}
