package lansaren.anvil.service.spy;

import lansaren.anvil.service.Service;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.MutableInt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mockito.Mockito;
import org.mockito.invocation.Invocation;
import org.mockito.stubbing.Answer;

/**
 * Wraps a service so that the arguments of each call go stale when the call returns: a service that
 * keeps one and uses it later gets StaleObjectUsageException.
 */
public final class ServiceSpy {

    /**
     * @return a mock of the service's deduced interface ({@link TracingUtil#deduceInterface}) that
     * calls the service; it is assignable to that interface only, not to the service's class
     */
    @SuppressWarnings("unchecked")
    public static <S extends Service> S tracing(final S service) {
        final Class<Service> type = TracingUtil.deduceInterface(service);

        final Answer<Object> answer = invocation -> {
            final Method method = invocation.getMethod();
            // Raw arguments keep a varargs array as one argument, as Method.invoke expects.
            final Object[] arguments = ((Invocation) invocation).getRawArguments().clone();
            final MutableInt valid = new MutableInt(1);
            try {
                if (method.getDeclaringClass() != Object.class) {
                    final Class<?>[] types = method.getParameterTypes();
                    for (int i = 0; i < arguments.length; i++) {
                        arguments[i] = trace(arguments[i], types[i], valid);
                    }
                }
                return method.invoke(service, arguments);
            } catch (final InvocationTargetException e) {
                throw LangUtil.rethrowUnchecked(e.getCause());
            } finally {
                valid.set(0);
            }
        };

        return (S) Mockito.mock(type, Mockito.withSettings().defaultAnswer(answer).stubOnly());
    }

    private static Object trace(final Object argument, final Class<?> type, final MutableInt valid) throws Throwable {
        if (argument == null) {
            return null;
        }
        if (type == CharSequence.class) {
            return TracingUtil.mockCharSequence((CharSequence) argument, valid);
        }
        if (type.isInterface()) {
            return TracingUtil.mockInterface(argument, type, valid);
        }
        if (!type.isPrimitive() && !(argument instanceof String) && !(argument instanceof Number)
                && !(argument instanceof Boolean) && !(argument instanceof Character)) {
            TracingUtil.injectInBean(argument, valid);
        }
        return argument;
    }

}
