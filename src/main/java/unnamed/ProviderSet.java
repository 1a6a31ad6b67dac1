package unnamed;

import java.util.Set;

/**
 * The user agent's parts: the library versions registered as components, and the shared
 * registry of versions added later.
 */
public final class ProviderSet {
    public final Set versions;
    public final ByteBufferPool registry;

    public ProviderSet(Set versions, ByteBufferPool registry) {
        this.versions = versions;
        this.registry = registry;
    }
}
