/*
 * Provides string helpers that avoid copying char arrays by reaching into String and StringBuilder
 * internals through reflection, and fall back to ordinary copies when that access fails. Three
 * static handles are resolved once at class load: a private String constructor that adopts a char
 * array, and the backing "value" fields of String and of StringBuilder's superclass. A null field
 * or the default factory selects the copying path. It also has a 31-multiplier hash, delimiter
 * splitting that drops empty parts, and charset helpers that hand out one reset UTF-8 encoder and
 * decoder per thread.
 */
package v.common.helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.LinkedList;
import java.util.List;

import v.VContext;

public final class StrUtil {

	/**
	 * Returned by spilt for empty input, so every such call gets this same one-element array
	 * holding an empty string.
	 */
	private static final String[] EMPTY_STRS = new String[] { "" };
	/**
	 * Swapped to DEF by SharedStrFactory the first time the adopting constructor fails, so later
	 * calls copy directly.
	 */
	private static StrFactory factory = getFactory();
	/**
	 * Null when the field can't be found or made accessible; getSBRawValue then returns null and
	 * callers take the copying path.
	 */
	private static Field sbValueField = getSbValueField();
	private static Field strValueField = getStrValueField();

	/**
	 * Computes h = 31*h + c over every char, written as (h << 5) - h, with int overflow wrapping
	 * around; "ab" gives 97*31 + 98 = 3105, and an empty sequence gives 0.
	 */
	public static final int hashCode(CharSequence s) {
		int h = 0, l = s.length();
		if (l > 0) {
			for (int i = 0; i < l; i++) {
				h = (h << 5) - h + s.charAt(i);
			}
		}
		return h;
	}

	/**
	 * Same recurrence as hashCode but kept in a long, so it wraps only on much longer input; for
	 * "ab" both return 3105.
	 */
	public static final long hashCodeL(CharSequence s) {
		long h = 0;
		int l = s.length();
		if (l > 0) {
			for (int i = 0; i < l; i++) {
				h = (h << 5) - h + s.charAt(i);
			}
		}
		return h;
	}

	/**
	 * Goes through the current factory, which may adopt cbuf as the String's storage rather than
	 * copy it.
	 */
	public static final String newStr(char[] cbuf) {
		return factory.newStr(cbuf);
	}

	public static final String sbToString(StringBuilder sb) {
		// a full builder can share its backing array with the new String
		if (sb.length() == sb.capacity()) {
			char[] cache = getSBRawValue(sb);
			if (cache != null) {
				return newStr(cache);
			}
		}
		// Falls back to a normal copy when the builder has spare capacity or its array can't be
		// read.
		return sb.toString();
	}

