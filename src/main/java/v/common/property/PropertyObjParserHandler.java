/*
 * Filters which fields and setter methods PropertyMapper binds; false excludes the member.
 */
package v.common.property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public interface PropertyObjParserHandler {

	public boolean allowField(Field field);

	public boolean allowMethod(Method method);

}
