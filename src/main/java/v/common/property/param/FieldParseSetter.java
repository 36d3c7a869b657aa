/*
 * Writes a parsed value into a reflected field; the static-or-instance choice is made once here,
 * and the name and parser are passed to the superclass.
 */
package v.common.property.param;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import v.common.property.PropertyParser;

public class FieldParseSetter extends AbsParserSetter {

    protected final boolean isStatic;

    protected final Field field;

    public FieldParseSetter(String name, Field field, PropertyParser parser) {
        super(name, parser);
        isStatic = Modifier.isStatic(field.getModifiers());
        this.field = field;
    }

    @Override
    public void setObj(Object obj, Object data) {
        try {
            if (isStatic) {
                // Field.set ignores its object argument for a static field, so the declaring class
                // is passed only to fill that slot.
                field.set(field.getDeclaringClass(), data);
            } else {
                field.set(obj, data);
            }
        } catch (Exception e) {
            // Access or type-mismatch failures are rethrown unchecked and wrap the cause.
            throw new RuntimeException(e);
        }
    }
}
