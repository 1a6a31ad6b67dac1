package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import java.util.concurrent.locks.LockSupport
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException

/** How a coroutine is started: kotlinx-coroutines' own start modes. */
typealias StartMode = CoroutineStart

/** Gives the context that coroutines launched in this scope start from. */
interface ScopeProvider {
    fun scopeContext(): CoroutineContext
}

/** A handler in a job's list: the cancellable ones run when the job is cancelled, the others when it completes. */
abstract class AbstractCallback {
    abstract fun isCancellable(): Boolean

    abstract fun onFailure(cause: Throwable?)
}

/** A child job's entry in its parent's list: the parent's cancellation cancels the child. */
class ResumeOnCancel(@JvmField val parent: JobCore, @JvmField val child: JobCore) : AbstractCallback() {
    override fun isCancellable() = true

    override fun onFailure(cause: Throwable?) {
        child.cancelCoroutine(parent.cancellationException())
    }
}

/** Closes a job's list to the handlers of the given permission bits (1 completion, 2 children, 4 cancellation). */
class ErrorResponse(@JvmField val forbiddenBits: Int) : AbstractCallback() {
    override fun isCancellable() = false

    override fun onFailure(cause: Throwable?) {
    }
}

/** The state of a job that has not completed: the handlers registered on it, in order. */
class IncompleteState {
    private val nodes = ArrayList<AbstractCallback>()
    private var closedBits = 0

    /** Adds node unless the list is closed to permissionBit; an [ErrorResponse] closes it to its bits. */
    @Synchronized
    fun addLast(node: AbstractCallback, permissionBit: Int): Boolean {
        if (node is ErrorResponse) {
            closedBits = closedBits or node.forbiddenBits
            return true
        }
        if (closedBits and permissionBit != 0) return false
        nodes.add(node)
        return true
    }

    @Synchronized
    fun nodes(): List<AbstractCallback> = ArrayList(nodes)

    /** The first child entry after the given one, or the first of all when after is null. */
    @Synchronized
    fun nextChild(after: AbstractCallback?): ResumeOnCancel? {
        val start = if (after == null) 0 else nodes.indexOf(after) + 1
        for (index in start until nodes.size) {
            val node = nodes[index]
            if (node is ResumeOnCancel) return node
        }
        return null
    }
}

/** A job that is completing: its list, which gets no more children once it is closed to them. */
class Request(@JvmField val list: IncompleteState)

/** The final state of a job that failed or was cancelled. */
class CompletedFailure(@JvmField val cause: Throwable, @JvmField val handled: Boolean)

object JobStates {
    /** What makeCompletingOnce gives while the job waits for its children. */
    @JvmField
    val WAITING_CHILDREN = Marker("COMPLETING_WAITING_CHILDREN", 2)

    /** The value of a final state. States are stored unboxed, so it is the state itself. */
    @JvmStatic
    fun unbox(state: Any?): Any? = state

    @JvmStatic
    fun toState(result: Result<Any?>): Any? {
        val exception = result.exceptionOrNull()
        return if (exception == null) result.getOrNull() else CompletedFailure(exception, false)
    }

    @JvmStatic
    fun toResult(state: Any?): Result<Any?> =
        if (state is CompletedFailure) Result.failure(state.cause) else Result.success(unbox(state))
}

/** The part of a job that waits for its children before it finishes (see FallbackTask). */
abstract class RequestDispatcher {
    /**
     * Waits for child, or else for the next running child after it, with a FallbackTask that goes
     * on when that child completes. False when no child is left running.
     */
    fun tryWait(request: Request, child: ResumeOnCancel, token: Any?): Boolean {
        var node: ResumeOnCancel? = child
        while (node != null) {
            if (node.child.registerHandler(FallbackTask(this, request, node, token))) return true
            node = nextChild(node)
        }
        return false
    }

    /** Sets and announces the final state made from the proposed one (token), and gives it. */
    abstract fun finalizeState(request: Request, token: Any?): Any?

    /** Runs once the job completed after waiting for its children. */
    open fun afterCompletion(state: Any?) {
    }

