/*
 * Spreads jobs over a fixed array of VWorkerLoop threads, each with its own deque. The loop is
 * chosen by hash & mask, so jobs with equal hashes run in order on one thread. Shutdown forwards
 * to every loop.
 */
package v.common.unit.worker;

import v.common.helper.NumberHelper;

/**
 * 
 * 固定核心数的执行池，每个任务拥有独立缓冲队列!
 *
 *
 * @param <W>
 */
public class VWorkerPool<W> extends VWorkerAbsPool<W> {

	protected final int coreNum;
	protected final int mask;
	protected final VWorkerLoop<W>[] workers;

	public VWorkerPool(VWorkHandler<W> handler, int coreNum) {
		this(handler, coreNum, true);
	}

	public VWorkerPool(VWorkHandler<W> handler, int coreNum, boolean daemon) {
		super(handler);
		// The shift makes coreNum a power of two, so mask = coreNum - 1 picks its low bits. With 8
		// loops, mask 7 sends hash 13 to loop 5, and any negative hash still lands in 0..7.
		this.coreNum = 1 << NumberHelper.ceilLog2(coreNum > 0 ? coreNum : 1);
		this.mask = this.coreNum - 1;
		this.workers = new VWorkerLoop[this.coreNum];
		
		init(daemon);
	}

	private final void init(boolean daemon) {
		final int size = coreNum;
		final VWorkHandler<W> handler = this.handler;
		for (int i = 0; i < size; i++) {
			workers[i] = new VWorkerLoop<>(handler, getWorkerName(i), daemon);
		}

		for (VWorkerLoop<W> worker : workers) {
			worker.start();
		}
	}

	@Override
	protected void destory0() {
		for (VWorkerLoop<W> worker : workers) {
			worker.destory();
		}
	}
	
	@Override
	protected void destoryNow0() {
		for (VWorkerLoop<W> worker : workers) {
			worker.destoryNow();
		}
	}

	public final int coreNum() {
		return coreNum;
	}

	@Override
	public void execute(W job) {
		execute(job.hashCode(), job);
	}
	
	public void execute(int hashCode, W job) {
		workers[hashCode & mask].execute(job);
	}
	
	@Override
	public void executeFirst(W job) {
		executeFirst(job.hashCode(), job);
	}
	
	public void executeFirst(int hashCode, W job) {
		workers[hashCode & mask].executeFirst(job);
	}
	
	/**
	 * id must be in 0..coreNum-1.
	 */
	public VWorkerLoop<W> worker(int id) {
		return workers[id];
	}


}
