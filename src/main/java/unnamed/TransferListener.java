package unnamed;

/**
 * Told the user's answer to an incoming transfer.
 */
public interface TransferListener {
    void answer(String transfer, boolean accept);
}