    companion object {
        @JvmStatic
        fun nextChild(node: ResumeOnCancel): ResumeOnCancel? = node.parent.list.nextChild(node)
    }
}

/**
 * A job: incomplete (its state is its [IncompleteState] list) until its body and all its children
 * are done, then its final value or [CompletedFailure]. The job found under ContextKey.JOB of the
 * context it is made with is its parent: the parent waits for it, cancels it when cancelled and is
 * cancelled by its failure.
 */
open class JobCore(parentContext: CoroutineContext, active: Boolean) : RequestDispatcher(), CoroutineContext.Element {
    @Volatile
    @JvmField
    var state: Any? = null

    @JvmField
    val list = IncompleteState()

    @Volatile
    private var cancelCause: Throwable? = null
    private var completing = false
    private var started = active
    private val parent = parentContext[ContextKey.JOB] as JobCore?

    init {
        state = list
        parent?.attachChild(this)
    }

    override val key: CoroutineContext.Key<*>
        get() = ContextKey.JOB

    /** Scoped jobs give their failure to their caller instead of cancelling the parent. */
    protected open val isScoped: Boolean
        get() = false

    fun isActive(): Boolean = started && state is IncompleteState && cancelCause == null

    internal fun markStarted() {
        started = true
    }

    fun cancellationException(): CancellationException {
        val cause = cancelCause ?: (state as? CompletedFailure)?.cause
        return when {
            cause is CancellationException -> cause
            cause != null -> CancellationException("$this is cancelling").apply { initCause(cause) }
            state is IncompleteState -> throw IllegalStateException("Job is still new or active: $this")
            else -> CancellationException("$this has completed normally")
        }
    }

    /** Cancels the job and its children; false when it had completed or was cancelled already. */
    fun cancelCoroutine(cause: Throwable?): Boolean {
        val nodes = synchronized(list) {
            if (state !is IncompleteState) return false
            val current = cancelCause
            if (current != null) {
                // A failure that follows a cancellation becomes the job's cause
                if (current is CancellationException && cause != null && cause !is CancellationException) cancelCause = cause
                return false
            }
            cancelCause = cause ?: CancellationException(javaClass.simpleName + " was cancelled")
            list.addLast(ErrorResponse(4), 4)
            list.nodes()
        }
        for (node in nodes) if (node.isCancellable()) node.onFailure(cancelCause)
        return true
    }

    /** Registers a handler; false, after running it at once if it is for a cancellation that came, when the list refuses it. */
    fun registerHandler(node: AbstractCallback): Boolean {
        synchronized(list) {
            if (state is IncompleteState && list.addLast(node, if (node.isCancellable()) 4 else 1)) return true
        }
        if (node.isCancellable() && cancelCause != null) node.onFailure(cancelCause)
        return false
    }

    private fun attachChild(child: JobCore) {
        val node = ResumeOnCancel(this, child)
        list.addLast(node, 2)
        if (cancelCause != null) node.onFailure(cancelCause)
    }

    /** Completes the job with the proposed state, or gives WAITING_CHILDREN while children still run. */
    fun makeCompletingOnce(proposedUpdate: Any?): Any? {
        synchronized(list) {
            if (completing || state !is IncompleteState) {
                throw IllegalStateException("Job $this is already complete or completing, but is being completed with $proposedUpdate")
            }
            completing = true
        }
        if (proposedUpdate is CompletedFailure) cancelCoroutine(proposedUpdate.cause)
        val request = Request(list)
        val child = list.nextChild(null)
        if (child != null && tryWait(request, child, proposedUpdate)) return JobStates.WAITING_CHILDREN
        list.addLast(ErrorResponse(2), 2)
        // A child may have come in before the list closed
        val lateChild = list.nextChild(null)
        if (lateChild != null && tryWait(request, lateChild, proposedUpdate)) return JobStates.WAITING_CHILDREN
        return finalizeState(request, proposedUpdate)
    }

