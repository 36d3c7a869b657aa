/*
 * Runs submitted Runnables on a pool of Worker threads that share one ConcurrentLinkedDeque. The
 * pool grows when the queued count passes a threshold and shrinks after workers sit idle. execute
 * and executeFirst enqueue a task, then either wake a waiting worker (when the queue was empty) or
 * consider adding a worker. Each Worker polls through popTask and, on an empty queue, backs off
 * through _wait from spinning to yielding, parking and a timed wait on the queue monitor. The
 * queue object is also the lock that guards workerSize, taskThreshold and the waitable wake
 * budget.
 */
package v.common.unit.thread;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import v.Destoryable;
import v.WaitStandard;

/**
 * @Description 普通线程池
 */
@SuppressWarnings("all")
public class VStandardExecutor extends VAbsExecutorService implements WaitStandard{

	public static final long MIN_IDLE_TIME = 100L;
	public static final long MAX_IDLE_TIME = 3600L * 24L * 1000L;
	//任务队列
	protected final ConcurrentLinkedDeque<Runnable> queue;
	//当前任务数
	protected final AtomicInteger taskSize;
	//所有worker列表
	protected final ConcurrentLinkedQueue<Worker> workers;
	//worker id自增序列
	protected int incWorkerId;
	//当前worker数
	protected int workerSize;
	//最小闲置worker数
	protected final int minIdle;
	//最大worker数
	protected final int maxTotal;
	//非核心worker超时时间ms
	protected final long idleTime;
	//越大则扩容越难
	protected final int workerTaskFactor;
	//worker是否为守护线程
	protected final boolean daemon;
	//任务数超过这个值就向maxTotal数量扩容worker
	protected int taskThreshold;
	//worker wait状态控制，大于0时worker不进入wait
    protected volatile int waitable;
    
    /**
     * The threshold grows with the square of the worker count, so each extra worker needs a much
     * longer backlog; with factor 8, one worker gives 8, two give 32 and three give 72.
     */
    private static final int caculateThreshold(int workerSize,int workerTaskFactor) {
    	return workerSize * workerSize * workerTaskFactor;
    }
	
	public VStandardExecutor(int maxIdle,int maxTotal) {
		// maxIdle serves both as the number of workers started at once and as the idle floor, with
		// a 3000 ms idle timeout.
		this(maxIdle, maxIdle , maxTotal , 3000L);
	}
	
	public VStandardExecutor(int idleWorks,int maxIdle,int maxTotal) {
		this(idleWorks, maxIdle , maxTotal , 3000L);
	}
	
	public VStandardExecutor(int idleWorks,int maxIdle,int maxTotal,long idleTime) {
		this(idleWorks , maxIdle , maxTotal , idleTime , 8 , true);
	}
	
	public VStandardExecutor(int idleWorks,int maxIdle,int maxTotal,long idleTime,int workerTaskFactor,boolean daemon) {
		this.queue			= new ConcurrentLinkedDeque<Runnable>();
		this.taskSize		= new AtomicInteger(0);
		this.workers		= new ConcurrentLinkedQueue<Worker>();
		this.incWorkerId	= 0;
		this.workerSize		= 0;
		// minIdle is never negative and maxTotal is at least 1.
		this.minIdle		= maxIdle > 0? maxIdle : 0;
		this.maxTotal		= maxTotal > 1? maxTotal : 1;
		// Clamps idleTime into the MIN_IDLE_TIME to MAX_IDLE_TIME range, so 50 or 0 both become
		// 100.
		this.idleTime		= idleTime > MIN_IDLE_TIME? idleTime < MAX_IDLE_TIME? idleTime : MAX_IDLE_TIME : MIN_IDLE_TIME;
		this.workerTaskFactor	= workerTaskFactor > 1? workerTaskFactor : 1;
		this.daemon			= daemon;
		this.taskThreshold	= 0;
		this.waitable		= 0;
		
		init(idleWorks);
	}
	
	private void init(int idleWorks) {
		List<Worker> ready = new LinkedList<>();
		for(int i = 0; i < idleWorks ;i++) {
			ready.add(addWorker());
		}
		//先全部创建再统一start
		for(Worker worker : ready) {
			// Because every worker is created first, workerSize and taskThreshold already hold
			// their final values before any thread starts polling.
			worker.start();
		}
	}
	
	@Override
	protected void destoryNow0() {
		for(Worker worker : workers) {
			worker.destory();
		}
		// waitable becomes 16 before notifyAll, so workers that are spinning or parking return
		// from _wait instead of blocking again; they then see their cleared running flag and exit.
		_notifyAll();//解锁各线程wait环节即可退出
	}
	
	@Override
	public void execute(Runnable command) {
		if(destory) {
			return;
		}
		// addTask returns the count before this task, so 0 means the queue was empty and the
		// workers may be asleep.
		int size = addTask(command);
		if(size < 1) {
			checkWorkers();//队列原本为空时检查worker或叫醒一个worker
		} else {
			checkTaskSizes(size);//检查是否要扩容worker
		}
	}
	
	@Override
	public void executeFirst(Runnable command) {
		if(destory) {
			return;
		}
		int size = addTaskFirst(command);
		if(size < 1) {
			checkWorkers();
		} else {
			checkTaskSizes(size);
		}
	}
	
