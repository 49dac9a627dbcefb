/*
 * A pool entry that can also be run with a LocationData value, which it passes to the wrapped
 * NetworkRunnable under the same run-once protocol as run.
 */
package app.location.runner;

import app.location.event.LocationData;
import app.location.common.Logger2;

public class NetworkPoolRunnable extends PoolRunnable implements NetworkRunnable {
    public NetworkPoolRunnable(final DurablePool pool) {
        super(pool);
    }

    @Override
    final public void runWith(final LocationData data) {
        final DurablePool p = pool;
        // The task must be a NetworkRunnable; this cast sits outside the try, so another task type
        // throws to the caller.
        final NetworkRunnable r = (NetworkRunnable) task;
        if(p != null && r != null ){
            try{
	            // Removal fails when the entry was drained or already ran, and then the task is
	            // skipped. The finally returns the entry to the idle queue even when the task
	            // throws.
	            if(p.remove(this)){
	                try{
	                    r.runWith(data);
	                }finally {
	                    p.release(this);
	                }
	            }
            }
            catch(Exception e1){
                e1.printStackTrace();
                Logger2.logError("NetworkLocationDurableThreadPoolRunnable", e1);
            }
        } else {
            // pool or task already released: nothing to run
            if(p != null){
                hashCode();
                String poolName = p.name;
            } else {
                hashCode();
            }
            if(r == null){
                hashCode();
            }
        }
    }

}
