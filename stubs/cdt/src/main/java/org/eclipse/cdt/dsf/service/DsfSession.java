/*
 * Stand-in for CDT's DsfSession: one debug session with its executor, its registry of services
 * (kept here by class name, shared by every bundle, in place of the OSGi registry), its model
 * adapters and its service event listeners. dispatchEvent() posts the event to the executor,
 * which calls every public @DsfServiceEventHandler method of every listener whose single
 * parameter type accepts the event (and whose filter accepts the service properties).
 */
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DsfLog;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Filter;

public class DsfSession {

	private static final Map<String, DsfSession> fgSessions = Collections.synchronizedMap(new LinkedHashMap<String, DsfSession>());
	private static final Map<Class<?>, Method[]> fgHandlerCache = new ConcurrentHashMap<Class<?>, Method[]>();
	private static int fgSessionIdCounter;

	/** A service registered in a session: its class names, properties and instance. */
	private static class ServiceEntry {
		final List<String> fClassNames = new ArrayList<String>();
		final Object fService;
		Dictionary<String, Object> fProperties;

		ServiceEntry(Object service) {
			fService = service;
		}
	}

	private final String fId;
	private final String fOwnerId;
	private final DsfExecutor fExecutor;
	private volatile boolean fActive = true;
	private final List<ServiceEntry> fServices = new ArrayList<ServiceEntry>();
	private final Map<Object, Filter> fListeners = Collections.synchronizedMap(new LinkedHashMap<Object, Filter>());
	private final Map<Class<?>, Object> fAdapters = new ConcurrentHashMap<Class<?>, Object>();

	private DsfSession(DsfExecutor executor, String ownerId, String id) {
		fExecutor = executor;
		fOwnerId = ownerId;
		fId = id;
	}

	public static DsfSession startSession(DsfExecutor executor, String ownerId) {
		DsfSession session;
		synchronized (fgSessions) {
			session = new DsfSession(executor, ownerId, Integer.toString(fgSessionIdCounter++));
			fgSessions.put(session.getId(), session);
		}
		return session;
	}

	public static void endSession(DsfSession session) {
		if (fgSessions.remove(session.getId()) == null) {
			return;
		}
		session.fActive = false;
		session.fListeners.clear();
		session.fAdapters.clear();
	}

	public static DsfSession getSession(String sessionId) {
		return sessionId == null ? null : fgSessions.get(sessionId);
	}

	public String getId() {
		return fId;
	}

	public DsfExecutor getExecutor() {
		return fExecutor;
	}

	public boolean isActive() {
		return fActive;
	}

	// ---- model adapters ----

	public void registerModelAdapter(Class<?> adapterType, Object adapter) {
		fAdapters.put(adapterType, adapter);
	}

	public void unregisterModelAdapter(Class<?> adapterType) {
		fAdapters.remove(adapterType);
	}

	public Object getModelAdapter(Class<?> adapterType) {
		return fAdapters.get(adapterType);
	}

	// ---- services ----

	/**
	 * Registers (or adds class names to) a service of this session; used by AbstractDsfService.
	 * Returns the properties the service is now registered with.
	 */
	public Dictionary<String, Object> registerService(String[] classNames, Object service, Dictionary<String, ?> properties) {
		synchronized (fServices) {
			ServiceEntry entry = findEntry(service);
			if (entry == null) {
				entry = new ServiceEntry(service);
				fServices.add(entry);
			}
			for (String name : classNames) {
				if (!entry.fClassNames.contains(name)) {
					entry.fClassNames.add(name);
				}
			}
			Hashtable<String, Object> props = new Hashtable<String, Object>();
			if (entry.fProperties != null) {
				copy(entry.fProperties, props);
			}
			if (properties != null) {
				copy(properties, props);
			}
			props.put(IDsfService.PROP_SESSION_ID, fId);
			props.put("objectClass", entry.fClassNames.toArray(new String[entry.fClassNames.size()]));
			entry.fProperties = props;
			return props;
		}
	}

	private static void copy(Dictionary<String, ?> from, Dictionary<String, Object> to) {
		for (String key : Collections.list(from.keys())) {
			to.put(key, from.get(key));
		}
	}

