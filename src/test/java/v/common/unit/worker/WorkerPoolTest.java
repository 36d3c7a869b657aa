/*
 * JUnit tests for the VWorker implementations VWorkerPool, VSimpleWorkerPool, VStandardWorkerPool
 * and a started VWorkerLoop. Each gets 200 ordinary jobs, one job added with executeFirst and one
 * failing job. It must run each good job exactly once and route the failure to the handler's
 * cause. On destory it must stop all of its named threads and then ignore later jobs.
 */
package v.common.unit.worker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class WorkerPoolTest {

	/**
	 * Counts runs per job and records failures; the latch reaches zero only once every job has
	 * either finished or failed.
	 */
	static final class Handler implements VWorkHandler<Integer> {
		final Map<Integer, AtomicInteger> done = new ConcurrentHashMap<>();
		final Map<Integer, Throwable> causes = new ConcurrentHashMap<>();
		final CountDownLatch all;

		Handler(int jobs) {
			all = new CountDownLatch(jobs);
		}

		@Override
		public void executeWork(Integer job) {
			// Negative jobs throw, so the pool must pass them to cause instead.
			if (job < 0) {
				throw new IllegalArgumentException("bad job");
			}
			done.computeIfAbsent(job, k -> new AtomicInteger()).incrementAndGet();
			all.countDown();
		}

		@Override
		public void cause(Integer job, Throwable e) {
			causes.put(job, e);
			all.countDown();
		}
	}

	@Test
	public void everyPoolRunsEachJobOnceAndStops() throws Exception {
		for (int kind = 0; kind < 4; kind++) {
			// 202 = 200 loop jobs + the executeFirst job + the failing job.
			Handler handler = new Handler(202);
			VWorker<Integer> pool;
			String prefix;
			if (kind == 3) {
				VWorkerLoop<Integer> loop = new VWorkerLoop<>(handler, true);
				loop.start();
				pool = loop;
				prefix = loop.getName();
			} else {
				VWorkerAbsPool<Integer> p = kind == 0 ? new VWorkerPool<>(handler, 2)
						: kind == 1 ? new VSimpleWorkerPool<>(handler, 2) : new VStandardWorkerPool<>(handler, 1, 4);
				pool = p;
				// Worker 0's name minus its final character, used to find every pool thread by
				// prefix.
				prefix = p.getWorkerName(0).substring(0, p.getWorkerName(0).length() - 1);
			}
			String name = pool.getClass().getSimpleName();
			for (int i = 0; i < 200; i++) {
				pool.execute(i);
			}
			pool.executeFirst(1000);
			pool.execute(-1);
			assertTrue(handler.all.await(5, TimeUnit.SECONDS), name);
			// 201 distinct good jobs are 0 to 199 plus 1000; job -1 only reaches causes.
			assertEquals(201, handler.done.size(), name);
			assertTrue(handler.done.values().stream().allMatch(n -> n.get() == 1), name);
			assertEquals("bad job", handler.causes.get(-1).getMessage(), name);

			// The threads must exist before destory, so the liveness check after it is meaningful.
			assertFalse(threads(prefix).isEmpty(), name);
			pool.destory();
			assertTrue(pool.isDestory(), name);
			for (Thread t : threads(prefix)) {
				t.join(5000);
				assertFalse(t.isAlive(), name);
			}
			// A job sent after destory must not be executed.
			pool.execute(2000);
			assertFalse(handler.done.containsKey(2000), name);
		}
	}

	private static List<Thread> threads(String prefix) {
		List<Thread> list = new ArrayList<>();
		// Only the key set of live threads is used, to match names against the prefix.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith(prefix)) {
				list.add(t);
			}
		}
		return list;
	}
}
