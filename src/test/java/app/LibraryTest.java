/*
 * Robolectric tests of the app's helper code: channel draining in FlowChannels across suspensions,
 * the resumable frames, ParcelWriter's field tags, the NULL marker, the telemetry service clients,
 * the Unsafe field accessors, the present optional and the factory chain. The coroutine tests
 * drive suspension and resumption by hand through continuations, with no coroutine runtime
 * involved.
 */
package app;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import app.coroutine.DispatchContinuation;
import app.coroutine.FlowChannels;
import app.coroutine.ResumeHandler;
import app.coroutine.StateContinuation;
import app.coroutine.SuspendCall;
import app.parcel.ParcelWriter;
import app.sentinel.SentinelHolder;
import app.telemetry.TelemetryClient;
import app.telemetry.TelemetryServiceClient;
import app.telemetry.TelemetryServiceProxy;

import channels.ChannelSource;
import channels.ChannelState;

import com.google.android.gms.internal.auth.e1_2;
import com.google.android.gms.internal.auth.m1;
import com.google.android.gms.internal.auth.w1_2;
import com.google.android.gms.internal.auth.x1_2;
import com.google.android.gms.internal.auth.y1_2;
import com.google.android.gms.internal.auth.y_2;
import com.google.android.gms.internal.auth.z0_2;

