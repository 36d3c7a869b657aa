/*
 * Shared base for the pools: it numbers each pool for worker thread names and holds the handler.
 * It also turns destory and destoryNow into a one-shot shutdown whose subclass hook runs only for
 * the first caller.
 */
package v.common.unit.worker;

abstract class VWorkerAbsPool<W> implements VWorker<W> {
	
	private static int incNum = 0;
	
	/**
	 * Static and synchronized so pools built on different threads get distinct ids.
	 */
	private synchronized final static int getIncNum() {
		return incNum++;
	}

	protected final int poolId;
	protected final VWorkHandler<W> handler;
	
	protected volatile boolean destory;

	VWorkerAbsPool(VWorkHandler<W> handler) {
		this.poolId = getIncNum();
		this.handler = handler;
		this.destory = false;
	}
	
	protected final String getWorkerName(int id) {
		final String className = getClass().getSimpleName();
		StringBuilder sb = new StringBuilder(className.length()+16);
		// E.g. pool 0 of VWorkerPool names its worker 3 VWorkerPool-0-worker-3.
		sb.append(className).append('-').append(poolId).append("-worker-").append(id);
		return sb.toString();
	}
	
	@Override
	public final void destory() {
		if(_destory()) {
			destory0();
		}
	}
	
	protected void destory0(){}
	

	@Override
	public final void destoryNow() {
		if(_destory()) {
			destoryNow0();
		}
	}

	protected void destoryNow0(){}
	
	/**
	 * The volatile read skips the lock once shut down, and the locked recheck lets only one caller
	 * get true.
	 */
	private boolean _destory() {
		if (destory)
			return false;
		synchronized (this) {
			if (destory) {
				return false;
			}
			destory = true;
			return true;
		}
	}
	
	@Override
	public final boolean isInit() {
		return true;
	}

	@Override
	public final boolean isDestory() {
		return destory;
	}
	
}
