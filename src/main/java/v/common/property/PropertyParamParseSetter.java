/*
 * Binds one property name: parses its value from the map, then stores it into a target.
 */
package v.common.property;

import java.util.Map;

public interface PropertyParamParseSetter {

	public String getName();

	public Object parse(Map<String, String> properties, String name);

	public void setObj(Object obj, Object value);
}
