package unnamed;

/**
 * The built event runtime: runtimeProvider makes the EventRuntime once, on first use.
 */
public final class RuntimeComponent {
    public final LazyRef runtimeProvider;

    public RuntimeComponent(LazyRef runtimeProvider) {
        this.runtimeProvider = runtimeProvider;
    }
}
