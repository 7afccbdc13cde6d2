package unnamed;

import java.lang.reflect.Array;

/**
 * A fixed ring of pre-made sample objects. Writers lock a slot, fill it and then publish
 * position, the index of the last written slot (-1 while empty); readers walk back from it.
 */
public final class RingBuffer {
    public final String name;
    public final Object[] items;
    public int position = -1;

    public RingBuffer(String name, int capacity, Class<?> cls) {
        this.name = name;
        this.items = (Object[]) Array.newInstance(cls, capacity);
        try {
            for (int i = 0; i < capacity; i++) {
                items[i] = cls.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
