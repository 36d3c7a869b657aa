/*
 * Single-thread event loop: other threads submit Runnables to a ConcurrentLinkedDeque or schedule
 * delayed and periodic TaskNodes, and run0 executes them on this thread one at a time. Each pass
 * takes at most one queued task, then runs every timer whose expireTime has passed, then, if no
 * task was taken, waits until the next timer is due or for 25 ms. Timer nodes sit in a queue
 * sorted by expireTime that only the loop thread changes. The isWait and waitable flags pair
 * _notify with _wait, so a task submitted just before the loop blocks is not slept through.
 */
package v.common.unit.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executor;

import v.Shutdownable;
import v.VObject;
import v.VRunnable;
import v.common.util.SimpleNodeQueue;
import v.common.util.VNode;

/**
 * @Description 单线程事件循环
 */
@SuppressWarnings("all")
public final class VThreadLoop extends VThread implements VObject , Shutdownable , Executor{
	
	protected final ConcurrentLinkedDeque<Runnable> tasks;
	protected final TimerTaskQueue timerTasks;
	
	public static final boolean runAgain() {
		VThreadLoop curLoop = curLoop();
		if(curLoop == null) {
			return false;
		}
		// During a timer callback curRun holds the timer's Runnable, so runAgain re-queues it as a
		// plain task; it returns false outside a loop thread, between tasks, or after destory.
		Runnable tmpRun = curLoop.curRun;
		if(tmpRun == null) {
			return false;
		}
		return curLoop.addLast(tmpRun);
	}
	
	public static final VTimerTask curTimerTask() {
		VThreadLoop curLoop = curLoop();
		return curLoop == null ? null : curLoop.curNode;
	}
	
	public static final boolean cancelTask() {
		VThreadLoop curLoop = curLoop();
		if(curLoop == null) {
			return false;
		}
		VTimerTask curNode = curLoop.curNode;
		if(curNode == null) {
			return false;
		}
		// Cancelling the running timer keeps a periodic task from being rescheduled after this
		// run.
		return curNode.cancel();
	}
	
	public static final VThreadLoop curLoop() {
		Thread current = Thread.currentThread();
		return current.getClass() == VThreadLoop.class ? 
				((VThreadLoop)current) : null;
	}
	
	private volatile boolean init;
	private volatile boolean running;
	private volatile boolean loop;
	private volatile boolean isWait;
	private volatile boolean waitable;//_notify时若线程未在wait则置为false，使下一次_wait跳过等待，默认true
	private Runnable curRun;
	private TaskNode curNode;
	
	public VThreadLoop() {
		this(false);
	}
	
	public VThreadLoop(boolean isDaemon) {
		this(getThreadName(VThreadLoop.class),isDaemon);
	}
	
	public VThreadLoop(String name, boolean isDaemon) {
		super(name, isDaemon);
		tasks = new ConcurrentLinkedDeque<>();
		timerTasks = new TimerTaskQueue();
	}
	
	@Override
	public synchronized final void start() {
		// The flags are set before super.start because addLast refuses tasks while running is
		// false, so anything submitted before start is never queued.
		loop = running = init = true;
		isWait = false;
		waitable = true;
		super.start();
	}
	
	@Override
	public boolean isInit() {
		return init;
	}

	@Override
	public boolean isDestory() {
		return init && (!running);
	}

	@Override
	public final void destory() {
		// Stops new submissions and timers; tasks already queued still run until the deque is
		// empty, and then run0 ends.
		running = false;
	}

	@Override
	public void destoryNow() {
		destory();
		// loop=false ends run0 at its next check and leaves queued tasks unrun.
		loop = false;
	}

	@Override
	public final void execute(Runnable command) {
		if(addLast(command)) {
			_notify();
		}
	}
	
	public final void executeFirst(Runnable command) {
		if(addFirst(command)) {
			_notify();
		}
	}
	
	public final <T> VFuture<T> execute(Callable<T> command) {
		VFutureCallable<T> task = new VFutureCallable<T>(command);
		execute(task);
		return task;
	}
	
	public final <T> VFuture<T> executeFirst(Callable<T> command) {
		VFutureCallable<T> task = new VFutureCallable<T>(command);
		executeFirst(task);
		return task;
	}
	
	public final <T> VFuture<T> execute(Runnable command,T result) {
		VFutureRunner<T> task = new VFutureRunner<T>(command,result);
		execute(task);
		return task;
	}
	
	public final <T> VFuture<T> executeFirst(Runnable command,T result) {
		VFutureRunner<T> task = new VFutureRunner<T>(command,result);
		executeFirst(task);
		return task;
	}
	
	private final boolean addLast(Runnable task) {
		if(running) {
			tasks.addLast(task);
			return true;
		}
		return false;
	}
	
	private final boolean addFirst(Runnable task) {
		if(running) {
			tasks.addFirst(task);
			return true;
		}
		return false;
	}
	
	public final VTimerTask schedule(Runnable command, long delay) {
		return schedule(command, delay, 0L);
	}
	
	public final boolean isCurLoop() {
		return Thread.currentThread() == this;
	}

