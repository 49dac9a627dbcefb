package app.location.base;

import app.location.engine.LocationEngine;
import app.location.engine.ServiceAccessor;
import app.location.event.LocationData;

/**
 * Tagged node that can hand locations to the engine; its taskTag is separate from the routing tag set
 * by attach.
 */
public abstract class TaggedTask<T extends ServiceAccessor> extends MessageNode<T>
{
	protected void forwardLocation(LocationData location) 
	{
		T service = this.context;
		LocationEngine engine = (service != null ? service.getEngine() : null);
		// Skipped after dispose, when context is null.
		if (service != null && engine != null) {
			engine.dispatchLocation(location);
		}
	}

	public TaggedTask(T context, String tag) 
	{
		super(context);
		this.taskTag = tag;
	}

	@Override
	protected void onForwardedMessage(MessageNode sender, MessageNode receiver, String tag, Object payload) {
		return;
	}

	@Override
	protected void onMessage(MessageNode sender, String tag, Object payload) {
		return;
	}
	
	@Override
	protected final void onDispose() {
		this.taskTag = null;
		onReset();
	}

	/**
	 * Only replaces an existing tag; once taskTag is null it stays null.
	 */
	protected void setTag(String tag) 
	{
		String currentTag = this.taskTag;
		if (currentTag != null) {
			boolean eq = currentTag.equals(tag);
			if (!eq) {
				this.taskTag = tag;
			}
		}
	}

	public String getTaskTag() {
		return taskTag;
	}

	String taskTag;

	public abstract void start();
	protected abstract void onReset();
}
