/*
 * Parses a bean of clz through the setters registered with addParser, in registration order. parse
 * creates an instance only when at least one setter finds a value, and setProperties applies
 * values to an object the caller already holds.
 */
package v.common.property.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import v.common.helper.ReflectUtil;
import v.common.property.PropertyParamParseSetter;
import v.common.property.PropertyParser;

public class ObjPropertyParser implements PropertyParser {

    protected final Class<?> clz;

    protected final List<PropertyParamParseSetter> parseSetters;

    public ObjPropertyParser(Class<?> clz) {
        this.clz = clz;
        parseSetters = new ArrayList<>(16);
    }

    public Class<?> getClz() {
        return clz;
    }

    public void addParser(Collection<PropertyParamParseSetter> paramParseSetters) {
        parseSetters.addAll(paramParseSetters);
    }

    @Override
    public Object parse(Map<String, String> params, String prefix) {
        // All values are parsed before any object is created, and the LinkedHashMap keeps
        // registration order for the writes.
        Map<PropertyParamParseSetter, Object> tmp = new LinkedHashMap<>();
        for (PropertyParamParseSetter pps : parseSetters) {
            Object val = pps.parse(params, prefix);
            if (val != null) {
                tmp.put(pps, val);
            }
        }
        if (tmp.isEmpty()) {
            // Null means no property exists under this prefix, which is what ends the indexed
            // loops in the collection and array parsers.
            return null;
        }
        Object obj = ReflectUtil.newObj(clz);
        for (Map.Entry<PropertyParamParseSetter, Object> entry : tmp.entrySet()) {
            entry.getKey().setObj(obj, entry.getValue());
        }
        return obj;
    }

    /**
     * Unlike parse, this never creates an object, and a null value leaves the existing member as
     * it is.
     */
    public void setProperties(Object obj, Map<String, String> params, String prefix) {
        for (PropertyParamParseSetter pps : parseSetters) {
            Object val = pps.parse(params, prefix);
            if (val != null) {
                pps.setObj(obj, val);
            }
        }
    }
}
