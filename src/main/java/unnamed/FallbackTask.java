package unnamed;

public final class FallbackTask extends AbstractCallback {

    public final RequestDispatcher owner;
    public final Request request;
    public final ResumeOnCancel channel;
    public final Object token;

    public FallbackTask(RequestDispatcher owner, Request request, ResumeOnCancel channel, Object token) {
        this.owner = owner;
        this.request = request;
        this.channel = channel;
        this.token = token;
    }

    @Override
    public final boolean isCancellable() {
        // Cannot be cancelled, so every failure runs the fallback chain below.
        return false;
    }

    @Override
    public final void onFailure(Throwable cause) {

        // Hand over to the next channel; if there is none, close the list and try once more before finishing
        ResumeOnCancel next = RequestDispatcher.nextChannel(channel);
        if (next == null || !owner.tryWait(this.request, next, token)) {

            // The error response is queued before the second attempt, so that retry already sees
            // the closed list.
            this.request.list.addLast(new ErrorResponse(2), 2);

            ResumeOnCancel retry = RequestDispatcher.nextChannel(channel);
            if (retry == null || !owner.tryWait(this.request, retry, token)) {

                // Reached only when both handovers fail; the state is finalized with the same
                // token.
                owner.afterCompletion(this.owner.finalizeState(this.request, token));
            }
        }
    }
}
