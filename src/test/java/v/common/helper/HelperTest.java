/*
 * JUnit tests for StrUtil, ParseUtil and ReflectUtil. They pin down how spilt handles empty parts
 * and a maximum count, along with the replace, hashing, range-append and builder-copy helpers and
 * the UTF-8 conversion helpers in StrUtil.buf. ParseUtil must parse each boxed type and fall back
 * to a default on bad input. ReflectUtil must walk a class and its superclasses to find fields,
 * overridden methods and lifecycle-annotated methods, and must build an object through a private
 * constructor.
 */
package v.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.junit.jupiter.api.Test;

import v.VContext;

public class HelperTest {

	@Test
	public void spiltSkipsEmptyPartsAndKeepsTheRestAfterMax() {
		// Leading, doubled and trailing separators produce no empty strings.
		assertArrayEquals(new String[] { "a", "b", "c" }, StrUtil.spilt(",a,,b,c,", ','));
		// With a maximum of 2 parts, the last part keeps the rest of the text unsplit, including
		// its empty run.
		assertArrayEquals(new String[] { "a", "b,,c" }, StrUtil.spilt("a,b,,c", ',', 2));
		// An empty input still gives one empty string, unlike the empty parts skipped above.
		assertArrayEquals(new String[] { "" }, StrUtil.spilt("", ','));
		assertEquals(Arrays.asList("x", "y"), StrUtil.spiltAsList("x.y", '.'));
		assertEquals(Arrays.asList(""), StrUtil.spiltAsList("", '.'));
	}

	@Test
	public void stringHelpers() {
		assertEquals("a::b::c", StrUtil.replace("a.b.c", '.', "::"));
		// StrUtil.hashCode must equal String.hashCode, including for non-ASCII characters.
		assertEquals("héllo wörld".hashCode(), StrUtil.hashCode("héllo wörld"));
		// appendValue copies the source range [6, 11), which is "world" in "hello world".
		assertEquals("hi world", StrUtil.appendValue(new StringBuilder("hi "), "hello world", 6, 11).toString());
		assertEquals("abc", StrUtil.sbToString(new StringBuilder(3).append("abc")));
		// The copy must be right both when the builder's capacity equals its length (3) and when
		// it exceeds it (8).
		assertEquals("ab", StrUtil.sbToString(new StringBuilder(8).append("ab")));
	}

	@Test
	public void utf8EncodeAndDecode() {
		String text = "v 中文 é";
		ByteBuffer bytes = StrUtil.buf.getBytes(StrUtil.buf.wrapCharBuf(text, 0, text.length()),
				StrUtil.buf.getCharsetEncoder(VContext.UTF_8));
		// The returned buffer is positioned after its content, so it is flipped before being
		// compared; the decoded CharBuffer below is handled the same way.
		bytes.flip();
		assertEquals(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), bytes);
		CharBuffer chars = StrUtil.buf.decodeBytes(bytes, StrUtil.buf.getCharsetDecoder(VContext.UTF_8));
		chars.flip();
		assertEquals(text, chars.toString());
		// The arguments are a start and a length: in "v 中文 é", start 2 with length 1 selects 中.
		assertEquals("中", StrUtil.buf.wrapCharBuf(new StringBuilder(text), 2, 1).toString());
	}

	@Test
	public void parseEachTypeOrTheDefault() {
		assertEquals(12, ParseUtil.parse("12", Integer.class));
		assertEquals(-3L, ParseUtil.parse("-3", Long.class));
		assertEquals(2.5, ParseUtil.parse("2.5", Double.class));
		assertEquals(1.5f, ParseUtil.parse("1.5", Float.class));
		assertEquals((byte) 7, ParseUtil.parse("7", Byte.class));
		assertEquals((short) 300, ParseUtil.parse("300", Short.class));
		// For Character, only the first char of a longer string is used.
		assertEquals('x', ParseUtil.parse("xy", Character.class));
		assertEquals(String.class, ParseUtil.parse("java.lang.String", Class.class));
		// Boolean parsing accepts "TRUE" in any case and also "1" and "0".
		assertEquals(true, ParseUtil.parse("TRUE", Boolean.class));
		assertEquals(false, ParseUtil.parse("false", Boolean.class));
		assertEquals(true, ParseUtil.parse("1", Boolean.class));
		assertEquals(false, ParseUtil.parse("0", Boolean.class));
		assertEquals(true, ParseUtil.parse("yes", Boolean.class, true));
		// An empty string parsed as String comes back as is, not treated as missing.
		assertEquals("", ParseUtil.parse("", String.class));
		assertEquals(5, ParseUtil.parse(null, Integer.class, 5));
		// The default is returned for null, empty and unparsable text alike.
		assertEquals(5, ParseUtil.parse("", Integer.class, 5));
		assertEquals(5, ParseUtil.parse("five", Integer.class, 5));
		// An unknown class name yields null when no default is given.
		assertNull(ParseUtil.parse("no.such.Clazz", Class.class));
	}

	/**
	 * Holds fields and annotated lifecycle methods that Sub inherits or shadows, for the
	 * reflection test.
	 */
	static class Base {
		int shadowed;
		int inherited;
		boolean started;
		boolean stopped;

		void m() {
		}

		@PostConstruct
		void start() {
			started = true;
		}

		@PreDestroy
		void stop() {
			stopped = true;
		}
	}

	static class Sub extends Base {
		int shadowed;

		/**
		 * The constructor is private, so newObj must still be able to create a Sub.
		 */
		private Sub() {
		}

		@Override
		void m() {
		}
	}

	@Test
	public void reflectionUpTheClassChain() throws Exception {
		List<Field> fields = ReflectUtil.getAllFields(Sub.class);
		// The first "shadowed" in the list must be Sub's own field, not Base's.
		assertEquals(Sub.class, fields.stream().filter(f -> f.getName().equals("shadowed")).findFirst().get().getDeclaringClass());
		assertTrue(fields.stream().anyMatch(f -> f.getName().equals("inherited")));
		List<Method> methods = ReflectUtil.getAllMethods(Sub.class);
		// The overridden m appears once, as Sub's version, so the superclass copy is left out.
		assertEquals(1, methods.stream().filter(m -> m.getName().equals("m")).count());
		assertEquals(Sub.class, methods.stream().filter(m -> m.getName().equals("m")).findFirst().get().getDeclaringClass());

		Sub sub = ReflectUtil.newObj(Sub.class);
		// The @PostConstruct and @PreDestroy methods declared on Base are found when looking up
		// Sub.
		ReflectUtil.getInitMethod(Sub.class).invoke(sub);
		ReflectUtil.getDestoryMethod(Sub.class).invoke(sub);
		assertTrue(sub.started && sub.stopped);
		// A class with no @PostConstruct method gives null.
		assertNull(ReflectUtil.getInitMethod(String.class));
	}
}
