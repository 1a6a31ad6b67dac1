package unnamed;

public final class UpstreamCollector extends BufferedFlow {
	public final FlowSource flow;

	public UpstreamCollector(FlowSource flow, ExecutionContext coroutineContext, int i, OverflowPolicy overflowPolicy) {
		super(coroutineContext, i, overflowPolicy);
		this.flow = flow;
	}

	@Override
	public final Object collectTo(SendScope scope, Resumable completion) {
		ChannelSink channelSink = new ChannelSink(scope);
		ResumeHandle continuation = (ResumeHandle)completion;
		Object result = this.flow.collect(channelSink, continuation);
		VoidResult done = VoidResult.INSTANCE;
		Object suspended = SuspendMarker.COROUTINE_SUSPENDED;
		// Any result other than the suspend marker collapses to VoidResult.
		if (result != suspended) {
			result = done;
		}
		if (result == suspended) {
			return result;
		}
		return done;
	}

	@Override
	public final String toString() {
		return this.flow + " -> " + super.toString();
	}

	@Override
	public final Object collect(FlowSink collector, ResumeHandle continuation) {
		Object result;
		int i = this.capacity;
		Object suspended = SuspendMarker.COROUTINE_SUSPENDED;
		VoidResult done = VoidResult.INSTANCE;
		// Only capacity -3 tries the paths that skip the buffer.
		if (i == -3) {
			ExecutionContext coroutineContext = continuation.context();
			ContextCheck contextCheck = new ContextCheck(2);
			ExecutionContext coroutineContext2 = this.context;
			Boolean valueOf = Boolean.FALSE;
			Object folded = coroutineContext2.fold(valueOf, contextCheck);
			valueOf = Boolean.valueOf(((Boolean) folded).booleanValue());

			ExecutionContext newContext;
			// The fold over this flow's context picks plain plus() or mergeContexts.
			if (!valueOf) {
				newContext = coroutineContext.plus(coroutineContext2);
			} else {
				newContext = BitmapStorage.mergeContexts(coroutineContext, coroutineContext2, false);
			}
			// An unchanged context lets upstream be collected directly by the caller.
			if (Equality.areEqual(newContext, coroutineContext)) {
				Object flowResult = this.flow.collect(collector, continuation);
				if (flowResult != suspended) {
					flowResult = done;
				}
				if (flowResult == suspended) {
					return flowResult;
				}
				return done;
			} else if (Equality.areEqual(newContext.get(InterceptorKey.KEY), coroutineContext.get(InterceptorKey.KEY))) {
				ExecutionContext coroutineContext3 = continuation.context();
				FlowSink target;
				if (!(collector instanceof ChannelSink)) {
					target = new ContextCollector(collector, coroutineContext3);
				} else {
					target = collector;
				}
				CollectorBlock block = new CollectorBlock(this, null, 2);
				result = RuntimeUtils.withContextUndispatched(newContext, target, ThreadContexts.threadContextElements(newContext), block, continuation);
				if (result != suspended) {
					result = done;
				}
				if (result == suspended) {
					return result;
				}
				return done;
			}
		}
		// All other cases use the buffered path of the base class.
		result = super.collect(collector, continuation);
		if (result == suspended) {
			return result;
		}
		return done;
	}
}
