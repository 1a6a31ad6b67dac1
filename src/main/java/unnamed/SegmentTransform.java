package unnamed;

import android.net.Uri;

import java.util.function.Function;

/**
 * Kind 1 encodes one path segment for a URI.
 */
public final class SegmentTransform implements Function<Object, CharSequence> {
    public final int kind;

    public SegmentTransform(int kind) {
        this.kind = kind;
    }

    @Override
    public final CharSequence apply(Object segment) {
        return Uri.encode((String) segment);
    }
}
