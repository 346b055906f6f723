/*
 * Support for service tracing. It finds the single Service sub-interface that a service
 * implements, and it builds Mockito stub-only proxies that forward each call to a real object
 * after checking a shared validity counter. Non-null CharSequence getter results are wrapped in
 * TracingCharSequence objects tied to the same counter. ObjectList results become list proxies
 * whose get results are proxied again, so any use after the counter reaches zero throws
 * StaleObjectUsageException. injectInBean applies the same wrapping to a bean's properties in
 * place, using getter and setter handles cached per class, both per thread and across threads.
 */
package lansaren.anvil.service.spy;

import lansaren.anvil.service.Service;
import lansaren.anvil.util.MutableInt;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mockito.MockSettings;
import org.mockito.Mockito;
import org.mockito.stubbing.Answer;

final class TracingUtil {

    /**
     * Heavy mode makes each proxy capture the creating stack, which goes into
     * StaleObjectUsageException; light mode passes null instead.
     */
    public static final boolean MODE_LIGHT = "light".equalsIgnoreCase(System.getProperty("service.tracing.mode")); // Anything other leaves tracer in heavy mode
    public static final boolean MODE_HEAVY = !MODE_LIGHT;

    private static final ConcurrentHashMap<Class<?>, BeanInfo> cacheShared = new ConcurrentHashMap<>();
    /**
     * Lookups try this per-thread map first without locking and fall back to the shared map, so
     * each thread touches the concurrent map once per class.
     */
    private static final ThreadLocal<HashMap<Class<?>, BeanInfo>> cacheExclusive = ThreadLocal.withInitial(HashMap::new);


    // Tries to deduce 'I' from 'S'
    @SuppressWarnings("unchecked")
    public static <I extends Service, S extends I> Class<I> deduceInterface(S service) {
        Class<? extends Service> type = service.getClass();

        // Create candidates set by traversing the inheritance tree
        Set<Class<? extends Service>> candidates = new HashSet<>();
        // E.g. for class A implements X, with X extends Y and Y extends Service, collection yields
        // {X, Y} and pruning leaves {X}, which is returned.
        collectTree(type, candidates);

        // Remove all classes that has subclasses from the candidates
        leaveLeaves(candidates);

        // This happens when the class reaches Service only directly, or only through superclasses
        // that do.
        if (candidates.size() == 0) {
            throw new IllegalArgumentException("Can't deduce service interface. There is no possible candidate in: " + type.getCanonicalName());
        }
        // Two unrelated sub-interfaces, e.g. X and Z both extending Service directly, both survive
        // pruning as separate leaves.
        if (candidates.size() > 1) {
            throw new IllegalArgumentException("Can't deduce service interface. There are more than one possible candidates: " + candidates + " in: " + type.getCanonicalName());
        }

        return (Class<I>) candidates.iterator().next();
    }

    @SuppressWarnings("unchecked")
    private static void collectTree(Class<? extends Service> type, Set<Class<? extends Service>> set) {
        // Collect all parent implementations of Service interface
        Class<?> parent = type.getSuperclass();
        // Superclasses are followed only while they are Service types, and each one's interfaces
        // are gathered in its own recursive call.
        if (parent != null && Service.class.isAssignableFrom(parent)) {
            collectTree((Class<? extends Service>) parent, set);
        }

        // Collect all interfaces that extends Service interface
        for (Class<?> candidate : type.getInterfaces()) {
            // Service itself is never added, so a bare implementation yields no candidates.
            if (candidate != Service.class && Service.class.isAssignableFrom(candidate)) {
                Class<? extends Service> interfacee = (Class<? extends Service>) candidate;

                set.add(interfacee);
                collectTree(interfacee, set);
            }
        }
    }

    private static void leaveLeaves(Set<Class<? extends Service>> set) {
        // Iterating a copy allows removal from the live set; a candidate that is already gone
        // still prunes its supertypes, which are supertypes of the leaf that removed it anyway.
        for (Class<? extends Service> candidate : new ArrayList<>(set)) {
            set.removeIf(type -> type != candidate && type.isAssignableFrom(candidate));
        }
    }


