package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/** A flow: collect sends each of its values to the collector. */
interface FlowSource {
    suspend fun collect(collector: FlowSink)
}

interface FlowSink {
    suspend fun emit(value: Any?)
}

/** What a channel does when its buffer is full. */
enum class OverflowPolicy {
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST;

    val bufferOverflow: BufferOverflow
        get() = BufferOverflow.valueOf(name)
}

object ChannelDefaults {
    /** The buffer of a channel made with the default capacity. */
    @JvmField
    val capacity = systemPropInt("kotlinx.coroutines.channels.defaultBuffer", 64, 8)
}

/** A channel with a buffer of capacity (0: rendezvous, Int.MAX_VALUE: unlimited) whose senders suspend when it is full. */
open class QueueChannel internal constructor(
    @JvmField val capacity: Int,
    @JvmField val onBufferOverflow: OverflowPolicy,
    channel: Channel<Any?>,
) : Channel<Any?> by channel {
    constructor(capacity: Int) : this(capacity, OverflowPolicy.SUSPEND, Channel(capacity))
}

/** A channel whose full buffer drops the oldest or the newest value instead of suspending. */
class OverflowChannel(capacity: Int, onBufferOverflow: OverflowPolicy) :
    QueueChannel(capacity, onBufferOverflow, Channel(capacity, onBufferOverflow.bufferOverflow))

/** The context of a coroutine as the Java flow code handles it. */
data class ExecutionContext(@JvmField val context: CoroutineContext) {
    fun fold(initial: Any?, operation: ContextCheck): Any? = context.fold(initial, operation)

    operator fun plus(other: ExecutionContext) = ExecutionContext(context + other.context)

    operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = context[key]
}

object InterceptorKey {
    @JvmField
    val KEY: CoroutineContext.Key<ContinuationInterceptor> = ContinuationInterceptor
}

/** The marker a suspend function gives when it suspends. */
object SuspendMarker {
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

/** What a finished collection gives. */
object VoidResult

interface Resumable : Continuation<Any?>

/** A continuation handed to the Java flow code; the context is the delegate's unless given. */
class ResumeHandle @JvmOverloads constructor(
    private val delegate: Continuation<Any?>,
    override val context: CoroutineContext = delegate.context,
) : Resumable {
    fun context(): ExecutionContext = ExecutionContext(context)

    override fun resumeWith(result: Result<Any?>) {
        delegate.resumeWith(result)
    }
}

/** Where a buffered flow's producer sends its values. */
interface SendScope {
    suspend fun send(value: Any?)
}

class ChannelSink(private val scope: SendScope) : FlowSink {
    override suspend fun emit(value: Any?) {
        scope.send(value)
    }
}

/** Hands values on to the downstream collector in the collector's own context (emitContext). */
class ContextCollector(private val downstream: FlowSink, private val emitContext: ExecutionContext) : FlowSink {
    private val countOrElement = ThreadContexts.threadContextElements(emitContext)

    override suspend fun emit(value: Any?) {
        suspendCoroutineUninterceptedOrReturn<Any?> { uCont ->
            RuntimeUtils.withContextUndispatched(emitContext, value, countOrElement, CollectorBlock(downstream, null, 1), ResumeHandle(uCont))
        }
    }
}

/**
 * A block run with one value: kind 1 emits it to the owner (a FlowSink), kind 2 collects the
 * owner's upstream (an UpstreamCollector's flow) into it. completion is the continuation a suspend
 * lambda is made with; each invoke is given its own, so it is not kept.
 */
class CollectorBlock(private val owner: Any?, completion: Continuation<*>?, private val kind: Int) {
    suspend fun invoke(value: Any?): Any? {
        if (kind == 1) (owner as FlowSink).emit(value) else (owner as UpstreamCollector).flow.collect(value as FlowSink)
        return Unit
    }
}

/**
 * A flow that a producer coroutine fills through a channel (capacity and onBufferOverflow as for
 * createChannel; -3 takes the default buffer) in the collector's context plus this one.
 */
abstract class BufferedFlow(
    @JvmField val context: ExecutionContext,
    @JvmField val capacity: Int,
    @JvmField val onBufferOverflow: OverflowPolicy,
) : FlowSource {
    /** Sends the values to scope. */
    abstract fun collectTo(scope: SendScope, completion: Resumable): Any?

    open fun collect(collector: FlowSink, continuation: ResumeHandle): Any? {
        val block: suspend (FlowSink) -> Unit = { collectBuffered(it) }
        return block.startCoroutineUninterceptedOrReturn(collector, continuation)
    }

    override suspend fun collect(collector: FlowSink) {
        suspendCoroutineUninterceptedOrReturn<Any?> { uCont -> collect(collector, ResumeHandle(uCont)) }
    }

    private suspend fun collectBuffered(collector: FlowSink) {
        val combined = CoroutineSupport.combineContexts(coroutineContext, context.context, true)
        val producerContext = if (combined[ContinuationInterceptor] == null) combined + DispatcherRegistry.DEFAULT else combined
        val producer = ChannelProducer(producerContext, createChannel(if (capacity == -3) Channel.BUFFERED else capacity, onBufferOverflow)!!)
        producer.start(StartMode.DEFAULT, producer) {
            suspendCoroutineUninterceptedOrReturn<Any?> { uCont -> collectTo(producer, ResumeHandle(uCont)) }
        }
        try {
            for (value in producer.channel) collector.emit(value)
        } finally {
            producer.cancelCoroutine(null)
            producer.channel.cancel()
        }
    }

    override fun toString() = "BufferedFlow(context=${context.context}, capacity=$capacity, onBufferOverflow=$onBufferOverflow)"
}

class ValueHolder {
    @JvmField
    var value: Any? = null
}

/** Kind 3, the kind its callers make: keeps the first value in the holder and ends the collection. */
class IndexedCollector(private val kind: Int, private val holder: ValueHolder) : FlowSink {
    override suspend fun emit(value: Any?) {
        holder.value = value
        throw FlowAbortException(this)
    }
}

/** Ends a collection early; owner is the collector that ended it. */
class FlowAbortException(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed")
