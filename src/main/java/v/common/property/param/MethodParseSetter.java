/*
 * Sends a parsed value to a reflected one-argument method, deciding static or instance dispatch
 * once at construction; the name and parser go to the superclass.
 */
package v.common.property.param;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import v.common.property.PropertyParser;

public class MethodParseSetter extends AbsParserSetter {

    protected final boolean isStatic;

    protected final Method method;

    public MethodParseSetter(String name, Method method, PropertyParser parser) {
        super(name, parser);
        isStatic = Modifier.isStatic(method.getModifiers());
        this.method = method;
    }

    @Override
    public void setObj(Object obj, Object data) {
        try {
            if (isStatic) {
                // Method.invoke ignores the target for a static method, so the declaring class
                // only fills that argument.
                method.invoke(method.getDeclaringClass(), data);
            } else {
                method.invoke(obj, data);
            }
        } catch (Exception e) {
            // Checked reflective exceptions, including the wrapped failure of the called method,
            // are rethrown as RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
