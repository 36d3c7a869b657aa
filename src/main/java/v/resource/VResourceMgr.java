/*
 * Public view of a resource registry: lookup of ready resources by name or type, registration of
 * prebuilt objects, enumeration, and the property mapper.
 */
package v.resource;

import java.util.Enumeration;
import java.util.List;

import v.common.property.PropertyMapper;

public interface VResourceMgr {

    public <T> T getResource(Class<T> clazz);

    public <T> List<T> getResources(Class<T> clazz);

    public <T> T getResource(String name);

    public void addResource(Object resource);

    public void addResource(String name, Object resource);

    public Enumeration<VStatusResource> enumeration();

    public PropertyMapper getPropertyMapper();
}
