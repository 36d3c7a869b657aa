/*
 * Maps keys by reference identity: buckets come from System.identityHashCode and keys match only
 * with ==, while the two-argument replace and remove compare values with equals. Entries live in
 * singly linked Node chains in a table indexed by hash & mask. addNode checks the growth threshold
 * before inserting, and incTable doubles the table by relinking existing nodes. The iterator walks
 * the table array it captured when created.
 */
package v.common.util;

import java.util.Iterator;
import java.util.Map;

import v.Clearable;
import v.common.helper.NumberHelper;

/** 
 * 引用唯一HashMap
 *  
 */
public class VIdentityHashMap<K, V> implements Clearable, Iterable<Map.Entry<K, V>> {
    /** 默认增长因子 */
    public static final double DEF_FACTOR = 0.75D;
    /** 最大空间 */
    public static final int MAX_TABLE_CAPACITY = 1048576;
    
    /** 增长因子 */
    protected final int factor;
    
    /** 哈希节点集合 */
    protected Node<K, V>[] tables;
    
    /** 当前表空间 */
    protected int capacity;
    
    /** 掩码 */
    protected int mask;
    
    /** 扩容阈值 */
    protected int threahold;

    /** 大小 */
    protected int size;
    
    /** 创建空HashMap */
    public VIdentityHashMap(){
        this(16);
    }
    /** 
     * 创建HashMap<br>
     * 初始化空间为HashMap.size >= initialCapacity
     */
    public VIdentityHashMap(final int initialCapacity){
        this(initialCapacity, DEF_FACTOR);
    }
    /** 
     * 创建HashMap<br>
     * 初始化空间为HashMap.size >= initialCapacity
     */
    @SuppressWarnings("unchecked")
    public VIdentityHashMap(final int initialCapacity, final double loadFactor){
        // Table length is 1 shifted by NumberHelper.ceilLog2 of max(initialCapacity, 16); the load
        // factor is kept as an integer out of 128, passed through NumberHelper.camp with bounds 32
        // and 128, so the default 0.75 enters as 96.
        final int cap       = 1 << NumberHelper.ceilLog2(initialCapacity > 16 ? initialCapacity : 16);
        factor              = NumberHelper.camp((int)(loadFactor*128), 32, 128);
        tables              = new Node[cap];
        capacity            = cap;
        mask                = cap - 1;
        threahold           = getThreahold(cap);
        size                = 0;
    }
    
    /** 检查扩容阈值 */
    private final void checkThreahold(final int count){
        // Growth stops once capacity reaches MAX_TABLE_CAPACITY, so past that point chains simply
        // lengthen.
        if(count > threahold && capacity < MAX_TABLE_CAPACITY){
            incTable();
        }
    }
    /** 拓展capacity */
    private final void incTable(){
        final Node<K, V>[] tabs = tables;
        final int newCap        = tabs.length << 1;
        final Node<K, V>[] tbs  = new Node[newCap];
        final int newMask       = newCap - 1;
        
        int idx;
        Node<K, V> end, node, next;
        // Each old chain is cut into runs of consecutive nodes sharing an index under the new
        // mask, and each run is pushed whole onto the front of its new bucket, so nodes are
        // relinked rather than copied; e.g. with new mask 31 a chain of hashes 3, 35, 19 keeps 3
        // and 35 together in bucket 3 and moves 19 to bucket 19.
        for(final Node<K, V> begin : tabs){
            node = begin;
            if(node != null){
                idx = node.hash & newMask;
                end = node;
                next = node.next;
                while(true){
                    if(next == null){
                        // End of chain: the last run is linked in front of whatever the new bucket
                        // already holds.
                        end.next = tbs[idx];
                        tbs[idx] = node;
                        break;
                    }
                    int tmp = next.hash & newMask;
                    if(idx == tmp){
                        end = next;
                        next = next.next;
                    }else{
                        // Index changes: flush the finished run, then start a new run at this
                        // node.
                        end.next = tbs[idx];
                        tbs[idx] = node;
                        idx = tmp;
                        node = end = next;
                        next = next.next;
                    }
                }
            }
        }
        
        tables      = tbs;
        capacity    = newCap;
        mask        = newMask;
        threahold   = getThreahold(newCap);
    }
    