	public final VTimerTask schedule(Runnable command, long delay,long period) {
		if(running) {
			// expireTime is absolute, and a negative delay counts as 0, so the first run is due at
			// once; when not running, the method returns null.
			TaskNode node = new TaskNode(command,period,System.currentTimeMillis()+(delay > 0L ? delay : 0));
			// Adding directly only on the loop thread, and otherwise through an AddTaskRunner at
			// the deque head, keeps every change to timerTasks on the loop thread.
			if(isCurLoop()) {
				timerTasks.add(node);
			} else {
				addFirst(new AddTaskRunner(timerTasks,node));
				_notify();
			}
			return node;
		} else {
			return null;
		}
	}
	
	private final void _notify() {
		// Skips the lock when the loop is not waiting and a skip is already pending.
		if(isWait || waitable) {
			synchronized (tasks) {
				if(isWait) {
					tasks.notify();
				} else {
					// The loop is between polling and waiting, so its next _wait returns at once
					// and it polls again instead of missing this task.
					waitable = false;
				}
			}
		}
	}
	
	private final void _wait(long wts) {
		synchronized (tasks) {
			if(waitable) {
				isWait = true;
				try {
					// At least 1 ms, because wait(0) has no timeout and a negative value throws;
					// minWait can end below 1 when the last due timer has just run and the timer
					// queue is empty.
					tasks.wait(wts > 1? wts : 1L);
				} catch (InterruptedException e) {
				}
				isWait = false;
			} else {
				waitable = true;
			}
		}
	}

	@Override
	public final void run0() {
		long minWait = 25L;//无任务时的默认等待时间(空闲时每秒循环40次)
		final ConcurrentLinkedDeque<Runnable> tasks = this.tasks;
		final TimerTaskQueue timerTasks = this.timerTasks;
		for(Runnable task;loop;) {
			if((task = tasks.pollFirst()) == null) {
				minWait = 25L;
			} else {
				exeRun(task);
			}
			// A cancelled node is dropped only when it reaches the head.
			for(TaskNode node;running && ((node = timerTasks.first()) != null);) {
				if(node.isCancel) {
					timerTasks.pop();
					continue;
				}
				// Example: the next expireTime is 1050 and now is 1000, which gives a 50 ms wait.
				minWait = node.expireTime - System.currentTimeMillis();
				if(minWait < 1) {
					timerTasks.pop();
					exeRunTask(node);
					// Fixed rate from the previous due time, not from when the run ended: with
					// period 100, a run due at 1000 that starts at 1250 becomes due at 1100 and
					// runs again at once.
					if(node.newExpireTime()) {
						timerTasks.add(node);
					}
					continue;
				}
				break;
			}
			if(task == null) {
				if(running) {
					_wait(minWait);
				} else {
					break ;
				}
			}
		}
	}
	
	private final void exeRun(Runnable runnable) {
		// curRun is visible to runAgain during the call; a Throwable is reported and the loop
		// continues.
		curRun = runnable;
		try {
			runnable.run();
		}catch (Throwable e) {
			handleException(runnable , e);
		}
		curRun = null;
	}
	
	private final void exeRunTask(TaskNode task) {
		curNode = task;
		exeRun(task.runnable);
		curNode = null;
	}
	
	private final void handleException(Runnable runnable , Throwable e) {
		// VRunnable tasks report their own failures, and all others go to this thread's cause.
		if(runnable instanceof VRunnable) {
			((VRunnable)runnable).cause(e);
		} else {
			cause(e);
		}
	}
	
	private static final class TimerTaskQueue extends SimpleNodeQueue<TaskNode>{
		
		public final TaskNode first() {
			return firstNode();
		}
		
		public final TaskNode pop() {
			return popFirstNode();
		}
		
		public final void add(TaskNode node) {
			addNodeSort(node);
		}
	}
	
	private static final class AddTaskRunner implements Runnable{
		
		private final TimerTaskQueue timerTasks;
		private final TaskNode node;
		
		public AddTaskRunner(TimerTaskQueue timerTasks,TaskNode node) {
			this.timerTasks = timerTasks;
			this.node = node;
		}

		@Override
		public final void run() {
			timerTasks.add(node);
		}
		
	}
	
	public static interface VTimerTask{
		boolean cancel();
		boolean isCancel();
		Runnable runnable();
	}
	
	private static final class TaskNode extends VNode<TaskNode> implements VTimerTask{
		
		final Runnable runnable;
		final long period;
		long expireTime;
		volatile boolean isCancel;
		
		public TaskNode(Runnable runnable,long period,long firstTime) {
			this.runnable = runnable;
			this.period = period;
			this.expireTime = firstTime;
			this.isCancel = false;
		}

		@Override
		public final int compareTo(TaskNode o) {
			return expireTime < o.expireTime ? -1 : expireTime == o.expireTime ? 0 : 1;
		}

		@Override
		public final boolean cancel() {
			// Returns false if the node was already cancelled; it stays in the timer queue until
			// it reaches the head.
			if(isCancel) return false;
			isCancel = true;
			return true;
		}

		public final boolean newExpireTime() {
			// The return value tells run0 whether to re-add the node.
			if(period > 0) {
				if(isCancel) return false;
				this.expireTime += this.period;
				return true;
			}
			return false;
		}
		
		@Override
		public final Runnable runnable() {
			return runnable;
		}

		@Override
		public final boolean isCancel() {
			return isCancel;
		}
		
	}
	
}
