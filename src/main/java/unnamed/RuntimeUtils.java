package unnamed;

public final class RuntimeUtils {
    private RuntimeUtils() {
    }

    /**
     * The index of value among the first size entries of the ascending array, or the complement
     * of where it would be inserted when it is absent.
     */
    public static int binarySearch(int[] array, int size, int value) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int found = array[middle];
            if (found < value) {
                low = middle + 1;
            } else if (found > value) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        return ~low;
    }

    /**
     * Runs block with value in newContext on this thread: the context's thread elements are set for
     * the call and restored after it, and the block's continuation has newContext. Gives the block's
     * result, or the suspend marker when it suspends.
     */
    public static Object withContextUndispatched(ExecutionContext newContext, Object value, Object countOrElement, CollectorBlock block, ResumeHandle continuation) {
        kotlin.coroutines.CoroutineContext context = newContext.context;
        Object oldValue = RuntimeSupport.updateThreadContext(context, countOrElement);
        try {
            return block.invoke(value, new ResumeHandle(continuation, context));
        } finally {
            RuntimeSupport.restoreThreadContext(context, oldValue);
        }
    }
}
