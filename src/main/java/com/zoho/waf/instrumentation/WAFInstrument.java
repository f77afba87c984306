/*
 * Rewrites configured methods and constructors of loaded classes so that each call reports to
 * interceptors before and after it runs. agentmain puts the bridge class on the boot class path
 * and points its handler at intercept. add then stores each member's instruments in BEFORE or
 * AFTER under a key of class, member and optional descriptor, creates the interceptors and
 * installs Byte Buddy advice that calls the bridge. At run time intercept finds the instruments
 * for the key, resolves each target parameter with resolve and passes the map to the interceptor.
 * add does nothing until agentmain has run.
 */
package com.zoho.waf.instrumentation;

import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.agent.instrumentation.WAFJavaClass;
import com.zoho.waf.agent.instrumentation.util.WAFInstrumentUtil;
import com.zoho.waf.instrumentation.WAFInstrumentException.WAFInstrumentErrorCode;
import com.zoho.waf.instrumentation.config.datasource.JavaArgumentDataSource;
import com.zoho.waf.instrumentation.config.datasource.JavaClassFieldDataSource;
import com.zoho.waf.instrumentation.config.datasource.JavaConstantDataSource;
import com.zoho.waf.instrumentation.config.datasource.JavaDataSource;
import com.zoho.waf.instrumentation.config.datasource.JavaMethodCallDataSource;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.dynamic.loading.ClassInjector;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Java agent of the WAF (-javaagent:security.jar[=instrumentation xml]): it rewrites the byte code of the
 * configured constructors and methods, through Byte Buddy, so that each call runs its interceptors before and after
 * it; an interceptor refuses the call by throwing WAFInstrumentClassException.
 */
public final class WAFInstrument {

	private static final Logger LOGGER = Logger.getLogger(WAFInstrument.class.getName());

	public enum InstrumentType {
		BYTE
	}

	/**
	 * Set by agentmain once the bridge is in place; while it is null, add only logs a warning and
	 * isStarted reports false.
	 */
	private static volatile Instrumentation instrumentation;
	/**
	 * Instruments keyed as add builds them, e.g. java.lang.Runtime.exec, or
	 * java.lang.Runtime.exec(Ljava/lang/String;)Ljava/lang/Process; when a signature is
	 * configured.
	 */
	private static final Map<String, List<WAFJavaClass.Instrument>> BEFORE = new ConcurrentHashMap<>();
	private static final Map<String, List<WAFJavaClass.Instrument>> AFTER = new ConcurrentHashMap<>();
	/**
	 * One shared interceptor per class name, created on first need by interceptor() and read by
	 * intercept.
	 */
	private static final Map<String, WAFExecutor> INTERCEPTORS = new ConcurrentHashMap<>();

	private WAFInstrument() {
	}

	/**
	 * The JVM calls this for -javaagent at start-up and agentmain for a later attach, so both take
	 * the same steps.
	 */
	public static void premain(String instrumentConfigFile, Instrumentation inst) throws IOException {
		agentmain(instrumentConfigFile, inst);
	}

	/** Starts the agent; the instrumentation XML given as the agent's argument is applied at once */
	public static void agentmain(String instrumentConfigFile, Instrumentation inst) throws IOException {
		// named, not referenced: the bridge must first be loaded from the boot class path
		String bridge = "com.zoho.waf.instrumentation.WAFInstrumentBridge";
		byte[] bridgeClass;
		// The bridge's bytes are read from the agent jar as a resource so that the boot loader can
		// define the class from them.
		try (InputStream in = WAFInstrument.class.getResourceAsStream("/" + bridge.replace('.', '/') + ".class")) {
			bridgeClass = in.readAllBytes();
		}
		File bootJarDir = Files.createTempDirectory("waf-instrument").toFile();
		// This must run before the next line first touches WAFInstrumentBridge, so that the
		// handler is set on the boot class path copy that instrumented JDK classes call.
		ClassInjector.UsingInstrumentation.of(bootJarDir, ClassInjector.UsingInstrumentation.Target.BOOTSTRAP, inst).injectRaw(Map.of(bridge, bridgeClass));
		WAFInstrumentBridge.handler = WAFInstrument::intercept;
		// Assigned after the handler, so add never installs advice whose calls the bridge would
		// drop for want of a handler.
		instrumentation = inst;
		LOGGER.log(Level.INFO, "WAF instrumentation agent started");
		if (instrumentConfigFile != null && !instrumentConfigFile.isEmpty()) {
			// add returns early while instrumentation is null, so the configuration is applied
			// only after it is set.
			WAFInstrumentUtil.initConfigFromFile(new File(instrumentConfigFile));
		}
	}

