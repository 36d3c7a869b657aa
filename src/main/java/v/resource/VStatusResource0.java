/*
 * Adds replacement of the held object, returning the previous one.
 */
package v.resource;

public interface VStatusResource0 extends VStatusResource {
    public Object setResource(Object obj);
}
