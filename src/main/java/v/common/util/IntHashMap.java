/*
 * Maps int keys to values in a chained hash table whose bucket count is a power of two, so a key's
 * bucket is key & mask. Every insertion goes through addNode, which counts the entry and may
 * double the table before it picks the bucket. Removals unlink through removeNode. Node serves as
 * the chain link and as the entry that the iterator returns.
 */
package v.common.util;

import java.util.Iterator;

import v.Clearable;
import v.common.helper.NumberHelper;

public class IntHashMap<V> implements Clearable {

	public static final double	DEF_FACTOR			= 0.75;
	public static final int		MAX_TABLE_CAPACITY	= 1 << 20;

	/**
	 * The load factor is stored scaled by 128, so the threshold is an int product followed by a
	 * 7-bit shift.
	 */
	protected final int	factor;
	protected Node<V>[]	tables;
	protected int		capacity;
	protected int		mask;
	protected int		threahold;
	protected int		size;

	public IntHashMap() {
		this(16);
	}

	public IntHashMap(int capacity) {
		this(capacity, DEF_FACTOR);
	}

	@SuppressWarnings("unchecked")
	public IntHashMap(int capacity, double factor) {
		// The shift makes capacity a power of two, at least 16, so mask = capacity - 1 keeps a
		// key's low bits.
		capacity = 1 << NumberHelper.ceilLog2(capacity > 16 ? capacity : 16);
		this.factor = NumberHelper.camp((int) (factor * 128), 32, 128);
		tables = new Node[capacity];
		this.mask = capacity - 1;
		this.capacity = capacity;
		this.threahold = getThreahold(capacity);
		this.size = 0;
	}

	private final void checkThreahold(int size) {
		if (size > threahold) {
			incTable();
		}
	}

	/**
	 * Doubles the table and walks each old chain once, cutting it into runs of consecutive nodes
	 * that share a new bucket. Each run is prepended whole to its bucket and keeps its inner
	 * order. Growing 16 to 32, old bucket 1 holding 1 → 17 → 33 sends 1 and 33 to bucket 1 and 17
	 * to bucket 17.
	 */
	private final void incTable() {
		int capacity = tables.length << 1;
		Node<V>[] tables = new Node[capacity];
		int mask = capacity - 1;
		for (Node<V> src : this.tables) {
			if (src == null) {
				continue;
			}
			int idx = src.key & mask;
			Node<V> prev = src, node = src.next;
			while (true) {
				if (node != null) {
					int nidx = node.key & mask;
					if (idx == nidx) {
						prev = node;
						node = node.next;
						continue;
					}
					// A run has ended at prev, so it is linked in front of the new bucket's
					// contents and a new run starts at node.
					prev.next = tables[idx];
					tables[idx] = src;
					idx = nidx;
					src = node;
					prev = node;
					node = node.next;
				} else {
					prev.next = tables[idx];
					tables[idx] = src;
					break;
				}
			}
		}
		this.tables = tables;
		this.capacity = capacity;
		this.mask = mask;
		this.threahold = getThreahold(capacity);
	}

	private final Node<V> addNode(int key, V obj) {
		// The size is counted and the table possibly grown before idx is computed, so the node
		// lands under the current mask.
		checkThreahold(++size);
		Node<V> node = new Node<>(key, obj);
		int idx = key & mask;
		node.next = tables[idx];
		tables[idx] = node;
		return node;
	}

	/**
	 * Works on the table array the caller searched; Node.remove then clears the unlinked node and
	 * returns its old value.
	 */
	private final V removeNode(Node<V>[] tables, int idx, Node<V> prev, Node<V> node) {
		--size;
		if (prev == null) {
			tables[idx] = node.next;
		} else {
			prev.next = node.next;
		}
		return node.remove();
	}

	/**
	 * Returns the replaced value, or null when the key was new, so a null result also arises when
	 * the stored value was null.
	 */
	public V put(int key, V obj) {
		int idx = key & mask;
		Node<V> node = tables[idx];
		while (node != null) {
			if (node.key == key) {
				return node.setValue(obj);
			}
			node = node.next;
		}
		addNode(key, obj);
		return null;
	}

	public V putIfAbsent(int key, V obj) {
		int idx = key & mask;
		Node<V> node = tables[idx];
		while (node != null) {
			if (node.key == key) {
				return node.value;
			}
			node = node.next;
		}
		addNode(key, obj);
		return null;
	}

	public V get(int key) {
		int idx = key & mask;
		Node<V> node = tables[idx];
		while (node != null) {
			if (node.key == key) {
				return node.value;
			}
			node = node.next;
		}
		return null;
	}

