/*
 * Keeps a set of arbitrary registered objects, compared by identity, whose count drives the
 * lifecycle: the first successful addSample calls start(null) and the removal that empties the
 * queue calls stop(null). start() and stop() are final and simply defer to Lifecycle.
 */
package app.location.data;

import app.location.engine.Lifecycle;
import app.location.engine.ServiceProvider;
import com.draradex.locationengine.apklib.util.EngineUtils;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SampleSource <T extends ServiceProvider> extends Lifecycle{
	Queue<Object> samples;

	public SampleSource() {
		this.samples = new ConcurrentLinkedQueue();
	}

	public void removeSample(Object sample){
		// sample.getClass() throws NullPointerException for a null sample, before the queue is
		// touched.
		String className = sample.getClass().getSimpleName();
		Queue samples = this.samples;
		
		if (samples != null) {
			synchronized (samples) {
				// removing the last sample stops the service
				if ((EngineUtils.removeByIdentity(samples, sample))
						&& (samples.peek() == null))
					stop(null);
			}
		}
	}

	public void addSample(Object sample){
		String className = sample.getClass().getSimpleName();
		Queue samples = this.samples;
		if (samples != null) {
			// The sample is at the head only when the queue was empty before this add.
			synchronized (samples) {
				// adding the first sample starts the service
				if ((EngineUtils.addIfAbsent(samples, sample))
						&& (samples.peek() == sample))
					start(null);
			}
		}
	}

	@Override
	protected final void release(){
		// After release the queue is null, so addSample and removeSample skip their work.
		if (this.samples != null) {
			this.samples.clear();
			this.samples = null;
		}
	}

	@Override
	public final void start() {
		super.start();
	}

	@Override
	public final void stop() {
		super.stop();
	}
}