	public static boolean isStarted() {
		return instrumentation != null;
	}

	/** Instruments the members of these classes; without the agent nothing can be instrumented and this says so */
	public static void add(InstrumentType type, List<WAFJavaClass> javaClasses) throws WAFInstrumentException {
		if (instrumentation == null) {
			LOGGER.log(Level.WARNING, "The WAF instrumentation agent is not started (-javaagent): {0} classes are not instrumented", javaClasses.size());
			return;
		}
		for (WAFJavaClass javaClass : javaClasses) {
			// Members are OR-ed onto none(), giving one matcher for constructors and one for
			// methods; a class with no constructor listed gets no constructor advice.
			ElementMatcher.Junction<MethodDescription> constructors = ElementMatchers.none();
			ElementMatcher.Junction<MethodDescription> methods = ElementMatchers.none();
			for (WAFJavaClass.Member member : javaClass.getMembers()) {
				ElementMatcher.Junction<MethodDescription> matcher = member.isConstructor() ? ElementMatchers.isConstructor() : ElementMatchers.named(member.getName());
				// Without a signature every overload of the name matches; with one, only the
				// member whose descriptor equals it.
				if (member.getSignature() != null) {
					matcher = matcher.and(ElementMatchers.hasDescriptor(member.getSignature()));
				}
				if (member.isConstructor()) {
					constructors = constructors.or(matcher);
				} else {
					methods = methods.or(matcher);
				}
				for (WAFJavaClass.Instrument instrument : member.getInstruments()) {
					// Creating the interceptor here makes a class that cannot be loaded fail now,
					// and ensures intercept finds it in INTERCEPTORS.
					interceptor(instrument.getInterceptorClass());
					String key = javaClass.getName() + "." + member.getName() + (member.getSignature() != null ? member.getSignature() : "");
					(instrument.getLocation() == WAFJavaClass.LOCATION.BEFORE ? BEFORE : AFTER).computeIfAbsent(key, k -> new ArrayList<>()).add(instrument);
				}
			}
			// Effectively final copies for the transform lambda.
			ElementMatcher.Junction<MethodDescription> constructorMatcher = constructors;
			ElementMatcher.Junction<MethodDescription> methodMatcher = methods;
			try {
				// Retransformation with class format changes disabled lets already loaded classes,
				// JDK ones included, be rewritten; the advice is inlined, so no members are added.
				new AgentBuilder.Default()
						.disableClassFormatChanges()
						.with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
						.ignore(ElementMatchers.nameStartsWith("net.bytebuddy."))
						.type(ElementMatchers.named(javaClass.getName()))
						.transform((builder, typeDescription, classLoader, module, protectionDomain) -> builder
								.visit(Advice.to(ConstructorAdvice.class).on(constructorMatcher))
								.visit(Advice.to(MethodAdvice.class).on(methodMatcher)))
						.installOn(instrumentation);
			} catch (RuntimeException e) {
				throw new WAFInstrumentException(WAFInstrumentErrorCode.INSTRUMENTATION_FAILED, e);
			}
			LOGGER.log(Level.INFO, "Instrumented {0}", javaClass.getName());
		}
	}

	/**
	 * Instantiated through its no-argument constructor by the agent's class loader, then cached by
	 * name.
	 */
	private static WAFExecutor interceptor(String className) throws WAFInstrumentException {
		WAFExecutor interceptor = INTERCEPTORS.get(className);
		if (interceptor == null) {
			try {
				interceptor = (WAFExecutor) Class.forName(className, true, WAFInstrument.class.getClassLoader()).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | RuntimeException e) {
				throw new WAFInstrumentException(WAFInstrumentErrorCode.INTERCEPTOR_NOT_FOUND, e);
			}
			INTERCEPTORS.put(className, interceptor);
		}
		return interceptor;
	}

