/*
 * Passes a fixed ring of prebuilt, reused objects from many producer threads to one consumer,
 * using sequence positions that only grow. A producer claims a position with product(), fills
 * item(pos) and publishes it with finishProduct(pos). The consumer claims it with tryConsume or
 * consume, reads item(pos) and releases it with finishConsume(pos). Per-slot statuses (0 free, 1
 * filled) let moveLimit raise each side's limit over slots the other side has finished. Each side
 * backs off through its ThreadCtrl until the other side's finish call wakes it.
 */
package v.common.util;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import v.ObjBuilder;
import v.Shutdownable;
import v.VContext;
import v.VObject;
import v.WaitStandard;

/**
 * 多生产者, 单消费者队列<p>
 * <b>使用规则: </b><br>
 * 1.每个生产者得到pos角标,先对item进行修改后,使用finishProduct(pos)完成<br>
 * 2.单消费者线程轮询tryConsume()返回-1 则已退出<br>
 * 3.成功返回pos角标,item(pos)获取数据对象,finishConsume(pos)完成消费<br>
 * 
 * @see #product() 生产一个数据,值返回一个数据序号, 如果返回-1 表示关闭状态
 * @see #tryConsume(int) 消费一个数据,成功返回数据序号,可以使用item(pos)获取,如果返回-2表示无数据,-1表已退出
 * @see #finishProduct(long) 生产者完成生产
 * @see #finishConsume(long) 消费者完成消费
 * @see #item(long) 根据pos获取对应的数据对象
 */
public final class ProductQueue<T> implements VObject, Shutdownable, WaitStandard {
    /** 最小缓存空间 */
    public static final int MIN_CACHE_SIZE = 64;
    /** 无数据状态 */
    public static final int IDX_EMTRY = -2;
    /** 关闭状态 */
    public static final int IDX_DESTORY = -1;
    
    /** 大小 */
    private final int size;
    /** 掩码 */
    private final int mask;
    /** 缓存空间 */
    private final T[] caches;
    /** 缓存状态 */
    private final AtomicIntegerArray statuses;
    /** 生产下限 */
    private final AtomicLong pLimit;
    /** 生产位置 */
    private final AtomicLong pReader;
    /** 消费下限 */
    private final AtomicLong cLimit;
    /** 消费位置 */
    private final AtomicLong cReader;
    /** 生产者等待器 */
    private final ThreadCtrl pctrl;
    /** 消费者等待器 */
    private final ThreadCtrl cctrl;
    
    /**
     * isRun stops producers and, once false, lets the consumer stop after draining; isLoop alone
     * stops the consumer loop.
     */
    private volatile boolean isRun;
    private volatile boolean isLoop;
    private volatile boolean isDestory;

