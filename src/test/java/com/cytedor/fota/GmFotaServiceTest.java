/*
 * Runs a firmware offer end to end: offer() places a package and its properties in
 * files/dm_server, check() initialises GmFotaService and starts a check, and run() and idle() then
 * act as the host by starting the queued client services and draining the main looper. Every
 * callback lands in seen as a word, or as the percent of a download step, so each phase is
 * asserted as one ordered list. Download results and flags are read back from GmBasicHandler's
 * static state.
 */
package com.cytedor.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.cytedor.handler.GmBasicHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Firmware download through the device-management client's stand-ins; the server is the folder
 * files/dm_server, the client's events reach the manifest-registered GmBasicHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class GmFotaServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File server = new File(app.getFilesDir(), "dm_server");
    private final List<String> seen = new ArrayList<>();
    private final GmFotaService.IGmFotaCallBack cb = new GmFotaService.IGmFotaCallBack() {
        public void onProgress() { seen.add("progress"); }
        public void onNetError() { seen.add("net"); }
        public void onSysError() { seen.add("sys"); }
        // A null service is recorded as none, which errorsAndNoOffer expects.
        public void onSuccess(GmFotaService svr) { seen.add(svr == null ? "none" : "success"); }
        public void onDownloading(int percent) { seen.add("" + percent); }
        public void onDebug(String msg) { seen.add("debug"); }
    };

    private byte[] offer(boolean withPackage) throws Exception {
        server.mkdirs();
        byte[] pkg = new byte[1234];
        // The cast wraps, so the bytes run 0 to 127, then -128 and on; a truncated or shifted copy
        // of the 1234 bytes fails the comparison.
        for (int i = 0; i < pkg.length; i++) pkg[i] = (byte) i;
        // Without a package only the folder is made, yet the bytes are still returned.
        if (withPackage) {
            Files.write(new File(server, "update.pkg").toPath(), pkg);
            Files.write(new File(server, "offer.properties").toPath(),
                    "version=2.0\nreleaseNotes=fixes\nreleaseNotesUri=http://dm/rn\n".getBytes());
        }
        return pkg;
    }

    private void check(String model) {
        GmFotaService.initGmFota(app, "dev1", "brand", model, "1.0");
        GmFotaService.startCheckFw(cb);
    }

    /** Plays the host: runs the client's started services, then the main looper's due work. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        Intent i;
        // Each call removes one queued intent, so the loop also runs services started by the ones
        // it runs; intents for other packages are dropped unrun.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String cls = i.getComponent().getClassName();
            if (cls.startsWith("com.redbend.")) {
                Robolectric.buildService((Class<Service>) Class.forName(cls), i).create().startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(long ms) throws Exception {
        run();
        // Advances the looper clock by ms, running the work that falls due; run() on both sides
        // starts services queued before that work and by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void checkDownloadAndFinishUpdate() throws Exception {
        byte[] pkg = offer(true);
        check("GM1");
        run();
        assertEquals(Arrays.asList("progress", "success"), seen);
        GmFotaService svr = GmBasicHandler.getFotaService();
        // These values come from offer.properties; 1234 is the length of update.pkg.
        assertEquals("2.0|fixes|1234|http://dm/rn", svr.dlVer + "|" + svr.dlRn + "|" + svr.dlSize + "|" + svr.dlRnUri);

        seen.clear();
        GmFotaService.upgradePkgDownload(cb);
        idle(2000);
        // After the final success is removed, the rest must be more than ten percentages rising
        // strictly to 100.
        assertEquals("success", seen.remove(seen.size() - 1));
        assertTrue(seen.size() > 10);
        int last = 0;
        for (String p : seen) {
            assertTrue(seen.toString(), Integer.parseInt(p) > last);
            last = Integer.parseInt(p);
        }
        assertEquals(100, last);
        assertArrayEquals(pkg, Files.readAllBytes(svr.dlDpFile.toPath()));
        assertTrue(GmBasicHandler.rebooting);

        // Reporting success writes result 0 in the app's files and in the server folder; two
        // seconds later rebooting clears.
        GmFotaService.updateFinished(true);
        run();
        assertTrue(GmFotaService.resultFileExists(app));
        assertEquals("0", read(new File(app.getFilesDir(), "result")));
        assertEquals("0", read(new File(server, "result")));
        idle(2000);
        assertFalse(GmBasicHandler.rebooting);
    }

    @Test
    public void cancelStopsDownloadAndCancelWhileCheckingDeclinesTheOffer() throws Exception {
        offer(true);
        check("GM1");
        run();
        GmFotaService.upgradePkgDownload(cb);
        idle(100);
        GmFotaService.cancelUpdate();
        idle(2000);
        assertEquals("debug", seen.get(seen.size() - 1));
        // Index 1 holds the check's success, so a later success or a 100 would mean the download
        // finished.
        assertFalse(seen.toString(), seen.contains("100") || seen.lastIndexOf("success") > 1);
        assertFalse(GmBasicHandler.flowIsRunning());

        // Too early to cancel: retried after 1 s, when the offer awaits acceptance.
        seen.clear();
        check("GM1");
        // Cancel comes before run(), while the check's services are still queued.
        GmFotaService.cancelUpdate();
        run();
        assertEquals(Arrays.asList("progress", "success"), seen);
        idle(1000);
        assertEquals(Arrays.asList("progress", "success", "debug"), seen);
        assertFalse(GmBasicHandler.cancelAvailable() || GmBasicHandler.flowIsRunning());
    }

    @Test
    public void errorsAndNoOffer() throws Exception {
        // A null model fails at once with a system error, before any service runs.
        check(null);
        assertEquals(Arrays.asList("sys"), seen);

        seen.clear();
        // No server folder exists yet, so after its progress the check reports a network error.
        check("GM1");
        run();
        assertEquals(Arrays.asList("progress", "net"), seen);

        seen.clear();
        // An empty folder: over the check and the download request the callback sees progress,
        // onSuccess with no service, then a system error.
        offer(false);
        check("GM1");
        run();
        GmFotaService.upgradePkgDownload(cb);
        assertEquals(Arrays.asList("progress", "none", "sys"), seen);
    }
}