	/** Runs the interceptors of a call: {before, member key, instance, arguments, returned value, thrown} */
	private static void intercept(Object[] call) {
		// call[0] picks BEFORE or AFTER; the advice key always carries the descriptor, so a member
		// configured without a signature is found by the second lookup, e.g.
		// java.lang.Runtime.exec(Ljava/lang/String;)Ljava/lang/Process; falls back to
		// java.lang.Runtime.exec.
		String member = (String) call[1];
		List<WAFJavaClass.Instrument> instruments = ((Boolean) call[0] ? BEFORE : AFTER).get(member);
		if (instruments == null) {
			instruments = ((Boolean) call[0] ? BEFORE : AFTER).get(member.substring(0, member.indexOf('(')));
		}
		if (instruments == null) {
			return;
		}
		for (WAFJavaClass.Instrument instrument : instruments) {
			// A new map per instrument, since each names its own parameters; one bound to ARGUMENT
			// index 0 receives the call's first argument.
			Map<String, Object> params = new HashMap<>();
			for (Map.Entry<String, ? extends JavaDataSource> param : instrument.getTargetParams().entrySet()) {
				params.put(param.getKey(), resolve(param.getValue(), call[2], (Object[]) call[3], call[4], (Throwable) call[5]));
			}
			// An exception thrown here, such as WAFInstrumentClassException, leaves intercept and
			// the bridge and so fails the instrumented call.
			INTERCEPTORS.get(instrument.getInterceptorClass()).call(params);
		}
	}

	/**
	 * Reads one data source for the current call; any reflective or runtime failure is logged and
	 * gives null, so the interceptor sees null rather than an exception.
	 */
	private static Object resolve(JavaDataSource source, Object instance, Object[] arguments, Object returned, Throwable thrown) {
		if (source == null) {
			return null;
		}
		try {
			switch (source.getSourceType()) {
				case ARGUMENT:
					int index = ((JavaArgumentDataSource) source).getArgumentIndex();
					// An index outside the arguments gives null: index 2 of a two-argument call,
					// or -1.
					return index >= 0 && index < arguments.length ? arguments[index] : null;
				case CURRENT_INSTANCE:
					return instance;
				case RETURN:
					return returned;
				case THROW:
					return thrown;
				case CONSTANT:
					return ((JavaConstantDataSource) source).getData();
				case FIELD:
					JavaClassFieldDataSource field = (JavaClassFieldDataSource) source;
					// Without an owner class the instance's runtime class is used;
					// getDeclaredField looks only at that class, not its superclasses. In a
					// constructor's before call the instance is null, so this fails and gives
					// null.
					Class<?> owner = field.getOwnerClass() != null ? field.getOwnerClass() : instance.getClass();
					Field declared = owner.getDeclaredField(field.getFieldName());
					declared.setAccessible(true);
					return declared.get(field.isStatic() ? null : instance);
				case METHOD_CALL:
					JavaMethodCallDataSource methodCall = (JavaMethodCallDataSource) source;
					Class<?> methodOwner = methodCall.getOwnerClass() != null ? methodCall.getOwnerClass() : instance.getClass();
					// Only a public method without parameters is found, inherited ones included; a
					// static one is invoked with no target.
					Method method = methodOwner.getMethod(methodCall.getMethodName());
					return method.invoke(methodCall.getMethodInvokeType() == JavaMethodCallDataSource.METHOD_TYPE.STATIC ? null : instance);
				default:
					return null;
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			LOGGER.log(Level.SEVERE, "Data source " + source.getName() + " could not be read", e);
			return null;
		}
	}

	/** Inlined into instrumented constructors: the instance exists only after the constructor */
	static class ConstructorAdvice {

		/**
		 * Before the constructor body the object may not be used, so no instance is passed.
		 */
		@Advice.OnMethodEnter
		static void enter(@Advice.Origin("#t.#m#d") String member, @Advice.AllArguments Object[] arguments) {
			WAFInstrumentBridge.before(member, null, arguments);
		}

		/**
		 * Without onThrowable this runs only when the constructor returns normally.
		 */
		@Advice.OnMethodExit
		static void exit(@Advice.Origin("#t.#m#d") String member, @Advice.This Object instance, @Advice.AllArguments Object[] arguments) {
			WAFInstrumentBridge.after(member, instance, arguments, null, null);
		}
	}

	/** Inlined into instrumented methods */
	static class MethodAdvice {

		@Advice.OnMethodEnter
		static void enter(@Advice.Origin("#t.#m#d") String member, @Advice.This(optional = true) Object instance, @Advice.AllArguments Object[] arguments) {
			WAFInstrumentBridge.before(member, instance, arguments);
		}

		/**
		 * Also runs when the method throws: returned is then null or a default and thrown is set.
		 * For a static method the instance is null, and dynamic typing lets void and primitive
		 * results arrive as null or boxed.
		 */
		@Advice.OnMethodExit(onThrowable = Throwable.class)
		static void exit(@Advice.Origin("#t.#m#d") String member, @Advice.This(optional = true) Object instance, @Advice.AllArguments Object[] arguments,
				@Advice.Return(typing = Assigner.Typing.DYNAMIC) Object returned, @Advice.Thrown Throwable thrown) {
			WAFInstrumentBridge.after(member, instance, arguments, returned, thrown);
		}
	}
}
