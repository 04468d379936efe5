/*
 * Binder that carries one object reference, returned as-is by getValue.
 */
package app.session;

import android.os.Binder;

public class ObjectBinder extends Binder
{
	public final Object object_;

	public ObjectBinder(Object object)
	{
		super();
		object_=object;
	}

	public Object getValue()
	{
		return object_;
	}
}
