package unnamed;

/**
 * An enum whose constants carry a fixed number.
 */
public interface CodeEnum {
    int getCode();
}
