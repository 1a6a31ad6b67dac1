/*
 * Pairs an encoding with payload bytes; equals and hashCode go by the array's contents, not its
 * identity, so two arrays holding the same bytes match as map keys.
 */
package unnamed;

import java.util.Arrays;

/**
 * An event's payload bytes and their encoding; equal when both are.
 */
public final class EventPayload {
    public final PayloadEncoding encoding;
    public final byte[] bytes;

    public EventPayload(PayloadEncoding encoding, byte[] bytes) {
        this.encoding = encoding;
        this.bytes = bytes;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof EventPayload && encoding.equals(((EventPayload) other).encoding) && Arrays.equals(bytes, ((EventPayload) other).bytes);
    }

    @Override
    public final int hashCode() {
        return encoding.hashCode() * 1000003 ^ Arrays.hashCode(bytes);
    }

    @Override
    public final String toString() {
        // The bytes are left out of the text, which shows only the encoding.
        return "EncodedPayload{encoding=" + encoding + ", bytes=[...]}";
    }
}
