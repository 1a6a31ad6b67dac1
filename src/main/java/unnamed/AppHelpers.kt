/*
 * Collects top-level helpers that the app and its coroutine runtime share. fetchLastLocation
 * checks permission and location settings, replies with a recent cached fix if one exists, and
 * otherwise requests one fresh fix with a 20-second timeout; every reply goes to the main looper
 * through ReplyTask or postLocationError with a single ReplyGuard. runInContext picks one of three
 * ways to start a block: in place through startUndispatched, or through resumeCancellable on a new
 * dispatcher. runBlocking and launchJob build contexts the same way, adding
 * DispatcherRegistry.DEFAULT when no interceptor is present. The rest covers channel construction,
 * display metrics, the KeepAlive service and bounded system-property parsing.
 */
@file:JvmName("AppHelpers")

package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import app.obvatra.KeepAlive
import app.obvatra.mg.R
import java.lang.reflect.Method
import java.util.Collections
import java.util.Locale
import java.util.concurrent.locks.LockSupport
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.channels.Channel

@JvmField
val UNDEFINED = Marker("UNDEFINED", 2)

@JvmField
val REUSABLE_CLAIMED = Marker("REUSABLE_CLAIMED", 2)

@JvmField
val NO_OWNER = Marker("NO_OWNER", 2)

@JvmField
val UPDATE_THREAD_STATES = IndexedOperation(2)

@JvmField
val COUNT_THREAD_ELEMENTS = IndexedOperation(0)

@JvmField
val FIND_THREAD_ELEMENT = IndexedOperation(1)

@JvmField
val LIST_VIEW_CLASS = ClassNameRef("android.widget.ListView")

@JvmField
val RADIO_GROUP_CLASS = ClassNameRef("android.widget.RadioGroup")

@JvmField
val MENU_ITEM_CLASS = ClassNameRef("android.view.MenuItem")

@JvmField
val NINE_MODE_KEY = ContextKey(9)

/**
 * accuracy is null when the fix carries none; "at" is the fix time in milliseconds since the
 * epoch.
 */
fun Location.toPlainMap(): Map<String, Any?> = mapOf(
    "lat" to latitude,
    "lon" to longitude,
    "accuracy" to if (hasAccuracy()) accuracy.toDouble() else null,
    "at" to time,
)

/**
 * With no "app.language" entry in the "obvatra" preferences, the string resolves against the
 * context's own locale. Otherwise it resolves through a context built for that language tag, so a
 * stored "fr" gives French text without changing the caller's context.
 */
fun localizedString(context: Context, resId: Int, vararg formatArgs: Any): String {
    val lang = context.getSharedPreferences("obvatra", Context.MODE_PRIVATE)
        .getString("app.language", null)
    return if (lang == null) context.resources.getString(resId, *formatArgs)
    else {
        // Copying the configuration leaves the context's shared Configuration object unchanged.
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(lang))
        context.createConfigurationContext(config).resources.getString(resId, *formatArgs)
    }
}

/**
 * Each outcome is posted to the main looper, not returned: a permission or settings error, a
 * cached fix, a fresh fix, or a timeout. All of them share one guard, so the timeout task and the
 * location result are handled by the same ReplyGuard.
 */