	public static final boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Scans from fromIndex up to but excluding count, so count is an end index, not a length;
	 * returns -1 when c isn't in that range.
	 */
	public static final int indexOf(CharSequence s, char c, int fromIndex, int count) {
		for (int i = fromIndex; i < count; i++) {
			if (s.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}

	public static final String[] spilt(String content, char delim) {
		return spilt(content, delim, 0);
	}

	public static final String[] spilt(String content, char delim, final int max) {
		if (content.isEmpty()) {
			return EMPTY_STRS;
		}
		List<String> strs = spiltAsList(content, delim, max);
		return strs.toArray(new String[strs.size()]);
	}

	public static final List<String> spiltAsList(String content, char delim) {
		return spiltAsList(content, delim, 0);
	}

	/**
	 * Cuts at each delim, and once max-1 parts are taken the remainder becomes the last part. For
	 * "a,,b" with max 0 the result is [a, b]; for "a,b,c" with max 2 it is [a, "b,c"]. Leading or
	 * trailing delimiters add nothing, so "," yields an empty list, while empty content yields one
	 * empty string.
	 */
	public static final List<String> spiltAsList(String content, char delim, final int max) {
		List<String> strs = new LinkedList<String>();
		if (content.isEmpty()) {
			strs.add("");
			return strs;
		}
		// count stays one above the number of parts added, which is why it is decremented before
		// the final check.
		int count = 1;
		int l = content.length();
		int fromIndex = 0, i = -1;
		// empty parts are skipped; max < 1 means no limit
		while (((count < max) || max < 1) && (i = content.indexOf(delim, fromIndex)) != -1) {
			if (fromIndex < i) {
				strs.add(content.substring(fromIndex > 0 ? fromIndex : 0, i));
				count++;
			}
			fromIndex = i + 1;
		}
		if (--count < max || max < 1) {
			if (fromIndex < l) {
				strs.add(content.substring(fromIndex > 0 ? fromIndex : 0, l));
			}
		}
		return strs;
	}

	private static final StrFactory getFactory() {
		try {
			// shared-array String constructor, avoids copying the char array
			Constructor<String> constructor = String.class.getDeclaredConstructor(char[].class, boolean.class);
			constructor.setAccessible(true);
			return new SharedStrFactory(constructor);
		} catch (Throwable e1) {
			return StrFactory.DEF;
		}
	}

	private static final Field getSbValueField() {
		try {
			// The builder's storage is declared on StringBuilder's direct superclass, so the field
			// is looked up there.
			Field field = StringBuilder.class.getSuperclass().getDeclaredField("value");
			field.setAccessible(true);
			return field;
		} catch (Throwable e1) {
			return null;
		}
	}

	private static final Field getStrValueField() {
		try {
			Field field = String.class.getDeclaredField("value");
			field.setAccessible(true);
			return field;
		} catch (Throwable e1) {
			return null;
		}
	}

	private static final class SharedStrFactory implements StrFactory {

		private final Constructor<String> constr;

		public SharedStrFactory(Constructor<String> constr) {
			this.constr = constr;
		}

		public String newStr(char[] cbuf) {
			try {
				return constr.newInstance(cbuf, Boolean.TRUE);
			} catch (Throwable e) {
				// Switches the shared factory to DEF so later calls stop trying reflection, then
				// copies.
				factory = StrFactory.DEF;
				return new String(cbuf);
			}
		}

	}

	private static interface StrFactory {

		StrFactory DEF = new StrFactory() {

			@Override
			public String newStr(char[] cbuf) {
				return new String(cbuf);
			}
		};

		String newStr(char[] cbuf);
	}

	/**
	 * Returns the builder's backing array itself, which may be longer than sb.length(); null when
	 * the field is unavailable or the read fails.
	 */
	public static final char[] getSBRawValue(StringBuilder sb) {
		if (sbValueField == null) {
			return null;
		}
		try {
			return (char[]) sbValueField.get(sb);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the String's own backing array, or null when the field is missing, unreadable or not
	 * a char[].
	 */
	public static final char[] getStrRawValue(String s) {
		if (strValueField == null) {
			return null;
		}
		try {
			return (char[]) strValueField.get(s);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes s[start, end) straight into sb's storage: setLength grows the builder first, so the
	 * array is fetched only after any reallocation, then getChars fills the new tail. For sb "ab"
	 * and s "xyz" with start 1 and end 3, the length becomes 4 and "yz" lands at index 2.
	 */
	public static final StringBuilder appendValue(StringBuilder sb, String s, int start, int end) {
		int l = sb.length();
		sb.setLength(l + end - start);
		char[] cache = getSBRawValue(sb);
		if (cache == null) {
			// The length change is undone before the normal append, otherwise the padding chars
			// would stay in front of the appended text.
			sb.setLength(l);
			sb.append(s, start, end);
		} else {
			s.getChars(start, end, cache, l);
		}
		return sb;
	}

	/**
	 * Each occurrence of c becomes the whole replacement string; the extra 32 chars of capacity
	 * only lower the chance of regrowth.
	 */
	public static final String replace(String s, char c, String replacement) {
		int l = s.length();
		StringBuilder sb = new StringBuilder(l + 32);
		for (int i = 0; i < l; i++) {
			char ch = s.charAt(i);
			if (ch == c) {
				sb.append(replacement);
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static final class buf {
		/**
		 * Wraps the String's own array at offset and count with no copy; when that array can't be
		 * read, copies just the range into a new array and wraps it from 0.
		 */
		public static final CharBuffer wrapCharBuf(String s, int offset, int count) {
			char[] cbuf = getStrRawValue(s);
			if (cbuf == null) {
				cbuf = new char[count];
				s.getChars(offset, offset + count, cbuf, 0);
				return CharBuffer.wrap(cbuf, 0, count);
			}
			return CharBuffer.wrap(cbuf, offset, count);
		}

		/**
		 * Same as the String version, but without a copy the buffer views the builder's current
		 * array.
		 */
		public static final CharBuffer wrapCharBuf(StringBuilder s, int offset, int count) {
			char[] cbuf = getSBRawValue(s);
			if (cbuf == null) {
				cbuf = new char[count];
				s.getChars(offset, offset + count, cbuf, 0);
				return CharBuffer.wrap(cbuf, 0, count);
			}
			return CharBuffer.wrap(cbuf, offset, count);
		}

		/**
		 * Only the exact VContext.UTF_8 instance, compared by identity, gets the reused per-thread
		 * encoder; any other Charset gets a fresh encoder with its default error actions.
		 */
		public static final CharsetEncoder getCharsetEncoder(Charset charset) {
			return charset == VContext.UTF_8 ? UTF_8_ENCODER.get() : charset.newEncoder();
		}

		public static final CharsetDecoder getCharsetDecoder(Charset charset) {
			return charset == VContext.UTF_8 ? UTF_8_DECODER.get() : charset.newDecoder();
		}

		/**
		 * Sizes the output for the worst case, maxCharsPerByte times the remaining bytes, so one
		 * pass has room; the buffer comes back unflipped, with its position after the last char
		 * written.
		 */
		public static final CharBuffer decodeBytes(ByteBuffer src, CharsetDecoder dec) {
			CharBuffer dest = CharBuffer.allocate((int) ((double) dec.maxCharsPerByte() * src.remaining()));
			decodeBytes(src, dest, dec);
			return dest;
		}

		/**
		 * Decodes all of src in one call marked as end of input, then flushes; any result other
		 * than underflow, such as overflow or an error, is rethrown wrapped in a RuntimeException.
		 */
		public static final void decodeBytes(ByteBuffer src, CharBuffer dest, CharsetDecoder dec) {
			try {
				CoderResult result = dec.decode(src, dest, true);
				if (!result.isUnderflow()) {
					result.throwException();
				}
				result = dec.flush(dest);
				if (!result.isUnderflow()) {
					result.throwException();
				}
			} catch (CharacterCodingException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Mirror of decodeBytes for encoding, with worst-case sizing by maxBytesPerChar and an
		 * unflipped result.
		 */
		public static final ByteBuffer getBytes(CharBuffer src, CharsetEncoder enc) {
			ByteBuffer dest = ByteBuffer.allocate((int) ((double) enc.maxBytesPerChar() * src.remaining()));
			getBytes(src, dest, enc);
			return dest;
		}

		public static final void getBytes(CharBuffer src, ByteBuffer dest, CharsetEncoder enc) {
			try {
				CoderResult result = enc.encode(src, dest, true);
				if (!result.isUnderflow()) {
					result.throwException();
				}
				result = enc.flush(dest);
				if (!result.isUnderflow()) {
					result.throwException();
				}
			} catch (CharacterCodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * One encoder per thread that replaces bad input instead of failing; get resets it each time,
	 * so a caller must finish with it before asking for it again on the same thread.
	 */
	private static final ThreadLocal<CharsetEncoder> UTF_8_ENCODER = new ThreadLocal<CharsetEncoder>() {
		@Override
		protected CharsetEncoder initialValue() {
			CharsetEncoder enc = VContext.UTF_8.newEncoder();
			enc.onMalformedInput(CodingErrorAction.REPLACE);
			enc.onUnmappableCharacter(CodingErrorAction.REPLACE);
			return enc;
		}

		@Override
		public CharsetEncoder get() {
			CharsetEncoder enc = super.get();
			enc.reset();
			return enc;
		}
	};

	/**
	 * Decoding counterpart of UTF_8_ENCODER, with the same replace actions and a reset on every
	 * get.
	 */
	private static final ThreadLocal<CharsetDecoder> UTF_8_DECODER = new ThreadLocal<CharsetDecoder>() {
		@Override
		protected CharsetDecoder initialValue() {
			CharsetDecoder dec = VContext.UTF_8.newDecoder();
			dec.onMalformedInput(CodingErrorAction.REPLACE);
			dec.onUnmappableCharacter(CodingErrorAction.REPLACE);
			return dec;
		}

		@Override
		public CharsetDecoder get() {
			CharsetDecoder dec = super.get();
			dec.reset();
			return dec;
		}
	};
}
