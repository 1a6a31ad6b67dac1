package unnamed;

public final class FieldListHelper {

    /**
     * Returns the list at offset, first replacing an immutable one with a mutable list written
     * back into the message.
     */
    public static ProtoList ensureMutableList(Object message, long offset) {
        ProtoList field = (ProtoList) FieldAccessor.MEMORY.getObject(message, offset);
        if (!((MutableProtoList) field).isMutable) {
            MutableProtoList result = (MutableProtoList) field;
            int size = result.size;
            // Capacity doubles the current size, so size 4 gives 8 and an empty list starts at 10.
            field = result.withCapacity(size == 0 ? 10 : size * 2);
            FieldAccessor.putObject(offset, message, field);
        }
        return field;
    }
}
