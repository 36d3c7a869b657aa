/*
 * Builds a map of clz by scanning every parameter key, taking a sub-name after the prefix with
 * PropertyParseUtil.getName, and parsing each entry under buildName(prefix, name).
 */
package v.common.property.parser;

import java.util.Map;

import v.common.helper.ReflectUtil;
import v.common.property.PropertyParseUtil;
import v.common.property.PropertyParser;

public class MapPropertyParser implements PropertyParser {

    protected PropertyParser parser;

    protected Class<?> clz;

    public MapPropertyParser(PropertyParser parser, Class<?> clz) {
        this.parser = parser;
        this.clz = clz;
    }

    @Override
    public Object parse(Map<String, String> params, String prefix) {
        Map map = (Map) ReflectUtil.newObj(clz);
        // Keys shorter than the prefix length plus two cannot hold a sub-name and are skipped
        // without a lookup.
        int l = prefix.length() + 2;
        for (Object obj : params.keySet()) {
            String fullName = obj.toString();
            if (fullName.length() < l) {
                continue;
            }
            String name = PropertyParseUtil.getName(fullName, l);
            if (name == null) {
                // Keys for which getName gives null add no entry.
                continue;
            }
            Object val = parser.parse(params, PropertyParseUtil.buildName(prefix, name));
            if (val != null) {
                // Several keys can give the same name; each parses it again and put keeps the last
                // value.
                map.put(name, val);
            }
        }
        // An empty map becomes null, so the property counts as missing.
        return map.isEmpty() ? null : map;
    }
}