import featureset.TelemetryFeatures;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import service.LoggingOptions;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The marker that a suspending call returns to say it will resume its continuation later.
     */
    private static final Object SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();

    /** The caller's continuation: it keeps what the coroutine ends with. */
    private static final class Completion implements Continuation<Object> {
        /**
         * Keeps the raw resumeWith argument: the value itself, or a Result.Failure when the
         * coroutine ended with an exception.
         */
        Object result;

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            this.result = result;
        }
    }

    /** A channel of the given values whose hasNext suspends before each even value. */
    private static final class Channel implements ChannelSource, ChannelState {
        final Iterator<Integer> values;
        Integer next;
        Continuation<Object> waiting;
        boolean cancelled;
        Throwable cause;

        Channel(Integer... values) {
            this.values = List.of(values).iterator();
        }

        @Override
        public ChannelState iterator() {
            return this;
        }

        @Override
        public void cancel(Throwable cause) {
            cancelled = true;
            this.cause = cause;
        }

        @Override
        public Object hasNext(Continuation continuation) {
            // At the end it answers false without suspending.
            if (!values.hasNext()) {
                return false;
            }
            next = values.next();
            // An even value is taken but hasNext suspends; the test resumes the stored
            // continuation with true to report that the value is there.
            if (next % 2 == 0) {
                waiting = continuation;
                return SUSPENDED;
            }
            return true;
        }

        @Override
        public Object next() {
            // Answers the value taken by the latest hasNext.
            return next;
        }
    }

    @Test
    public void emitAllEmitsEveryElementAcrossSuspensionsAndCancelsTheChannel() {
        // Trace: 1 is odd and emitted, then 2 suspends in hasNext, so emitAll answers SUSPENDED
        // with only 1 emitted.
        Channel channel = new Channel(1, 2, 3);
        List<Object> emitted = new ArrayList<>();
        List<Continuation<Object>> emitting = new ArrayList<>();
        ResumeHandler handler = (value, frame) -> {
            emitted.add(value);
            // The handler suspends only on 3 and keeps its frame; add returns true, so the
            // condition reduces to value == 3.
            return value.equals(3) && emitting.add(frame) ? SUSPENDED : Unit.INSTANCE;
        };
        Completion completion = new Completion();
        assertSame(SUSPENDED, FlowChannels.emitAll(handler, channel, true, completion));
        assertEquals(List.of(1), emitted);
        // Resuming hasNext with true emits 2 and then 3, which suspends in the handler, so the
        // completion still has no result.
        channel.waiting.resumeWith(true);
        assertEquals(List.of(1, 2, 3), emitted);
        assertNull(completion.result);
        // Resuming the handler's frame asks hasNext, which reaches the end, so emitAll finishes
        // with Unit and, because consume was set, cancels the channel with a null cause.
        emitting.get(0).resumeWith(Unit.INSTANCE);
        assertSame(Unit.INSTANCE, completion.result);
        assertTrue(channel.cancelled);
        assertNull(channel.cause);

        // A failure resumed into hasNext is rethrown inside the loop, so the channel is cancelled
        // with that exception and the completion receives it as a failure.
        Channel failing = new Channel(2);
        Completion failed = new Completion();
        FlowChannels.emitAll((value, frame) -> Unit.INSTANCE, failing, true, failed);
        IOException broken = new IOException("broken");
        failing.waiting.resumeWith(ResultKt.createFailure(broken));
        assertSame(broken, failing.cause);
        assertSame(broken, ((Result.Failure) failed.result).exception);

        // With consume off, a channel that never suspends is drained in one call and is left
        // uncancelled.
        Channel kept = new Channel(1);
        assertSame(Unit.INSTANCE, FlowChannels.emitAll((value, frame) -> Unit.INSTANCE, kept, false, new Completion()));
        assertFalse(kept.cancelled);
    }

    @Test
    public void framesReEnterTheirCallOnResume() {
        List<Object> dispatched = new ArrayList<>();
        // The dispatcher is handed the frame itself, and the frame keeps its input with
        // resultState below zero, the same high bit that FlowChannels reads as a frame being
        // re-entered.
        DispatchContinuation dispatch = new DispatchContinuation((value, continuation) -> dispatched.add(continuation),
                new StateContinuation(new Completion()));
        assertSame(SUSPENDED, dispatch.invokeSuspend("input"));
        assertEquals(List.of(dispatch), dispatched);
        assertEquals("input", dispatch.input);
        assertTrue(dispatch.resultState < 0);

        // The source echoes its arguments: its value arrives as null, printed as "null", and its
        // continuation is the call itself, while the resume value is kept in result.
        SuspendCall call = new SuspendCall((value, continuation) -> List.of(String.valueOf(value), continuation),
                new StateContinuation(new Completion()));
        assertEquals(List.of("null", call), call.invokeSuspend("result"));
        assertEquals("result", call.result);
    }

    @Test
    public void aParcelWriterFindsTheFieldsThatWereWritten() {
        // Writes fields 1 and 3 flat and field 4 holding a nested field 1, then reads them back in
        // order.
        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        writer.setOutputField(1);
        parcel.writeInt(10);
        writer.setOutputField(3);
        parcel.writeString("three");
        writer.setOutputField(4);
        ParcelWriter nested = writer.createSubParcel();
        nested.setOutputField(1);
        parcel.writeString("inner");
        // The nested field is closed before its parent, so sizes are back-filled innermost first.
        nested.closeField();
        writer.closeField();
        parcel.setDataPosition(0);
        // Field 5 was never written, so the search fails; the position is then reset so that the
        // next reader starts at the first field.
        assertFalse(new ParcelWriter(parcel).readField(5));
        parcel.setDataPosition(0);

        ParcelWriter reader = new ParcelWriter(parcel);
        assertTrue(reader.readField(1));
        assertEquals(10, parcel.readInt());
        ParcelWriter child = reader.createSubParcel();
        // A sub-parcel made after field 1 ends at the offset the writer recorded for field 3 and
        // indents by two spaces.
        assertEquals(writer.offsets.get(3), child.end);
        assertEquals("  ", child.prefix);
        // Field 2 is absent, yet field 3 is still found by the next search.
        assertFalse(reader.readField(2));
        assertTrue(reader.readField(3));
        assertEquals("three", parcel.readString());
        assertTrue(reader.readField(4));
        // Field 4's value is a nested parcel whose own field 1 holds the inner string.
        assertTrue(reader.createSubParcel().readField(1));
        assertEquals("inner", parcel.readString());
        parcel.recycle();
    }

    @Test
    public void theSentinelIsOneNullMarker() {
        // The sentinel is the marker with id 0 and symbol NULL, which prints as <NULL>.
        assertEquals("NULL", SentinelHolder.nullValue.symbol);
        assertEquals(0, SentinelHolder.nullValue.id);
    }

    @Test
    public void theTelemetryClientsUseTheirServiceDefinition() {
        TelemetryClient client = new TelemetryClient(RuntimeEnvironment.getApplication(), null, TelemetryClient.TELEMETRY_API, null, null);
        assertEquals("ClientTelemetry.API", client.api.name);

        TelemetryServiceClient service = new TelemetryServiceClient(RuntimeEnvironment.getApplication(),
                Looper.getMainLooper(), null, new LoggingOptions(), null, null);
        String descriptor = "com.google.android.gms.common.internal.service.IClientTelemetryService";
        // A null binder gives no interface, a remote binder is wrapped in a new proxy, and a
        // binder with the proxy attached under the descriptor gives that same proxy back.
        assertNull(service.createServiceInterface(null));
        Binder remote = new Binder();
        TelemetryServiceProxy proxy = (TelemetryServiceProxy) service.createServiceInterface(remote);
        assertSame(remote, proxy.asBinder());
        Binder local = new Binder();
        local.attachInterface(proxy, descriptor);
        assertSame(proxy, service.createServiceInterface(local));
        // The client also fixes its descriptor, start action, feature list, minimum APK version
        // and empty request extras.
        assertEquals(descriptor, service.getServiceDescriptor());
        assertEquals("com.google.android.gms.common.telemetry.service.START", service.getStartServiceAction());
        assertSame(TelemetryFeatures.FEATURES, service.getApiFeatures());
        assertEquals(203400000, service.getMinApkVersion());
        assertTrue(service.getServiceRequestExtras().isEmpty());
    }

    /**
     * Two boolean fields: one is written and the other is checked as untouched.
     */
    static final class Fields {
        double number;
        float fraction;
        boolean first;
        boolean second;
    }

    @Test
    public void unsafeAccessorsReadAndWriteFields() throws Exception {
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Unsafe unsafe = (Unsafe) field.get(null);
        long number = unsafe.objectFieldOffset(Fields.class.getDeclaredField("number"));
        long fraction = unsafe.objectFieldOffset(Fields.class.getDeclaredField("fraction"));
        long first = unsafe.objectFieldOffset(Fields.class.getDeclaredField("first"));
        long second = unsafe.objectFieldOffset(Fields.class.getDeclaredField("second"));
        // Each y1_2 subclass runs the same writes and reads on a fresh object.
        for (y1_2 access : new y1_2[]{new w1_2(unsafe), new x1_2(unsafe)}) {
            Fields fields = new Fields();
            access.d(fields, number, 2.5);
            access.e(fields, fraction, -1.25f);
            access.c(fields, second, true);
            assertEquals(2.5, fields.number, 0);
            assertEquals(-1.25f, fields.fraction, 0);
            assertTrue(fields.second);
            // first stays false, so the boolean write changed only its own field.
            assertFalse(fields.first);
            assertEquals(2.5, access.a(fields, number), 0);
            assertEquals(-1.25f, access.b(fields, fraction), 0);
            assertTrue(access.f(fields, second));
            assertFalse(access.f(fields, first));
        }
    }

    @Test
    public void aPresentOptionalComparesByItsValue() {
        // Equality, hash and toString of y_2 all go by the wrapped value.
        assertEquals(new y_2("a"), new y_2("a"));
        assertNotEquals(new y_2("a"), new y_2("b"));
        assertEquals(new y_2("a").hashCode(), new y_2("a").hashCode());
        assertEquals("Optional.of(a)", new y_2("a").toString());
    }

    /**
     * Builds a factory that takes only one class, records every class it is asked about and
     * answers info for any class.
     */
    private static e1_2 factory(Class<?> taken, m1 info, List<Class<?>> asked) {
        return new e1_2() {
            @Override
            public m1 a(Class cls) {
                return info;
            }

            @Override
            public boolean b(Class cls) {
                asked.add(cls);
                return cls == taken;
            }
        };
    }

    @Test
    public void theFirstTwoFactoriesAreAskedInOrder() {
        m1 strings = new m1() { };
        m1 numbers = new m1() { };
        List<Class<?>> asked = new ArrayList<>();
        List<Class<?>> third = new ArrayList<>();
        // Only the first two factories are consulted, so the third must never be asked.
        z0_2 factories = new z0_2(factory(String.class, strings, asked), factory(Integer.class, numbers, asked),
                factory(Long.class, new m1() { }, third));
        assertSame(strings, factories.a(String.class));
        assertSame(numbers, factories.a(Integer.class));
        // String is taken by the first factory; Integer is asked of the first and then of the
        // second, so the record is String, Integer, Integer.
        assertArrayEquals(new Object[]{String.class, Integer.class, Integer.class}, asked.toArray());
        try {
            // No consulted factory takes Long, so a throws with the type's name in the message.
            factories.a(Long.class);
            throw new AssertionError("a factory took Long");
        } catch (UnsupportedOperationException e) {
            assertEquals("No factory is available for message type: java.lang.Long", e.getMessage());
        }
        // The third factory, which would take Long, was never asked.
        assertTrue(third.isEmpty());
    }
}
