/*
 * Runs queued jobs one at a time on its own thread, in deque order, with executeFirst jumping the
 * line. Jobs go to the handler, or to the overridable executeWork and cause when the handler is
 * null. destory stops new jobs and lets the loop drain the deque before leaving. destoryNow also
 * clears isLoop, so the loop ends at its next check and jobs may be left. Idle waits use the
 * waiting and waitable flags as a handshake with _notify.
 */
package v.common.unit.worker;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.LockSupport;

import v.common.unit.thread.VThread;

/**
 * 
 * 异步执行容器
 *
 *
 * @param <T>
 */
public class VWorkerLoop<T> extends VThread implements VWorker<T> {

	private final ConcurrentLinkedDeque<T> tasks = new ConcurrentLinkedDeque<>();
	private final VWorkHandler<T> handler;

	//status
	private volatile boolean isInit;
	private volatile boolean running;
	private volatile boolean isLoop;

	//waitable
	private volatile boolean waiting;
	private volatile boolean waitable;

	public VWorkerLoop() {
		this(false);
	}

	public VWorkerLoop(VWorkHandler<T> handler) {
		this(handler, getThreadName(VWorkerLoop.class), false);
	}

	public VWorkerLoop(boolean daemon) {
		this(null, getThreadName(VWorkerLoop.class), daemon);
	}

	public VWorkerLoop(VWorkHandler<T> handler, boolean daemon) {
		this(handler, getThreadName(VWorkerLoop.class), daemon);
	}

	public VWorkerLoop(String name, boolean daemon) {
		this(null, name, daemon);
	}

	public VWorkerLoop(VWorkHandler<T> handler, String name, boolean daemon) {
		super(name, daemon);
		this.handler = handler;
	}

	@Override
	public synchronized final void start() {
		// The flags are set before the thread starts, so both the loop and submitters see a
		// running state from the first iteration.
		isLoop = true;
		running = true;
		isInit = true;
		waiting = false;
		waitable = true;
		super.start();
	}

	@Override
	public final boolean isInit() {
		return running;
	}

	@Override
	public final boolean isDestory() {
		// True only after start, once running has been cleared.
		return isInit && !running;
	}

	@Override
	public final void destory() {
		running = false;
	}

	@Override
	public final void destoryNow() {
		destory();
		isLoop = false;
	}

	@Override
	public final void execute(T job) {
		if (addLast(job)) {
			_notify();
		}
	}

	@Override
	public final void executeFirst(T job) {
		if (addFirst(job)) {
			_notify();
		}
	}

	private final boolean addLast(T job) {
		// After destory the job is dropped and no notify happens.
		if (running) {
			tasks.addLast(job);
			return true;
		} else {
			return false;
		}
	}

	private final boolean addFirst(T job) {
		if (running) {
			tasks.addFirst(job);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes the lock only when the thread may be waiting. If it is not yet waiting under the lock,
	 * waitable is cleared so its next blocking attempt returns -1 instead of sleeping. On the
	 * following call that -1 sets waitable back and restarts counting at 0.
	 */
	private final void _notify() {
		if (waiting) {
			synchronized (tasks) {
				if (waiting) {
					tasks.notify();
				} else {
					waitable = false;
				}
			}
		}
	}

	private final int _wait(int idleTimes) {
		if (idleTimes > STOP_COUNT) {
			if (!waitable)
				return -1;
			synchronized (tasks) {
				if (waitable) {
					waiting = true;
					try {
						tasks.wait(WAIT_MS);
					} catch (InterruptedException e) {}
					waiting = false;
				} else return -1;
			}
		} else if (idleTimes > YIELD_COUNT) {
			LockSupport.parkNanos(PARK_NANO);
			if (!waitable)
				return -1;
		} else if (idleTimes > LOOP_COUNT) {
			Thread.yield();
		} else if (idleTimes == -1) {
			waitable = true;
		}
		return idleTimes < Short.MAX_VALUE ? idleTimes + 1 : idleTimes;
	}

	@Override
	protected final void run0() {
		if (handler == null) {
			execute0(tasks);
		} else {
			execute1(tasks, handler);
		}
	}

	private final void execute0(ConcurrentLinkedDeque<T> tasks) {
		T job = null;
		int idleTimes = 0;
		while (isLoop) {
			if ((job = tasks.pollFirst()) != null) {
				idleTimes = 0;
				try {
					executeWork(job);
				} catch (Throwable e) {
					try {
						cause(job, e);
					} catch (Throwable e1) {
						cause(e1);
					}
				}
			} else {
				if (running) {
					idleTimes = _wait(idleTimes);
				} else {
					break;
				}
			}
		}
	}

	private final void execute1(ConcurrentLinkedDeque<T> tasks, VWorkHandler<T> handler) {
		T job = null;
		while (isLoop) {
			if ((job = tasks.pollFirst()) != null) {
				try {
					handler.executeWork(job);
				} catch (Throwable e) {
					try {
						handler.cause(job, e);
					} catch (Throwable e1) {
						cause(e1);
					}
				}
			} else {
				if (running) {
					// A fixed count of 25 is passed and the result ignored, so every empty poll
					// repeats the same back-off stage.
					_wait(25);
				} else {
					break;
				}
			}
		}
	}

	protected void executeWork(T job) {}

	protected void cause(T job, Throwable e) {}

}
