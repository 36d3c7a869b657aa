/*
 * Contract for objects that build a T and report its class.
 */
package v;

public interface ObjBuilder<T> {
    T build();

    public Class<? extends T> getType();
}
