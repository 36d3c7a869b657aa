/*
 * Creates, wires and tears down resources. Objects are added either as ready-made adults or as
 * cells whose non-final fields annotated VResource or VBuilderResource become dependencies; a
 * VBuilderResource field also registers its builder as a cell. recordStage files each cell in a
 * stage list: embryos still wait on dependencies, childs are resolved builders, youths are
 * resolved plain objects and adults are ready. init(), called once registration is done, resolves
 * embryos and then injects and initializes childs before youths, so builder products exist when
 * plain objects receive them. Public lookups return only adult resources.
 */
package v.resource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import v.Destoryable;
import v.ObjBuilder;
import v.common.annotation.VIgnore;
import v.common.helper.NumberHelper;
import v.common.helper.ReflectUtil;
import v.common.helper.StrUtil;
import v.common.property.PropertyMapper;
import v.common.property.PropertyObjParserHandler;
import v.common.unit.DefEnumeration;
import v.resource.annotation.VBuilderResource;
import v.resource.annotation.VResource;

import static v.resource.VStatusResource.*;

public final class HatchFactoryResourceMgr implements Destoryable, VResourceMgr {

    private final PropertyMapper propertyMapper;
    private final Map<String, String> properties;
    private final VResourceHandler resourceHandler;

    private final List<DefResource> resources;
    private final Map<String, DefResource> resourceMap;
    private final List<DefResource> embryos;
    private final List<DefResource> childs;
    private final List<DefResource> youths;
    private final List<DefResource> adults;

    /**
     * Default mapping policy: properties may be applied through any method lacking VIgnore, and
     * never directly to fields.
     */
    private static final PropertyObjParserHandler HANDLER = new PropertyObjParserHandler() {
        public boolean allowMethod(Method method) {
            return method.getAnnotation(VIgnore.class) == null;
        }

        public boolean allowField(Field field) {
            return false;
        }
    };

    public HatchFactoryResourceMgr() {
        this(null, null, null);
    }

    public HatchFactoryResourceMgr(Map<String, String> properties) {
        this(null, null, properties);
    }

