/*
 * Runs jobs on a fixed set of threads that all poll one shared deque. A submit bumps an atomic
 * count and wakes one waiter only when the count it saw was below one. A worker that finds the
 * deque empty steps through spin, yield, park and timed-wait stages. The shared waitable counter
 * lets each wake-up send workers back to spinning before they block on the queue monitor again.
 */
package v.common.unit.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import v.Destoryable;
import v.common.unit.thread.VThread;

/**
 * 
 * 简单的固定核心数的执行池，任务共用缓冲队列!
 *
 *
 * @param <W>
 */
public class VSimpleWorkerPool<W> extends VWorkerAbsPool<W> {

	protected final int coreNum;
	protected final ConcurrentLinkedDeque<W> queue;
	protected final AtomicInteger workSize;
	protected final List<Worker> workers;

	protected volatile int waitable;				//线程等待策略:正数表示仍可自旋的次数，不大于0时进入条件等待

	public VSimpleWorkerPool(VWorkHandler<W> handler, int coreNum) {
		this(handler, coreNum, true);
	}

	public VSimpleWorkerPool(VWorkHandler<W> handler, int coreNum, boolean daemon) {
		super(handler);
		// A zero or negative core count becomes one thread.
		this.coreNum = coreNum > 0 ? coreNum : 1;
		this.queue = new ConcurrentLinkedDeque<>();
		this.workSize = new AtomicInteger(0);
		this.workers = new ArrayList<>(this.coreNum);
		
		this.waitable = 0;
		
		init(daemon);
	}

	private final void init(boolean daemon) {
		final int size = this.coreNum;
		final List<Worker> workers = this.workers;
		
		for (int i = 0; i < size; i++) {
			workers.add(new Worker(this, getWorkerName(i), daemon));
		}
		
		for (Worker worker : workers) {
			worker.start();
		}
	}

	@Override
	protected void destoryNow0() {
		for (Worker worker : workers) {
			worker.destory();
		}
		// Workers are flagged first, then every waiter is woken so a blocked thread sees running
		// cleared without sitting out its timeout.
		_notifyAll();
	}

	@Override
	public void execute(W job) {
		if (destory) return;
		// addWork returns the count before this job, so only a submit that finds the pool idle
		// pays for the lock and notify. The value can be negative when a worker polled the job
		// before the increment, and that still counts as idle.
		if (addWork(job) < 1) {
			_notify();
		}
	}

	@Override
	public void executeFirst(W job) {
		if (destory) return;
		if (addWorkFirst(job) < 1) {
			_notify();
		}
	}

	public final int workSize() {
		return workSize.get();
	}

	public final int coreNum() {
		return coreNum;
	}

	//add-work (start) ------
	private final int addWorkFirst(W job) {
		queue.addFirst(job);
		return workSize.getAndIncrement();
	}

	private final int addWork(W job) {
		queue.add(job);
		return workSize.getAndIncrement();
	}

	private final W popWork() {
		W res = queue.poll();
		if (res != null)
			workSize.decrementAndGet();
		return res;
	}

	private void _notify() {
		synchronized (queue) {
			waitable = coreNum;
			queue.notify();
		}
	}

	private final void _notifyAll() {
		synchronized (queue) {
			waitable = coreNum;
			queue.notifyAll();
		}
	}

	/**
	 * Each call handles one empty poll: the count climbs through spin, yield and park stages, then
	 * blocks on the queue with a timeout. A return of -1 means waitable was positive; on the next
	 * call that -1 spends one unit of waitable and restarts counting at 0. So a notify that sets
	 * waitable to coreNum allows about that many wake-ups to spinning before workers block again.
	 */
	private final int _wait(int idleTimes) {
		if (idleTimes > STOP_COUNT) {
			if (waitable > 0)
				return -1;
			synchronized (queue) {
				if (waitable <= 0) {
					try {
						queue.wait(WAIT_MS);
					} catch (InterruptedException e) {}
				} else return -1;
			}
		} else if (idleTimes > YIELD_COUNT) {
			LockSupport.parkNanos(PARK_NANO);
			if (waitable > 0)
				return -1;
		} else if (idleTimes > LOOP_COUNT) {
			Thread.yield();
		} else if (idleTimes == -1) {
			waitable--;
		}
		// Saturating at Integer.MAX_VALUE keeps a long-idle worker in the blocking stage instead
		// of overflowing.
		return idleTimes < Integer.MAX_VALUE ? idleTimes + 1 : idleTimes;
	}
	//add-work (end) ------

	private final static class Worker extends VThread implements Destoryable {

		protected final VSimpleWorkerPool pool;
		protected volatile boolean running;

		public Worker(VSimpleWorkerPool pool, String name, boolean daemon) {
			super(name, daemon);
			this.pool = pool;
			this.running = true;
		}

		@Override
		@SuppressWarnings({ "rawtypes", "unchecked" })
		protected void run0() {
			final VSimpleWorkerPool pool = this.pool;
			final VWorkHandler handler = pool.handler;

			int idleTimes = 0;
			Object job = null;

			while (running) {
				if ((job = pool.popWork()) != null) {
					idleTimes = 0;
					try {
						handler.executeWork(job);
					} catch (Throwable e) {
						try {
							handler.cause(job, e);
						} catch (Throwable e1) {
							cause(e1);
						}
					}
				} else if (pool.destory) {
					break;
				} else {
					idleTimes = pool._wait(idleTimes);
				}
			}
		}

		@Override
		public void destory() {
			running = false;
		}

	}

}
