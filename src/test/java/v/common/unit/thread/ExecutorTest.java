/*
 * JUnit tests for the ExecutorService implementations VExecutor, VSimpleExecutor and
 * VStandardExecutor, and for VFutureCallable. Each executor is checked for submit, invokeAll,
 * invokeAny, wrapping of task exceptions and a burst of 500 tasks. After shutdown, a later execute
 * must neither throw nor run its task. Further tests cover cancelled and timed-out futures,
 * invokeAny falling through failed tasks, timed invokeAll cancelling work it could not start, and
 * VExecutor's indexed workers and repeating schedule.
 */
package v.common.unit.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class ExecutorTest {

	@Test
	public void eachExecutorRunsAndShutsDown() throws Exception {
		for (ExecutorService executor : new ExecutorService[] { new VExecutor(2), new VSimpleExecutor(2),
				new VStandardExecutor(1, 4) }) {
			String name = executor.getClass().getSimpleName();
			assertEquals(42, executor.submit(() -> 42).get(5, TimeUnit.SECONDS), name);
			AtomicBoolean ran = new AtomicBoolean();
			assertEquals("r", executor.submit(() -> ran.set(true), "r").get(5, TimeUnit.SECONDS), name);
			assertTrue(ran.get(), name);

			List<Callable<Integer>> tasks = List.of(() -> 1, () -> 2, () -> 3);
			int sum = 0;
			for (Future<Integer> f : executor.invokeAll(tasks)) {
				sum += f.get();
			}
			assertEquals(6, sum, name);
			// invokeAny returns 1, 2 or 3; subtracting 1 indexes the task list, so any of them
			// passes, while an out-of-range result would throw.
			assertTrue(tasks.contains(tasks.get(executor.invokeAny(tasks) - 1)), name);

			IllegalStateException boom = new IllegalStateException("boom");
			ExecutionException e = assertThrows(ExecutionException.class,
					() -> executor.submit(() -> { throw boom; }).get(5, TimeUnit.SECONDS), name);
			// The cause must be the very exception the task threw.
			assertSame(boom, e.getCause(), name);

			CountDownLatch all = new CountDownLatch(500);
			for (int i = 0; i < 500; i++) {
				executor.execute(all::countDown);
			}
			assertTrue(all.await(5, TimeUnit.SECONDS), name);

			executor.shutdown();
			assertTrue(executor.isShutdown(), name);
			assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS), name);
			AtomicBoolean late = new AtomicBoolean();
			// After termination, execute neither throws nor runs the task, as the next two checks
			// confirm.
			executor.execute(() -> late.set(true));
			assertTrue(executor.isTerminated(), name);
			assertFalse(late.get(), name);
		}
	}

	@Test
	public void cancelledAndTimedOutFutures() throws Exception {
		// This future is never given to an executor, so nothing ever completes it.
		VFuture<Integer> never = new VFutureCallable<>(() -> 1);
		// A zero timeout must throw TimeoutException promptly; the preemptive timeout catches a
		// get that blocks instead.
		assertThrows(TimeoutException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> never.get(0, TimeUnit.MILLISECONDS)));
		// cancel succeeds on an unfinished future and marks it done, after which get throws
		// CancellationException.
		assertTrue(never.cancel(false));
		assertTrue(never.isDone());
		assertThrows(CancellationException.class, never::get);

		VSimpleExecutor executor = new VSimpleExecutor(2);
		try {
			// The first task fails, so invokeAny must fall through to the second, which returns 7
			// after 100 ms.
			assertEquals(7, executor.invokeAny(List.<Callable<Integer>>of(() -> { throw new IllegalStateException(); }, () -> {
				Thread.sleep(100);
				return 7;
			})));
			ExecutionException e = assertThrows(ExecutionException.class,
					() -> executor.invokeAny(List.<Callable<Integer>>of(() -> { throw new IllegalStateException("all"); })));
			assertEquals("all", e.getCause().getMessage());
		} finally {
			executor.shutdownNow();
		}

		VSimpleExecutor single = new VSimpleExecutor(1);
		CountDownLatch release = new CountDownLatch(1);
		try {
			// This task holds the single thread until the latch opens, so the invokeAll task
			// cannot start within 50 ms and is cancelled at the timeout.
			single.execute(() -> {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			});
			List<Future<Integer>> futures = single.invokeAll(List.<Callable<Integer>>of(() -> 2), 50, TimeUnit.MILLISECONDS);
			assertTrue(futures.get(0).isCancelled());
		} finally {
			release.countDown();
			single.shutdownNow();
		}
	}

	@Test
	public void vExecutorPicksTheWorkerByIndexAndSchedules() throws Exception {
		VExecutor executor = new VExecutor(4);
		try {
			assertEquals(4, executor.coreNum());
			// With 4 workers, 6 & 3 = 2: submit(6, ...) must run on worker(2), which the returned
			// current thread proves.
			assertSame(executor.worker(6 & 3), executor.submit(6, () -> Thread.currentThread()).get(5, TimeUnit.SECONDS));
			CountDownLatch runs = new CountDownLatch(3);
			AtomicInteger onLoop = new AtomicInteger();
			// Every run must happen on a VThreadLoop thread, counted through curLoop, and the
			// third run stops the repeats from inside the task.
			executor.schedule(() -> {
				if (VThreadLoop.curLoop() != null) onLoop.incrementAndGet();
				runs.countDown();
				if (runs.getCount() == 0) VThreadLoop.cancelTask();
			}, 5, 5);
			assertTrue(runs.await(5, TimeUnit.SECONDS));
			assertEquals(3, onLoop.get());
		} finally {
			executor.shutdown();
			assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
		}
	}
}
