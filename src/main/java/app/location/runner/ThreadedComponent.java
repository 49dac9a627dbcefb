/*
 * Base for components whose lifecycle work runs as messages on their own DurablePool.
 * start(provider) creates the handler, and through it the pool, then calls initialize; the other
 * lifecycle calls and dispatch do nothing before that. start and stop post reserved codes that run
 * doStart or doStop inside a pool task and then tell the state listeners. A component that is not
 * detached also locks its pool after stopping and unlocks it before starting or disposing. Any
 * other code goes to handleMessage.
 */
package app.location.runner;

import app.location.engine.Lifecycle;
import app.location.engine.ServiceProvider;
import app.location.common.Logger2;
import com.draradex.locationengine.apklib.util.EngineUtils;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ThreadedComponent<T extends ServiceProvider> extends
		Lifecycle {
	public interface StateListener {
		public void onStateChanged(boolean running);

	}

	MessageHandler handler;
	Queue<StateListener> listeners;
	String name;
	/**
	 * When true, start, stop and dispose never lock or unlock the pool, so messages keep running
	 * while the component is stopped.
	 */
	boolean detached;

	public ThreadedComponent(String name) {
		this(name, false);
	}

	@SuppressWarnings("rawtypes")
	static class HandlerImpl extends MessageHandler {
		ThreadedComponent<?> owner;

		@SuppressWarnings("unchecked")
		HandlerImpl(ThreadedComponent<?> owner, ServiceProvider provider) {
			// The pool is named per instance, so two components of one class never share a pool.
			super(provider, owner.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(owner)) + ":handler");
			this.owner = owner;

		}

		@Override
		protected void handle(int id, Object bundle) {
			ThreadedComponent<?> rootRef = owner;
			DurablePool pool;
			if (rootRef != null) {
				// reserved message codes: start, stop and dispose
				switch (id) {
				case Integer.MAX_VALUE - 1:
					rootRef.doStart((Map) bundle);
					rootRef.notifyListeners(true);
					break;
				case Integer.MAX_VALUE - 2:
					MessageHandler rh = rootRef.handler;
					if (rh != null) {
						rootRef.doStop((Map) bundle);
						rootRef.notifyListeners(false);
						// Locking drains every message still queued behind this one and drops
						// later posts until start unlocks. This message already left the active
						// set before running, so it is not drained.
						pool = rootRef.detached ? null : rh.pool;
						if (pool != null) {
							pool.lock();
						}
					}
					break;
				case Integer.MAX_VALUE - 3:
					// Teardown runs inside one of the pool's own tasks. After the handler and pool
					// are disposed, the running message and entry find null queues and are simply
					// dropped.
					rootRef.doStop(null);
					rootRef.notifyListeners(false);
					rootRef.name = null;
					rh = rootRef.handler;
					if(rh != null){
						rh.dispose();
						rootRef.handler = null;
					}
					final Queue<StateListener> lr = rootRef.listeners;
					if(lr != null){
						lr.clear();
						rootRef.listeners = null;
					}
					rootRef.release();
					break;
				// Every code other than the three reserved ones reaches handleMessage, so subclass
				// codes must avoid them.
				default:
					rootRef.handleMessage(id, bundle);
					break;
				}
			}
		}
	};

	public ThreadedComponent(String name, boolean detached) {
		this.listeners = new ConcurrentLinkedQueue<StateListener>();
		this.name = name;
		this.detached = detached;
	}

	/**
	 * Holding the queue's lock keeps this change from interleaving with notifyListeners, which
	 * iterates under the same lock.
	 */
	public void addListener(StateListener listener) {
		Queue<StateListener> lr = listeners;
		if (lr != null) {
			synchronized (lr) {
				EngineUtils.addIfAbsent(lr, listener);
			}
		}
	}

	public void removeListener(StateListener listener) {
		Queue<StateListener> lr = listeners;
		if (lr != null) {
			synchronized (lr) {
				EngineUtils.removeByIdentity(lr, listener);
			}
		}
	}

	/**
	 * A hook for non-lifecycle codes that runs inside a pool task; by default it ignores them.
	 */
	protected void handleMessage(int id, Object bundle) {
	}

	public final void sendMessage(int id) {
		dispatch(id, null);
	}

	/**
	 * Posting is asynchronous. The message is dropped if there is no handler or if its pool is
	 * locked or disposed.
	 */
	final protected void dispatch(int id, Object bundle) {
		MessageHandler handlerRef = handler;
		if (handlerRef != null) {
			handlerRef.post(id, bundle);
		}
	}

	/**
	 * Must precede start, stop, dispose and dispatch, which otherwise do nothing. initialize runs
	 * after the handler exists, so it can already dispatch.
	 */
	public final void start(T provider) {
		handler = new HandlerImpl(this, provider);
		initialize(provider);
	}

	@Override
	final public void stop() {
		stop(null);
	}

	@Override
	final public void start() {
		start((Map<String, Object>) null);
	}

	@Override
	final public void start(Map<String, Object> bundle) {
		MessageHandler handlerRef = handler;
		if (handlerRef != null) {
			// Unlocking before posting lets the start message through after a stop locked the
			// pool.
			if (!detached) {
				DurablePool pool = handlerRef.pool;
				if (pool != null) {
					pool.unlock();
				}
			}
			handlerRef.post(Integer.MAX_VALUE - 1, bundle);
		}
	}

	@Override
	final public void stop(Map<String, Object> bundle) {
		MessageHandler handlerRef = handler;
		if (handlerRef != null) {
			handlerRef.post(Integer.MAX_VALUE - 2, bundle);
		}
	}

	@Override
	public final void dispose() {
		MessageHandler handlerRef = handler;
		if (handlerRef != null) {
			// A stopped pool is locked and would reject the teardown message.
			if (!detached) {
				DurablePool pool = handlerRef.pool;
				if (pool != null) {
					pool.unlock();
				}
			}
			handlerRef
					.post(Integer.MAX_VALUE - 3, null);
		}
	}

	abstract protected void initialize(T provider);

    /**
     * Runs inside a pool task for start, stop and teardown. An exception from one listener is
     * logged, and the remaining listeners are still notified.
     */
    void notifyListeners(boolean running){
    	Queue<StateListener> lref = listeners;
    	if(lref != null){
    		synchronized(lref){
    			Iterator<StateListener> it = lref.iterator();
    			
    			while(it.hasNext()){
	    			try{
	    				it.next().onStateChanged(running);
	    			}catch(Exception xc){
	    				xc.printStackTrace();
	    				Logger2.logError(name, xc);
	    			}
    			}
    		}
    	}
    }
}
