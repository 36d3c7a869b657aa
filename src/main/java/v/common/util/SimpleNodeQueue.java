/*
 * A singly linked list threaded through each node's own next field. Nodes are popped from the head
 * or inserted in sorted position, and the class does no locking.
 */
package v.common.util;

/**
 * 单线程节点队列
 */
public class SimpleNodeQueue<T extends VNode<T>> {

	protected T head;

	public final T firstNode() {
		return head;
	}

	public final T popFirstNode() {
		T node = head;
		if (node != null) {
			head = node.next;
			// Clearing the link stops a popped node from still pointing into the list, so it can
			// be reinserted cleanly.
			node.next = null;
		}
		return node;
	}

	/** 按 compareTo 升序插入, 排在相等节点之后 */
	public final void addNodeSort(T node) {
		if (head == null || node.compareTo(head) < 0) {
			node.next = head;
			head = node;
			return;
		}
		T prev = head;
		while (prev.next != null && node.compareTo(prev.next) >= 0) {
			prev = prev.next;
		}
		node.next = prev.next;
		prev.next = node;
	}
}
