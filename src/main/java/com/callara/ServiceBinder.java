/*
 * A Binder that gives bound clients its service through a weak reference, which clears once the
 * service is collected.
 */
package com.callara;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) { serviceReference = new WeakReference<>(service); }
}
