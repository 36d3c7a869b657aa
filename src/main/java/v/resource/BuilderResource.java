/*
 * Wraps a resource produced by an ObjBuilder. The builder is the raw object that receives
 * properties and injected dependencies, while the declared type is the builder's product type.
 * build() replaces the held resource with that product. A builder without dependencies is built as
 * soon as its properties are set.
 */
package v.resource;

import java.lang.reflect.Method;
import java.util.Map;

import v.Destoryable;
import v.ObjBuilder;
import v.common.helper.ReflectUtil;
import v.common.property.PropertyMapper;

class BuilderResource extends DefResource {

    public BuilderResource(String name, String propertiesPackage, Object rawResource) {
        // Type matching uses the product type from getType, not the builder class.
        super(name, propertiesPackage, rawResource, ((ObjBuilder) rawResource).getType());
    }

    @Override
    public void setProperties(Map<String, String> properties, PropertyMapper propertyMapper) {
        super.setProperties(properties, propertyMapper);
        if (dependCount == 0) init();
    }

    @Override
    public boolean depends(HatchFactoryResourceMgr resourceMgr) {
        if (super.depends(resourceMgr)) {
            // A resolved builder enters the child stage, so the manager builds it before plain
            // youth resources that may need its product.
            status = STATUS_CHILD;
            return true;
        }
        return false;
    }

    @Override
    public void init() {
        resource = ((ObjBuilder) rawResource).build();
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
            } else {
                if (rawResource instanceof Destoryable) {
                    ((Destoryable) rawResource).destory();
                }
            }
        }
        if (depends != null) depends.clear();
        status = STATUS_DEATH;
    }
}
