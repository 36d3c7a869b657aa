/*
 * Implements Map as a singly linked list in insertion order, with head, tail and size shared by
 * the map, its views and its iterators. Each lookup walks the list and matches keys by identity or
 * equals, so the cost grows with size. New entries go at tail: put and putIfAbsent first check for
 * the key, add does not. keySet, values and entrySet are live views whose add and remove change
 * nothing, while their iterators' remove and clear do change the map. sortByKey reorders the nodes
 * in place.
 */
package v.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 线程不安全<br>
 **/
public class LinkedQueueMap<K, V> implements Map<K, V>, Iterable<Map.Entry<K, V>> {

	/**
	 * tail lets an append skip the walk; head and tail are set to null together when the list is
	 * emptied.
	 */
	private LinkedQueueMap<K, V>.Node	head;
	private LinkedQueueMap<K, V>.Node	tail;
	private int							size	= 0;

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean isEmpty() {
		return head == null;
	}

	@Override
	public boolean containsKey(Object key) {
		if (key == null) {
			return false;
		}
		Node node = head;
		while (node != null) {
			// The identity test catches the same key object before equals is called on the stored
			// key.
			if (key == node.key || node.key.equals(key)) {
				return true;
			}
			node = node.next;
		}
		return false;
	}

	@Override
	public boolean containsValue(Object value) {
		if (value == null) {
			return false;
		}
		Node node = head;
		while (node != null) {
			if (value == node.value || value.equals(node.value)) {
				return true;
			}
			node = node.next;
		}
		return false;
	}

	@Override
	public V get(Object key) {
		return getOrDefault(key, null);
	}

	/**
	 * A null key and a missing key both give defaultValue; a present key mapped to null gives
	 * null.
	 */
	@Override
	public V getOrDefault(Object key, V defaultValue) {
		if (key == null) {
			return defaultValue;
		}
		Node node = head;
		while (node != null) {
			if (node.key == key || node.key.equals(key)) {
				return node.value;
			}
			node = node.next;
		}
		return defaultValue;
	}

	@Override
	public V put(K key, V value) {
		// Keys must be non-null. An existing key keeps its position and gets the new value, and a
		// new key goes to the tail.
		if (key == null) {
			throw new NullPointerException("key is null");
		}
		Node node = head;
		while (node != null) {
			if (node.key == key || node.key.equals(key)) {
				return node.setValue(value);
			}
			node = node.next;
		}
		addNode(key, value);
		return null;
	}

	@Override
	public V putIfAbsent(K key, V value) {
		if (key == null) {
			throw new NullPointerException("key is null");
		}
		Node node = head;
		while (node != null) {
			if (node.key == key || node.key.equals(key)) {
				return node.value;
			}
			node = node.next;
		}
		addNode(key, value);
		return null;
	}

	/**
	 * Appends without looking for the key, so duplicate keys can exist; lookups then find the
	 * earliest one.
	 */
	public void add(K key, V value) {
		addNode(key, value);
	}

	@Override
	public boolean replace(K key, V oldvalue, V newvalue) {
		Node node = head;
		while (node != null) {
			// A node whose key matches but whose value doesn't is passed over, so with duplicates
			// from add a later node can be the one replaced.
			if ((node.key == key || node.key.equals(key)) && node.equalsValue(oldvalue)) {
				node.setValue(newvalue);
				return true;
			}
			node = node.next;
		}
		return false;
	}

	@Override
	public V replace(K key, V value) {
		Node node = head;
		while (node != null) {
			if (node.key == key || node.key.equals(key)) {
				return node.setValue(value);
			}
			node = node.next;
		}
		return null;
	}

	private LinkedQueueMap<K, V>.Node addNode(K key, V value) {
		Node node = new Node(key, value);
		// An empty list takes the node as both head and tail.
		if (tail == null) {
			tail = node;
			head = node;
		} else {
			tail.next = node;
			tail = node;
		}
		size++;
		return node;
	}

	@Override
	public V remove(Object key) {
		Node prev = null, node = head;
		while (node != null) {
			if (node.key == key || node.key.equals(key)) {
				removeNode(prev, node);
				// removeNode leaves the node's value in place, so it can still be returned after
				// unlinking.
				return node.value;
			}
			prev = node;
			node = node.next;
		}
		return null;
	}

	@Override
	public boolean remove(Object key, Object value) {
		Node prev = null, node = head;
		while (node != null) {
			// Stops at the first node with the key, so a value mismatch there returns false
			// without checking later duplicates.
			if (node.key == key || node.key.equals(key)) {
				if (node.equalsValue(value)) {
					removeNode(prev, node);
					return true;
				} else {
					return false;
				}
			}
			prev = node;
			node = node.next;
		}
		return false;
	}