    /**
     * Null property values are skipped. CharSequence properties are replaced through their
     * setters, and each element of an ObjectList property is processed recursively; list values
     * must be ObjectArrayList instances, since they are cast to that type.
     */
    public static void injectInBean(Object target, MutableInt valid) throws Throwable {
        BeanInfo info = getOrCreateBeanInfo(target);

        for (BeanProperty property : info.properties) {
            Object value = property.get(target);
            if (value == null) {
                continue;
            }

            // The check compares against the category that createBeanInfo stored, not the runtime
            // class of the value.
            if (property.type() == CharSequence.class) {
                Object mock = mockCharSequence((CharSequence) value, valid);
                property.set(target, mock);

            } else if (property.type() == ObjectList.class) {
                ObjectArrayList<?> list = (ObjectArrayList<?>) value;
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    Object element = list.get(i);
                    injectInBean(element, valid);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Object mockInterface(Object target, Class<?> type, MutableInt valid) {
        // Captured once per proxy, not per call, so the exception shows where the proxy was
        // created.
        StackTraceElement[] obtainedAt = MODE_HEAVY ? Thread.currentThread().getStackTrace() : null;

        Answer<?> answer = (Answer<Object>) invocation -> {
            // Check if parent object is still valid (usually it is invalidated on next 'invoke()')
            if (valid.get() == 0) {
                throw new StaleObjectUsageException(target.getClass(), obtainedAt);
            }

            Method method = invocation.getMethod();
            String name = method.getName();
            // The real method runs for every call; only non-null results of get-prefixed methods
            // are wrapped afterwards.
            Object value = method.invoke(target, invocation.getArguments());

            // Create tracking proxy
            if (value != null && name.startsWith("get")) {
                Class<?> returnType = method.getReturnType();
                if (returnType == CharSequence.class) {
                    value = mockCharSequence((CharSequence) value, valid);

                } else if (returnType == ObjectList.class) {
                    // The element type comes from the getter's declared generic return type, so
                    // the getter has to declare ObjectList with a concrete class argument for
                    // these casts to hold.
                    ParameterizedType parameterType = (ParameterizedType) method.getGenericReturnType();
                    Class<?> elementType = (Class<?>) parameterType.getActualTypeArguments()[0];

                    value = mockObjectList((ObjectList<?>) value, elementType, valid);
                }
            }

            return value;
        };

        return mock(type, answer);
    }

    public static CharSequence mockCharSequence(CharSequence target, MutableInt valid) {
        return new TracingCharSequence(target, valid);
    }

    @SuppressWarnings("unchecked")
    public static ObjectList mockObjectList(ObjectList<?> target, Class elementType, MutableInt valid) {
        // The assertion is checked only when assertions are enabled.
        assert elementType.isInterface();

        StackTraceElement[] obtainedAt = MODE_HEAVY ? Thread.currentThread().getStackTrace() : null;

        Answer<Object> answer = invocation -> {
            // Check if parent object is still valid (usually it is invalidated on next 'invoke()')
            if (valid.get() == 0) {
                throw new StaleObjectUsageException(target.getClass(), obtainedAt);
            }

            Method method = invocation.getMethod();
            String name = method.getName();
            Object[] arguments = invocation.getArguments();
            Object value = method.invoke(target, arguments);

            // Only non-null get results are wrapped; other calls return the raw value.
            if (value == null || !name.startsWith("get")) {
                return value;
            }

            // Create tracking proxy
            return mockInterface(value, elementType, valid);
        };

        return mock(ObjectList.class, answer);
    }


    private static <T> T mock(Class<T> type, Answer<?> answer) {
        // stubOnly stops Mockito recording invocations, and because the default answer forwards
        // every call, no stubbing is set up.
        MockSettings settings = Mockito.withSettings().defaultAnswer(answer).stubOnly();
        return Mockito.mock(type, settings);
    }


    private static BeanInfo getOrCreateBeanInfo(Object bean) throws Throwable {
        Class<?> type = bean.getClass();

        HashMap<Class<?>, BeanInfo> cache = cacheExclusive.get();
        BeanInfo info = cache.get(type);
        if (info == null) {
            info = cacheShared.get(type);
            if (info == null) {
                info = createBeanInfo(type);

                // If two threads build info for the same class, the first one stored wins and both
                // threads cache that instance.
                BeanInfo existing = cacheShared.putIfAbsent(type, info);
                if (existing != null) {
                    info = existing;
                }
            }
            cache.put(type, info);
        }

        return info;
    }

    private static BeanInfo createBeanInfo(Class<?> type) throws Throwable {
        ArrayList<BeanProperty> properties = new ArrayList<>();

        // getMethods includes inherited public methods; bridge methods are skipped so that a
        // covariant getter is not counted twice.
        for (Method method : type.getMethods()) {
            if (method.getParameterCount() != 0) {
                continue; // Only parameterless getters are of interest
            }
            if (method.isBridge()) {
                continue;
            }

            String name = method.getName();
            if (!name.startsWith("get")) {
                continue;
            }

            Class<?> returnType = method.getReturnType();
            if (returnType == CharSequence.class) {
                // A CharSequence getter needs a public setter taking CharSequence, e.g. getName
                // needs setName(CharSequence); otherwise getMethod throws NoSuchMethodException
                // and building the bean info fails.
                Method setter = type.getMethod("set" + method.getName().substring(3), CharSequence.class);
                BeanProperty property = new BeanProperty(CharSequence.class, method, setter);
                properties.add(property);
            } else if (ObjectList.class.isAssignableFrom(returnType)) {
                BeanProperty property = new BeanProperty(ObjectList.class, method, null);
                properties.add(property);
            }
        }

        return new BeanInfo(properties.toArray(new BeanProperty[0]));
    }


    private static final class BeanInfo {

        private final BeanProperty[] properties;

        public BeanInfo(BeanProperty[] properties) {
            this.properties = properties;
        }
    }

    private static final class BeanProperty {

        private final Class<?> type;
        private final MethodHandle getter;
        private final MethodHandle setter;

        public BeanProperty(Class<?> type, Method getter, Method setter) throws Throwable {
            MethodHandles.Lookup lookup = MethodHandles.lookup();

            this.type = type;
            // Methods are turned into method handles once, when the info for a class is first
            // built.
            this.getter = lookup.unreflect(getter);
            this.setter = setter == null ? null : lookup.unreflect(setter);
        }

        public Object get(Object bean) throws Throwable {
            return getter.invoke(bean);
        }

        public void set(Object bean, Object object) throws Throwable {
            // Only reached for CharSequence properties, which always have a setter; ObjectList
            // properties keep a null setter.
            setter.invoke(bean, object);
        }

        public Class<?> type() {
            return type;
        }

    }

}
