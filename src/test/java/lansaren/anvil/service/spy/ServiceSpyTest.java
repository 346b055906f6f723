/*
 * Tests ServiceSpy.tracing and TracingUtil.deduceInterface. A traced call leaves its arguments
 * unusable afterwards: CharSequence fields of a bean argument are swapped in place for tracked
 * values, while an interface argument is wrapped, so the message, its list, the list's elements
 * and their strings all throw StaleObjectUsageException once the call returns. deduceInterface
 * must pick the most derived service interface and refuse a class with no candidate or with two
 * unrelated ones. One test reuses TracingProxyTest.run to check that without the tracing property
 * the event reaches the handler unwrapped.
 */
package lansaren.anvil.service.spy;

import lansaren.anvil.message.MutableNodeStatusEvent;
import lansaren.anvil.service.Service;
import lansaren.util.collections.generated.*;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

class ServiceSpyTest {

    /**
     * Gives each test service a name and id so it only has to implement its own interface.
     */
    static abstract class Base implements Service {
        public String getName() { return "s"; }
        public long getId() { return 1; }
    }

    public interface Msg { CharSequence getX(); ObjectList<Msg> getL(); }

    public static class Bean implements Msg {
        CharSequence x;
        ObjectArrayList<Msg> l;
        Bean(String x) { this.x = x; }
        public CharSequence getX() { return x; }
        public void setX(CharSequence x) { this.x = x; }
        public ObjectList<Msg> getL() { return l; }
    }

    /**
     * B extends A so AB has a single leaf, C is unrelated to A so AC has two candidates, and Plain
     * has none.
     */
    interface A extends Service { void bean(Bean b); void msg(Msg m); }
    interface B extends A {}
    interface C extends Service {}
    static class Plain extends Base {}

    static class Impl extends Base implements A {
        String seen;
        List<Object> kept;

        /**
         * Reads the outer and inner strings during the call, while they are still valid.
         */
        public void bean(Bean b) { seen = b.x + "" + b.l.get(0).getX(); }

        public void msg(Msg m) {
            ObjectList<Msg> l = m.getL();
            CharSequence x = l.get(0).getX();
            // Keeps the message, the list, its first element and that element's string so the test
            // can touch each after the call.
            kept = List.of(m, l, l.get(0), x);
            seen = x.toString();
        }
    }

    static class AB extends Impl implements B {}
    static class AC extends Impl implements C {}

    static Bean bean(String x, String inner) {
        Bean b = new Bean(x);
        b.l = new ObjectArrayList<>();
        b.l.add(new Bean(inner));
        return b;
    }

    static void stale(Executable e) { assertThrows(StaleObjectUsageException.class, e); }

    @Test
    void withoutThePropertyTheServiceIsNotWrapped(@TempDir Path dir) throws Exception {
        TracingProxyTest.Keeper k = TracingProxyTest.run(dir);
        // This JVM runs without the tracing property, so the handler receives the proxy's own
        // MutableNodeStatusEvent.
        assertInstanceOf(MutableNodeStatusEvent.class, k.events.get(0));
    }

    @Test
    void beanCharSequencesAreReplacedInPlaceAndGoStale() {
        Impl impl = new Impl();
        Bean b = bean("a", "b");
        ServiceSpy.<A>tracing(impl).bean(b);
        assertEquals("ab", impl.seen);
        // After the call both the outer and the inner bean's x throw, so the fields were replaced
        // in place.
        stale(b.x::length);
        stale(b.l.get(0).getX()::length);
    }

    @Test
    void interfaceArgumentListsAndTheirElementsGoStale() {
        Impl impl = new Impl();
        Bean b = bean("a", "b");
        ServiceSpy.<A>tracing(impl).msg(b);
        assertEquals("b", impl.seen);
        Msg m = (Msg) impl.kept.get(0), e = (Msg) impl.kept.get(2);
        stale(m::getX);
        stale(((ObjectList<?>) impl.kept.get(1))::size);
        stale(e::getX);
        stale(((CharSequence) impl.kept.get(3))::length);
        // b.x still equals the String "a", so an interface argument is wrapped rather than changed
        // in place.
        assertEquals("a", b.x);
        Impl nulls = new Impl() { public void msg(Msg m) { seen = String.valueOf(m.getL().get(1)); } };
        b.l.add(null);
        // A null list element is handed through as null instead of being wrapped.
        ServiceSpy.<A>tracing(nulls).msg(b);
        assertEquals("null", nulls.seen);
    }

    @Test
    void deduceInterfaceTakesTheLeafAndRefusesNoneOrTwoUnrelated() {
        assertEquals(B.class, TracingUtil.deduceInterface(new AB()));
        String p = "Can't deduce service interface. There ", in = " in: " + ServiceSpyTest.class.getCanonicalName();
        assertEquals(p + "is no possible candidate" + in + ".Plain", refusal(new Plain()));
        String m = refusal(new AC());
        // The two candidates may be listed in either order, so both orders are accepted.
        assertTrue(List.of(A.class + ", " + C.class, C.class + ", " + A.class).stream()
                .anyMatch(c -> m.equals(p + "are more than one possible candidates: [" + c + "]" + in + ".AC")), m);
    }

    static String refusal(Service s) {
        return assertThrows(IllegalArgumentException.class, () -> TracingUtil.deduceInterface(s)).getMessage();
    }
}
