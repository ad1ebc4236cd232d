/*
 * Checks the watch-app installer. Each request is framed onto the watch link, and the watch's
 * replies carry no file name, so they are matched to pending requests in the order those were
 * sent. Listener calls are recorded as text so their order and arguments compare in one list. When
 * the link ends, pending requests are dropped.
 */
package com.mediatek.wearable;

import static org.junit.Assert.assertEquals;

import com.jalrarel.main.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VxpInstallControllerTest {
    private final List<String> heard = new ArrayList<String>();

    /** Records each listener call as its name and arguments. */
    private final VxpControllerChangeListener listener = (VxpControllerChangeListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {VxpControllerChangeListener.class},
            (proxy, method, args) -> {
                // equals and hashCode answer by identity, so removeListener finds this same proxy.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : (Object) System.identityHashCode(proxy);
                }
                // deepToString prints array arguments in full, so a call with two arrays reads
                // "[[d.vxp, e.vxp], [1, 2]]".
                heard.add(method.getName() + Arrays.deepToString(args));
                return null;
            });

    @Test
    public void installGoesOutAndTheWatchReplyReachesTheListener() throws Exception {
        VxpInstallController.addListener(listener);
        Watch watch = Watch.connect();
        VxpInstallController.getInstance().sendVxpInstall("a.vxp", "VXP".getBytes(), 1);
        // The header's length 7 counts "3 a.vxp"; the file content follows in a second message
        // whose fourth field is 1.
        assertEquals("mre_installer smartwatch 0 0 7 3 a.vxp", watch.read());
        assertEquals("mre_installer smartwatch 0 1 3 VXP", watch.read());
        // A reply of 1 reports success, with 1 passed as the last argument.
        watch.send("mre_installer 1");
        Watch.waitFor(() -> heard.contains("notifyVxpInstallResult[a.vxp, true, 1]"));
        // There is one progress report of 1.0 per message sent: one for the header, one for the
        // content.
        assertEquals(Arrays.asList("notifyConnectionChanged[2]", "notifyConnectionChanged[3]",
                "notifyProgressChanged[1.0]", "notifyProgressChanged[1.0]",
                "notifyVxpInstallResult[a.vxp, true, 1]"), heard);
        watch.close();
        Watch.waitFor(() -> heard.contains("notifyConnectionChanged[5]"));
        VxpInstallController.removeListener(listener);
    }

    @Test
    public void repliesAreMatchedToTheRequestsInOrder() throws Exception {
        Watch watch = Watch.connect();
        VxpInstallController vxp = VxpInstallController.getInstance();
        vxp.sendVxpInstall("t.vxp", "T".getBytes(), 2);
        vxp.sendVxpUnInstall("b.vxp");
        vxp.sendVxpDelete("c.vxp");
        vxp.sendGetVxpStatus("d.vxp e.vxp");
        vxp.sendGetAllVxpInfo();
        vxp.sendAllVxpUninstall();
        // Each kind of request has its own code in the third field: -3 for this install, -1
        // uninstall, -6 delete, -2 status, -5 all info, -4 uninstall all. The length counts the
        // payload, such as 15 for "-2 d.vxp e.vxp " with its trailing space.
        assertEquals("mre_installer smartwatch -3 0 7 1 t.vxp", watch.read());
        assertEquals("mre_installer smartwatch -3 1 1 T", watch.read());
        assertEquals("mre_installer smartwatch -1 0 8 -1 b.vxp", watch.read());
        assertEquals("mre_installer smartwatch -6 0 8 -6 c.vxp", watch.read());
        assertEquals("mre_installer smartwatch -2 0 15 -2 d.vxp e.vxp ", watch.read());
        assertEquals("mre_installer smartwatch -5 0 3 -5 ", watch.read());
        assertEquals("mre_installer smartwatch -4 0 3 -4 ", watch.read());

        // The listener is added after the requests, so no progress or connection calls come before
        // the results.
        VxpInstallController.addListener(listener);
        // Six requests get eight replies. Negative replies give false results, "0 1 2" pairs
        // statuses with the two names asked for, and "0 x.vxp y.vxp" lists all. The last two
        // replies come after every request is answered: -104 still gives an all-uninstall result
        // and -3 gives none, hence seven results.
        for (String reply : new String[] {"-1", "-101", "-106", "0 1 2", "0 x.vxp y.vxp", "3", "-104", "-3"}) {
            watch.send("mre_installer " + reply);
        }
        Watch.waitFor(() -> heard.size() == 7);
        assertEquals(Arrays.asList("notifyVxpInstallResult[t.vxp, false, -1]",
                "notifyVxpUninstallResult[b.vxp, false]",
                "notifyDeleteResult[c.vxp, false]",
                "notifyVxpListStatus[[d.vxp, e.vxp], [1, 2]]",
                "notifyAllVxpList[[x.vxp, y.vxp]]",
                "notifyAllVxpUninstallResult[true]",
                "notifyAllVxpUninstallResult[false]"), heard);

        // The link ends: what was queued is dropped, so a late reply reaches nobody.
        vxp.sendVxpDelete("f.vxp");
        // Reading the delete off the link first ensures it was sent before the close.
        watch.read();
        watch.close();
        Watch.waitFor(() -> heard.contains("notifyConnectionChanged[5]"));
        vxp.onReceive("mre_installer 0".getBytes());
        // Nine calls are the seven results plus the calls from the delete and the close; the late
        // reply adds none.
        assertEquals(9, heard.size());
        VxpInstallController.removeListener(listener);
    }
}