	public V replace(int key, V obj) {
		int idx = key & mask;
		Node<V> node = tables[idx];
		while (node != null) {
			if (node.key == key) {
				return node.setValue(obj);
			}
			node = node.next;
		}
		return null;
	}

	/**
	 * Swaps only when the stored value matches oldObj, meaning both are null or
	 * stored.equals(oldObj).
	 */
	public boolean replace(int key, V oldObj, V obj) {
		int idx = key & mask;
		Node<V> node = tables[idx];
		while (node != null) {
			if (node.key == key) {
				if (node.value == null) {
					if (oldObj == null) {
						node.value = obj;
						return true;
					} else {
						return false;
					}
				} else {
					if (node.value.equals(oldObj)) {
						node.value = obj;
						return true;
					} else {
						return false;
					}
				}
			}
			node = node.next;
		}
		return false;
	}

	public V remove(int key) {
		int idx = key & mask;
		Node<V>[] tables = this.tables;
		Node<V> node = tables[idx];
		Node<V> prev = null;
		while (node != null) {
			if (node.key == key) {
				return removeNode(tables, idx, prev, node);
			}
			prev = node;
			node = node.next;
		}
		return null;
	}

	public boolean remove(int key, V obj) {
		int idx = key & mask;
		Node<V>[] tables = this.tables;
		Node<V> node = tables[idx];
		Node<V> prev = null;
		while (node != null) {
			if (node.key == key) {
				if (node.value == null) {
					if (obj == null) {
						removeNode(tables, idx, prev, node);
						return true;
					} else {
						return false;
					}
				} else {
					if (node.value.equals(obj)) {
						removeNode(tables, idx, prev, node);
						return true;
					} else {
						return false;
					}
				}
			}
			prev = node;
			node = node.next;
		}
		return false;
	}

	public boolean containsKey(int key) {
		int idx = key & mask;
		Node<V> node = tables[idx];
		while (node != null) {
			if (node.key == key) {
				return true;
			}
			node = node.next;
		}
		return false;
	}

	public Iterator<Node<V>> iterator() {
		return new It<>(this);
	}

	public int size() {
		return size;
	}

	@Override
	public void clear() {
		Node<V> node, tmp;
		Node<V>[] tables = this.tables;
		// Unlinks every node and nulls its value before it empties the bucket; the grown capacity
		// stays.
		for (int i = 0, len = tables.length; i < len; i++) {
			node = tables[i];
			while (node != null) {
				node.value = null;
				tmp = node.next;
				node.next = null;
				node = tmp;
			}
			tables[i] = null;
		}
		size = 0;
	}

	private final int getThreahold(int capacity) {
		// With factor 96 and capacity 16: 16 * 96 = 1536, and >>> 7 gives 12, so the 13th entry
		// doubles the table.
		return (capacity * factor) >>> 7;
	}

	/**
	 * Walks buckets in index order and each chain front to back, over the table array captured at
	 * construction.
	 */
	private static final class It<V> implements Iterator<Node<V>> {

		private final Node<V>[]		tables;
		private final IntHashMap<V>	map;

		private int			idx;
		private Node<V>		prev;
		private Node<V>		node;

		public It(IntHashMap<V> map) {
			this.map = map;
			tables = map.tables;
			idx = -1;
			// Primes node with the first entry, so hasNext is a null test.
			next();
		}

		@Override
		public boolean hasNext() {
			return node != null;
		}

		@Override
		public Node<V> next() {
			// Returns the node held so far and advances to its successor or to the head of the
			// next non-empty bucket.
			prev = node;
			if (node == null || (node = node.next) == null) {
				while (++idx < tables.length) {
					node = tables[idx];
					if (node != null) {
						break;
					}
				}
			}
			return prev;
		}

		@Override
		public void remove() {
			// Removes by key through the map; node has already moved past prev, so iteration
			// carries on from there.
			map.remove(prev.key);
		}

	}

	/**
	 * A chain link with a fixed key. Its constructor is private, so only code inside IntHashMap
	 * creates nodes.
	 */
	public static final class Node<V> {

		protected final int	key;
		protected V			value;
		protected Node<V>	next;

		private Node(int key, V value) {
			this.key = key;
			this.value = value;
		}

		public final V getValue() {
			return value;
		}

		public final V setValue(V value) {
			V tmp = this.value;
			this.value = value;
			return tmp;
		}

		public final int getKey() {
			return key;
		}

		/**
		 * Clears the value and the link of an unlinked node and returns the old value.
		 */
		public final V remove() {
			V tmp = this.value;
			this.value = null;
			this.next = null;
			return tmp;
		}
	}
}
