/*
 * Plain JUnit tests, with no Android runner, of coroutine and utility helpers: runBlocking,
 * launchJob, runInContext, createChannel, UpstreamCollector with firstEmittedValue, the
 * system-property readers and checkRange. Each test calls a helper directly and checks its return
 * value, the type or identity of what it throws, the coroutine context a block saw, or the thread
 * it ran on. The local assertThrows stands in for a library version and returns the caught
 * exception so a test can compare it.
 */
package unnamed

import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CoroutinesTest {
    /**
     * The reified T lets the catch test the exception's type at run time; any other throwable is
     * rethrown unchanged. If the block returns normally, fail raises an AssertionError, and the
     * trailing throw only satisfies the return type.
     */
    private inline fun <reified T : Throwable> assertThrows(block: () -> Unit): T {
        try {
            block()
        } catch (e: Throwable) {
            if (e is T) return e
            throw e
        }
        fail("no " + T::class.java.simpleName)
        throw AssertionError()
    }

    @Test
    fun runBlockingReturnsTheValueAfterSuspendingAndRethrowsTheFailure() {
        assertEquals(42, runBlocking { delay(20); 42 })
        val failure = IOException("broken")
        // assertSame shows the very exception instance is rethrown, not wrapped.
        assertSame(failure, assertThrows<IOException> { runBlocking { delay(5); throw failure } })
    }

    @Test
    fun launchJobRunsItsBlockAndRunBlockingWaitsForIt() {
        var ran = false
        val result = runBlocking {
            // The runBlocking receiver serves as the scope for the child job; `ran` being true
            // afterwards shows runBlocking waits for the child, 30 ms later, before returning.
            launchJob(this as ScopeProvider) { delay(30); ran = true }
            "parent done"
        }
        assertEquals("parent done", result)
        assertTrue(ran)
        // A child's failure fails its parent
        assertThrows<IOException> { runBlocking { launchJob(this as ScopeProvider) { delay(5); throw IOException() }; 1 } }
    }

    @Test
    fun runInContextRunsTheBlockInTheNewContext() {
        val local = ThreadLocal<String>()
        val seen = runBlocking {
            // Combines a name and a thread-local element into one context; the block reads both.
            runInContext(CoroutineName("inner") + local.asContextElement("set")) {
                delay(5)
                coroutineContext[CoroutineName]!!.name + "/" + local.get()
            }
        }
        assertEquals("inner/set", seen)
        // After runInContext returns, the thread-local is unset again on the calling thread.
        assertNull(local.get())
        val caller = Thread.currentThread()
        // On Dispatchers.IO the block runs on a thread other than the caller's.
        val thread = runBlocking { runInContext(Dispatchers.IO) { delay(5); Thread.currentThread() } }
        assertNotSame(caller, thread)
        // A failure on another dispatcher still comes back to the caller as the same exception
        // type.
        assertThrows<IOException> { runBlocking { runInContext(Dispatchers.IO) { throw IOException() } } }
    }

    @Test
    fun createChannelPicksTheChannelForCapacityAndPolicy() {
        // The overflow flag records whether the factory chose the OverflowChannel subclass.
        fun check(channel: QueueChannel?, overflow: Boolean, capacity: Int, policy: OverflowPolicy) {
            assertEquals(overflow, channel is OverflowChannel)
            assertEquals(capacity, channel!!.capacity)
            assertEquals(policy, channel.onBufferOverflow)
        }
        // -2 with the default policy gives a plain channel of capacity 64, while -2 with
        // DROP_LATEST gives an overflow channel of capacity 1.
        check(createChannel(-2), false, 64, OverflowPolicy.SUSPEND)
        check(createChannel(-2, OverflowPolicy.DROP_LATEST), true, 1, OverflowPolicy.DROP_LATEST)
        // -1 gives an overflow channel of capacity 1 that drops the oldest value, so 0 with
        // DROP_OLDEST ends up the same.
        check(createChannel(-1), true, 1, OverflowPolicy.DROP_OLDEST)
        check(createChannel(0), false, 0, OverflowPolicy.SUSPEND)
        check(createChannel(0, OverflowPolicy.DROP_OLDEST), true, 1, OverflowPolicy.DROP_OLDEST)
        // With capacity Int.MAX_VALUE the requested policy is dropped and a plain SUSPEND channel
        // comes back.
        check(createChannel(Int.MAX_VALUE, OverflowPolicy.DROP_OLDEST), false, Int.MAX_VALUE, OverflowPolicy.SUSPEND)
        check(createChannel(5, OverflowPolicy.DROP_LATEST), true, 5, OverflowPolicy.DROP_LATEST)
        check(createChannel(5), false, 5, OverflowPolicy.SUSPEND)
        // -1 with DROP_LATEST is rejected with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { createChannel(-1, OverflowPolicy.DROP_LATEST) }
        // Conflated keeps the newest value
        val conflated = createChannel(-1)!!
        conflated.trySend(1)
        conflated.trySend(2)
        assertEquals(2, conflated.tryReceive().getOrNull())
    }

    @Test
    fun upstreamCollectorHandsOnValuesThroughEachPath() {
        val source = object : FlowSource {
            override suspend fun collect(collector: FlowSink) {
                // Each value names the context the source ran in, so the output shows which side
                // ran where.
                for (i in 1..3) collector.emit(coroutineContext[CoroutineName]?.name + i)
            }
        }
        val named = ExecutionContext(CoroutineName("up"))
        val values = ArrayList<Any?>()
        val sink = object : FlowSink {
            override suspend fun emit(value: Any?) {
                values.add("$value@" + coroutineContext[CoroutineName]?.name)
            }
        }
        runBlocking {
            runInContext(CoroutineName("down")) {
                // With capacity -3 and a named context, the source runs under "up" and the sink
                // stays under "down". With Dispatchers.IO, which carries no name, the source sees
                // the caller's "down".
                UpstreamCollector(source, named, -3, OverflowPolicy.SUSPEND).collect(sink)
                UpstreamCollector(source, ExecutionContext(Dispatchers.IO), 1, OverflowPolicy.SUSPEND).collect(sink)
            }
        }
        assertEquals(listOf("up1@down", "up2@down", "up3@down", "down1@down", "down2@down", "down3@down"), values)
        // firstEmittedValue gives back only the first value, "up1".
        assertEquals("up1", runBlocking { firstEmittedValue(UpstreamCollector(source, named, -3, OverflowPolicy.SUSPEND)) })
    }

    @Test
    fun systemPropertyHelpersKeepToTheirBounds() {
        val name = "unnamed.test.prop"
        System.clearProperty(name)
        // With the property unset, the default 7 is returned.
        assertEquals(7L, systemPropLong(name, 7, 1, 10))
        try {
            System.setProperty(name, "10")
            // The upper bound is inclusive: 10 passes when the maximum is 10 but fails when it is
            // 9.
            assertEquals(10L, systemPropLong(name, 7, 1, 10))
            assertThrows<IllegalStateException> { systemPropLong(name, 7, 1, 9) }
            System.setProperty(name, "0")
            // With a third argument of 0, both "0" and 2097151 are rejected; with 8, 2097151 is
            // returned.
            assertThrows<IllegalStateException> { systemPropInt(name, 7, 0) }
            System.setProperty(name, "ten")
            // A non-numeric value throws rather than falling back to the default.
            assertThrows<IllegalStateException> { systemPropLong(name, 7, 1, 10) }
            System.setProperty(name, "2097151")
            assertThrows<IllegalStateException> { systemPropInt(name, 7, 0) }
            assertEquals(2097151, systemPropInt(name, 7, 8))
        } finally {
            // Clearing in finally keeps the property from leaking into other tests in the same
            // JVM.
            System.clearProperty(name)
        }
    }

    @Test
    fun checkRangeAcceptsEmptyAndFullRangesOnly() {
        // A range that ends exactly at size 5 and an empty range (3, 3) both pass. An end past the
        // size or a negative start throws IndexOutOfBoundsException, and a start after the end
        // throws IllegalArgumentException.
        checkRange(2, 5, 5)
        checkRange(3, 3, 5)
        assertThrows<IndexOutOfBoundsException> { checkRange(0, 6, 5) }
        assertThrows<IndexOutOfBoundsException> { checkRange(-1, 2, 5) }
        assertThrows<IllegalArgumentException> { checkRange(3, 2, 5) }
    }
}
