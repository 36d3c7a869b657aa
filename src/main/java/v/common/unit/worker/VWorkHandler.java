/*
 * Callback pair: executeWork runs one job, and cause receives that job with whatever it threw.
 */
package v.common.unit.worker;

public interface VWorkHandler<T> {

	void executeWork(T work);
	
	void cause(T work, Throwable e);
	
}
