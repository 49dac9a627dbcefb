/*
 * An executor whose submit returns a handle that release later takes back.
 */
package app.location.runner;

import app.location.engine.Disposable;

public interface Pool extends Disposable {

	Object submit(Runnable r);

	void release(Object argument);


}
