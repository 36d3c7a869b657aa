/*
 * Unit tests for the library's own containers. Each test fills one container past its starting
 * size, then checks lookup, iteration, removal and clearing. AutoArray is checked for growth steps
 * and null-slot handling. IntHashMap and VIdentityHashMap are checked for keeping every key while
 * they grow, and LinkedQueueMap for insertion order, sorting and its typed views. The tests share
 * no state.
 */
package v.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class CollectionsTest {

	@Test
	public void autoArrayGrowsAndSkipsNullSlots() {
		AutoArray<String> array = new AutoArray<>(8, 4);
		for (int i = 0; i < 10; i++) {
			assertEquals(i + 1, array.add("v" + i));
		}
		// Ten adds into a starting size of 8 with step 4 are expected to leave capacity at 12,
		// which is 8 plus one step.
		assertEquals(12, array.capacity());
		// Writing index 30 past the end returns the old null, makes the length 31 and grows
		// capacity to 32, which is 12 plus five steps of 4; slots 10 to 29 stay null.
		assertNull(array.set(30, "z"));
		assertEquals(31, array.length());
		assertEquals(32, array.capacity());
		assertEquals("v9", array.get(9));
		assertThrows(IndexOutOfBoundsException.class, () -> array.get(31));
		assertNull(array.opt(31));
		assertNull(array.opt(-1));
		// The enumeration skips the 20 null slots, so it yields the ten added values plus "z",
		// which makes 11.
		assertEquals(11, Collections.list(array.enumeration()).size());

		assertEquals("z", array.popLastObj());
		// Once "z" is popped the trailing nulls go too, since the next pop returns "v9" and the
		// length drops to 9.
		assertEquals("v9", array.popLastObj());
		assertEquals(9, array.length());
		assertEquals("v8", array.popLast());
		assertEquals(8, array.length());
		array.clear();
		assertEquals(0, array.length());
		assertFalse(array.enumeration().hasMoreElements());
	}

	@Test
	public void intHashMapKeepsEveryKeyWhileGrowing() {
		IntHashMap<String> map = new IntHashMap<>();
		// Keys run from -500 to 499, so negative keys also pass through growth; put returns null
		// for each new key.
		for (int k = -500; k < 500; k++) {
			assertNull(map.put(k, "v" + k));
		}
		assertEquals(1000, map.size());
		for (int k = -500; k < 500; k++) {
			assertEquals("v" + k, map.get(k));
		}
		Set<Integer> seen = new HashSet<>();
		// The iterator must hand out each of the 1000 nodes once, which the set of seen keys
		// checks.
		for (Iterator<IntHashMap.Node<String>> it = map.iterator(); it.hasNext();) {
			IntHashMap.Node<String> node = it.next();
			assertTrue(seen.add(node.getKey()));
			assertEquals("v" + node.getKey(), node.getValue());
		}
		assertEquals(1000, seen.size());

		// putIfAbsent on a present key keeps and returns the old value; replace on a missing key
		// returns null and adds nothing.
		assertEquals("v-3", map.putIfAbsent(-3, "x"));
		assertNull(map.putIfAbsent(1000, "x"));
		assertEquals("v-4", map.replace(-4, "y"));
		assertNull(map.replace(2000, "y"));
		// The three-argument replace and two-argument remove compare against the current value, so
		// the stale "v-4" fails once -4 holds "y".
		assertFalse(map.replace(-4, "v-4", "z"));
		assertTrue(map.replace(-4, "y", "z"));
		assertEquals("z", map.remove(-4));
		assertNull(map.remove(-4));
		assertFalse(map.remove(7, "other"));
		assertTrue(map.remove(7, "v7"));
		assertFalse(map.containsKey(7));
		// 999 is the 1000 starting keys, plus key 1000 from putIfAbsent, minus keys -4 and 7.
		assertEquals(999, map.size());
		map.clear();
		assertEquals(0, map.size());
		assertNull(map.get(1));
	}

	@Test
	public void identityMapTellsEqualKeysApart() {
		VIdentityHashMap<String, Integer> map = new VIdentityHashMap<>();
		// new String gives two keys that are equal but are different objects, so an identity map
		// must hold both.
		String a = new String("key");
		String b = new String("key");
		map.put(a, 1);
		map.put(b, 2);
		assertEquals(1, map.get(a));
		assertEquals(2, map.get(b));
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < 500; i++) {
			keys.add(new String("k" + i));
			map.put(keys.get(i), i);
		}
		// 502 is the two "key" strings plus the 500 added in the loop.
		assertEquals(502, map.size());
		for (int i = 0; i < 500; i++) {
			assertEquals(i, map.get(keys.get(i)));
		}
		// Collecting into an IdentityHashMap catches any key object that the iteration yields
		// twice.
		Map<String, Integer> seen = new IdentityHashMap<>();
		for (Map.Entry<String, Integer> e : map) {
			assertNull(seen.put(e.getKey(), e.getValue()));
		}
		assertEquals(502, seen.size());
		assertFalse(map.remove(a, 2));
		assertTrue(map.remove(a, 1));
		assertNull(map.get(a));
		assertEquals(2, map.get(b));
	}

	@Test
	public void linkedQueueMapKeepsOrderAndSorts() {
		LinkedQueueMap<String, Integer> map = new LinkedQueueMap<>();
		map.put("c", 3);
		map.put("a", 1);
		map.put("b", 2);
		// Putting an existing key returns the old value and keeps its place, so "c" stays first.
		assertEquals(3, map.put("c", 30));
		assertEquals("[c=30,a=1,b=2]", map.toString());
		map.sortByKey();
		assertEquals("[a=1,b=2,c=30]", map.toString());
		map.sortByKey(Comparator.reverseOrder());
		assertEquals("[c=30,b=2,a=1]", map.toString());
		assertEquals(2, map.remove("b"));
		// Removing through the key-set iterator must remove the entry from the map itself.
		for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
			if (it.next().equals("c")) {
				it.remove();
			}
		}
		assertEquals("[a=1]", map.toString());
		assertEquals(1, map.size());
		// A new key added after the removals goes to the tail.
		map.put("d", 4);
		assertEquals("[a=1,d=4]", map.toString());
	}

	@Test
	public void linkedQueueMapViewsAreTypedAndHoldOnlyTheirEntries() {
		LinkedQueueMap<String, Integer> map = new LinkedQueueMap<>();
		map.put("a", 1);
		map.put("b", 2);
		// Typed toArray calls must return arrays of the requested element type, in insertion
		// order.
		String[] keys = map.keySet().toArray(new String[0]);
		assertArrayEquals(new String[] { "a", "b" }, keys);
		Integer[] values = map.values().toArray(new Integer[0]);
		assertArrayEquals(new Integer[] { 1, 2 }, values);
		Map.Entry<?, ?>[] entries = map.entrySet().toArray(new Map.Entry<?, ?>[0]);
		assertEquals(2, entries.length);

		// contains on the entry set must reject a non-entry, and also an entry whose key matches
		// but whose value differs.
		assertFalse(map.entrySet().contains("a"));
		assertFalse(map.entrySet().contains(Map.entry("a", 2)));
		assertTrue(map.entrySet().contains(Map.entry("a", 1)));
	}
}
