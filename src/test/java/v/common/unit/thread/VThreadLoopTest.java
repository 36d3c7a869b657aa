package v.common.unit.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * JUnit tests for VThreadLoop, a thread that runs submitted tasks and timers, and for VThread's
 * per-thread values. Tasks must run on the loop itself, and timers fire by due time with ties kept
 * in scheduling order. A periodic timer stops through cancelTask, a cancelled timer never runs and
 * runAgain repeats a task once. A task queued by a timer is not held back by a distant timer, and
 * a thread's values are handed to destory when that thread ends.
 */
public class VThreadLoopTest {

	@Test
	public void loopRunsTasksTimersAndStops() throws Exception {
		VThreadLoop loop = new VThreadLoop(true);
		loop.start();
		try {
			// curLoop, read inside a task, is the loop that runs it.
			assertSame(loop, loop.execute(() -> VThreadLoop.curLoop()).get(5, TimeUnit.SECONDS));
			CountDownLatch ran = new CountDownLatch(1);
			loop.execute(ran::countDown);
			assertTrue(ran.await(5, TimeUnit.SECONDS));

			List<String> order = Collections.synchronizedList(new ArrayList<>());
			CountDownLatch timers = new CountDownLatch(4);
			// Timers are scheduled out of due order: 300 ms first, then 10 ms, then two 30 ms
			// timers from inside the loop, so the tie has a known sequence.
			loop.schedule(() -> { order.add("late"); timers.countDown(); }, 300);
			loop.schedule(() -> { order.add("early"); timers.countDown(); }, 10);
			loop.execute(() -> {
				loop.schedule(() -> { order.add("same-1"); timers.countDown(); }, 30);
				loop.schedule(() -> { order.add("same-2"); timers.countDown(); }, 30);
			});
			assertTrue(timers.await(5, TimeUnit.SECONDS));
			// Due time orders the timers, and equal delays keep the order in which they were
			// scheduled.
			assertEquals(List.of("early", "same-1", "same-2", "late"), order);

			AtomicInteger periodic = new AtomicInteger();
			loop.schedule(() -> {
				// cancelTask, called from inside the periodic task, stops it after the third run
				// and reports true.
				if (periodic.incrementAndGet() == 3) assertTrue(VThreadLoop.cancelTask());
			}, 1, 1);
			AtomicBoolean cancelledRan = new AtomicBoolean();
			VThreadLoop.VTimerTask cancelled = loop.schedule(() -> cancelledRan.set(true), 5);
			// The first cancel of a pending timer succeeds; the second reports it was already
			// cancelled.
			assertTrue(cancelled.cancel());
			assertFalse(cancelled.cancel());
			AtomicInteger again = new AtomicInteger();
			loop.execute(() -> {
				// runAgain from inside a task runs it once more, which gives the final count of 2.
				if (again.incrementAndGet() == 1) assertTrue(VThreadLoop.runAgain());
			});
			CountDownLatch after = new CountDownLatch(1);
			// This 30 ms timer acts as a barrier, giving the earlier short timers and tasks time
			// to run before the checks.
			loop.schedule(after::countDown, 30);
			assertTrue(after.await(5, TimeUnit.SECONDS));
			assertEquals(3, periodic.get());
			assertFalse(cancelledRan.get());
			assertEquals(2, again.get());
			// Outside a loop task, both calls return false.
			assertFalse(VThreadLoop.runAgain());
			assertFalse(VThreadLoop.cancelTask());
		} finally {
			// destory stops the loop, and its thread must then end within the join timeout.
			loop.destory();
			loop.join(5000);
		}
		assertFalse(loop.isAlive());
		assertTrue(loop.isDestory());
	}

	@Test
	public void taskAddedByATimerRunsWithoutWaitingForTheNextTimer() throws Exception {
		VThreadLoop loop = new VThreadLoop(true);
		loop.start();
		try {
			CountDownLatch ran = new CountDownLatch(1);
			// A 60-second timer stays queued, yet the task queued by the 20 ms timer must run
			// promptly instead of waiting for that far deadline.
			loop.schedule(() -> {}, 60_000);
			loop.schedule(() -> loop.execute(ran::countDown), 20);
			assertTrue(ran.await(5, TimeUnit.SECONDS));
		} finally {
			loop.destoryNow();
		}
	}

	@Test
	public void threadLocalValuesPerThreadAndRecycledAtExit() throws Exception {
		List<Object> destroyed = Collections.synchronizedList(new ArrayList<>());
		// initialValue creates a fresh value per thread on its first get, and destory receives
		// each value when it is recycled.
		VThread.VThreadLocal<Object> tl = new VThread.VThreadLocal<Object>() {
			@Override
			protected Object initialValue() {
				return new Object();
			}

			@Override
			protected void destory(Object value) {
				destroyed.add(value);
			}
		};
		Object mine = tl.get();
		assertSame(mine, tl.get());
		Object[] theirs = new Object[1];
		// run0 is the thread's body; the value it gets there is recycled when the thread exits.
		VThread thread = new VThread(true) {
			@Override
			protected void run0() {
				theirs[0] = tl.get();
			}
		};
		thread.start();
		thread.join(5000);
		assertNotNull(theirs[0]);
		assertNotSame(mine, theirs[0]);
		// Only the other thread's value was destroyed; the test thread's value is untouched.
		assertEquals(List.of(theirs[0]), destroyed);

		// set returns the previous value and remove returns the current one, after which get gives
		// null rather than a new initialValue.
		assertSame(mine, tl.set("x"));
		assertEquals("x", tl.remove());
		assertNull(tl.get());
	}
}