	public void unregisterService(Object service) {
		synchronized (fServices) {
			fServices.remove(findEntry(service));
		}
	}

	private ServiceEntry findEntry(Object service) {
		for (ServiceEntry entry : fServices) {
			if (entry.fService == service) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * The first service registered under the class name whose properties the filter (if any)
	 * accepts, or null.
	 */
	public Object getService(String className, Filter filter) {
		synchronized (fServices) {
			for (ServiceEntry entry : fServices) {
				if (entry.fClassNames.contains(className) && (filter == null || filter.match(entry.fProperties))) {
					return entry.fService;
				}
			}
		}
		return null;
	}

	// ---- events ----

	public void addServiceEventListener(Object listener, Filter filter) {
		fListeners.put(listener, filter);
	}

	public void removeServiceEventListener(Object listener) {
		fListeners.remove(listener);
	}

	/** Delivers the event on the executor to the matching handlers of every listener. */
	public void dispatchEvent(final Object event, final Dictionary<?, ?> serviceProperties) {
		try {
			fExecutor.execute(new DsfRunnable() {
				@Override
				public void run() {
					doDispatchEvent(event, serviceProperties);
				}

				@Override
				public String toString() {
					return "Event: " + event;
				}
			});
		} catch (RejectedExecutionException e) {
			// The session's executor is shut down: there is nobody left to deliver to.
		}
	}

	private void doDispatchEvent(Object event, Dictionary<?, ?> serviceProperties) {
		Map<Object, Filter> listeners;
		synchronized (fListeners) {
			listeners = new LinkedHashMap<Object, Filter>(fListeners);
		}
		@SuppressWarnings("unchecked")
		Dictionary<String, ?> props = serviceProperties != null ? (Dictionary<String, ?>) serviceProperties : new Hashtable<String, Object>();
		for (Map.Entry<Object, Filter> entry : listeners.entrySet()) {
			Object listener = entry.getKey();
			if (entry.getValue() != null && !entry.getValue().match(props)) {
				continue;
			}
			for (Method method : getHandlers(listener.getClass())) {
				if (!method.getParameterTypes()[0].isInstance(event) || !fListeners.containsKey(listener)) {
					continue;
				}
				try {
					method.invoke(listener, event);
				} catch (InvocationTargetException e) {
					DsfLog.log(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, "Event handler " + method + " failed on " + event, e.getCause()));
				} catch (IllegalAccessException e) {
					DsfLog.log(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, "Event handler " + method + " is not accessible", e));
				}
			}
		}
	}

	/**
	 * The public one-argument methods of the class and its superclasses that are marked as
	 * handlers, in the class or in a superclass method they override; an overridden method is
	 * reached through its overrider only. Bridge methods are skipped: a generic bridge would take
	 * any event, and the visibility bridge that a public class gets for a public method of a
	 * package-private superclass stands for the method found in that superclass.
	 */
	private static Method[] getHandlers(Class<?> listenerClass) {
		Method[] handlers = fgHandlerCache.get(listenerClass);
		if (handlers == null) {
			Set<String> marked = new HashSet<String>();
			for (Class<?> c = listenerClass; c != null; c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {
					if (method.getParameterCount() == 1 && method.isAnnotationPresent(DsfServiceEventHandler.class)) {
						marked.add(key(method));
					}
				}
			}
			Map<String, Method> found = new LinkedHashMap<String, Method>();
			for (Class<?> c = listenerClass; c != null; c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {
					if (method.getParameterCount() == 1 && !method.isBridge() && Modifier.isPublic(method.getModifiers())
							&& marked.contains(key(method)) && !found.containsKey(key(method))) {
						// Public handlers of non-public classes (anonymous listeners) are reached too.
						method.setAccessible(true);
						found.put(key(method), method);
					}
				}
			}
			handlers = found.values().toArray(new Method[found.size()]);
			fgHandlerCache.put(listenerClass, handlers);
		}
		return handlers;
	}

	private static String key(Method method) {
		return method.getName() + '(' + method.getParameterTypes()[0].getName();
	}

	@Override
	public String toString() {
		return "DsfSession[" + fId + "," + fOwnerId + "]";
	}
}