    /** 添加节点 */
    private Node<K, V> addNode(final K key, final V val){
        // Size is raised and growth checked before the index is taken, so a new node always uses
        // the mask of the table it lands in; with 16 buckets and factor 96 the threshold is
        // (16*96)>>>7 = 12, and the 13th entry triggers doubling.
        checkThreahold(++size);
        final Node<K, V> node = new Node<>(key, val);
        final int idx    = node.hash & mask;
        node.next        = tables[idx];
        tables[idx]      = node;

        return node;
    }
    /** 移除节点 */
    private V removeNode(final Node<K, V>[] tabs, final int tabIdx, final Node<K, V> prev, final Node<K, V> node){
        // Unlinks by patching the bucket head or the predecessor, then node.remove() clears the
        // node's value and link and returns the old value.
        --size;
        if(prev == null)
            tabs[tabIdx] = node.next;
        else
            prev.next    = node.next;

        return node.remove();
    }
    
    /** 
     * 添加元素
     * @param key 键
     * @param val 值
    */
    public V put(final K key, final V val){
        // Returns the previous value, or null both when the key was added and when its old value
        // was null; identityHashCode(null) is 0, so a null key is stored in bucket 0 like any
        // other.
        Node<K, V> node = tables[System.identityHashCode(key) & mask];
        while(node != null){
            if(node.key == key){
                return node.setValue(val);
            }
            node = node.next;
        }
        addNode(key, val);

        return null;
    }
    /** 如果key不存在, 则添加入map */
    public V putIfAbsent(final K key, final V val){
        Node<K, V> node = tables[System.identityHashCode(key) & mask];
        while(node != null){
            if(node.key == key){
                // An existing mapping is left untouched and its value returned.
                return node.value;
            }
            node = node.next;
        }
        addNode(key, val);

        return null;
    }
    
    /** 获取元素 */
    public V get(final K key){
        Node<K, V> node = tables[System.identityHashCode(key) & mask];
        while(node != null){
            if(node.key == key){
                return node.value;
            }
            node = node.next;
        }

        return null;
    }
    /** 替换元素, 如果key不存在, 则不插入 */
    public V replace(final K key, final V val){
        Node<K, V> node = tables[System.identityHashCode(key) & mask];
        while(node != null){
            if(node.key == key){
                return node.setValue(val);
            }
            node = node.next;
        }

        return null;
    }
    /** 替换元素, 如果key不存在或oldVal 不匹配, 则不插入 */
    public boolean replace(final K key, final V oldVal, final V newVal){
        Node<K, V> node = tables[System.identityHashCode(key) & mask];
        while(node != null){
            if(node.key == key){
                // Values are compared with equals, unlike keys, and a stored null matches only a
                // null oldVal.
                if(node.value == null){
                    if(oldVal == null){
                        node.value = newVal;
                        return true;
                    }
                }else if(node.value.equals(oldVal)){
                    node.value = newVal;
                    return true;
                }
                return false;
            }
            node = node.next;
        }
        return false;
    }
    
    /** 移除元素, 如果不存在, 则返回null */
    public V remove(final K key){
        final Node<K, V>[] tabs = tables;
        final int idx = System.identityHashCode(key) & mask;
        Node<K, V> prev = null, node = tabs[idx];
        while(node != null){
            if(node.key == key){
                return removeNode(tabs, idx, prev, node);
            }
            prev = node;
            node = node.next;
        }
        return null;
    }
    /** 移除key-oldVal 键值对  */
    public boolean remove(final K key, final V oldVal){
        final Node<K, V>[] tabs = tables;
        final int idx = System.identityHashCode(key) & mask;
        Node<K, V> prev = null, node = tabs[idx];
        while(node != null){
            if(node.key == key){
                if(node.value == null){
                    if(oldVal == null){
                        removeNode(tabs, idx, prev, node);
                        return true;
                    }
                }else if(node.value.equals(oldVal)){
                    removeNode(tabs, idx, prev, node);
                    return true;
                }
                return false;
            }
            prev = node;
            node = node.next;
        }
        return false;
    }
    