    public HatchFactoryResourceMgr(VResourceHandler resourceHandler, PropertyMapper propertyMapper, Map<String, String> properties) {
        // A supplied properties map is kept by reference, so later setProperty calls write into
        // the caller's map.
        this.properties = (properties == null) ? new LinkedHashMap() : properties;
        this.propertyMapper = (propertyMapper == null) ? new PropertyMapper(HANDLER) : propertyMapper;

        this.resourceHandler = resourceHandler;

        this.resources = new LinkedList();
        this.resourceMap = new HashMap();
        this.embryos = new LinkedList();
        this.childs = new LinkedList();
        this.youths = new LinkedList();
        this.adults = new LinkedList();
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public void setProperty(Map<String, String> map) {
        properties.putAll(map);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public String getProperty(String name, String defaultValue) {
        String value = properties.get(name);
        return (value == null) ? defaultValue : value;
    }

    public void addResource(Object resource) {
        addResource(null, resource);
    }

    /**
     * Registers an already built object as adult. If the name is already taken, the first
     * registration stays and this object is dropped.
     */
    public void addResource(String name, Object resource) {
        name = getName(name, resource.getClass(), null);
        if (resourceMap.containsKey(name)) return;
        addResource0(new DefResource(name, resource));
    }

    /**
     * Name and properties package come from the class's VResource annotation when present;
     * otherwise both are null and getName generates the name.
     */
    public void addCellClass(Class<?> clazz) {
        VResource annoVResource = clazz.getAnnotation(VResource.class);
        addCellClass(
                (annoVResource == null) ? null : annoVResource.value(),
                (annoVResource == null) ? null : annoVResource.propertiesPackage(),
                clazz
        );
    }

    public void addCellClass(String propertiesPackage, Class<?> clazz) {
        addCellClass(null, propertiesPackage, clazz);
    }

    public void addCellClass(String name, String propertiesPackage, Class<?> clazz) {
        name = getName(name, clazz, propertiesPackage);
        if (resourceMap.containsKey(name)) return;
        // The instance is created only when the name is new, so a duplicate registration creates
        // no object.
        addCell0(name, propertiesPackage, clazz, ReflectUtil.newObj(clazz));
    }

    public void addCellObj(Object resource) {
        VResource annoVResource = resource.getClass().getAnnotation(VResource.class);
        addCellObj(
                (annoVResource == null) ? null : annoVResource.value(),
                (annoVResource == null) ? null : annoVResource.propertiesPackage(),
                resource
        );
    }

    public void addCellObj(String propertiesPackage, Object resource) {
        addCellObj(null, propertiesPackage, resource);
    }

    public void addCellObj(String name, String propertiesPackage, Object resource) {
        Class<?> clazz = resource.getClass();
        name = getName(name, clazz, propertiesPackage);
        if (resourceMap.containsKey(name)) return;
        addCell0(name, propertiesPackage, clazz, resource);
    }

    /**
     * Registers the builder named by a field's VBuilderResource annotation, creating it unless its
     * name is already registered.
     */
    private void addCellBuilder(VBuilderResource resourceBuilder) {
        String name = resourceBuilder.name();
        String propertiesPackage = resourceBuilder.propertisPackage();
        Class<?> clazz = resourceBuilder.value();
        name = getName(name, clazz, propertiesPackage);
        if (resourceMap.containsKey(name)) return;
        addCell0(name, propertiesPackage, clazz, ReflectUtil.newObj(clazz));
    }

    /**
     * Dependencies are collected from the fields before setProperties. That order is needed
     * because setProperties promotes only a cell with zero dependencies, and it builds a builder
     * without dependencies right there.
     */
    private void addCell0(String name, String propertiesPackage, Class<?> clazz, Object resource) {
        DefResource cell;
        if (ObjBuilder.class.isAssignableFrom(clazz)) {
            cell = new BuilderResource(name, propertiesPackage, resource);
        } else {
            cell = new DefResource(name, propertiesPackage, resource, clazz);
        }
        for (Field field : ReflectUtil.getAllFields(clazz)) {
            if (Modifier.isFinal(field.getModifiers())) continue;
            handleField(field, cell);
        }
        cell.setProperties(properties, propertyMapper);
        addResource0(cell);
    }

    /**
     * A field carrying both annotations is handled as a builder dependency only. The dependency is
     * keyed by the annotation's name and the field's declared type, and the type drives lookup
     * when the name is empty.
     */
    private void handleField(Field field, DefResource cell) {
        VBuilderResource resourceBuilder;
        if ((resourceBuilder = field.getAnnotation(VBuilderResource.class)) != null) {
            field.setAccessible(true);
            cell.addDepend(new ResourceDepend(resourceBuilder.name(), field.getType(), field));
            addCellBuilder(resourceBuilder);
            return;
        }
        VResource resource;
        if ((resource = field.getAnnotation(VResource.class)) != null) {
            field.setAccessible(true);
            cell.addDepend(new ResourceDepend(resource.value(), field.getType(), field));
        }
    }

    public <T> T getResource(String name) {
        DefResource cell = resourceMap.get(name);
        // Resources not yet adult are hidden, so before init only prebuilt objects and
        // dependency-free builders are visible.
        return (cell == null || cell.getStatus() != STATUS_ADULT) ? null : (T) cell.getResource();
    }

    /**
     * Tries first the name generated from the class alone. Cells registered with a properties
     * package carry a suffix, so they are found only by the scan, which returns the first adult of
     * an assignable type in the order resources became adult.
     */
    public <T> T getResource(Class<T> clazz) {
        Object obj = getResource(getName(null, clazz, null));
        if (obj != null) return (T) obj;
        for (DefResource resource : adults) {
            if (clazz.isAssignableFrom(resource.getResourceType())) {
                return (T) resource.getResource();
            }
        }
        return null;
    }

    public <T> List<T> getResources(Class<T> clazz) {
        List<T> list = new LinkedList();
        for (DefResource resource : adults) {
            if (clazz.isAssignableFrom(resource.getResourceType())) {
                list.add((T) resource.getResource());
            }
        }
        return list;
    }

    /**
     * Repeats passes over embryos until a pass resolves none; each resolved cell leaves embryos
     * and is filed under childs or youths according to the status depends() set.
     */
    private void setDepends() {
        int dependSuccessCount;
        do {
            dependSuccessCount = 0;
            DefResource resource;
            for (Iterator<DefResource> iterator = embryos.iterator(); iterator.hasNext(); ) {
                resource = iterator.next();
                if (resource.depends(this)) {
                    iterator.remove();
                    recordStage(resource);
                    dependSuccessCount++;
                }
            }
        } while (dependSuccessCount > 0);
    }

    public void init() {
        setDepends();

        // Any cell with an unresolvable dependency aborts init, and the message lists the names of
        // all such cells.
        if (embryos.size() > 0) {
            throw new RuntimeException(embryos.toString());
        }

        // The handler sees plain resources before injection and init, while builders are reported
        // below only after being built.
        if (resourceHandler != null) for (DefResource resource : youths) {
            resourceHandler.onResource(this, resource);
        }

        // All child injections run before any child init, so a builder whose dependency is another
        // builder still in the child stage fails the enable check and throws.
        for (DefResource resource : childs) {
            resource.injectField();
        }

        // recordStage appends to adults here, not to childs, so recording does not disturb the
        // iteration over childs.
        for (DefResource resource : childs) {
            resource.init();
            recordStage(resource);
            if (resourceHandler != null) resourceHandler.onResource(this, resource);
        }

        // Youths are injected after every builder is built, so a field that depends on a builder
        // receives the built product.
        for (DefResource resource : youths) {
            resource.injectField();
        }

        for (DefResource resource : youths) {
            resource.init();
            recordStage(resource);
        }

        // Every child and youth is now also in adults, so these stage lists are emptied.
        childs.clear();
        youths.clear();
    }

    /**
     * The handler is notified before any resource is destroyed; adults are destroyed in the order
     * they became adult.
     */
    public void destory() {
        if (resourceHandler != null) resourceHandler.onDestory(this);

        for (DefResource resource : adults) {
            resource.destory();
        }
        adults.clear();
        resources.clear();
        resourceMap.clear();
    }

    private void addResource0(DefResource cell) {
        resources.add(cell);
        resourceMap.put(cell.name, cell);
        recordStage(cell);
    }

    /**
     * Adds the cell to the list for its current stage without removing it from any other list;
     * death and unknown stages are not recorded.
     */
    private void recordStage(DefResource cell) {
        switch (cell.getStatus()) {
            case STATUS_EMBRYO:
                embryos.add(cell);
                break;
            case STATUS_CHILD:
                childs.add(cell);
                break;
            case STATUS_YOUTH:
                youths.add(cell);
                break;
            case STATUS_ADULT:
                adults.add(cell);
                break;
            case STATUS_DEATH:
                break;
            default:
                break;
        }
    }

    /**
     * Used by DefResource.depends and returns a resource in any stage. With an empty name it tries
     * the generated class name, then the first registered resource of an assignable type;
     * otherwise it does an exact name lookup only.
     */
    final DefResource getResource(String name, Class<?> clazz) {
        if (StrUtil.isEmpty(name)) {
            DefResource r = resourceMap.get(getName(null, clazz, null));
            if (r != null) return r;
            for (DefResource resource : resources) {
                if (clazz.isAssignableFrom(resource.getResourceType())) {
                    return resource;
                }
            }
            return null;
        }
        return resourceMap.get(name);
    }

    public Enumeration<VStatusResource> enumeration() {
        return new DefEnumeration(resources.iterator());
    }

    public PropertyMapper getPropertyMapper() {
        return propertyMapper;
    }

    /**
     * An explicit non-empty name wins. Otherwise the name is the class name, then the class hash
     * code after "(0x", a closing parenthesis and, if given, "-" plus the properties package; for
     * class a.B with package db that gives a.B(0x<hash>)-db.
     */
    private static final String getName(String name, Class<?> clazz, String propertiesPackage) {
        if (!StrUtil.isEmpty(name)) {
            return name;
        }
        StringBuilder builder = new StringBuilder(64);
        builder.append(clazz.getName()).append("(0x");
        NumberHelper.to32Str(builder, clazz.hashCode());
        builder.append(')');
        if (!StrUtil.isEmpty(propertiesPackage)) {
            builder.append('-').append(propertiesPackage);
        }
        return builder.toString();
    }
}
