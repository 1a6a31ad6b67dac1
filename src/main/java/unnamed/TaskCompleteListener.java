/*
 * Single-method callback that is handed a MessengerTask.
 */
package unnamed;

public interface TaskCompleteListener {
    void onResult(MessengerTask result);
}
