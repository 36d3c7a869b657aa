/*
 * Thread base class that runs subclass work through run0, hands any escaping Throwable to the
 * uncaught-exception handler, and on exit releases every value that VThreadLocal stored for the
 * thread. Each VThreadLocal gets a small integer id, reused smallest-first once the instance is
 * finalized, and keeps its value in the AutoArray slot at that id. VThreads use their own tlMap
 * for this, while other threads use a NormalTLMap held in a standard ThreadLocal. Slots hold only
 * a weak reference to their VThreadLocal, so a slot left behind by a reused id can be detected and
 * its stale value released.
 */
package v.common.unit.thread;

import java.io.Closeable;

import java.lang.ref.WeakReference;
import java.util.PriorityQueue;

import v.Destoryable;
import v.Releasable;
import v.VRunnable;
import v.common.util.AutoArray;

/**
 * 线程退出时对VThreadLocal中的资源进行回收
 * 
 * @Description V线程
 */
@SuppressWarnings("all")
public abstract class VThread extends Thread implements VRunnable {

	private static int incNum = 0;

	/**
	 * 线程生成缩写规则
	 * 
	 * @param clazz
	 * @return
	 */
	protected static final synchronized String getThreadName(Class<?> clazz) {
		// Builds names such as VThread-0 and VThread-1; the method is synchronized because incNum
		// is a shared static counter.
		String className = clazz.getSimpleName();
		int len = className.length();
		StringBuilder bd = new StringBuilder(len + 6);
		bd.append(className).append('-').append(incNum++);
		return bd.toString();
	}

	public VThread() {
		this(false);
	}

	public VThread(boolean isDaemon) {
		this(getThreadName(VThread.class), isDaemon);
	}

	public VThread(long stackSize) {
		this(getThreadName(VThread.class), false, stackSize);
	}

	public VThread(String name, boolean isDaemon) {
		this(name, isDaemon, 0L);
	}

	public VThread(boolean isDaemon, long stackSize) {
		this(getThreadName(VThread.class), isDaemon, stackSize);
	}

	public VThread(String name, boolean isDaemon, long stackSize) {
		this(null, name, isDaemon, stackSize);
	}

	public VThread(ThreadGroup group, String name, boolean isDaemon, long stackSize) {
		// Target is always null, for there is run0
		super(group, null, name != null ? name : getThreadName(VThread.class), stackSize);
		this.setDaemon(isDaemon);
	}

	/**
	 * Created lazily by currentTLMap, and only by this thread itself, so no other thread touches
	 * it.
	 */
	protected AutoArray<TLValue> tlMap;

	@Override
	public final void run() {
		try {
			run0();
		} catch (Throwable e) {
			this.cause(e);
		} finally {
			// Runs in finally, so resources are recycled and onExit is called even when run0
			// throws.
			recycleTLMap(tlMap);
			onExit();
		}
	}

	@Override
	public void cause(Throwable e) {
		UncaughtExceptionHandler handler = getUncaughtExceptionHandler();
		if(handler == null) {
			// When no handler is set, the thread group is used, since it is itself an
			// UncaughtExceptionHandler.
			handler = getThreadGroup();
		}
		handler.uncaughtException(this, e);
	}
	
	protected abstract void run0();

	protected void onExit() {
	}

	private static final void recycleTLMap(AutoArray<TLValue> tlMap) {
		if (tlMap == null) {
			return;
		}
		int len = tlMap.length();
		TLValue tlv;
		for (int i = 0; i < len; i++) {
			if ((tlv = tlMap.get(i)) != null) {
				// tl.get() is null when the owner has been collected; in that case the value's own
				// type decides how it is released.
				recycleRes(tlv.tl.get(), tlv.value);
			}
		}
	}
	
	private static final void recycleRes(VThreadLocal vtl,Object res) {
		if(res == null) {
			return;
		}
		try {
			// The owner's destory takes precedence; only when there is no live owner is the value
			// closed, destroyed or released, checked in that order.
			if (vtl != null) {
				vtl.destory(res);
			}else if(res instanceof Closeable) {
				((Closeable)res).close();
			}else if(res instanceof Destoryable){
				((Destoryable)res).destory();
			}else if(res instanceof Releasable){
				((Releasable)res).release();
			}
		}catch (Throwable e) {//回收失败时忽略
		}
	}