	private final void checkTaskSizes(int size) {
		//如果超过这个阈值则向最大容量扩容
		if( size > taskThreshold && workerSize < maxTotal) {
			synchronized (queue) {
				// The unlocked test is a fast path, and this recheck under the lock stops two
				// submitters from both adding a worker for the same crossing; with 2 workers and
				// factor 8, a count of 33 starts a third worker and the threshold becomes 72, so a
				// second caller's recheck fails.
				if( taskSize.get() > taskThreshold && workerSize < maxTotal) {
					addWorker().start();
				}
			}
		}
	}
	
	/**
	 * 当前任务数
	 * @return
	 */
	public final int taskSize() {
		return taskSize.get();
	}

	@Override
	protected List<Runnable> remainTasks() {
		return new LinkedList<Runnable>(queue);
	}

	@Override
	protected Collection<Worker> threads() {
		return workers;
	}
	
	private final void checkWorkers() {
		synchronized (queue) {
			// An empty pool gets its first worker; otherwise, unless a wake is already pending,
			// the budget is set to 16 and one thread waiting on the queue is notified.
			if( workerSize < 1) {
				addWorker().start();
			} else if(waitable < 1) {
				waitable = 16;
				queue.notify();
			}
		}
	}
	
	private final Worker addWorker() {
		// workerSize and incWorkerId are plain ints, so this runs only in the constructor or under
		// the queue lock.
		Worker worker = new Worker(this , getWorkerName(incWorkerId++) , daemon);//workerId自增
		workers.add(worker);
		workerSize++;
		taskThreshold = caculateThreshold(workerSize, workerTaskFactor);
		return worker;
	}
	
	private final void handleIdleWorker(Worker worker) {
		if(workerSize > minIdle) {
			synchronized (queue) {
				// The recheck under the lock keeps at least minIdle workers and retires none while
				// tasks are queued; workerSize drops at once, but the entry leaves workers only
				// when the thread exits through removeWorker.
				if(workerSize > minIdle && worker.running && queue.isEmpty()) {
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

	private int addTask(Runnable node) {
		queue.add(node);
		return taskSize.getAndIncrement();
	}
	
	private int addTaskFirst(Runnable node) {
		queue.addFirst(node);
		return taskSize.getAndIncrement();
	}
	
	protected Runnable popTask() {
		Runnable task = queue.poll();
		if(task != null) {
			taskSize.getAndDecrement();
		}
		return task;
	}
	
	private final void _notifyAll() {
		synchronized (queue) {
			waitable = 16;
			queue.notifyAll();
		}
	}
	
	/**
	 * Returns the next spin count, which the caller must store. Past STOP_COUNT it blocks for
	 * WAIT_MS unless a wake budget is pending, past YIELD_COUNT it parks, past LOOP_COUNT it
	 * yields, and otherwise it spins. A return of -1 restarts the ladder, and when -1 comes back
	 * into the last branch, waitable drops by one, so each skipped wait uses one unit of the
	 * budget.
	 */
	private final int _wait(int spins){
		if(spins > STOP_COUNT) {
			if(waitable > 0) {
				return -1;
			}
			synchronized (queue) {
				if(waitable > 0) {
					return -1;
				}
				try {
					queue.wait(WAIT_MS);
				} catch (InterruptedException e) {
				}
			}
		} else if (spins > YIELD_COUNT) {//100次循环后开始parkNanos 20000L(20微秒)
			LockSupport.parkNanos(PARK_NANO);
			if(waitable > 0) {
				return -1;
			}
		} else if (spins > LOOP_COUNT) {//循环2次后每次都释放时间片
			Thread.yield();
		} else {
			if(spins == -1) {
				waitable--;
			}
		}
		// Saturates at Integer.MAX_VALUE so the count cannot wrap negative.
		return spins < Integer.MAX_VALUE ? spins + 1 : spins;
	}

	private static final class Worker extends VThread implements Destoryable{
		protected final VStandardExecutor executor;
		protected volatile boolean running;
		public Worker(VStandardExecutor executor , String name , boolean daemon) {
			super(name , daemon);
			this.executor = executor;
			this.running = true;
		}
		@Override
		public void destory() {
			running = false;
		}
		@Override
		public void run0() {
			final VStandardExecutor executor = this.executor;
			final long idleTime = executor.idleTime;
			Runnable task;
			long waitTime = 0L;
			int waitCount = 0;
			// Wait time accumulates only in the blocking stage, and any drop to a lower stage (a
			// task, or a -1 wake) resets it to 0.
			while(running) {
				if((task = executor.popTask()) == null) {
					if(executor.destory) {
						break;
					}
					if(waitCount > STOP_COUNT) {//进入wait阶段后开始统计wait时间
						long start = System.currentTimeMillis();
						waitCount = executor._wait(waitCount);
						waitTime += System.currentTimeMillis() - start;//统计wait时间差
						if(waitTime > idleTime) {//当wait超时计数超阈值时
							executor.handleIdleWorker(this);
							// Subtracting 1000 ms means a worker kept alive by minIdle is checked
							// again after about another second of waiting, not on every wait.
							waitTime -= 1000L;
						}
					} else {
						waitTime = 0L;//未进入wait阶段，不计算时间
						waitCount = executor._wait(waitCount);
					}
				} else {
					waitCount = 0;
					try {
						task.run();
					} catch (Throwable e) {
						// A failing task is passed to handleException, and the worker keeps
						// looping.
						executor.handleException(this , task , e);
					}
				}
			}
			// Reached when running is cleared or when the executor is destroyed while the queue is
			// empty.
			executor.removeWorker(this);
		}
	}

}
