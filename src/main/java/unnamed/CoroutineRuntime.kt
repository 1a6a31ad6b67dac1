package unnamed

import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.locks.LockSupport
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.reflect.KClass
import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.handleCoroutineException

/** A named marker value. */
class Marker(@JvmField val symbol: String, @JvmField val kind: Int) {
    override fun toString() = "<$symbol>"
}

/** A context key told apart by its kind; JOB is the key of the running job ([JobCore]). */
data class ContextKey(@JvmField val kind: Int) : CoroutineContext.Key<CoroutineContext.Element> {
    companion object {
        @JvmField
        val JOB = ContextKey(0)
    }
}

/** The name of a platform class. */
class ClassNameRef(@JvmField val name: String) {
    override fun toString() = name
}

/** A Kotlin class. */
typealias TypeHandle = KClass<*>

fun TypeHandle.javaType(): Class<*> = this.java

object ArgumentErrors {
    @JvmStatic
    fun fail(message: String) {
        throw IllegalArgumentException(message)
    }
}

object StateErrors {
    @JvmStatic
    fun fail(message: String) {
        throw IllegalStateException(message)
    }
}

/**
 * The folds over the thread context elements of a context: kind 0 counts them (the element itself
 * when there is one), kind 1 finds the one, kind 2 sets each into the ThreadStates folded over.
 */
class IndexedOperation(private val kind: Int) : (Any?, CoroutineContext.Element) -> Any? {
    override fun invoke(acc: Any?, element: CoroutineContext.Element): Any? {
        if (element !is ThreadContextElement<*>) return acc
        return when (kind) {
            0 -> {
                val count = acc as? Int ?: 1
                if (count == 0) element else count + 1
            }
            1 -> acc ?: element
            else -> (acc as ThreadStates).take(element)
        }
    }
}

/** Kind 2, the kind its callers make: whether a context has a CopyableThreadContextElement. */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
class IndexedFoldOperation(private val kind: Int) : (Boolean, CoroutineContext.Element) -> Boolean {
    override fun invoke(acc: Boolean, element: CoroutineContext.Element): Boolean = acc || element is CopyableThreadContextElement<*>
}

/** IndexedFoldOperation for folds made from Java, which start from Boolean.FALSE. */
class ContextCheck(kind: Int) : (Any?, CoroutineContext.Element) -> Any? {
    private val check = IndexedFoldOperation(kind)

    override fun invoke(acc: Any?, element: CoroutineContext.Element): Any? = check(acc as Boolean, element)
}

/** The states that the thread context elements of a context set, to be restored in reverse. */
internal class ThreadStates(private val context: CoroutineContext) {
    private val elements = ArrayList<ThreadContextElement<Any?>>()
    private val values = ArrayList<Any?>()

    @Suppress("UNCHECKED_CAST")
    fun take(element: ThreadContextElement<*>): ThreadStates {
        values.add(element.updateThreadContext(context))
        elements.add(element as ThreadContextElement<Any?>)
        return this
    }

    fun restore(context: CoroutineContext) {
        for (index in elements.indices.reversed()) elements[index].restoreThreadContext(context, values[index])
    }
}

object ThreadContexts {
    /** 0 when the context has no thread context element, the element when it has one, else their count. */
    @JvmStatic
    fun threadContextElements(context: CoroutineContext): Any = context.fold(0, COUNT_THREAD_ELEMENTS)!!

    @JvmStatic
    fun threadContextElements(context: ExecutionContext): Any = threadContextElements(context.context)
}

object RuntimeSupport {
    @JvmField
    val NO_THREAD_ELEMENTS = Marker("NO_THREAD_ELEMENTS", 2)

