/*
 * Adapts a FlowSource into a BufferedFlow. collectTo feeds the source into a send scope through a
 * ChannelSink, while collect can skip buffering and collect the source directly or under a merged
 * context. Both paths return SuspendMarker.COROUTINE_SUSPENDED when the source suspends and
 * VoidResult.INSTANCE otherwise.
 */
package unnamed;

public final class UpstreamCollector extends BufferedFlow {
	public final FlowSource flow;

	public UpstreamCollector(FlowSource flow, ExecutionContext context, int capacity, OverflowPolicy overflowPolicy) {
		super(context, capacity, overflowPolicy);
		this.flow = flow;
	}

	@Override
	public final Object collectTo(SendScope scope, Resumable completion) {
		ChannelSink channelSink = new ChannelSink(scope);
		ResumeHandle continuation = (ResumeHandle)completion;
		Object result = this.flow.collect(channelSink, continuation);
		VoidResult done = VoidResult.INSTANCE;
		Object suspended = SuspendMarker.COROUTINE_SUSPENDED;
		// Any non-suspended result is replaced by VoidResult.INSTANCE, so callers see only the two
		// outcomes.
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
		Object suspended = SuspendMarker.COROUTINE_SUSPENDED;
		VoidResult done = VoidResult.INSTANCE;
		// The direct paths apply only when capacity is -3; other capacities go to the superclass
		// collect.
		if (this.capacity == -3) {
			ExecutionContext callerContext = continuation.context();
			ExecutionContext flowContext = this.context;
			// A fold with ContextCheck(2) picks how the contexts combine: false means plain plus,
			// true means BitmapStorage.mergeContexts.
			boolean hasCopyableElement = (Boolean) flowContext.fold(Boolean.FALSE, new ContextCheck(2));

			ExecutionContext newContext;
			if (!hasCopyableElement) {
				newContext = callerContext.plus(flowContext);
			} else {
				newContext = BitmapStorage.mergeContexts(callerContext, flowContext, false);
			}
			// If merging changes nothing, the source is collected directly in the caller's
			// context.
			if (Equality.areEqual(newContext, callerContext)) {
				Object flowResult = this.flow.collect(collector, continuation);
				if (flowResult != suspended) {
					flowResult = done;
				}
				if (flowResult == suspended) {
					return flowResult;
				}
				return done;
			} else if (Equality.areEqual(newContext.get(InterceptorKey.KEY), callerContext.get(InterceptorKey.KEY))) {
				FlowSink target;
				if (!(collector instanceof ChannelSink)) {
					target = new ContextCollector(collector, continuation.context());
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
		// Reached when capacity is not -3 or the interceptors differ.
		result = super.collect(collector, continuation);
		if (result == suspended) {
			return result;
		}
		return done;
	}
}
