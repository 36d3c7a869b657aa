/*
 * Base node that carries a next link; subclasses override compareTo to order nodes.
 */
package v.common.util;

public class VNode<T> {

	protected T next;

	public T next() {
		return next;
	}

	/** 排序用, 默认相等 */
	public int compareTo(T o) {
		return 0;
	}
}
