package unnamed;

/**
 * Reads from an open SQLiteDatabase and answers with the result.
 */
public interface DatabaseFunction {
    Object apply(Object database);
}