@Suppress("MissingPermission")
fun fetchLastLocation(context: Context, callback: ReplyCallback) {
    val mainHandler = Handler(Looper.getMainLooper())
    val guard = ReplyGuard()

    val hasFine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    val hasCoarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    // Either permission is enough; the error is reported only when both are missing.
    if (!hasFine && !hasCoarse) {
        postLocationError(mainHandler, guard, callback, localizedString(context, R.string.locate_not_allowed))
        return
    }
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // API 28+ has a single master switch; older releases count location as on if GPS or network is
    // enabled.
    val locationServicesOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        locationManager.isLocationEnabled
    else
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    if (!locationServicesOn) {
        postLocationError(mainHandler, guard, callback, localizedString(context, R.string.locate_off))
        return
    }

    val candidates = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            locationManager.isProviderEnabled("fused")) add("fused")
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            add(LocationManager.GPS_PROVIDER)
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            add(LocationManager.NETWORK_PROVIDER)
    }

    // Most accurate fix younger than one minute, if any
    val cached = try {
        // Fixes older than 60 s are dropped, and a fix without accuracy ranks last. For example, a
        // 30 s old fix with accuracy 50 m loses to a 10 s old fix with 12 m. A SecurityException
        // here falls through to a fresh request.
        candidates.mapNotNull { locationManager.getLastKnownLocation(it) }
            .filter { System.currentTimeMillis() - it.time < 60_000L }
            .minByOrNull { if (it.hasAccuracy()) it.accuracy else Float.MAX_VALUE }
    } catch (e: SecurityException) {
        null
    }
    if (cached != null) {
        mainHandler.post(ReplyTask(guard, callback, cached.toPlainMap(), 2))
        return
    }

    // The list can be empty even when location is on, for example if only an unlisted provider is
    // enabled.
    val provider = candidates.firstOrNull()
    if (provider == null) {
        postLocationError(mainHandler, guard, callback, localizedString(context, R.string.locate_off))
        return
    }

    val cancellationSignal = CancellationSignal()

    // The timeout is scheduled before the request starts, so it stays pending even if the request
    // call throws below. It shares the signal that cancels the request.
    mainHandler.postDelayed(LocationTimeoutTask(cancellationSignal, context, mainHandler, guard, callback), 20_000L)

    try {
        // On API 30+ the platform takes the cancellation signal directly and delivers the result
        // on the main executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            locationManager.getCurrentLocation(provider, cancellationSignal,
                context.mainExecutor, CurrentLocationConsumer(context, mainHandler, guard, callback))
        } else {
            // The legacy request takes no signal: the timeout's cancel removes its listener.
            val listener = SingleUpdateListener(mainHandler, guard, callback)
            cancellationSignal.setOnCancelListener { locationManager.removeUpdates(listener) }
            @Suppress("DEPRECATION")
            locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
        }
    } catch (e: SecurityException) {
        // A SecurityException maps to "not allowed". An IllegalArgumentException, which
        // LocationManager throws for an unknown provider, maps to "off".
        postLocationError(mainHandler, guard, callback, localizedString(context, R.string.locate_not_allowed))
    } catch (e: IllegalArgumentException) {
        postLocationError(mainHandler, guard, callback, localizedString(context, R.string.locate_off))
    }
}

fun postLocationError(handler: Handler, guard: ReplyGuard, callback: ReplyCallback, reason: String) {
    // An error reply is a one-entry immutable map under "error", while a success reply is the map
    // built by toPlainMap.
    val map = Collections.singletonMap("error", reason)
    handler.post(ReplyTask(guard, callback, map, 2))
}

/**
 * Builds up values cheaply. The first event is stored as itself, the second wraps both in a new
 * list, and later events are appended to that same list in place. For example, null+a gives a, a+b
 * gives [a, b], and [a, b]+c gives the same list [a, b, c]. If the first event is itself an
 * ArrayList, it is treated as the accumulator and mutated.
 */
@Suppress("UNCHECKED_CAST")
fun appendToList(acc: Any?, event: Any?): Any? = when (acc) {
    null -> event
    is ArrayList<*> -> (acc as ArrayList<Any?>).also { it.add(event) }
    else -> ArrayList<Any?>(4).also { it.add(acc); it.add(event) }
}

