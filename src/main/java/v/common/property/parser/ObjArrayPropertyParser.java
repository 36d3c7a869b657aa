/*
 * Builds an array of comClz by collecting element-parser results for the bare prefix and then for
 * indexed names from 0 upward, and finally copying them into a new array.
 */
package v.common.property.parser;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import v.common.property.PropertyParseUtil;
import v.common.property.PropertyParser;

public class ObjArrayPropertyParser implements PropertyParser {

    protected final PropertyParser parser;

    protected final Class<?> comClz;

    public ObjArrayPropertyParser(PropertyParser parser, Class<?> comClz) {
        this.parser = parser;
        this.comClz = comClz;
    }

    @Override
    public Object parse(Map<String, String> params, String prefix) {
        List data = new ArrayList();
        Object d = parser.parse(params, prefix);
        if (d != null) {
            data.add(d);
        }
        // indexed entries are read until the first missing one
        for (int index = 0; ; index++) {

            // Reading stops at the first missing index, so values at 0, 1 and 3 produce a
            // two-element array.
            d = parser.parse(params, PropertyParseUtil.getArrayName(prefix, index));
            if (d == null) {
                break;
            }
            data.add(d);
        }
        int len = data.size();
        if (len == 0) {
            // With no values, null is returned rather than an empty array.
            return null;
        }
        // comClz must be a reference type; a primitive such as int gives an int[], and this cast
        // then throws ClassCastException.
        Object[] ret = (Object[]) Array.newInstance(comClz, len);
        for (int i = 0; i < len; i++) {
            ret[i] = data.get(i);
        }
        return ret;
    }
}