    override fun finalizeState(request: Request, token: Any?): Any? {
        val nodes = synchronized(list) {
            val cause = cancelCause
            state = if (cause == null) token else if (token is CompletedFailure && token.cause === cause) token else CompletedFailure(cause, false)
            list.addLast(ErrorResponse(1), 1)
            list.nodes()
        }
        val finalState = state
        onCompletion(finalState)
        if (finalState is CompletedFailure && finalState.cause !is CancellationException && !isScoped) {
            if (parent != null) parent.cancelCoroutine(finalState.cause) else handleJobException(finalState.cause)
        }
        for (node in nodes) if (!node.isCancellable()) node.onFailure((finalState as? CompletedFailure)?.cause)
        return finalState
    }

    /** Runs when the final state is set, before the handlers. */
    protected open fun onCompletion(state: Any?) {
    }

    /** A failure that no parent takes. */
    protected open fun handleJobException(exception: Throwable) {
    }

    override fun toString(): String {
        val current = state
        val name = if (current is IncompleteState) (if (isActive()) "Active" else "Cancelling") else if (current is CompletedFailure) "Cancelled" else "Completed"
        return javaClass.simpleName + "{" + name + "}@" + Integer.toHexString(System.identityHashCode(this))
    }

    companion object {
        @JvmField
        val STATE: AtomicReferenceFieldUpdater<JobCore, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(JobCore::class.java, Any::class.java, "state")
    }
}

/** A job that runs a block as a coroutine: it is the block's completion and its context holds the job. */
abstract class CoroutineJob(parentContext: CoroutineContext, active: Boolean) :
    JobCore(parentContext, active), Continuation<Any?>, ScopeProvider {
    @JvmField
    val jobContext: CoroutineContext = parentContext + this

    override val context: CoroutineContext
        get() = jobContext

    override fun scopeContext(): CoroutineContext = jobContext

    @OptIn(InternalCoroutinesApi::class)
    fun start(mode: StartMode, receiver: Any?, block: suspend Any?.() -> Any?) {
        markStarted()
        if (mode == StartMode.DEFAULT) {
            resumeCancellable(block.createCoroutineUnintercepted(receiver, this).intercepted(), Result.success(Unit))
        } else {
            mode.invoke(block, receiver, this)
        }
    }

    override fun resumeWith(result: Result<Any?>) {
        val state = makeCompletingOnce(JobStates.toState(result))
        if (state === JobStates.WAITING_CHILDREN) return
        afterResume(state)
    }

    open fun afterResume(state: Any?) {
        afterCompletion(state)
    }
}

/** The coroutine of runBlocking: its thread runs the event loop until the job completes. */
class BlockingJob(context: CoroutineContext, private val blockedThread: Thread, @JvmField val eventLoop: EventLoopHolder?) :
    CoroutineJob(context, true) {
    override fun afterCompletion(state: Any?) {
        if (Thread.currentThread() !== blockedThread) LockSupport.unpark(blockedThread)
    }
}

/** The coroutine of launchJob: a failure no parent takes goes to the context's exception handler. */
class StandaloneJob(context: CoroutineContext, active: Boolean) : CoroutineJob(context, active) {
    @OptIn(InternalCoroutinesApi::class)
    override fun handleJobException(exception: Throwable) {
        handleCoroutineException(jobContext, exception)
    }
}

/** The coroutine of a block that its caller (uCont) waits for: completing it resumes the caller. */
open class ScopeJob(context: CoroutineContext, @JvmField val uCont: Continuation<Any?>) :
    CoroutineJob(context, true), CoroutineStackFrame {
    override val isScoped: Boolean
        get() = true

    override val callerFrame: CoroutineStackFrame?
        get() = uCont as? CoroutineStackFrame

    override fun getStackTraceElement(): StackTraceElement? = null

    override fun afterCompletion(state: Any?) {
        resumeCancellable(uCont.intercepted(), JobStates.toResult(state))
    }

    override fun afterResume(state: Any?) {
        uCont.resumeWith(JobStates.toResult(state))
    }
}

/** runInContext on another dispatcher: DECISION tells whether the caller suspended (1) or the block finished first (2). */
class DispatchedJob(context: CoroutineContext, uCont: Continuation<Any?>) : ScopeJob(context, uCont) {
    @Volatile
    @JvmField
    var decision = 0

