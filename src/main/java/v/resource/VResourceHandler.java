/*
 * Callbacks the manager invokes during init and before teardown.
 */
package v.resource;

public interface VResourceHandler {

    public Object onResource(VResourceMgr resourceMgr, VStatusResource0 resource);

    public void onDestory(VResourceMgr resourceMgr);
}
