/*
 * Carries one sequence number and payload to the owner's target, calling deliver with both on
 * whatever thread runs it.
 */
package unnamed;

public final class DeliveryTask implements Runnable {
    public final Dispatcher owner;
    public final int sequence;
    public final Object payload;

    public DeliveryTask(Dispatcher owner, int sequence, Object payload) {
        this.owner = owner;
        this.sequence = sequence;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.target.deliver(this.sequence, this.payload);
    }
}
