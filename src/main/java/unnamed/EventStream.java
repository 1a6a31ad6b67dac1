package unnamed;

/**
 * Takes events for the Dart UI.
 */
public interface EventStream {
    void emit(Object event);
}
