/*
 * Callback interface invoked with a promise once that promise finishes.
 */
package v.common.unit.promise;

/**
 * Self-typed so each callback receives the concrete promise type.
 */
public interface PromiseCallback<T extends VPromise<?>> {
    void onResult(T p);
}
