/*
 * Runs handle calls for posted messages as tasks on a named DurablePool obtained from the engine's
 * registry. Each post fills a PooledMessage, reusing an idle one from the queue when there is one,
 * and executes it on the pool. After handle returns or throws, the message resets itself and goes
 * back into that queue. dispose tears down the pool first, then the idle messages, then unlinks
 * the owning component.
 */
package app.location.runner;

import app.location.engine.Disposable;
import app.location.engine.ServiceProvider;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class MessageHandler implements Disposable {
	/**
	 * Holds idle messages ready for reuse, not messages waiting to run.
	 */
	Queue<PooledMessage> pendingMessages;
	DurablePool pool;
	
	public MessageHandler(ServiceProvider engine, String name){
		pendingMessages = new ConcurrentLinkedQueue<PooledMessage>();
		pool = engine.getRunnerServiceRegistry().getOrCreatePool(name);
	}
	
	protected abstract void handle(int what, Object payload) ;

	synchronized public void post(int what, Object payload) {
		Queue<PooledMessage> mq = pendingMessages;
		DurablePool dp = pool;
		if(mq != null && dp != null){
			PooledMessage pa = null;
			// Calling peek then remove is consistent because only this synchronized method
			// removes; recycle only adds.
			pa = (mq.peek() == null) ? new PooledMessage(this) : mq.remove();
			pa.what = what;
			pa.payload = payload;
			// If the pool is locked or disposed, execute does nothing, and this message is neither
			// run nor recycled.
			dp.execute(pa);
		}
	}

	@Override
	final public void dispose() {
		DurablePool dp = pool;
		if(dp != null){
			dp.dispose();
			pool = null;
		}
		Queue<PooledMessage> mq = pendingMessages;
		if(mq != null){
			synchronized(mq){
				Iterator<PooledMessage> it = mq.iterator();
				while(it.hasNext()){
					it.next().dispose();
					it.remove();
				}
			}
			pendingMessages = null;
		}
		// detach the handler from its owning component
		((ThreadedComponent.HandlerImpl) this).owner = null;
	}
	
	static class PooledMessage implements Disposable, Runnable {
		MessageHandler owner;
		Object payload;
		int what;
		
		PooledMessage(MessageHandler owner){
			// -1 marks an unfilled message; recycle resets the code to it.
			this.what = -1;
			this.owner = owner;
		}

		@Override
		public void dispose(){
			owner = null;
			payload = null;
		}

		void recycle(){
			MessageHandler handlerRef = owner;
			Queue<PooledMessage> mq = null;
			if(handlerRef != null){
				mq = handlerRef.pendingMessages;
			}
			// A disposed handler has a null queue, so the message is simply dropped.
			if(mq != null){
				what = -1;
				payload = null;
				mq.add(this);
			}
		}

		@Override
		public void run() {
			MessageHandler handlerRef = owner;
			// A disposed message has a null owner and does nothing.
			if(handlerRef != null){
				try{
					handlerRef.handle(what, payload);
				}finally{
					recycle();
				}
			}
		}
	}
}