// BUFFERED (-2) uses the default buffer size, CONFLATED (-1) keeps only the latest element
fun createChannel(capacity: Int, onBufferOverflow: OverflowPolicy = OverflowPolicy.SUSPEND): QueueChannel? {
    // Every case wraps the overflow in a channel: a non-suspending policy always yields
    // OverflowChannel. For example, (10, DROP_LATEST) gives OverflowChannel(10, DROP_LATEST), and
    // RENDEZVOUS with a drop policy gives capacity 1.
    return when (capacity) {
        Channel.BUFFERED -> {
            if (onBufferOverflow == OverflowPolicy.SUSPEND) QueueChannel(ChannelDefaults.capacity)
            else OverflowChannel(1, onBufferOverflow)
        }
        Channel.CONFLATED -> {
            if (onBufferOverflow == OverflowPolicy.SUSPEND) {
                OverflowChannel(1, OverflowPolicy.DROP_OLDEST)
            } else {
                // Null is returned only if ArgumentErrors.fail returns instead of throwing.
                ArgumentErrors.fail("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                null
            }
        }
        Channel.RENDEZVOUS -> {
            if (onBufferOverflow == OverflowPolicy.SUSPEND) QueueChannel(0)
            else OverflowChannel(1, onBufferOverflow)
        }
        // UNLIMITED ignores the overflow policy.
        Channel.UNLIMITED -> QueueChannel(Channel.UNLIMITED)
        else -> {
            if (onBufferOverflow === OverflowPolicy.SUSPEND) QueueChannel(capacity) else OverflowChannel(capacity, onBufferOverflow)
        }
    }
}

/**
 * Walks the chain of base contexts until it finds an Activity. The Activity check must come before
 * ContextWrapper, because every Activity is also a wrapper. A context that is neither yields null.
 */
fun Context?.findActivity(): Activity? = when (this) {
    null -> null
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Runs the block on the calling thread, using this thread's event loop, and drives that loop until
 * the job completes. A failed job rethrows its cause; otherwise the unboxed result is returned.
 */
fun runBlocking(block: suspend Any?.() -> Any?): Any? {
    val thread = Thread.currentThread()
    val eventLoop = EventLoopHolder.current()
    val combined = CoroutineSupport.combineContexts(EmptyCoroutineContext, eventLoop, true)
    // The default dispatcher is added only when the context has no interceptor and is not already
    // DEFAULT.
    val context = if (combined !== DispatcherRegistry.DEFAULT && combined[ContinuationInterceptor] == null)
        combined + DispatcherRegistry.DEFAULT
    else
        combined
    val coroutine = BlockingJob(context, thread, eventLoop)
    coroutine.start(StartMode.DEFAULT, coroutine, block)
    val loop = coroutine.eventLoop
    // The use count brackets the loop, and the finally block decrements it even when an interrupt
    // is thrown.
    loop?.incrementUseCount(false)
    try {
        // Run queued events on this thread until the coroutine leaves the incomplete state
        while (true) {
            // An interrupt cancels the coroutine before the exception propagates, so the job does
            // not outlive this call.
            if (Thread.interrupted()) {
                val interruption = InterruptedException()
                coroutine.cancelCoroutine(interruption)
                throw interruption
            }
            // Without an event loop, the thread parks with no time limit and depends on being
            // unparked to check the state again.
            val parkNanos = loop?.processNextEvent() ?: Long.MAX_VALUE
            // The state is checked after processing an event, so a job finished by that event
            // exits without parking.
            if (JobCore.STATE.get(coroutine) !is IncompleteState) break
            LockSupport.parkNanos(coroutine, parkNanos)
        }
    } finally {
        loop?.decrementUseCount(false)
    }
    val state = JobStates.unbox(JobCore.STATE.get(coroutine))
    val failure = state as? CompletedFailure
    if (failure != null) throw failure.cause
    return state
}

@JvmField
var hasWatchFeature: Boolean? = null

@JvmField
var hasCnGoogleFeature: Boolean? = null

@JvmField
var cachedFeatureFlag: Boolean? = null

@JvmField
var cachedSecondaryFeatureFlag: Boolean? = null

/**
 * Returns true only when the "cn.google" feature is present and the device is not a legacy
 * platform below API 30. The feature lookups are stored in the top-level fields on the first call
 * and reused afterwards.
 */
fun Context.isSupportedDevice(): Boolean {
    if (hasWatchFeature == null)
        hasWatchFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)
    if (hasCnGoogleFeature == null)
        hasCnGoogleFeature = packageManager.hasSystemFeature("cn.google")
    if (hasCnGoogleFeature != true) return false
    if (RuntimeSupport.isLegacyPlatform() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
    return true
}

/**
 * Suspends the producer until its channel closes, then runs onClose in the finally block. onClose
 * therefore runs on cancellation as well as on a normal close.
 */
suspend fun awaitProducerClose(scope: ChannelProducer, onClose: () -> Unit) {
    // The caller must be running in the producer's own job; any other context fails here.
    if (coroutineContext[ContextKey.JOB] !== scope) {
        StateErrors.fail("awaitClose() can only be invoked from the producer context")
        return
    }
    try {
        suspendCoroutineUninterceptedOrReturn<Any?> { uCont ->
            val waiter = CancellableWaiter(1, uCont.intercepted())
            // The waiter is cancellable, so cancelling the producer resumes it with an exception
            // and onClose still runs.
            waiter.initCancellability()
            scope.invokeOnClose(ResumeOnClose(waiter))
            waiter.getResult()
        }
    } finally {
        onClose()
    }
}

// Reports the activity's maximum window size and the display density to the engine
fun reportDisplayMetrics(context: Context, holder: EngineHolder) {
    // Returns with nothing reported when no Activity can be found.
    val activity = context.findActivity() ?: return
    val sdk = Build.VERSION.SDK_INT
    // API 30+ uses the maximum window bounds. Older releases use the display's real size, which
    // includes system decorations, placed at the origin.
    val bounds: Rect = if (sdk >= Build.VERSION_CODES.R) {
        activity.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
    } else {
        val windowManager = activity.getSystemService("window") as WindowManager
        @Suppress("DEPRECATION")
        val defaultDisplay = windowManager.defaultDisplay
        val point = Point()
        @Suppress("DEPRECATION")
        defaultDisplay.getRealSize(point)
        Rect(0, 0, point.x, point.y)
    }
    val insets = if (sdk >= Build.VERSION_CODES.R) {
        if (sdk < Build.VERSION_CODES.R) {
            throw Exception("Incompatible SDK version")
        }
        WindowInsetsReader.currentInsets(activity)
    } else {
        (if (sdk >= Build.VERSION_CODES.R) InsetsBuilderApi30() else if (sdk >= Build.VERSION_CODES.Q) InsetsBuilderApi29() else InsetsBuilderLegacy()).build()
    }
    val left = bounds.left
    val top = bounds.top
    val right = bounds.right
    val bottom = bounds.bottom
    // These checks trip only for inverted bounds, because the pre-30 rectangle always starts at
    // 0,0.
    if (left > right) {
        throw IllegalArgumentException("Left must be less than or equal to right, left: $left, right: $right")
    }
    if (top > bottom) {
        throw IllegalArgumentException("top must be less than or equal to bottom, top: $top, bottom: $bottom")
    }
    // Width and height are in pixels. For example, bounds of 1080x2400 with a density of 2.75
    // report (0, 1080f, 2400f, 2.75f).
    val width = Rect(left, top, right, bottom).width().toFloat()
    val height = Rect(left, top, right, bottom).height().toFloat()
    val density = context.resources.displayMetrics.density
    holder.engineBridge.updateDisplayMetrics(0, width, height, density)
}

/**
 * Checks a half-open range like subList. With size 5, (2, 5) and (3, 3) pass, (-1, 2) and (0, 6)
 * throw IndexOutOfBoundsException, and (3, 2) reaches the argument failure.
 */
fun checkRange(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
    }
    if (fromIndex <= toIndex) {
        return
    }
    ArgumentErrors.fail("fromIndex: $fromIndex > toIndex: $toIndex")
}

fun returnsType(method: Method, type: TypeHandle): Boolean {
    // This is exact Class equality, so a subtype return type does not match.
    return method.returnType == type.javaType()
}

/**
 * The same reference, including two nulls, is equal. Otherwise equals is called on the first
 * value, so (null, "a") gives false without calling equals.
 */
fun objectsEqual(first: Any?, second: Any?): Boolean {
    if (first !== second) {
        return first != null && first == second
    }
    return true
}

/**
 * The collector writes into holder and may end collection by throwing a FlowAbortException that
 * names itself as owner. The value returned is whatever the collector left in holder.
 */
suspend fun firstEmittedValue(flow: FlowSource): Any? {
    val holder = ValueHolder()
    val collector = IndexedCollector(3, holder)
    try {
        flow.collect(collector)
    } catch (e: FlowAbortException) {
        // Only the abort raised by this collector ends the collection quietly
        if (e.owner !== collector) throw e
    }
    return holder.value
}

/**
 * Acts as get for a context holding one element: it matches by key equality and returns null on a
 * miss.
 */
fun elementForKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? {
    if (element.key == key) {
        return element
    }
    return null
}

/**
 * Starts the block immediately and returns the job without waiting for it.
 */
fun launchJob(scope: ScopeProvider, block: suspend Any?.() -> Any?): StandaloneJob {
    val combined = CoroutineSupport.combineContexts(scope.scopeContext(), EmptyCoroutineContext, true)
    val context = if (combined !== DispatcherRegistry.DEFAULT && combined[ContinuationInterceptor] == null)
        combined + DispatcherRegistry.DEFAULT
    else
        combined
    val job = StandaloneJob(context, true)
    job.start(StartMode.DEFAULT, job, block)
    return job
}

/**
 * Removing an element's own key leaves an empty context; any other key leaves the element
 * unchanged.
 */
fun minusKeyOf(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext =
    if (element.key == key) EmptyCoroutineContext else element

/**
 * Resumes a dispatched continuation in one of three ways: it dispatches when the dispatcher asks
 * for it, queues behind an unconfined loop already running on this thread, or runs inline and then
 * drains that queue. Any other continuation resumes directly.
 */
fun <T> resumeCancellable(continuation: Continuation<T>, result: Result<T>) {
    if (continuation is DispatchedTaskContinuation) {
        val dispatcher = continuation.dispatcher
        @Suppress("UNCHECKED_CAST")
        val delegate = continuation.delegate as Continuation<T>
        val exception = result.exceptionOrNull()
        // A failure is boxed as CompletedFailure so it can be stored in the continuation's state
        // field.
        val state: Any? = if (exception == null) result.getOrNull() else CompletedFailure(exception, false)
        if (dispatcher.needsDispatch(delegate.context)) {
            continuation.state = state
            continuation.resumeMode = 1
            dispatcher.dispatch(delegate.context, continuation)
            return
        }
        val eventLoop = EventLoopHolder.current()
        // A use count of 2^32 or more means an unconfined event loop is already running
        if (eventLoop.useCount >= 4294967296L) {
            continuation.state = state
            continuation.resumeMode = 1
            var queue = eventLoop.unconfinedQueue
            if (queue == null) {
                queue = ArrayDeque()
                eventLoop.unconfinedQueue = queue
            }
            // Queuing instead of resuming keeps nested unconfined resumes from growing the call
            // stack; the running loop picks the continuation up.
            queue.addLast(continuation)
        } else {
            eventLoop.incrementUseCount(true)
            try {
                val job = delegate.context[ContextKey.JOB] as JobCore?
                if (job != null && !job.isActive()) {
                    val cancellation = job.cancellationException()
                    continuation.resumeWith(Result.failure(cancellation))
                } else {
                    val countOrElement = continuation.countOrElement
                    val context = delegate.context
                    val oldValue = RuntimeSupport.updateThreadContext(context, countOrElement)
                    val undispatched = if (oldValue !== RuntimeSupport.NO_THREAD_ELEMENTS) {
                        CoroutineSupport.updateUndispatchedCompletion(delegate, context, oldValue)
                    } else {
                        null
                    }
                    try {
                        delegate.resumeWith(result)
                    } finally {
                        // Thread context is restored unless the undispatched completion says it
                        // will clear it later.
                        if (undispatched == null || undispatched.clearThreadContext()) {
                            RuntimeSupport.restoreThreadContext(context, oldValue)
                        }
                    }
                }
                // Drains continuations that were queued while this resume ran, including ones
                // queued by nested resumes.
                while (eventLoop.processUnconfinedEvent()) {
                }
            } catch (e: Throwable) {
                // Any throwable from resuming or draining goes to handleFatalFailure instead of
                // reaching the caller.
                continuation.handleFatalFailure(e)
            } finally {
                eventLoop.decrementUseCount(true)
            }
        }
        return
    }
    continuation.resumeWith(result)
}

fun startKeepAlive(context: Context, text: String?, awake: Boolean) {
    val intent = Intent(context, KeepAlive::class.java).putExtra("text", text).putExtra("awake", awake)
    // From API 26 the service must be started through the foreground path; older releases use a
    // plain startService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ServiceLauncher.startForeground(context, intent)
        return
    }
    context.startService(intent)
}

/**
 * Runs the block in the current call frame with the coroutine as its completion. An exception
 * thrown synchronously becomes a CompletedFailure. WAITING_CHILDREN counts as suspended, a failure
 * is rethrown, and any other state is unboxed and returned.
 */
fun startUndispatched(coroutine: ScopeJob, receiver: ScopeJob, block: suspend Any?.() -> Any?): Any? {
    val result: Any? = try {
        block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
    } catch (e: Throwable) {
        CompletedFailure(e, false)
    }
    var outcome: Any? = COROUTINE_SUSPENDED
    if (result !== COROUTINE_SUSPENDED) {
        val state = coroutine.makeCompletingOnce(result)
        if (state !== JobStates.WAITING_CHILDREN) {
            if (state is CompletedFailure) {
                throw state.cause
            }
            outcome = JobStates.unbox(state)
        }
    }
    return outcome
}

fun stopKeepAlive(context: Context) {
    // Stops the KeepAlive service whatever extras it was started with.
    context.stopService(Intent(context, KeepAlive::class.java))
}

/**
 * An absent property, or one that a SecurityException hides, yields the default. A non-numeric
 * value or one outside the inclusive range throws; for example, "abc" throws, and "0" with a
 * minimum of 1 throws.
 */
fun systemPropLong(propertyName: String, defaultValue: Long, minValue: Long, maxValue: Long): Long {
    val value = try {
        System.getProperty(propertyName)
    } catch (e: SecurityException) {
        null
    } ?: return defaultValue
    val parsed = value.toLongOrNull()
        ?: throw IllegalStateException("System property '$propertyName' has unrecognized value '$value'")
    if (minValue > parsed || parsed > maxValue) {
        throw IllegalStateException(
            "System property '$propertyName' should be in range $minValue..$maxValue, but is '$parsed'"
        )
    }
    return parsed
}

// The flag 8 in flags selects the unbounded upper limit
fun systemPropInt(propertyName: String, defaultValue: Int, flags: Int): Int =
    systemPropLong(
        propertyName,
        defaultValue.toLong(),
        1L,
        if (flags and 8 != 0) Int.MAX_VALUE.toLong() else 2097150L
    ).toInt()

/**
 * A false check is logged with the message. ClassNotFound and NoSuchMethod are logged and give
 * false, while other exceptions propagate.
 */
fun guardReflection(message: String, check: () -> Boolean): Boolean {
    try {
        val passed = check()
        if (!passed) {
            Log.e("ReflectionGuard", message)
        }
        return passed
    } catch (e: ClassNotFoundException) {
        Log.e("ReflectionGuard", "ClassNotFound: $message")
    } catch (e: NoSuchMethodException) {
        Log.e("ReflectionGuard", "NoSuchMethod: $message")
    }
    return false
}

/**
 * Runs the block under the current context combined with the given one. It throws at once if the
 * resulting job is already cancelled, and it chooses in-place or dispatched start by comparing the
 * new context with the old one.
 */
suspend fun runInContext(context: CoroutineContext, block: suspend Any?.() -> Any?): Any? =
    suspendCoroutineUninterceptedOrReturn sc@{ uCont ->
        val oldContext = uCont.context
        val newContext = if (!context.fold(false, IndexedFoldOperation(2))) {
            oldContext + context
        } else {
            CoroutineSupport.combineContexts(oldContext, context, false)
        }
        val job = newContext[ContextKey.JOB] as JobCore?
        if (job != null && !job.isActive()) {
            throw job.cancellationException()
        }
        // With an identical context, no thread-context switch is needed, so the block starts in
        // place.
        if (newContext === oldContext) {
            val coroutine = ScopeJob(newContext, uCont)
            return@sc startUndispatched(coroutine, coroutine, block)
        }
        // A different interceptor means the block must be dispatched, and the caller waits on the
        // decision field.
        if (newContext[ContinuationInterceptor] != oldContext[ContinuationInterceptor]) {
            val coroutine: CoroutineJob = DispatchedJob(newContext, uCont)
            try {
                resumeCancellable(block.createCoroutineUnintercepted(coroutine, coroutine).intercepted(), Result.success(Unit))
            } catch (e: Throwable) {
                coroutine.resumeWith(Result.failure(e))
                throw e
            }
            // Decision: 0 = undecided, 1 = suspended, 2 = already resumed
            val decision = DispatchedJob.DECISION
            // Undecided (0) tries to switch to suspended with a CAS. Resumed (2) means the result
            // arrived synchronously and is returned directly. A failed CAS means a concurrent
            // resume won, so the field is read again.
            do {
                when (decision.get(coroutine)) {
                    0 -> {
                    }
                    2 -> {
                        val state = JobStates.unbox(JobCore.STATE.get(coroutine))
                        if (state is CompletedFailure) {
                            throw state.cause
                        }
                        return@sc state
                    }
                    else -> {
                        StateErrors.fail("Already suspended")
                        return@sc null
                    }
                }
            } while (!decision.compareAndSet(coroutine, 0, 1))
            return@sc COROUTINE_SUSPENDED
        }
        // The interceptor is the same but other elements changed, so the block runs in place with
        // thread-context elements swapped in and always restored.
        val coroutine = UndispatchedJob(newContext, uCont)
        val threadContext = coroutine.jobContext
        val oldValue = RuntimeSupport.updateThreadContext(threadContext, null)
        try {
            startUndispatched(coroutine, coroutine, block)
        } finally {
            RuntimeSupport.restoreThreadContext(threadContext, oldValue)
        }
    }
