package unnamed

/**
 * A coroutine context as the Java code of this package handles it, with [EmptyCoroutineContext]
 * (the Java class) as its empty one.
 */
interface CoroutineContext {
    fun fold(initial: Any?, operation: Operation): Any?

    operator fun plus(context: CoroutineContext): CoroutineContext

    operator fun get(key: ContextKey): Element?

    fun minusKey(key: ContextKey): CoroutineContext
}

/** One entry of a [CoroutineContext], found by its key. */
interface Element : CoroutineContext {
    val key: ContextKey
}

/** A step of [CoroutineContext.fold]: the accumulated value and the next element give the new value. */
fun interface Operation {
    fun apply(acc: Any?, element: Element): Any?
}

/** Runs when a cancellable continuation is cancelled (see CompletedContinuation). */
fun interface CancelHandler {
    fun invoke(cause: Throwable?)
}

/** Runs when a value resumed into a cancelled continuation is dropped (see CompletedContinuation). */
fun interface CancelCallback {
    fun invoke(cause: Throwable, value: Any?)
}

/** Hands numbered payloads to its target (see DeliveryTask). */
class Dispatcher(@JvmField val target: Target) {
    fun interface Target {
        fun deliver(sequence: Int, payload: Any?)
    }
}
