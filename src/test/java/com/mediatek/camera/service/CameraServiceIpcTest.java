/*
 * Checks that IMtkCameraService and ICameraClientCallback calls cross a Parcel intact: a test
 * calls through a proxy, the parcel reaches the matching stub, and the stub methods append the
 * call and its arguments to calls, which is compared in order at the end. remote() hides a stub
 * behind a plain Binder so that asInterface hands back a proxy. The service keeps the callback it
 * unmarshalled, so the test can call back through it.
 */
package com.mediatek.camera.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraServiceIpcTest {
    private final List<List<Object>> calls = new ArrayList<>();
    private ICameraClientCallback registered;

    private void rec(Object... call) {
        calls.add(asList(call));
    }

    private final IMtkCameraService.Stub service = new IMtkCameraService.Stub() {
        public void start() { rec("start"); }
        public void stop() { rec("stop"); }
        public void registerCallback(ICameraClientCallback c) {
            registered = c;
            // The binder recorded is the one the callback proxy wraps, so it can be compared with
            // the binder the test sent.
            rec("register", c == null ? null : c.asBinder());
        }
        public void unregisterCallback(ICameraClientCallback c) { rec("unregister", c.asBinder()); }
        public void selectCamera(int i) { rec("select", i); }
        public void sendMessage(Message m) {
            // arg1 is not recorded; for Message.obtain(null, 7, 3, 4) with k set to v, this gives
            // 7/4/v.
            rec("message", m == null ? null : m.what + "/" + m.arg2 + "/" + m.getData().getString("k"));
        }
        public void release() { rec("release"); }
        public String getStatus() { return "ready"; }
        public void reset() { rec("reset"); }
    };

    private final ICameraClientCallback.Stub callback = new ICameraClientCallback.Stub() {
        public void onData(byte[] b) { rec("data", b == null ? null : Arrays.toString(b)); }
        public void onParams(byte[] b) { rec("params", Arrays.toString(b)); }
        public void onComplete() { rec("complete"); }
    };

    /** A binder of "another process": no local interface, transactions go to the stub. */
    private static IBinder remote(Binder stub) {
        // This Binder has no interface attached, so asInterface finds no local one and builds a
        // proxy; its onTransact passes the parcel to the stub's transact, which unmarshals it.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws android.os.RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void everyCallAndCallbackReachesItsStub() throws Exception {
        IBinder cbBinder = remote(callback);
        IMtkCameraService proxy = IMtkCameraService.Stub.asInterface(remote(service));
        ICameraClientCallback cb = ICameraClientCallback.Stub.asInterface(cbBinder);
        Message m = Message.obtain(null, 7, 3, 4);
        m.getData().putString("k", "v");
        proxy.start();
        proxy.registerCallback(cb);
        proxy.selectCamera(1);
        proxy.sendMessage(m);
        // registered is the proxy the service unmarshalled, so these calls travel back through
        // cbBinder to the callback stub.
        registered.onData(new byte[] {0, -1, 127});
        registered.onParams(new byte[] {5});
        registered.onComplete();
        proxy.stop();
        proxy.release();
        proxy.reset();
        proxy.unregisterCallback(cb);
        assertEquals("ready", proxy.getStatus());
        assertEquals(asList(asList("start"), asList("register", cbBinder), asList("select", 1),
                asList("message", "7/4/v"), asList("data", "[0, -1, 127]"), asList("params", "[5]"),
                asList("complete"), asList("stop"), asList("release"), asList("reset"),
                asList("unregister", cbBinder)), calls);
        assertSame(cbBinder, cb.asBinder());
    }

    @Test
    public void nullArgumentsArriveAsNull() throws Exception {
        // Building the proxy directly around the stub forces marshalling even though the stub is
        // local, so null arguments are written to a Parcel and read back from it.
        IMtkCameraService proxy = new IMtkCameraService.Stub.Proxy(service);
        proxy.sendMessage(null);
        proxy.registerCallback(null);
        new ICameraClientCallback.Stub.Proxy(callback).onData(null);
        assertEquals(asList(asList("message", null), asList("register", null), asList("data", null)),
                calls);
    }

    @Test
    public void remoteExceptionIsThrownByTheProxy() throws Exception {
        IBinder failing = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The proxy reads the exception from the reply and throws it again; the message
                // carries the transaction code, so 8, 1 and 3 show that getStatus, start and
                // onComplete each sent their own code.
                reply.writeException(new IllegalStateException("busy " + code));
                return true;
            }
        };
        assertEquals("busy 8", assertThrows(IllegalStateException.class,
                () -> IMtkCameraService.Stub.asInterface(failing).getStatus()).getMessage());
        assertEquals("busy 1", assertThrows(IllegalStateException.class,
                () -> IMtkCameraService.Stub.asInterface(failing).start()).getMessage());
        assertEquals("busy 3", assertThrows(IllegalStateException.class,
                () -> ICameraClientCallback.Stub.asInterface(failing).onComplete()).getMessage());
    }
}