    public ProductQueue(final int oSize, final ObjBuilder<T> builder){
        // Next power of two at or above max(oSize, 64), so pos & mask stands in for pos % size;
        // e.g. oSize 100 gives 99, 25 leading zeros, 1 << 7 = 128.
        final int cap = 1 << (32 - Integer.numberOfLeadingZeros((oSize > MIN_CACHE_SIZE ? oSize : MIN_CACHE_SIZE) - 1));
        final Object[] arr = new Object[cap];
        caches      = (T[]) arr;
        statuses    = new AtomicIntegerArray(cap);
        size        = cap;
        mask        = size - 1;
        // Producers may claim positions 0 to mask - 1 before any moveLimit; the consumer cursor is
        // stored plus mask, so its first position is 0 and the producer limit is bounded by
        // consumer position + mask.
        pLimit      = new AtomicLong(mask);
        pReader     = new AtomicLong(0);
        cLimit      = new AtomicLong(0);
        cReader     = new AtomicLong(mask);
        pctrl       = new ThreadCtrl();
        cctrl       = new ThreadCtrl();
        
        isRun       = true;
        isLoop      = true;
        isDestory   = false;
        
        for (int idx = 0; idx < cap; idx++) {
            arr[idx] = builder.build();
            statuses.set(idx, 0);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public final boolean isDestory() {
        return isDestory;
    }
    /** {@inheritDoc} */
    @Override
    public final void destory() {
        isRun       = false;
        isDestory   = true;
        pctrl._notify();
        cctrl._notify();
    }
    /** {@inheritDoc} */
    @Override
    public final void destoryNow() {
        isLoop = false;
        destory();
    }
    /** {@inheritDoc} */
    @Override
    public final boolean isInit() {
        return !isDestory;
    }

    /** 获取一个数据, 供生产者 */
    public final long product() {
        long pos, limit, nextReader;
        final AtomicIntegerArray statuses = this.statuses;
        final AtomicLong cReader = this.cReader;
        final AtomicLong pLimit = this.pLimit;
        final AtomicLong pReader = this.pReader;
        final ThreadCtrl pctrl = this.pctrl;
        int spins = 0;
        final int mask = this.mask;
        limit = pLimit.get();
        
        while (isRun) {
            pos = pReader.get();
            // 如果下限大于当前位置 或 更新下限后仍大于当前位置, 则尝试移动当前位置, 并返回, 否则循环等待
            if (pos < limit || pos < (limit = pLimit.get())) {
                nextReader = pos + 1;
                if (pReader.compareAndSet(pos, nextReader))
                    return pos;
            }else if (moveLimit(pos, cReader.get(), mask, pLimit, statuses, 0)) {
                // Past the limit: moveLimit extends pLimit over slots the consumer has freed, and
                // the limit is reread since another producer may have moved it or taken pos.
                if (pos < (limit = pLimit.get())) {
                    if (pReader.compareAndSet(pos, pos + 1))
                        return pos;
                    spins = 0;
                }
            }else if (isRun){
                spins = pctrl._wait(spins);
            }else
                break;
        }
        return IDX_DESTORY;
    }
    /** 生产完毕 */
    public final void finishProduct(final long oPos) {
        // Status 1 lets the consumer's moveLimit pass this slot; since it stops at the first slot
        // not yet 1, an unfinished producer holds back every later position.
        statuses.set((int) (oPos & mask), 1);
        cctrl._notify();
    }
    /** 获取消费 */
    public final long consume() {
        return tryConsume(0);
    }
    /** 尝试获取消费
     * @param maxSpins 最大自旋值 */
    public long tryConsume(final int maxSpins) {
        long pos, limit;
        final AtomicIntegerArray statuses = this.statuses;
        final AtomicLong pReader = this.pReader;
        final AtomicLong cLimit = this.cLimit;
        final AtomicLong cReader = this.cReader;
        final ThreadCtrl cctrl = this.cctrl;
        int spins = 0;
        final int mask = this.mask;
        limit = cLimit.get();
        
        while (isLoop) {
            pos = cReader.get() - mask;
            // 如果下限大于当前位置 或 更新下限后仍大于当前位置, 则尝试移动当前位置, 并返回, 否则循环等待
            if (pos < limit || pos < (limit = cLimit.get())) {
                if (cReader.compareAndSet(pos + mask, pos + mask + 1))
                    return pos;
            } else if (moveLimit(pos, pReader.get(), mask, cLimit, statuses, 1)) {
                // cLimit is extended over consecutive filled slots but not past pReader.
                if (pos < (limit = cLimit.get())) {
                    if( cReader.compareAndSet(pos + mask, pos + mask + 1))
                        return pos;
                    else
                        spins = 0;
                }
            } else if (isRun || pos < pReader.get()) {
                // After destory the consumer keeps waiting while positions below pReader remain,
                // so claimed items are drained; maxSpins > 0 gives up with IDX_EMTRY once the
                // count passes it, while consume() waits until data or shutdown.
                spins = cctrl._wait(spins);
                if (maxSpins > 0 && spins > maxSpins)
                    return IDX_EMTRY;
            } else
                break;
        }
        return IDX_DESTORY;
    }
    /** 完成消费 */
    public final void finishConsume(final long oPos) {
        statuses.set((int) (oPos & mask), 0);
        pctrl._notify();
    }
    
    /** 获取对象 */
    public final T item(final long pos) {
        return caches[(int) (pos & mask)];
    }
    /** 获取大小 */
    public final int size() {
        return size;
    }
    
    /** 移动限制 */
    private final boolean moveLimit(final long pos, final long otherPos, final int mask, final AtomicLong limitRef, final AtomicIntegerArray arr, final int expected) {
        // Scans from the current limit while slots hold the expected status and stay below
        // otherPos, then publishes with one CAS; a lost CAS is ignored because callers reread the
        // limit.
        long cur = limitRef.get();
        long next = cur;
        while (next < otherPos && arr.get((int)(next & mask)) == expected) ++next;
        if (cur < next)
            limitRef.compareAndSet(cur, next);
        return pos < next;
    }
    
    private final static class ThreadCtrl{
        private volatile int waitCount;
        private int waitable;
        
        public ThreadCtrl() {
            waitCount   = 0;
            waitable    = 0;
        }
        
        // 等待循环
        public final int _wait(int spins) {
            // Tiers are tried from STOP_COUNT down (monitor wait, park, yield, else pure spin); a
            // pending wake-up credit in waitable makes the wait and park tiers return -1.
            if (spins > STOP_COUNT) {
                synchronized (this) {
                    if (waitable > 0)
                        return -1;
                    ++waitCount;
                    try {
                        this.wait(WAIT_MS);
                    } catch (final InterruptedException e) {}
                    --waitCount;
                }
            } else if (spins > YIELD_COUNT) {
                LockSupport.parkNanos(PARK_NANO);
                if (waitable > 0)
                    return -1;
            } else if (spins > LOOP_COUNT) {
                Thread.yield();
            } else if (spins == -1) {
                --waitable;
            }
            return spins < Integer.MAX_VALUE ? spins + 1 : spins;
        }
        // 等待唤醒
        public final void _notify() {
            // The unlocked waitCount check keeps notifies cheap while nobody blocks; otherwise up
            // to VContext.CORE_NUM later _wait calls skip blocking.
            if (waitCount > 0){
                synchronized (this) {
                    waitable = VContext.CORE_NUM;
                    if (waitCount > 0)
                        this.notifyAll();
                }
            }   
        }
    }
}