    /** Before Android 8.0. */
    @JvmStatic
    fun isLegacyPlatform(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O

    /** Sets the context's thread context elements on this thread; gives what restoreThreadContext needs. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
        val found = countOrElement ?: ThreadContexts.threadContextElements(context)
        return when {
            found == 0 -> NO_THREAD_ELEMENTS
            found is Int -> context.fold(ThreadStates(context), UPDATE_THREAD_STATES)
            else -> (found as ThreadContextElement<Any?>).updateThreadContext(context)
        }
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
        when {
            oldState === NO_THREAD_ELEMENTS -> return
            oldState is ThreadStates -> oldState.restore(context)
            else -> (context.fold(null, FIND_THREAD_ELEMENT) as ThreadContextElement<Any?>).restoreThreadContext(context, oldState)
        }
    }
}

@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
object CoroutineSupport {
    /**
     * original + appended, where a copyable thread context element of original is merged with the
     * appended one of its key, or copied for a new coroutine, as are those of appended.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun combineContexts(original: CoroutineContext, appended: CoroutineContext, isNewCoroutine: Boolean): CoroutineContext {
        val hasCopyableAppended = appended.fold(false, IndexedFoldOperation(2))
        if (!original.fold(false, IndexedFoldOperation(2)) && !hasCopyableAppended) return original + appended
        var leftover = appended
        val folded = original.fold(EmptyCoroutineContext as CoroutineContext) { result, element ->
            if (element !is CopyableThreadContextElement<*>) return@fold result + element
            val other = leftover[element.key]
            if (other == null) {
                result + if (isNewCoroutine) element.copyForChild() else element
            } else {
                leftover = leftover.minusKey(element.key)
                result + (element as CopyableThreadContextElement<Any?>).mergeForChild(other)
            }
        }
        if (hasCopyableAppended) {
            leftover = leftover.fold(EmptyCoroutineContext as CoroutineContext) { result, element ->
                result + if (element is CopyableThreadContextElement<*>) element.copyForChild() else element
            }
        }
        return folded + leftover
    }

    /**
     * The runInContext coroutine on this thread (an [UndispatchedJob]) that the continuation
     * completes into, given the thread state to restore before its caller goes on.
     */
    @JvmStatic
    fun updateUndispatchedCompletion(continuation: Continuation<*>, context: CoroutineContext, oldValue: Any?): UndispatchedJob? {
        var frame = continuation as? CoroutineStackFrame
        while (frame != null) {
            if (frame is DispatchedJob) return null
            if (frame is UndispatchedJob) {
                frame.saveThreadContext(context, oldValue)
                return frame
            }
            frame = frame.callerFrame
        }
        return null
    }
}

/**
 * The event loop of one thread, which runBlocking runs: continuations it intercepts are queued here
 * and run on that thread. useCount counts the runs using it, 2^32 for each unconfined one.
 */
class EventLoopHolder private constructor(private val thread: Thread) : ContinuationInterceptor {
    private val queue = ConcurrentLinkedQueue<Runnable>()

    @Volatile
    var useCount = 0L

    var unconfinedQueue: ArrayDeque<DispatchedTaskContinuation>? = null

    override val key: CoroutineContext.Key<*>
        get() = ContinuationInterceptor

    @Suppress("UNCHECKED_CAST")
    override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
        DispatchedTaskContinuation(this, continuation) as Continuation<T>

    fun needsDispatch(context: CoroutineContext): Boolean = true

    fun dispatch(context: CoroutineContext, task: Runnable) {
        queue.add(task)
        if (Thread.currentThread() !== thread) LockSupport.unpark(thread)
    }

    fun incrementUseCount(unconfined: Boolean) {
        useCount += if (unconfined) 1L shl 32 else 1L
    }

    fun decrementUseCount(unconfined: Boolean) {
        useCount -= if (unconfined) 1L shl 32 else 1L
    }

    fun processUnconfinedEvent(): Boolean {
        val task = unconfinedQueue?.removeFirstOrNull() ?: return false
        task.run()
        return true
    }

    /** Runs one queued task; gives how long the thread may park before the next (0: none, run again). */
    fun processNextEvent(): Long {
        if (processUnconfinedEvent()) return 0
        val task = queue.poll() ?: return Long.MAX_VALUE
        task.run()
        return 0
    }