	/**
	 * Holds the map for threads that are not VThreads; the map's finalize releases any remaining
	 * values once the map itself is collected.
	 */
	private static final ThreadLocal<NormalTLMap> NORMAL_TL = new ThreadLocal<NormalTLMap>() {
		@Override
		protected NormalTLMap initialValue() {
			return new NormalTLMap();
		}
	};

	private static final class NormalTLMap {
		protected final AutoArray<TLValue> tlMap;

		public NormalTLMap() {
			tlMap = new AutoArray<TLValue>(16, 16);
		}

		@Override
		protected void finalize() throws Throwable {
			recycleTLMap(tlMap);
		}
	}

	protected static final class TLValue {
		/**
		 * A weak reference, so a stored value does not keep its VThreadLocal reachable and
		 * finalize can return the id.
		 */
		protected final WeakReference<VThreadLocal> tl;
		protected Object value;

		public TLValue(VThreadLocal vtl, Object value) {
			this.tl = new WeakReference<VThreadLocal>(vtl);
			this.value = value;
		}

		public Object setValue(Object value) {
			Object old = this.value;
			this.value = value;
			return old;
		}

	}

	public static class VThreadLocal<T> {

		private static int incNumId = 0;
		/**
		 * A PriorityQueue makes incNum hand out the smallest freed id first, which keeps slot
		 * indexes low.
		 */
		private static final PriorityQueue<Integer> ids = new PriorityQueue<Integer>();

		private static final int incNum() {
			Integer id;
			synchronized (ids) {
				id = ids.poll();
				if (id == null) {
					return incNumId++;
				}
			}
			return id;
		}

		private static final void recycleId(int id) {
			synchronized (ids) {
				ids.add(id);
			}
		}

		private final int id;

		{
			id = incNum();
		}

		@SuppressWarnings("unchecked")
		public final T get() {
			AutoArray<TLValue> tlm = currentTLMap();
			TLValue value = getValue(tlm);
			T res;
			// A missing slot is filled with initialValue, even when that is null, so later calls
			// on the same thread skip initialValue.
			if (value == null) {
				res = initialValue();
				tlm.set(id, new TLValue(this, res));
				return res;
			} else {
				return (T) value.value;
			}
		}

		@SuppressWarnings("unchecked")
		public final T set(T val) {
			AutoArray<TLValue> tlm = currentTLMap();
			TLValue value = getValue(tlm);
			if (value == null) {
				tlm.set(id, new TLValue(this, val));
				return null;
			} else {
				return (T) value.setValue(val);
			}
		}

		@SuppressWarnings("unchecked")
		public final T remove() {
			AutoArray<TLValue> tlm = currentTLMap();
			TLValue value = getValue(tlm);
			if (value == null) {
				return null;
			} else {
				// Clears the value but keeps the TLValue, so a later get returns null instead of
				// calling initialValue again.
				return (T) value.setValue(null);
			}
		}

		private final TLValue getValue(AutoArray<TLValue> tlm) {
			TLValue value = tlm.opt(id);
			if(value == null) {
				return null;
			}
			// Example: a VThreadLocal with id 3 is finalized and a new one receives id 3. On a
			// thread still holding the old slot, the weak reference is not the new instance, so
			// the old value is released by its type and the slot is cleared before the new
			// instance fills it.
			if(value.tl.get() == this) {
				return value;
			} else {
				//id已被其他VThreadLocal复用，回收旧值
				recycleRes(null, value.value);
				tlm.set(id, null);
				return null;
			}
		}

		protected T initialValue() {
			return null;
		}

		protected void destory(T value) {
		}

		@Override
		public final int hashCode() {
			// Ids are unique among live instances.
			return id;
		}

		@Override
		protected final void finalize() throws Throwable {
			recycleId(id);
		}

		private static final AutoArray<TLValue> currentTLMap() {
			Thread current = Thread.currentThread();
			if (current instanceof VThread) {
				VThread curVT = (VThread) current;
				if (curVT.tlMap == null) {
					return curVT.tlMap = new AutoArray<TLValue>(16, 16);
				} else {
					return curVT.tlMap;
				}
			} else {
				return NORMAL_TL.get().tlMap;
			}
		}
	}
}
