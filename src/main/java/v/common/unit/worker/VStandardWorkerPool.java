/*
 * Runs jobs from one shared deque on a thread set that grows with the backlog and shrinks when
 * workers sit idle. A submit that finds the count below one starts a first worker or wakes a
 * waiting one. Otherwise the backlog is compared with workerSize squared times workerTaskFactor,
 * and a worker is added while below maxTotal. Workers that spend more than idleTime blocked ask to
 * retire, which succeeds only above minIdle with an empty deque.
 */
package v.common.unit.worker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import v.Destoryable;
import v.common.unit.thread.VThread;

/**
 * 
 * 标准的执行池：动态增减核心数的执行池，任务共用缓冲队列!
 *
 *
 * @param <W>
 */
public class VStandardWorkerPool<W> extends VWorkerAbsPool<W> {

	/**
	 * Example: 2 workers with factor 8 give 32, so a third starts once more than 32 jobs are
	 * queued; at 3 workers the bar becomes 72.
	 */
	final private static int caculateThreshold(final int size, final int factor) {
		return size * size * factor;
	}

	protected final int minIdle;	//最小核心数
	protected final int maxTotal;	//最大核心数
	protected final long idleTime;  //空闲时间
	protected final int workerTaskFactor;

	protected int incWorkerId;
	protected int workerSize;
	protected final ConcurrentLinkedQueue<Worker> workers;

	protected final AtomicInteger workSize;
	protected final ConcurrentLinkedDeque<W> queue;
	protected final boolean daemon;

	protected int taskThreshold;
	protected volatile int waitable;				//线程等待策略:正数表示仍可自旋的次数，不大于0时进入条件等待

	/** 空闲时间最小值:100ms */
	public static final long MIN_IDLE_TIME = 100;

	/** 空闲时间最大值:1天 */
	public static final long MAX_IDLE_TIME = 24 * 3600 * 1000;

	public VStandardWorkerPool(VWorkHandler<W> handler, int minIdle, int maxTotal) {
		this(handler, minIdle, maxTotal, 3000);
	}

	public VStandardWorkerPool(VWorkHandler<W> handler, int minIdle, int maxTotal, long idleTime) {
		this(handler, 0, minIdle, maxTotal, idleTime);
	}

	public VStandardWorkerPool(VWorkHandler<W> handler, int initSize, int minIdle, int maxTotal, long idleTime) {
		this(handler, initSize, minIdle, maxTotal, idleTime, 8, true);
	}

	public VStandardWorkerPool(VWorkHandler<W> handler, int initSize, int minIdle, int maxTotal, long idleTime, int workerTaskFactor, boolean daemon) {
		super(handler);
		// Clamps: minIdle at least 0, maxTotal at least minIdle, idleTime kept between 100 ms and
		// one day (50 becomes 100), factor at least 1.
		this.minIdle = minIdle > 0 ? minIdle : 0;
		this.maxTotal = maxTotal > this.minIdle ? maxTotal : this.minIdle;
		this.idleTime = idleTime > MIN_IDLE_TIME ? (idleTime < MAX_IDLE_TIME ? idleTime : MAX_IDLE_TIME) : MIN_IDLE_TIME;
		this.workerTaskFactor = workerTaskFactor > 0 ? workerTaskFactor : 1;
		
		this.incWorkerId = 0;
		this.workerSize = 0;
		this.workers = new ConcurrentLinkedQueue<>();
		
		this.workSize = new AtomicInteger(0);
		this.queue = new ConcurrentLinkedDeque<W>();
		
		this.waitable = 0;
		this.daemon = daemon;
		
		init(initSize);
	}

	/**
	 * Every initial worker is registered and counted before any of them starts.
	 */
	private void init(int initSize) {
		List<Worker> ready = new LinkedList<>();
		for (int i = 0; i < initSize; i++) {
			ready.add(addWorker());
		}
		for (Worker worker : ready) {
			worker.start();
		}
	}

	@Override
	protected void destoryNow0() {
		// Iterates a snapshot copy because exiting workers remove themselves from the live queue.
		Iterator<Worker> it = new ArrayList<Worker>(workers).iterator();
		while (it.hasNext()) {
			it.next().destory();
		}
		workerSize = 0;
		_notifyAll();
	}

