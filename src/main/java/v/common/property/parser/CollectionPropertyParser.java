/*
 * Builds a collection of clz by asking the element parser for a value under the bare prefix and
 * then under indexed names from 0 upward, adding every non-null result.
 */
package v.common.property.parser;

import java.util.Collection;
import java.util.Map;

import v.common.helper.ReflectUtil;
import v.common.property.PropertyParseUtil;
import v.common.property.PropertyParser;

public class CollectionPropertyParser implements PropertyParser {

    protected final PropertyParser parser;

    protected final Class<?> clz;

    public CollectionPropertyParser(PropertyParser parser, Class<?> clz) {
        this.parser = parser;
        this.clz = clz;
    }

    @Override
    public Object parse(Map<String, String> params, String prefix) {
        // clz must be a Collection implementation, or this cast throws ClassCastException.
        Collection coll = (Collection) ReflectUtil.newObj(clz);
        Object val = parser.parse(params, prefix);
        if (val != null) {
            coll.add(val);
        }
        // indexed entries are read until the first missing one
        for (int index = 0; ; index++) {

            // A gap ends reading: entries at indexes 0, 1 and 3 yield only 0 and 1.
            val = parser.parse(params, PropertyParseUtil.getArrayName(prefix, index));

            if (val == null) {
                break;
            }
            coll.add(val);
        }
        // An empty collection becomes null, so an outer parser sees the property as absent.
        return coll.isEmpty() ? null : coll;
    }
}
