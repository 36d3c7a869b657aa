/*
 * Base for named property setters. It stores a name and a PropertyParser and reports the name. It
 * parses by handing the parser the full property key, built by PropertyParseUtil from a caller's
 * prefix and that name, together with the property map. Concrete subclasses supply anything else
 * the implemented interface requires.
 */
package v.common.property.param;

import java.util.Map;

import v.common.property.PropertyParamParseSetter;
import v.common.property.PropertyParseUtil;
import v.common.property.PropertyParser;

public abstract class AbsParserSetter implements PropertyParamParseSetter {

    protected final String name;

    protected final PropertyParser parser;

    public AbsParserSetter(String name, PropertyParser parser) {
        this.name = name;
        this.parser = parser;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * 用 parser 读取 prefix.name 的值
     */
    @Override
    public Object parse(Map<String, String> properties, String prefix) {
        return parser.parse(properties, PropertyParseUtil.buildName(prefix, name));
    }
}