	/**
	 * prev is node's predecessor, or null when node is head. Removing the last node makes prev the
	 * new tail, which is null if node was the only one.
	 */
	private void removeNode(LinkedQueueMap<K, V>.Node prev, LinkedQueueMap<K, V>.Node node) {
		if (node.next == null) {
			this.tail = prev;
		}
		if (prev == null) {
			head = node.next;
		} else {
			prev.next = node.next;
		}
		size--;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> node : m.entrySet()) {
			// Goes through put, so keys already present keep their position.
			put(node.getKey(), node.getValue());
		}
	}

	@Override
	public void clear() {
		// Nulls each value but leaves the links; dropping head and tail detaches the whole chain.
		Node node = head;
		while (node != null) {
			node.value = null;
			node = node.next;
		}
		this.size = 0;
		this.tail = null;
		this.head = null;
	}

	@Override
	public Set<K> keySet() {
		return new KeySet();
	}

	@Override
	public Collection<V> values() {
		return new ValueSet();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new EntrySet();
	}

	@Override
	public Iterator<Entry<K, V>> iterator() {
		return new EntryIt();
	}

	@Override
	public String toString() {
		if (head == null) {
			return "[]";
		}
		// Reserves 16 chars per entry. Each entry appends key=value and a comma, and the last
		// comma becomes the closing bracket, giving [a=1,b=2].
		StringBuilder builder = new StringBuilder(size << 4);
		builder.append('[');
		for (Entry<K, V> node : this) {
			builder.append(node.getKey()).append('=').append(node.getValue()).append(',');
		}
		if (builder.length() == 1) {
			builder.append(']');
		} else {
			builder.setCharAt(builder.length() - 1, ']');
		}
		return builder.toString();
	}

	/**
	 * 原地排序 插入排序<br>
	 * 按key自然顺序升序
	 */
	public void sortByKey() {
		if (head == null || head.next == null) {
			return;
		}
		// Insertion sort: head alone becomes the sorted list and the tail, and each detached node
		// is then placed by sortInsert. Keys 3, 1, 2 go [3], then [1, 3], then [1, 2, 3].
		Node first = head.next;
		head.next = null;
		tail = head;
		while (first != null) {
			Node next = first.next;
			first.next = null;
			sortInsert(first);
			first = next;
		}
	}

	/**
	 * 按自定义比较器对key升序,<br>
	 * 原地排序 插入排序
	 */
	public void sortByKey(Comparator<K> comparator) {
		if (head == null || head.next == null) {
			return;
		}
		Node first = head.next;
		head.next = null;
		tail = head;
		while (first != null) {
			Node next = first.next;
			first.next = null;
			sortInsert(first, comparator);
			first = next;
		}
	}

	/**
	 * Inserts before the first node whose key is not smaller (compare < 1), so equal keys end up
	 * in reverse of their earlier order. If no such node exists, it appends and moves tail. head
	 * is never null here, so the walk always ends at one of the two returns.
	 */
	private final void sortInsert(LinkedQueueMap<K, V>.Node node, Comparator<K> comparator) {
		K key = node.key;
		Node prev = null, tmp = head;
		while (tmp != null) {
			if (comparator.compare(key, tmp.key) < 1) {
				if (prev == null) {
					node.next = head;
					head = node;
				} else {
					node.next = tmp;
					prev.next = node;
				}
				return;
			}
			if (tmp.next == null) {
				tmp.next = node;
				tail = node;
				return;
			}
			prev = tmp;
			tmp = tmp.next;
		}
	}

	private final void sortInsert(LinkedQueueMap<K, V>.Node node) {
		// Keys must implement Comparable for this overload, or the cast throws ClassCastException.
		Comparable key = (Comparable) node.key;
		Node prev = null, tmp = head;
		while (tmp != null) {
			if (key.compareTo(tmp.key) < 1) {
				if (prev == null) {
					node.next = head;
					head = node;
				} else {
					node.next = tmp;
					prev.next = node;
				}
				return;
			}
			if (tmp.next == null) {
				tmp.next = node;
				tail = node;
				return;
			}
			prev = tmp;
			tmp = tmp.next;
		}
	}

	/**
	 * The list link is also the entry handed to callers, so setValue on it writes through to the
	 * map.
	 */
	private class Node implements Map.Entry<K, V> {

		final K							key;

		V								value;

		LinkedQueueMap<K, V>.Node	next;

		public Node(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V value) {
			V tmpval = this.value;
			this.value = value;
			return tmpval;
		}

		public boolean equalsValue(Object value) {
			// Identity comes first, so two nulls or the same object match; otherwise a null
			// argument matches nothing.
			if (this.value == value) {
				return true;
			} else if (value == null) {
				return false;
			}
			return value.equals(this.value);
		}

		@Override
		public String toString() {
			return "[key=" + key + ", value=" + value + "]";
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (!(obj instanceof Map.Entry)) {
				return false;
			}
			// Equals any Map.Entry with an equal key and value; hashCode XORs the key and value
			// hashes, as Map.Entry specifies.
			Map.Entry<?, ?> other = (Map.Entry<?, ?>) obj;
			if (key == null) {
				if (other.getKey() != null) {
					return false;
				}
			} else if (!key.equals(other.getKey())) {
				return false;
			}
			return equalsValue(other.getValue());
		}

		@Override
		public int hashCode() {
			return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
		}

	}

	/**
	 * node is the entry last returned, prev the node before it, and next the node to return, read
	 * from head when the iterator is created. next() needs hasNext to be true, because nextNode
	 * reads next.next.
	 */
	private abstract class AbsIt<E> implements Iterator<E> {

		LinkedQueueMap<K, V>.Node	prev, node;
		LinkedQueueMap<K, V>.Node	next	= head;

		@Override
		public final boolean hasNext() {
			return next != null;
		}

		@Override
		public final void remove() {
			// Unlinks node, moves tail back if node was last, and lowers the shared size. Setting
			// node to prev keeps prev correct for the next nextNode, because the removed node is
			// no longer in the list.
			if (prev == null) {
				head = node.next;
			} else {
				prev.next = node.next;
			}
			if (node.next == null) {
				tail = prev;
			}
			node.next = null;
			node = prev;
			size--;
		}

		LinkedQueueMap<K, V>.Node nextNode() {
			prev = node;
			Node next = this.next;
			node = next;
			this.next = next.next;
			return next;
		}

	}

	private class KeyIt extends AbsIt<K> {

		@Override
		public K next() {
			return nextNode().key;
		}

	}

	private class ValueIt extends AbsIt<V> {

		@Override
		public V next() {
			return nextNode().value;
		}

	}

	private class EntryIt extends AbsIt<Entry<K, V>> {

		@Override
		public Entry<K, V> next() {
			return nextNode();
		}

	}

	/**
	 * add, addAll, remove, retainAll and removeAll return false and change nothing. size, isEmpty
	 * and contains read the live map, and clear empties it by resetting size and dropping head and
	 * tail.
	 */
	private abstract class AbsSet<E> implements Set<E> {
		@Override
		public final boolean add(E e) {
			return false;
		}

		@Override
		public final boolean addAll(Collection<? extends E> c) {
			return false;
		}

		@Override
		public final boolean remove(Object e) {
			return false;
		}

		@Override
		public final boolean retainAll(Collection<?> c) {
			return false;
		}

		@Override
		public final boolean removeAll(Collection<?> c) {
			return false;
		}

		@Override
		public final int size() {
			return size;
		}

		@Override
		public final boolean isEmpty() {
			return head == null;
		}

		@Override
		public final boolean containsAll(Collection<?> c) {
			for (Object que : c) {
				if (contains(que) == false) {
					return false;
				}
			}
			return true;
		}

		@Override
		public final void clear() {
			size = 0;
			head = tail = null;
		}
	}

	private class KeySet extends AbsSet<K> {

		@Override
		public Iterator<K> iterator() {
			return new KeyIt();
		}

		@Override
		public Object[] toArray() {
			Object[] res = new Object[size];
			int i = 0;
			Node node = head;
			while (node != null) {
				res[i] = node.key;
				node = node.next;
				i++;
			}
			return res;
		}

		@Override
		public <T> T[] toArray(T[] a) {
			// A too-small array is replaced by Arrays.copyOf at size length, which keeps its
			// component type; a larger array is filled from index 0.
			if (a.length < size) {
				a = Arrays.copyOf(a, size);
			}
			int i = 0;
			Node node = head;
			while (node != null) {
				a[i] = (T) node.key;
				node = node.next;
				i++;
			}
			return a;
		}

		@Override
		public boolean contains(Object o) {
			return containsKey(o);
		}

	}

	private class ValueSet extends AbsSet<V> {

		@Override
		public Iterator<V> iterator() {
			return new ValueIt();
		}

		@Override
		public Object[] toArray() {
			Object[] res = new Object[size];
			int i = 0;
			Node node = head;
			while (node != null) {
				res[i] = node.value;
				node = node.next;
				i++;
			}
			return res;
		}

		@Override
		public <T> T[] toArray(T[] a) {
			if (a.length < size) {
				a = Arrays.copyOf(a, size);
			}
			int i = 0;
			Node node = head;
			while (node != null) {
				a[i] = (T) node.value;
				node = node.next;
				i++;
			}
			return a;
		}

		@Override
		public boolean contains(Object o) {
			// Delegates to containsValue, which returns false for null.
			return containsValue(o);
		}

	}

	private class EntrySet extends AbsSet<Entry<K, V>> {

		@Override
		public Iterator<Entry<K, V>> iterator() {
			return new EntryIt();
		}

		@Override
		public final boolean contains(Object o) {
			if (o == null) {
				return false;
			}
			Node node = head;
			while (node != null) {
				// Matches by identity or Node.equals, so any Map.Entry with an equal key and value
				// counts.
				if (node == o || node.equals(o)) {
					return true;
				}
				node = node.next;
			}
			return false;
		}

		@Override
		public Object[] toArray() {
			Object[] res = new Object[size];
			int i = 0;
			Node node = head;
			while (node != null) {
				// The elements are the live nodes, so calling setValue on one changes the map.
				res[i] = node;
				node = node.next;
				i++;
			}
			return res;
		}

		@Override
		public <T> T[] toArray(T[] a) {
			if (a.length < size) {
				a = Arrays.copyOf(a, size);
			}
			int i = 0;
			Node node = head;
			while (node != null) {
				a[i] = (T) node;
				node = node.next;
				i++;
			}
			return a;
		}

	}

}
