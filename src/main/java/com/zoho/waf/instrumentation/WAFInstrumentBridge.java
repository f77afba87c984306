package com.zoho.waf.instrumentation;

import java.util.function.Consumer;

/**
 * The one class that instrumented code calls. WAFInstrument puts it on the boot class path, so that instrumented JDK
 * classes reach it too, and sets the handler that runs the interceptors. A call made by an interceptor itself is not
 * intercepted again.
 */
public final class WAFInstrumentBridge {

	/** Receives {before, member key, instance, arguments, returned value, thrown} */
	public static volatile Consumer<Object[]> handler;

	private static final ThreadLocal<Boolean> INTERCEPTING = new ThreadLocal<>();

	private WAFInstrumentBridge() {
	}

	public static void before(String member, Object instance, Object[] arguments) {
		dispatch(new Object[] { Boolean.TRUE, member, instance, arguments, null, null });
	}

	public static void after(String member, Object instance, Object[] arguments, Object returned, Throwable thrown) {
		dispatch(new Object[] { Boolean.FALSE, member, instance, arguments, returned, thrown });
	}

	private static void dispatch(Object[] call) {
		Consumer<Object[]> current = handler;
		if (current == null || INTERCEPTING.get() != null) {
			return;
		}
		INTERCEPTING.set(Boolean.TRUE);
		try {
			current.accept(call);
		} finally {
			INTERCEPTING.remove();
		}
	}
}
