package unnamed;

/**
 * Defers one deliver call to the owner's target, passing the sequence number and payload
 * unchanged.
 */
public final class DeliveryTask implements Runnable {
    public final Dispatcher owner;
    public final int sequence;
    public final Object payload;

    public DeliveryTask(Dispatcher dispatcher, int i, Object obj) {
        this.owner = dispatcher;
        this.sequence = i;
        this.payload = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object obj = this.payload;
        this.owner.target.deliver(this.sequence, obj);
    }
}
