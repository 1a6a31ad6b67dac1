/*
 * Failure callback that passes a request on to the next child through the owning dispatcher, and
 * finishes the request through finalizeState and afterCompletion only when no child takes it. It
 * reports itself as not cancellable.
 */
package unnamed;

public final class FallbackTask extends AbstractCallback {

    public final RequestDispatcher owner;
    public final Request request;
    public final ResumeOnCancel child;
    public final Object token;

    public FallbackTask(RequestDispatcher owner, Request request, ResumeOnCancel child, Object token) {
        this.owner = owner;
        this.request = request;
        this.child = child;
        this.token = token;
    }

    @Override
    public final boolean isCancellable() {
        return false;
    }

    @Override
    public final void onFailure(Throwable cause) {

        // Hand over to the next child; if there is none, close the list and try once more before finishing
        ResumeOnCancel next = RequestDispatcher.nextChild(child);
        if (next == null || !owner.tryWait(this.request, next, token)) {

            this.request.list.addLast(new ErrorResponse(2), 2);

            // The second lookup starts again from the original child, not from next, after the
            // error entry has been appended.
            ResumeOnCancel retry = RequestDispatcher.nextChild(child);
            if (retry == null || !owner.tryWait(this.request, retry, token)) {

                owner.afterCompletion(this.owner.finalizeState(this.request, token));
            }
        }
    }
}
