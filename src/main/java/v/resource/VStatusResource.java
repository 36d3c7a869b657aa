/*
 * Read-only view of a managed resource and its stage; the stage constants increase from embryo
 * through child, youth and adult to death.
 */
package v.resource;

public interface VStatusResource {
    public static final byte STATUS_EMBRYO = 0;
    public static final byte STATUS_CHILD = 1;
    public static final byte STATUS_YOUTH = 2;
    public static final byte STATUS_ADULT = 3;
    public static final byte STATUS_DEATH = 4;

    public String getName();

    public Class<?> getResourceType();

    public Object getResource();

    public byte getStatus();
}
