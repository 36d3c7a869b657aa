package v.common.property.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import v.common.helper.ParseUtil;
import v.common.helper.StrUtil;
import v.common.property.PropertyParseUtil;
import v.common.property.PropertyParser;

/**
 * base property params parser
 */
public class BasePropertyParser {

    public static final PropertyParser CLASS = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            String val = params.get(prefix);
            // An absent key gives null, so the property stays unset.
            if (val == null) {
                return null;
            }
            // A name that cannot be loaded gives Void.class instead of null, so callers still
            // receive a value and set it.
            try {
                return Class.forName(val);
            } catch (Exception e) {
                return Void.class;
            }
        }
    };

    public static final PropertyParser BOOL = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            return ParseUtil.parse(params.get(prefix), Boolean.class);
        }
    };

    public static final PropertyParser BYTE = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            return ParseUtil.parse(params.get(prefix), Byte.class);
        }
    };

    public static final PropertyParser SHORT = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            return ParseUtil.parse(params.get(prefix), Short.class);
        }
    };

    public static final PropertyParser CHAR = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            return ParseUtil.parse(params.get(prefix), Character.class);
        }
    };

    public static final PropertyParser INT = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            return ParseUtil.parse(params.get(prefix), Integer.class);
        }
    };

    public static final PropertyParser LONG = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            return ParseUtil.parse(params.get(prefix), Long.class);
        }
    };

    public static final PropertyParser FLOAT = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            return ParseUtil.parse(params.get(prefix), Float.class);
        }
    };

    public static final PropertyParser DOUBLE = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            return ParseUtil.parse(params.get(prefix), Double.class);
        }
    };

    public static final PropertyParser STR = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            // The raw text is returned as is. An empty string counts as a value and null means the
            // key is absent.
            return params.get(prefix);
        }
    };

    //============================================================== arrays ==============================================================

    public static final PropertyParser BOOLS = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            // The value under the bare prefix, if any, becomes the first element. Indexed entries
            // follow in order, so a prefix value "true" and index 0 "false" give [true, false].
            List<Boolean> tmp = new ArrayList<>(16);
            Boolean b = ParseUtil.parse(params.get(prefix), Boolean.class);
            if (b != null) {
                tmp.add(b);
            }
            // indexed entries are read until the first missing one
            for (int i = 0; ; i++) {
                // An entry that ParseUtil turns into null ends the loop just as a missing key
                // does. With entries at 0, 1 and 3, only 0 and 1 are read.
                b = ParseUtil.parse(params.get(PropertyParseUtil.getArrayName(prefix, i)), Boolean.class);
                if (b == null) {
                    break;
                }
                tmp.add(b);
            }
            int len = tmp.size();
            // Finding nothing gives null rather than an empty array, so the property counts as
            // unset.
            if (len == 0) {
                return null;
            }
            boolean[] data = new boolean[len];
            // Unboxing cannot meet null because only non-null values were added.
            for (int i = 0; i < len; i++) {
                data[i] = tmp.get(i);
            }
            return data;
        }
    };

    public static final PropertyParser BYTES = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            List<Byte> tmp = new ArrayList<>(16);
            // Same layout as BOOLS: the bare prefix value comes first, then indexed entries until
            // the first gap.
            Byte b = ParseUtil.parse(params.get(prefix), Byte.class);
            if (b != null) {
                tmp.add(b);
            }
            for (int i = 0; ; i++) {
                b = ParseUtil.parse(params.get(PropertyParseUtil.getArrayName(prefix, i)), Byte.class);
                if (b == null) {
                    break;
                }
                tmp.add(b);
            }
            int len = tmp.size();
            if (len == 0) {
                return null;
            }
            byte[] data = new byte[len];
            for (int i = 0; i < len; i++) {
                data[i] = tmp.get(i);
            }
            return data;
        }
    };

    public static final PropertyParser SHORTS = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            List<Short> tmp = new ArrayList<>(16);
            // Same layout as BOOLS: the bare prefix value comes first, then indexed entries until
            // the first gap.
            Short b = ParseUtil.parse(params.get(prefix), Short.class);
            if (b != null) {
                tmp.add(b);
            }
            for (int i = 0; ; i++) {
                b = ParseUtil.parse(params.get(PropertyParseUtil.getArrayName(prefix, i)), Short.class);
                if (b == null) {
                    break;
                }
                tmp.add(b);
            }
            int len = tmp.size();
            if (len == 0) {
                return null;
            }
            short[] data = new short[len];
            for (int i = 0; i < len; i++) {
                data[i] = tmp.get(i);
            }
            return data;
        }
    };

    public static final PropertyParser CHARS = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            // Unlike the other array parsers, the pieces are joined into one string before
            // conversion. A prefix value "ab" and index 0 "c" give "abc".
            StringBuilder tmp = new StringBuilder(32);
            String b = params.get(prefix);
            if (b != null) {
                tmp.append(b);
            }
            for (int i = 0; ; i++) {
                b = params.get(PropertyParseUtil.getArrayName(prefix, i));
                // Only a missing key ends the loop. An empty string is appended and reading goes
                // on.
                if (b == null) {
                    break;
                }
                tmp.append(b);
            }
            // Null also results when every piece found is an empty string.
            if (tmp.length() == 0) {
                return null;
            }
            // StrUtil.getStrRawValue is tried first. When it returns null, the plain characters of
            // the joined text are used.
            char[] cs = StrUtil.getStrRawValue(tmp.toString());
            return cs != null ? cs : tmp.toString().toCharArray();
        }
    };

    public static final PropertyParser INTS = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            List<Integer> tmp = new ArrayList<>(16);
            // Same layout as BOOLS: the bare prefix value comes first, then indexed entries until
            // the first gap.
            Integer b = ParseUtil.parse(params.get(prefix), Integer.class);
            if (b != null) {
                tmp.add(b);
            }
            for (int i = 0; ; i++) {
                b = ParseUtil.parse(params.get(PropertyParseUtil.getArrayName(prefix, i)), Integer.class);
                if (b == null) {
                    break;
                }
                tmp.add(b);
            }
            int len = tmp.size();
            if (len == 0) {
                return null;
            }
            int[] data = new int[len];
            for (int i = 0; i < len; i++) {
                data[i] = tmp.get(i);
            }
            return data;
        }
    };

    public static final PropertyParser LONGS = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            List<Long> tmp = new ArrayList<>(16);
            // Same layout as BOOLS: the bare prefix value comes first, then indexed entries until
            // the first gap.
            Long b = ParseUtil.parse(params.get(prefix), Long.class);
            if (b != null) {
                tmp.add(b);
            }
            for (int i = 0; ; i++) {
                b = ParseUtil.parse(params.get(PropertyParseUtil.getArrayName(prefix, i)), Long.class);
                if (b == null) {
                    break;
                }
                tmp.add(b);
            }
            int len = tmp.size();
            if (len == 0) {
                return null;
            }
            long[] data = new long[len];
            for (int i = 0; i < len; i++) {
                data[i] = tmp.get(i);
            }
            return data;
        }
    };

    public static final PropertyParser FLOATS = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            List<Float> tmp = new ArrayList<>(16);
            // Same layout as BOOLS: the bare prefix value comes first, then indexed entries until
            // the first gap.
            Float b = ParseUtil.parse(params.get(prefix), Float.class);
            if (b != null) {
                tmp.add(b);
            }
            for (int i = 0; ; i++) {
                b = ParseUtil.parse(params.get(PropertyParseUtil.getArrayName(prefix, i)), Float.class);
                if (b == null) {
                    break;
                }
                tmp.add(b);
            }
            int len = tmp.size();
            if (len == 0) {
                return null;
            }
            float[] data = new float[len];
            for (int i = 0; i < len; i++) {
                data[i] = tmp.get(i);
            }
            return data;
        }
    };

    public static final PropertyParser DOUBLES = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            List<Double> tmp = new ArrayList<>(16);
            // Same layout as BOOLS: the bare prefix value comes first, then indexed entries until
            // the first gap.
            Double b = ParseUtil.parse(params.get(prefix), Double.class);
            if (b != null) {
                tmp.add(b);
            }
            for (int i = 0; ; i++) {
                b = ParseUtil.parse(params.get(PropertyParseUtil.getArrayName(prefix, i)), Double.class);
                if (b == null) {
                    break;
                }
                tmp.add(b);
            }
            int len = tmp.size();
            if (len == 0) {
                return null;
            }
            double[] data = new double[len];
            for (int i = 0; i < len; i++) {
                data[i] = tmp.get(i);
            }
            return data;
        }
    };

    public static final PropertyParser STRS = new PropertyParser() {
        @Override
        public Object parse(Map<String, String> params, String prefix) {
            List<String> tmp = new ArrayList<>(16);
            // Strings are kept unparsed, and an empty string is kept as an element.
            String b = params.get(prefix);
            if (b != null) {
                tmp.add(b);
            }
            for (int i = 0; ; i++) {
                b = params.get(PropertyParseUtil.getArrayName(prefix, i));
                // Only a missing key stops the loop. An empty value does not.
                if (b == null) {
                    break;
                }
                tmp.add(b);
            }
            int len = tmp.size();
            if (len == 0) {
                return null;
            }
            String[] data = new String[len];
            for (int i = 0; i < len; i++) {
                data[i] = tmp.get(i);
            }
            return data;
        }
    };
}
