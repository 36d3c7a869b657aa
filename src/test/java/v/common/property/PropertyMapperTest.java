/*
 * JUnit tests for PropertyMapper, which fills object fields from a flat map of dotted keys. A
 * class marked @PropertiesPackage("p") reads keys under "p.". The fields cover primitives,
 * is-prefixed booleans, Class values, a setter, arrays, lists, sets, nested objects and maps of
 * objects. The tests also fill an existing object under the prefix "q", parse collections by key
 * directly, and expect a raw List field to be refused.
 */
package v.common.property;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import v.common.property.annotation.PropertiesPackage;

public class PropertyMapperTest {

	public static class Inner {
		int x;
	}

	@PropertiesPackage("p")
	public static class Conf {
		int port;
		/**
		 * Field isDebug is filled from key p.debug, while issue, which merely starts with "is",
		 * still reads p.issue.
		 */
		boolean isDebug;
		boolean issue;
		Class<?> type;
		String name;
		int[] ints;
		String[] strs;
		char[] cs;
		List<Integer> list;
		Set<String> set;
		Inner o;
		Inner[] arr;
		Map<String, Inner> m;

		/**
		 * The mapper calls this setter, as the expected value "set:bob" shows.
		 */
		public void setName(String name) {
			this.name = "set:" + name;
		}
	}

	public static class RawConf {
		@SuppressWarnings("rawtypes")
		List raw;
	}

	private static Map<String, String> properties() {
		Map<String, String> map = new HashMap<>();
		// p.ints has both a bare value and indexed ones, and the expected {1, 2, 3} puts the bare
		// value first; p.cs is a single string turned into chars; q.port must be ignored by the
		// "p" parse.
		String[] kv = { "p.port", "80", "p.debug", "true", "p.issue", "true", "p.type", "java.lang.String", "p.name", "bob", "p.ints", "1", "p.ints[0]", "2", "p.ints[1]", "3",
				"p.strs[0]", "a", "p.strs[1]", "b", "p.cs", "hey", "p.list[0]", "4", "p.list[1]", "5", "p.set", "s",
				"p.set[0]", "t", "p.o.x", "6", "p.arr[0].x", "7", "p.arr[1].x", "8", "p.m.k1.x", "9", "p.m.k2.x", "10",
				"q.port", "81" };
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		return map;
	}

	@Test
	public void fillsAPackagedClassFromAFlatMap() {
		Conf conf = new PropertyMapper().parse(properties(), Conf.class);
		assertEquals(80, conf.port);
		assertTrue(conf.isDebug);
		assertTrue(conf.issue);
		assertEquals(String.class, conf.type);
		assertEquals("set:bob", conf.name);
		assertArrayEquals(new int[] { 1, 2, 3 }, conf.ints);
		assertArrayEquals(new String[] { "a", "b" }, conf.strs);
		assertArrayEquals("hey".toCharArray(), conf.cs);
		assertEquals(Arrays.asList(4, 5), conf.list);
		assertEquals(new HashSet<>(Arrays.asList("s", "t")), conf.set);
		assertEquals(6, conf.o.x);
		assertEquals(2, conf.arr.length);
		// Arrays of objects use keys of the form index then field, such as p.arr[1].x.
		assertEquals(8, conf.arr[1].x);
		assertEquals(2, conf.m.size());
		// A map entry's key is the segment between the prefix and the field, so p.m.k2.x lands
		// under "k2".
		assertEquals(10, conf.m.get("k2").x);

		Conf other = new Conf();
		// setProperties fills an existing object under an explicit prefix instead of the
		// annotation.
		new PropertyMapper().setProperties(other, properties(), "q");
		assertEquals(81, other.port);
		// Only q.port exists under "q", so name stays null; a call to the setter would have
		// produced "set:...".
		assertNull(other.name);
	}

	@Test
	public void parsesListsSetsAndMapsByName() {
		PropertyMapper mapper = new PropertyMapper();
		// These methods take the full key prefix directly, with no package annotation involved.
		assertEquals(Arrays.asList(4, 5), mapper.parseList(properties(), "p.list", Integer.class));
		assertEquals(new HashSet<>(Arrays.asList("s", "t")), mapper.parseSet(properties(), "p.set", String.class));
		Map<String, Inner> m = mapper.parseMap(properties(), "p.m", Inner.class);
		assertEquals(2, m.size());
		assertEquals(9, m.get("k1").x);
	}

	@Test
	public void rawCollectionFieldIsRefused() {
		// A List without a type argument gives no element type to parse into, and mapping is
		// expected to throw.
		assertThrows(RuntimeException.class, () -> new PropertyMapper().parse(properties(), RawConf.class));
	}
}
