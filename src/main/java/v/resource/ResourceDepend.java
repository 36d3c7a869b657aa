/*
 * Binds one injectable field to the resource that satisfies it. The manager sets the target while
 * resolving, and setValue later writes the target's current held object into the field. For static
 * fields the declaring class is passed as the receiver, which Field.set ignores.
 */
package v.resource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

final class ResourceDepend {

    final String name;
    final Class<?> clazz;
    final boolean isStatic;
    final Field field;
    DefResource resource;

    ResourceDepend(String name, Class<?> clazz, Field field) {
        this.name = name;
        this.clazz = clazz;
        this.isStatic = Modifier.isStatic(field.getModifiers());
        this.field = field;
    }

    public void setResource(DefResource resource) {
        this.resource = resource;
    }

    public boolean hasResource() {
        return (resource != null);
    }

    public boolean enable() {
        return resource != null && resource.enable();
    }

    public void setValue(Object resource) {
        try {
            if (isStatic) resource = field.getDeclaringClass();
            field.set(resource, this.resource.getResource());
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