    /** 是否包含key */
    public boolean containsKey(final K key){
        Node<K, V> node = tables[System.identityHashCode(key) & mask];
        while(node != null){
            if(node.key == key)
                return true;
            node = node.next;
        }
        return false;
    }
    
    /** {@inheritDoc} */
    @Override
    public Iterator<Map.Entry<K, V>> iterator(){
        return new It<>(this);
    }
    
    /** 获取大小 */
    public int size(){
        return size;
    }
    /** {@inheritDoc} */
    @Override
    public void clear(){
        final Node<K, V>[] tabs = tables;
        // Every node's value and link are cleared and each bucket emptied; tables, capacity and
        // threshold are not reset, so the map keeps its grown size.
        for(int i=0, sz=tabs.length; i<sz; i++){
            Node<K, V> node = tabs[i];
            while(node != null){
                node.value = null;
                Node<K, V> tmp = node.next;
                node.next = null;
                node = tmp;
            }
            tabs[i] = null;
        }
        size = 0;
    }

    /** 获取扩容阈值 */
    private final int getThreahold(final int cap) {
        // factor is out of 128, so the shift by 7 divides by 128; e.g. 32 buckets with factor 96
        // give 3072 >>> 7 = 24.
        return (cap * factor) >>> 7;
    }
    
    /** 哈希节点 */
    private final static class Node<K, V> implements Map.Entry<K, V>{
        /** 哈希key */
        protected final K key;
        /** 哈希码 */
        protected final int hash;
        /** 哈希val */
        protected V value;
        /** 下一个节点 */
        protected Node<K, V> next;
        
        private Node(final K key, final V val) {
            this.key    = key;
            // The identity hash is cached so incTable can re-bucket without recomputing it.
            this.hash   = System.identityHashCode(key);
            this.value  = val;
        }
        
        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            return hash;
        }
        /** {@inheritDoc} */
        @Override
        public V getValue() {
            return value;
        }
        /** {@inheritDoc} */
        @Override
        public V setValue(V value) {
            final V old = this.value;
            this.value = value;
            return old;
        }
        /** {@inheritDoc} */
        @Override
        public K getKey() {
            return key;
        }
        /** @return 返回旧值*/
        public V remove(){
            final V old = this.value;
            // next is cleared too, so a removed node no longer links into its old chain.
            this.value = null;
            this.next  = null;
            return old;
        }
    }
    
    /** 迭代器 */
    private final static class It<K, V> implements Iterator<Map.Entry<K, V>>{
        /** 当前HashMap */
        private final VIdentityHashMap<K, V> map;
        
        /** 当前表 */
        private final Node<K, V>[] tables;
        /** 当前索引 */
        private int idx;
        /** 前一次node */
        private Node<K, V> prev;
        /** 当前node */
        private Node<K, V> node;

        public It(final VIdentityHashMap<K, V> map){
            this.map= map;
            this.tables = map.tables;
            this.idx = -1;
            
            // Called once to park node on the first entry, discarding the null it returns;
            // afterwards node is always the entry next() will return.
            next();
        }
        
        /** {@inheritDoc} */
        @Override
        public boolean hasNext(){
            return node != null;
        }
        /** {@inheritDoc} */
        @Override
        public Map.Entry<K, V> next(){
            // Steps along the current chain, and when it ends scans forward for the next non-empty
            // bucket of the captured table; the entry returned is the one held before the step.
            prev = node;
            if(node == null || (node = node.next) == null)
                while(++idx < tables.length && (node = tables[idx]) == null) {}
            
            return prev;
        }
        /** {@inheritDoc} */
        @Override
        public void remove(){
            // Removes the entry last returned by next(); node has already moved past it, so
            // removeNode clearing that entry's link does not cut the walk.
            map.remove(prev.key);
        }
    }
}
