/*
 * Turns the entries under a name into one value; PropertyMapper reads null as absent.
 */
package v.common.property;

import java.util.Map;

public interface PropertyParser {

	Object parse(Map<String, String> properties, String name);

}
