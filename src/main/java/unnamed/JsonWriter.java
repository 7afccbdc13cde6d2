/*
 * Turns a map into JSON text by walking each value recursively. Numbers, booleans, strings,
 * arrays, enums, maps and iterables get their own branches, and any other object is written as an
 * object of its non-static, non-transient fields, read by reflection up the class chain. toJson is
 * the entry point: it creates the shared buffer that writeValue appends to, and it copies out the
 * text and clears the buffer after each call.
 */
package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class JsonWriter {
    /**
     * Indexed by char code below 128; a null entry means the character is written as is, and
     * characters from 128 up are always written unescaped.
     */
    public static final String[] ESCAPE_TABLE = new String[128];

    static {
        // Codes 0 to 0x1f first get the six-character form, and the lines after overwrite tab,
        // backspace, newline, carriage return and form feed with their short forms: tab (9) ends
        // up as \t.
        for (int i = 0; i <= 0x1f; i++) {
            String t = String.format("\\u%04x", i);
            ESCAPE_TABLE[i] = t;
        }
        ESCAPE_TABLE['"'] = "\\\"";
        ESCAPE_TABLE['\\'] = "\\\\";
        ESCAPE_TABLE['\t'] = "\\t";
        ESCAPE_TABLE['\b'] = "\\b";
        ESCAPE_TABLE['\n'] = "\\n";
        ESCAPE_TABLE['\r'] = "\\r";
        ESCAPE_TABLE['\f'] = "\\f";
    }

    /**
     * Created on the first toJson call with an initial capacity of 200000 chars and then reused;
     * writeValue assumes it already exists.
     */
    public StringBuilder buffer;

    /**
     * Tries to serialize the object as a json string.
     *
     * @param object {@link Object} to serialize
     * @return {@link String} representing the object, or null if an exception was thrown
     */
    public final synchronized String toJson(AbstractMap object) {
        // Synchronized because every call shares one buffer, which is cleared after each write,
        // whether it succeeds or throws.
        try {
            if (this.buffer == null) {
                this.buffer = new StringBuilder(200000);
            }
            this.writeValue(object);
            String ret = this.buffer.toString();
            // Cleared after the copy so the next call starts empty, while the builder keeps its
            // capacity.
            this.buffer.setLength(0);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            // Discards whatever was partly written, for example after an IllegalAccessException
            // from a field read, so the method returns null.
            this.buffer.setLength(0);
        }
        return null;
    }

    /**
     * Appends an object to the buffer as json.
     *
     * @param value {@link Object} to serialize
     */
    public final void writeValue(Object value) throws IllegalAccessException {
        if (value == null) {
            this.buffer.append("null");
        } else if (value instanceof Float) {
            float f = (Float) value;
            // NaN and the infinities have no JSON form, so they are written as null; Double below
            // does the same.
            if (Float.isNaN(f) || Float.isInfinite(f)) {
                this.buffer.append("null");
            } else {
                this.buffer.append(f);
            }
        } else if (value instanceof Integer) {
            this.buffer.append((Integer) value);
        } else if (value instanceof Long) {
            this.buffer.append((Long) value);
        } else if (value instanceof CharSequence) {
            CharSequence str = (CharSequence) value;
            int len = str.length();
            this.buffer.append('"');
            for (int i = 0; i < len; i++) {
                char c = str.charAt(i);
                String escape;

                // Example: the input a"b is written as "a\"b", with the quote escaped and the
                // outer quotes added.
                if (c < 128 && (escape = ESCAPE_TABLE[c]) != null) {
                    this.buffer.append(escape);
                } else {
                    this.buffer.append(c);
                }
            }
            this.buffer.append('"');
        } else if (value instanceof Boolean) {
            this.buffer.append((Boolean) value);
        } else if (value instanceof Double) {
            double d = (Double) value;
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                this.buffer.append("null");
            } else {
                this.buffer.append(d);
            }
        } else if (value instanceof Short) {
            this.buffer.append((Short) value);
        } else if (value instanceof Character) {
            // A Character goes through the string branch, so it is quoted and escaped like a
            // one-char string.
            this.writeValue(String.valueOf(value));
        } else if (value instanceof Byte) {
            this.buffer.append((Byte) value);
        } else if (value.getClass().isArray()) {
            this.buffer.append('[');

            // java.lang.reflect.Array handles primitive arrays too, boxing each element before the
            // recursive call.
            final int l = Array.getLength(value);
            if (l > 0) {
                this.writeValue(Array.get(value, 0));
                for (int k = 1; k < l; k++) {
                    this.buffer.append(',');
                    this.writeValue(Array.get(value, k));
                }
            }
            this.buffer.append(']');
        } else if (value instanceof Enum) {
            // Enum names are Java identifiers, so they cannot hold a quote or backslash and are
            // written without escaping.
            this.buffer.append('"')
                    .append(((Enum<?>) value).name())
                    .append('"');
        } else if (value instanceof Map) {
            this.buffer.append('{');

            Map<?, ?> map = (Map<?, ?>) value;
            Set<?> entrySet = map.entrySet();
            Iterator<?> entries = entrySet.iterator();

            for (int entryNumber = 0; entries.hasNext(); entryNumber++) {
                if (entryNumber > 0) {
                    this.buffer.append(',');
                }

                Entry<?, ?> entry = (Entry<?, ?>) entries.next();
                Object entryKey = entry.getKey();

                // Every key is quoted, including numbers and booleans: the key 5 becomes "5".
                this.buffer.append('"');
                if (entryKey instanceof Integer) {
                    this.buffer.append((Integer) entryKey);
                } else if (entryKey instanceof Float) {
                    this.buffer.append((Float) entryKey);
                } else if (entryKey instanceof Long) {
                    this.buffer.append((Long) entryKey);
                } else if (entryKey instanceof CharSequence || entryKey instanceof Enum) {
                    // writeValue quotes and escapes these itself: its quotes take the place of the
                    // one opened above and the one closed below.
                    this.buffer.setLength(this.buffer.length() - 1);
                    this.writeValue(entryKey);
                    // Example: with the buffer ending in {", the quote is removed, writeValue adds
                    // "ab", and the closing quote is removed again, leaving {"ab for the append
                    // below to close.
                    this.buffer.setLength(this.buffer.length() - 1);
                } else if (entryKey instanceof Boolean) {
                    this.buffer.append((Boolean) entryKey);
                } else if (entryKey instanceof Double) {
                    this.buffer.append((Double) entryKey);
                } else if (entryKey instanceof Short) {
                    this.buffer.append((Short) entryKey);
                } else if (entryKey instanceof Character) {
                    this.buffer.append((Character) entryKey);
                } else if (entryKey instanceof Byte) {
                    this.buffer.append((Byte) entryKey);
                } else {
                    // Any other key, including null, is written by writeValue inside the quotes,
                    // so a null key becomes "null".
                    this.writeValue(entryKey);
                }
                this.buffer.append('"')
                        .append(':');

                Object entryValue = entry.getValue();
                this.writeValue(entryValue);
            }
            this.buffer.append('}');
        } else if (value instanceof Iterable) {
            this.buffer.append('[');
            Iterable<?> iterable = (Iterable<?>) value;
            Iterator<?> iterator = iterable.iterator();

            for (int i = 0; iterator.hasNext(); i++) {
                Object element = iterator.next();
                if (i > 0) {
                    this.buffer.append(',');
                }

                this.writeValue(element);
            }
            this.buffer.append(']');
        } else {
            // Reflection to get POJO object values (if not an iterable, map or array)
            this.buffer.append('{');
            Class<?> clazz = value.getClass();

            // Counts fields across the whole class chain, so commas are placed correctly between a
            // subclass's fields and its superclass's.
            int fieldIndex = 0;

            do {
                Field[] fields = clazz.getDeclaredFields();
                for (Field field : fields) {
                    int fieldModifiers = field.getModifiers();
                    if (field.isSynthetic()
                            || Modifier.isStatic(fieldModifiers)
                            || Modifier.isTransient(fieldModifiers)) {
                        continue;
                    }

                    if (fieldIndex > 0) {
                        this.buffer.append(',');
                    }

                    this.buffer.append('"')
                            .append(field.getName())
                            .append('"')
                            .append(':');

                    // Lets private fields be read; an IllegalAccessException from field.get
                    // propagates up to toJson.
                    field.setAccessible(true);
                    Object fieldValue = field.get(value);
                    this.writeValue(fieldValue);
                    fieldIndex++;
                }
                // Subclass fields come first, then each superclass up to Object, which has no
                // instance fields.
                clazz = clazz.getSuperclass();
            } while (clazz != null);
            this.buffer.append('}');
        }
    }
}
