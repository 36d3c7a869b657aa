/*
 * Submission contract: execute queues a job at the back, and executeFirst queues it at the front.
 */
package v.common.unit.worker;

import v.Shutdownable;
import v.VObject;
import v.WaitStandard;

public interface VWorker<T> extends VObject,Shutdownable,WaitStandard{

	void execute(T job);

	void executeFirst(T job);

	
}