    override fun afterCompletion(state: Any?) {
        afterResume(state)
    }

    override fun afterResume(state: Any?) {
        while (true) {
            when (DECISION.get(this)) {
                0 -> if (DECISION.compareAndSet(this, 0, 2)) return
                1 -> {
                    resumeCancellable(uCont.intercepted(), JobStates.toResult(state))
                    return
                }
                else -> throw IllegalStateException("Already resumed")
            }
        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val DECISION: AtomicIntegerFieldUpdater<CoroutineJob> =
            AtomicIntegerFieldUpdater.newUpdater(DispatchedJob::class.java, "decision") as AtomicIntegerFieldUpdater<CoroutineJob>
    }
}

/**
 * runInContext on the same dispatcher. When its block completes inside a resume that set thread
 * context elements, that resume saved the thread state here, and it is restored before the caller
 * goes on.
 */
class UndispatchedJob(context: CoroutineContext, uCont: Continuation<Any?>) : ScopeJob(context, uCont) {
    private val savedState = ThreadLocal<Pair<CoroutineContext, Any?>>()

    @Volatile
    private var threadLocalIsSet = false

    fun saveThreadContext(context: CoroutineContext, oldValue: Any?) {
        threadLocalIsSet = true
        savedState.set(context to oldValue)
    }

    /** False when afterResume has restored the saved state already, so the resume must not. */
    fun clearThreadContext(): Boolean {
        val restored = threadLocalIsSet && savedState.get() == null
        savedState.remove()
        return !restored
    }

    override fun afterResume(state: Any?) {
        if (threadLocalIsSet) {
            savedState.get()?.let { (context, oldValue) -> RuntimeSupport.restoreThreadContext(context, oldValue) }
            savedState.remove()
        }
        val callerContext = uCont.context
        val oldValue = RuntimeSupport.updateThreadContext(callerContext, null)
        try {
            super.afterResume(state)
        } finally {
            RuntimeSupport.restoreThreadContext(callerContext, oldValue)
        }
    }
}

/** A coroutine that sends to a channel, closed when the coroutine completes. */
class ChannelProducer(context: CoroutineContext, @JvmField val channel: QueueChannel) : CoroutineJob(context, true), SendScope {
    override suspend fun send(value: Any?) {
        channel.send(value)
    }

    fun invokeOnClose(handler: (Throwable?) -> Unit) {
        channel.invokeOnClose(handler)
    }

    override fun onCompletion(state: Any?) {
        channel.close((state as? CompletedFailure)?.cause)
    }
}

/** A suspension that its job's cancellation ends with a CancellationException (resumeMode 1: resumed cancellably). */
class CancellableWaiter(@JvmField val resumeMode: Int, private val delegate: Continuation<Any?>) :
    AbstractCallback(), Continuation<Any?> {
    private val decision = AtomicInteger()
    private val resumed = AtomicBoolean()

    @Volatile
    private var result: Result<Any?>? = null

    override val context: CoroutineContext
        get() = delegate.context

    fun initCancellability() {
        (context[ContextKey.JOB] as JobCore?)?.registerHandler(this)
    }

    /** The suspend marker until resumed, then the value (or the failure, thrown). */
    fun getResult(): Any? {
        if (decision.compareAndSet(0, 1)) return COROUTINE_SUSPENDED
        return result!!.getOrThrow()
    }

    override fun resumeWith(result: Result<Any?>) {
        if (!resumed.compareAndSet(false, true)) return
        this.result = result
        if (decision.compareAndSet(0, 2)) return
        if (resumeMode == 1) resumeCancellable(delegate, result) else delegate.resumeWith(result)
    }

    override fun isCancellable() = true

    override fun onFailure(cause: Throwable?) {
        val job = context[ContextKey.JOB] as JobCore
        resumeWith(Result.failure(job.cancellationException()))
    }
}

/** The close handler of awaitProducerClose: resumes its waiter. */
class ResumeOnClose(private val waiter: CancellableWaiter) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        waiter.resumeWith(Result.success(Unit))
    }
}
