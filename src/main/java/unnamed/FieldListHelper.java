/*
 * Returns the list at a raw field offset, swapping in a mutable copy when needed.
 */
package unnamed;

public final class FieldListHelper {

    public static ProtoList ensureMutableList(Object message, long offset) {
        ProtoList list = (ProtoList) FieldAccessor.MEMORY.getObject(message, offset);
        if (!((MutableProtoList) list).isMutable) {
            MutableProtoList immutable = (MutableProtoList) list;
            int size = immutable.size;
            // New capacity is twice the size, or 10 when empty; size 4 gives 8.
            list = immutable.withCapacity(size == 0 ? 10 : size * 2);
            FieldAccessor.putObject(offset, message, list);
        }
        return list;
    }
}
