/*
 * Keeps a growable array whose logical length can run past the filled slots, so gaps hold null.
 * The backing array only grows, and capacity tracks its length. set, add and setLength grow it
 * before they write. get and opt check the logical length, while rawget and array() reach the
 * backing array directly. enumeration skips null slots, while allIterator visits every slot below
 * length.
 */
package v.common.util;

import java.util.Enumeration;
import java.util.Iterator;

import v.Clearable;
import v.common.helper.NumberHelper;

public class AutoArray<V> implements Clearable {

	protected final int	stepLength;

	protected V[]		array;
	protected int		length;
	protected int		capacity;

	public AutoArray() {
		this(8, 8);
	}

	@SuppressWarnings("unchecked")
	public AutoArray(int initCapacity, int stepLength) {
		// Capacity is at least 8 and the step lies between 1 and 0x2000, so the arguments (0, -5)
		// give capacity 8 and step 1.
		initCapacity = initCapacity > 8 ? initCapacity : 8;
		stepLength = stepLength > 0 ? stepLength : 1;
		this.stepLength = stepLength < 0x2000 ? stepLength : 0x2000;
		this.length = 0;
		this.array = (V[]) new Object[initCapacity];
		this.capacity = this.array.length;
	}

	public final V get(int index) {
		if (index < length) {
			return array[index];
		}
		throw new IndexOutOfBoundsException(String.valueOf(index));
	}

	public final V rawget(int index) {
		return array[index];
	}

	public final V opt(int index) {
		if (index < length && index > -1) {
			return array[index];
		}
		return null;
	}

	/**
	 * Grows the array to hold index and raises length to index + 1 if needed, leaving any skipped
	 * slots null; set(10, x) on an empty array sets length to 11. Returns the slot's previous
	 * value.
	 */
	public final V set(int index, V obj) {
		int idx = index + 1;
		checkLength(idx);
		length = length > idx ? length : idx;
		V tmp = array[index];
		array[index] = obj;
		return tmp;
	}

	public final int add(V obj) {
		checkLength();
		array[length++] = obj;
		return length;
	}

	/**
	 * Drops trailing null slots and removes the last non-null value, leaving length at that
	 * value's index; [a, null, b, null] returns b with length 2. If every slot is null, it returns
	 * null and length becomes 0.
	 */
	public final V popLastObj() {
		V tmp = null;
		int len = this.length;
		while (len > 0) {
			if ((tmp = array[--len]) != null) {
				array[len] = null;
				break;
			}
		}
		this.length = len;
		return tmp;
	}

	/**
	 * Unlike popLastObj, this takes the slot at length - 1 even when that slot is null.
	 */
	public final V popLast() {
		V tmp = array[--length];
		array[length] = null;
		return tmp;
	}

	public V[] array() {
		return array;
	}

	@Override
	public final void clear() {
		// Nulls the whole backing array, so values left beyond length by setLength are released
		// too; capacity is kept.
		int len = array.length;
		for (int i = 0; i < len; i++) {
			array[i] = null;
		}
		length = 0;
	}

	/**
	 * When shrinking, the slots beyond the new length keep their values; returns the old length.
	 */
	public final int setLength(int newlen) {
		checkLength(newlen);
		int len = length;
		length = newlen;
		return len;
	}

	public final int length() {
		return length;
	}

	public final int capacity() {
		return capacity;
	}

	/**
	 * The new capacity is the old one plus NumberHelper.cell of the shortfall and stepLength;
	 * subclasses may override this.
	 */
	protected int getNewCapacity(int len, int capacity) {
		return NumberHelper.cell(len - capacity, stepLength) + capacity;
	}

	private final void checkLength(int len) {
		if (len > capacity) {
			Object[] array = new Object[getNewCapacity(len, capacity)];
			System.arraycopy(this.array, 0, array, 0, capacity);
			this.array = (V[]) array;
			capacity = this.array.length;
		}
	}

	private final void checkLength() {
		if (capacity > length) {
			return;
		}
		Object[] array = new Object[capacity + stepLength];
		System.arraycopy(this.array, 0, array, 0, capacity);
		this.array = (V[]) array;
		capacity = this.array.length;
	}

	public final Enumeration<V> enumeration() {
		// Finds the first non-null slot up front, so hasMoreElements only has to test the pending
		// value; [null, a, null, b] yields a, then b.
		V tmp = null;
		int i = -1;
		do {
			i++;
		} while (i < length && (tmp = array[i]) == null);
		return new EnumIt(i, tmp);
	}

	public final Iterator<V> allIterator() {
		return new It();
	}

	@Override
	public final String toString() {
		Object[] array = this.array;
		int len = this.length;
		StringBuilder builder = new StringBuilder(len * 8 + 16);
		for (int i = 0; i < len; i++) {
			builder.append(',').append(array[i]);
		}
		return len > 0 ? ('[' + builder.substring(1) + ']') : "[]";
	}

	/**
	 * remove nulls the current slot without shifting later values or changing length.
	 */
	private class It implements Iterator<V> {

		private int idx = -1;

		@Override
		public boolean hasNext() {
			return idx + 1 < length;
		}

		@Override
		public V next() {
			return array[++idx];
		}

		@Override
		public void remove() {
			array[idx] = null;
		}

	}

	private class EnumIt implements Enumeration<V> {

		private int idx;

		private V value;

		public EnumIt(int idx, V value) {
			this.idx = idx;
			this.value = value;
		}

		@Override
		public boolean hasMoreElements() {
			return value != null;
		}

		@Override
		public V nextElement() {
			V res = value;
			value = null;
			while (++idx < length) {
				if ((value = array[idx]) != null) {
					break;
				}
			}
			return res;
		}

	}

}
