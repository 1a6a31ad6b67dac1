package unnamed;

/**
 * Why events were dropped (the spelling is the library's).
 */
public enum ErrorCode {
    INVALID_PAYLOD
}
