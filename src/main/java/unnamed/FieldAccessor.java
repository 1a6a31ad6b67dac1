/*
 * Gives direct field access by memory offset through the JVM's Unsafe instance, fetched once by
 * reflection into the shared MEMORY object.
 */
package unnamed;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Reads and writes a message's fields by their memory offset.
 */
public final class FieldAccessor {
    public static final FieldAccessor MEMORY = new FieldAccessor();

    private final Unsafe unsafe;

    private FieldAccessor() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            unsafe = (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            // If theUnsafe can't be read, the constructor throws, so creating MEMORY fails.
            throw new IllegalStateException(e);
        }
    }

    public final Object getObject(Object message, long offset) {
        return unsafe.getObject(message, offset);
    }

    /**
     * This method is static and goes through MEMORY; it takes the offset before the object, the
     * other way round from getObject.
     */
    public static void putObject(long offset, Object message, Object value) {
        MEMORY.unsafe.putObject(message, offset, value);
    }
}
