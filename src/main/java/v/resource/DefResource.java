/*
 * Tracks one managed object through its lifecycle: the manager adds dependencies, applies
 * properties, resolves the dependencies, injects them into fields, then calls init and finally
 * destory. The status byte moves from embryo to youth once no dependency is left unresolved, to
 * adult after init and to death after destory. Objects registered already built start as adult and
 * skip these steps.
 */
package v.resource;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import v.Destoryable;
import v.Initializable;
import v.common.helper.ReflectUtil;
import v.common.helper.StrUtil;
import v.common.property.PropertyMapper;

class DefResource implements VStatusResource0, Initializable, Destoryable {

    final String name;
    final String propertiesPackage;
    final Object rawResource;
    final Class<?> resourceClazz;
    List<ResourceDepend> depends;
    /**
     * Number of entries in depends not yet bound to a resource; addDepend raises it and depends()
     * lowers it.
     */
    int dependCount;
    /**
     * Object handed out to callers; it starts as rawResource and may be replaced through
     * setResource.
     */
    Object resource;
    byte status;

    public DefResource(String name, String propertiesPackage, Object rawResource, Class<?> resourceClazz) {
        this.name = name;
        this.propertiesPackage = propertiesPackage;
        this.rawResource = rawResource;
        this.resourceClazz = resourceClazz;

        this.depends = null;
        this.dependCount = 0;
        this.resource = rawResource;
        this.status = STATUS_EMBRYO;
    }

    public DefResource(String name, Object resource) {
        this.name = name;
        this.propertiesPackage = null;
        this.rawResource = resource;
        this.resourceClazz = resource.getClass();

        this.depends = null;
        this.dependCount = 0;
        this.resource = resource;
        this.status = STATUS_ADULT;
    }

    final void addDepend(ResourceDepend resourceDepend) {
        if (depends == null) depends = new LinkedList();
        depends.add(resourceDepend);
        dependCount++;
    }

    void setProperties(Map<String, String> properties, PropertyMapper propertyMapper) {
        if (!StrUtil.isEmpty(propertiesPackage)) {
            propertyMapper.setProperties(rawResource, properties, propertiesPackage);
        }
        // With no dependencies there is nothing to resolve, so the resource goes straight to
        // youth; otherwise it stays embryo.
        if (dependCount == 0) status = STATUS_YOUTH;
    }

    /**
     * Looks up each unbound dependency through the manager, which may return a resource in any
     * stage, and binds the ones it finds. It returns true and moves to youth only when every
     * dependency is bound; two dependencies with one found leave dependCount at 1 and return
     * false.
     */
    boolean depends(HatchFactoryResourceMgr resourceMgr) {
        if (dependCount > 0) {
            for (ResourceDepend depend : depends) {
                if (depend.hasResource()) continue;
                DefResource otherResource = resourceMgr.getResource(depend.name, depend.clazz);
                if (otherResource != null) {
                    depend.setResource(otherResource);
                    dependCount--;
                }
            }
        }
        if (dependCount == 0) {
            status = STATUS_YOUTH;
            return true;
        }
        return false;
    }

    /**
     * Every dependency must be bound and its target past the child stage before any field is
     * written; values go into rawResource.
     */
    final void injectField() {
        if (depends == null) return;
        if (dependCount > 0) throw new RuntimeException("depend error");
        for (ResourceDepend depend : depends) {
            if (depend.enable() == false) {
                throw new RuntimeException("depend resource disable:" + depend.name);
            }
        }
        if (depends != null) {
            for (ResourceDepend depend : depends) {
                depend.setValue(rawResource);
            }
        }
    }

    @Override
    public void init() {
        if (resource instanceof Initializable) {
            ((Initializable) resource).init();
        } else {
            Method initMethod = ReflectUtil.getInitMethod(resource.getClass());
            if (initMethod != null) {
                try {
                    initMethod.invoke(resource);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        }

        status = STATUS_ADULT;
    }

    @Override
    public void destory() {
        if (status != STATUS_ADULT) return;
        if (resource instanceof Destoryable) {
            ((Destoryable) resource).destory();
        } else {
            Method method = ReflectUtil.getDestoryMethod(resource.getClass());
            if (method != null) {
                try {
                    method.invoke(resource);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        if (depends != null) depends.clear();
        status = STATUS_DEATH;
    }

    public final String toString() {
        return name;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Class<?> getResourceType() {
        return resourceClazz;
    }

    @Override
    public final Object getResource() {
        return resource;
    }

    @Override
    public final byte getStatus() {
        return status;
    }

    @Override
    public final Object setResource(Object resource) {
        // Rejects objects that are not instances of resourceClazz, keeping getResourceType
        // consistent with the held object.
        if (!resourceClazz.isInstance(resource)) {
            throw new RuntimeException("class of resource is not right.");
        }
        Object oldResource = this.resource;
        this.resource = resource;
        return oldResource;
    }

    /**
     * True for the youth, adult and death stages, since the constants increase in that order.
     */
    public final boolean enable() {
        return status > STATUS_CHILD;
    }
}
