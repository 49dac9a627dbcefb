/*
 * Base for nodes that exchange tagged messages asynchronously. postMessage fills a reusable
 * Message2 and hands it to the node's pool to run. The message calls dispatchMessage, which goes
 * to onMessage while the node has no parent and to onForwardedMessage once attach has set one,
 * then returns itself to the node's queue for reuse. Subclasses use the first kind of call to
 * attach to the requester and the second to detach. notifyParent and notifyParentEmpty report back
 * under the node's own tag, and dispose tears the node down and ends with onDispose.
 */
package app.location.base;

import app.location.engine.Disposable;
import app.location.engine.ServiceAccessor;
import app.location.runner.DurablePool;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class MessageNode<T extends ServiceAccessor> implements
		Disposable 
{

	/**
	 * Reusable message: target is fixed at creation, and sender, tag and payload are refilled on
	 * each post.
	 */
	static class Message2 implements Disposable, Runnable 
	{

		@Override
		public void dispose() {
			target = null;
			payload = null;
			sender = null;
			tag = null;
		}

		Message2(MessageNode target) {
			this.target = target;
		}

		@Override
		public void run() {
			MessageNode target = this.target;
			MessageNode sender = this.sender;
			String tag = this.tag;
			// A message whose fields were cleared by dispose does nothing; only payload may be
			// null.
			if (target != null && sender != null && tag != null) {
				target.dispatchMessage(sender, tag, payload);
				target = this.target;
				// If the target was disposed in the meantime, its queue is null and the message is
				// dropped instead of pooled.
				Queue<Message2> queue = (target != null ? target.queue : null);
				// return this message to the pool for reuse
				if (queue != null) {
					this.sender = null;
					this.tag = null;
					this.payload = null;
					queue.add(this);
				}
			}
		}

		MessageNode target;
		MessageNode sender;
		String tag;
		Object payload;
	}

	public MessageNode(T context) {
		this.queue = new ConcurrentLinkedQueue<Message2>();
		this.context = context;
		// The pool key is built from the runtime subclass name, so the registry decides whether
		// instances of one subclass share a pool.
		this.threadPool = context.getRunnerServiceRegistry().getOrCreatePool(getClass().getName() + ":messageQueueThreadPool");
	}

	MessageNode parent;
	String tag;
	Queue<Message2> queue;
	T context;
	DurablePool threadPool;

	protected abstract void onForwardedMessage(MessageNode sender, MessageNode receiver, String tag, Object payload);

	protected abstract void onMessage(MessageNode sender, String tag, Object payload);

	protected void attach(MessageNode parent, String tag)
	{
		this.parent = parent;
		this.tag = tag;
	}

	/**
	 * Does nothing after dispose, since queue and threadPool are then null; the message runs later
	 * on a pool thread, not in the caller's thread.
	 */
	public synchronized void postMessage(MessageNode sender, String tag, Object payload) 
	{
		Queue<Message2> queue = this.queue;
		DurablePool threadPool = this.threadPool;
		if (queue != null && threadPool != null) {
			// reuse a pooled message when one is available
			Message2 message = (queue.peek() != null ? queue.remove() : new Message2(this));
			message.sender = sender;
			message.tag = tag;
			message.payload = payload;
			threadPool.execute(message);
		}
	}

	protected void dispatchMessage(MessageNode sender, String tag, Object payload) 
	{
		MessageNode parent = this.parent;
		if (parent != null) {
			// The parent goes in the first argument and the original sender in the second, so in
			// overrides the parameter named sender is the attached parent.
			onForwardedMessage(parent, sender, tag, payload);
		} else {
			onMessage(sender, tag, payload);
		}
	}

	protected abstract void onDispose();

	@Override
	public final void dispose() 
	{
		this.context = null;

		DurablePool threadPool = this.threadPool;
		if (threadPool != null) {
			threadPool.dispose();
			this.threadPool = null;
		}

		Queue<Message2> queue = this.queue;
		if (queue != null) {
			// Only idle pooled messages are in the queue here; messages still in flight later find
			// a null queue and are not returned.
			synchronized (queue) {
				Iterator<Message2> iterator = queue.iterator();
				while (iterator.hasNext()) {
					iterator.next().dispose();
					iterator.remove();
				}
			}
			this.queue = null;
		}

		this.parent = null;
		this.tag = null;

		onDispose();
	}

	public String getTag() {
		return tag;
	}

	public MessageNode getParent() {
		return parent;
	}

	protected void notifyParentEmpty() 
	{
		MessageNode parent = this.parent;
		String tag = this.tag;
		if (parent != null) {
			parent.postMessage(this, tag, null);
		}
	}

	protected void notifyParent(Object payload) 
	{
		MessageNode parent = this.parent;
		String tag = this.tag;
		if (parent != null) {
			parent.postMessage(this, tag, payload);
		}
	}
}