    companion object {
        private val loops = ThreadLocal.withInitial { EventLoopHolder(Thread.currentThread()) }

        @JvmStatic
        fun current(): EventLoopHolder = loops.get()
    }
}

/** A continuation as its dispatcher intercepted it: resumed by running it there (resumeMode 1: cancellably). */
class DispatchedTaskContinuation(@JvmField val dispatcher: EventLoopHolder, @JvmField val delegate: Continuation<*>) :
    Continuation<Any?>, Runnable {
    @JvmField
    var state: Any? = null

    @JvmField
    var resumeMode = 0

    @JvmField
    val countOrElement: Any = ThreadContexts.threadContextElements(delegate.context)

    override val context: CoroutineContext
        get() = delegate.context

    override fun resumeWith(result: Result<Any?>) {
        state = JobStates.toState(result)
        resumeMode = 0
        if (dispatcher.needsDispatch(context)) dispatcher.dispatch(context, this) else run()
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        try {
            val result = JobStates.toResult(state)
            state = null
            val continuation = delegate as Continuation<Any?>
            val job = if (resumeMode == 1) context[ContextKey.JOB] as JobCore? else null
            val oldValue = RuntimeSupport.updateThreadContext(context, countOrElement)
            val undispatched = if (oldValue !== RuntimeSupport.NO_THREAD_ELEMENTS) {
                CoroutineSupport.updateUndispatchedCompletion(continuation, context, oldValue)
            } else {
                null
            }
            try {
                if (job != null && !job.isActive()) continuation.resumeWith(Result.failure(job.cancellationException()))
                else continuation.resumeWith(result)
            } finally {
                if (undispatched == null || undispatched.clearThreadContext()) RuntimeSupport.restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            handleFatalFailure(e)
        }
    }

    @OptIn(InternalCoroutinesApi::class)
    fun handleFatalFailure(exception: Throwable) {
        handleCoroutineException(context, IllegalStateException("Fatal exception in coroutines machinery for $this", exception))
    }
}

/** The default dispatcher: kotlinx-coroutines' Dispatchers.Default does the work. */
class SchedulerDispatcher(private val delegate: CoroutineDispatcher) : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext) = delegate.isDispatchNeeded(context)

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        delegate.dispatch(context, block)
    }

    override fun toString() = "Dispatchers.Default"
}

object DispatcherHolder {
    @JvmField
    val DEFAULT = SchedulerDispatcher(Dispatchers.Default)
}

object DispatcherRegistry {
    @JvmField
    val DEFAULT: CoroutineDispatcher = DispatcherHolder.DEFAULT
}

/** Runs blocks on the main thread; immediate runs them in place when already there. */
class MainDispatcher private constructor(private val handler: Handler, private val invokeImmediately: Boolean) :
    CoroutineDispatcher() {
    constructor(handler: Handler) : this(handler, false)

    @JvmField
    val immediate: MainDispatcher = if (invokeImmediately) this else MainDispatcher(handler, true)

    override fun isDispatchNeeded(context: CoroutineContext) = !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun toString() = if (invokeImmediately) "Dispatchers.Main.immediate" else "Dispatchers.Main"
}

object MainDispatcherHolder {
    @JvmField
    val MAIN = MainDispatcher(Handler(Looper.getMainLooper()))
}

/** The executor of delayed tasks when the main thread is not chosen for them: one daemon thread. */
object DefaultDelayExecutor : Executor {
    private val executor by lazy {
        Executors.newSingleThreadExecutor { task -> Thread(task, "kotlinx.coroutines.DefaultExecutor").apply { isDaemon = true } }
    }

    override fun execute(command: Runnable) {
        executor.execute(command)
    }
}

/** Read only to load the coroutine classes (see MainDispatchers). */
object CoroutineProperties {
    @JvmField
    val INIT = 1
}