	@Override
	public void execute(W job) {
		if (destory) return;
		// wsize is the count before this job. Below one means the pool looked idle and needs a
		// live worker; otherwise the backlog may call for another worker.
		final int wsize = addWork(job);
		if (wsize < 1) {
			checkWorkers();
		} else {
			checkWorkSize(wsize);
		}
	}

	@Override
	public void executeFirst(W job) {
		if (destory) return;
		final int wsize = addWorkFirst(job);
		if (wsize < 1) {
			checkWorkers();
		} else {
			checkWorkSize(wsize);
		}
	}

	public int workerSize() {
		return workerSize;
	}

	public int workSize() {
		return workSize.get();
	}

	//worker (start) ------
	private final void checkWorkers() {
		// With no workers, a new one starts even if maxTotal is 0. Otherwise waitable = 16 lets
		// woken workers return to spinning up to that many times before blocking.
		synchronized (queue) {
			if (workerSize == 0) {
				addWorker().start();
			} else {
				waitable = 16;
				queue.notify();
			}
		}
	}

	private final void checkWorkSize(int curWorkSize) {
		// The unlocked test skips the monitor on most submits. The recheck uses the live count
		// under the lock, so concurrent submitters do not both add a worker past maxTotal.
		if (curWorkSize > taskThreshold && workerSize < maxTotal) {
			synchronized (queue) {
				if (workSize.get() > taskThreshold && workerSize < maxTotal) {
					addWorker().start();
				}
			}
		}
	}

	/**
	 * Callers hold the queue monitor except during construction; the threshold follows the new
	 * size at once.
	 */
	private final Worker addWorker() {
		Worker res = new Worker(this, getWorkerName(incWorkerId++), daemon);
		workers.add(res);
		workerSize++;
		taskThreshold = caculateThreshold(workerSize, workerTaskFactor);
		return res;
	}

	private final void handleIdleWorker(Worker worker) {
		if (workerSize > minIdle) {
			synchronized (queue) {
				// Rechecked under the lock: the worker must still be running and the deque empty.
				// workerSize drops here, while the worker leaves the workers queue itself once its
				// loop ends.
				if (workerSize > minIdle && worker.running && queue.isEmpty()) {
					workerSize--;
					taskThreshold = caculateThreshold(workerSize, workerTaskFactor);
					worker.destory();
				}
			}
		}
	}

	private final void removeWorker(Worker worker) {
		workers.remove(worker);
	}

	//worker (end) ------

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
		// Caps at Short.MAX_VALUE so a long-idle count never overflows.
		return idleTimes < Short.MAX_VALUE ? idleTimes + 1 : idleTimes;
	}

	private final void _notifyAll() {
		synchronized (queue) {
			waitable = 16;
			queue.notifyAll();
		}
	}
	//add-work (end) ------

	private final static class Worker extends VThread implements Destoryable {

		protected final VStandardWorkerPool pool;
		protected volatile boolean running;

		public Worker(VStandardWorkerPool pool, String name, boolean daemon) {
			super(name, daemon);
			this.pool = pool;
			this.running = true;
		}

		@Override
		@SuppressWarnings({ "rawtypes", "unchecked" })
		protected void run0() {
			final VStandardWorkerPool pool = this.pool;
			final VWorkHandler handler = pool.handler;
			final long idleTime = pool.idleTime;

			long waitTime = 0l;
			int waitCount = 0;
			Object job = null;

			while (running) {
				if ((job = pool.popWork()) != null) {
					waitCount = 0;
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
					// Only time spent in the blocking stage counts toward idleTime. Any earlier
					// stage, including the one after a -1 wake-up, resets waitTime to 0.
					if (waitCount > STOP_COUNT) {
						long start = System.currentTimeMillis();
						waitCount = pool._wait(waitCount);
						waitTime += System.currentTimeMillis() - start;
						if (waitTime > idleTime) {
							// Subtracting 1000 ms retries a refused retirement (at minIdle) after
							// about another second of blocking rather than on every wait; e.g.
							// idleTime 3000 and waitTime 3050 leave 2050.
							waitTime -= 1000;
							pool.handleIdleWorker(this);
						}
					} else {
						waitTime = 0;
						waitCount = pool._wait(waitCount);
					}
				}
			}
			// Reached after running is cleared and after a destory break alike, so the workers
			// queue drops this thread either way.
			pool.removeWorker(this);
			System.out.println(toString());
		}

		@Override
		public void destory() {
			running = false;
		}

	}

}
