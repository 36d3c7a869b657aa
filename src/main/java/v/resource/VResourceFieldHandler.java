/*
 * Decides, one Field at a time, whether that field is accepted.
 */
package v.resource;

import java.lang.reflect.Field;

public interface VResourceFieldHandler {
    public boolean allowField(Field field);
}
