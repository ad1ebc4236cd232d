/*
 * Exercises OTAConfig's XML parsing of check and report responses, the Parcel round trip of
 * OtaUpdateItem, the device parameters sent to the server and the stored URLs. Responses are built
 * as strings by item(), which base64-encodes a UTF-8 description, and parameters are compared as
 * one bar-joined line from str(). Some cases set OTAConfig's static fields ISDEBUG,
 * sAutoTestCheckUrl and OTA_DOWNLOAD_PATH and read the effect back through the URL getters and
 * getConfig().
 */
package com.jalrarel.app.fota.util;

import static org.junit.Assert.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import com.jalrarel.app.fota.util.OTAConfig.LocalParam;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OTAConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * url is a whole url element or empty, so a test can leave it out; the description holds a
     * non-ASCII character to show it is decoded as UTF-8.
     */
    private static String item(String name, String url, String size) {
        return "<item><name>" + name + "</name>" + url + "<size>" + size + "</size><desc>"
                + Base64.getEncoder().encodeToString(("Fix ü " + name).getBytes(UTF_8)) + "</desc>"
                + "<modelnum>G1</modelnum><softver>2.0</softver></item>";
    }

    private static String str(LocalParam p) {
        return p.SN + "|" + p.IMEI + "|" + p.ProtocolVer + "|" + p.HDVer + "|" + p.SoftVer + "|"
                + p.BaseBandVer + "|" + p.ModelNum;
    }

    @Test
    public void packInfosKeepWholeItemsWithDecodedDesc() {
        // The doctype before the root is tolerated; item b has no url and is dropped, leaving two
        // of the three counted items.
        List<OtaUpdateItem> items = OTAConfig.parseOTAPackInfos("<!doctype html><r><count>3</count>"
                + item("a.zip", "<url>http://h/a</url>", "10") + item("b.zip", "", "20")
                + item("c.zip", "<url>http://h/c</url>", "30") + "</r>");
        assertEquals(2, items.size());
        // Fields the item lacks, hdver and basebandver, stay null.
        assertEquals("item:name=a.zip,url=http://h/a,size=10,desc=Fix ü a.zip,model=G1,softver=2.0,"
                + "hdver=null,basebandver=null", items.get(0).toString());
        assertEquals("Fix ü c.zip", items.get(1).getDesc());
    }

    @Test
    public void incompleteItemsAndBadResponsesAreRejected() {
        String url = "<url>http://h/a</url>";
        // Without a count element no item is returned, a size of 0 rejects the item, and a
        // truncated document gives an empty list rather than an exception.
        assertEquals(0, OTAConfig.parseOTAPackInfos("<r>" + item("a", url, "10") + "</r>").size());
        assertEquals(0, OTAConfig.parseOTAPackInfos(
                "<r><count>1</count>" + item("a", url, "0") + "</r>").size());
        assertEquals(0, OTAConfig.parseOTAPackInfos("<r><count>").size());
        // A result element marks a report as accepted; a response without one, or one cut off, is
        // refused.
        assertTrue(OTAConfig.parseReportOTAResult("<!doctype html><r><result>ok</result></r>"));
        assertFalse(OTAConfig.parseReportOTAResult("<r><count>1</count></r>"));
        assertFalse(OTAConfig.parseReportOTAResult("<r><result>"));
    }

    @Test
    public void itemComesBackWholeThroughParcel() {
        OtaUpdateItem item = new OtaUpdateItem();
        item.setName("a.zip");
        item.setUrl("http://h/a");
        item.setSize(42);
        item.setDesc("d");
        item.setModel("G1");
        item.setSoftver("2.0");
        item.setHdver("h1");
        item.setBasebandver("b1");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Reading must start where writing began; the copy's toString covers all eight fields.
        parcel.setDataPosition(0);
        assertEquals(item.toString(), OtaUpdateItem.CREATOR.createFromParcel(parcel).toString());
    }

    @Test
    public void paramsComeFromPhoneAndReportVersionIsSaved() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId("35ab");
        LocalParam check = OTAConfig.getCheckParams(app);
        // The device ID comes back upper-cased as the IMEI; SN and base-band version are empty,
        // the software version is Build.VERSION.INCREMENTAL and the model Build.MODEL.
        String expected = "|35AB|V1.0|hdver1.0|" + Build.VERSION.INCREMENTAL + "||" + Build.MODEL;
        assertEquals(expected, str(check));
        assertEquals(OTAConfig.MODE_CHECK_OTA, check.mode);
        // Before anything is saved, the stored report version reads as seven empty fields, not
        // null.
        assertEquals("||||||", str(OTAConfig.getReportVer(app)));
        OTAConfig.saveReportVer(app, check);
        assertEquals(expected, str(OTAConfig.getReportVer(app)));
        // With no device ID, the report params carry an empty IMEI.
        shadowOf(tm).setDeviceId(null);
        LocalParam report = OTAConfig.getReportParams(app);
        assertEquals("", report.IMEI);
        assertEquals(OTAConfig.MODE_REPORT_VER, report.mode);
    }

    @Test
    public void urlsAreStoredOnceAndMissingFilesFallBack() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(OTAConfig.OTA_URL_CONFIG_FILE, 0);
        String def = "https://ota.vendor.example/ota/CheckOta.aspx";
        // The first lookup returns the built-in check URL and also writes it to the preferences;
        // after that, the stored value wins.
        assertEquals(def, OTAConfig.getCheckUrl(app));
        assertEquals(def, prefs.getString(OTAConfig.KEY_OTA_URL, null));
        prefs.edit().putString(OTAConfig.KEY_OTA_URL, "http://h/c").commit();
        assertEquals("http://h/c", OTAConfig.getCheckUrl(app));
        assertEquals("https://ota.vendor.example/ota/ReportDownload.aspx",
                OTAConfig.getReportDownloadUrl(app));
        // In debug mode the auto-test URL overrides the stored one until isDubug() finds no
        // isdug.xml, after which the stored URL is back.
        OTAConfig.ISDEBUG = true;
        OTAConfig.sAutoTestCheckUrl = "http://h/t";
        assertEquals("http://h/t", OTAConfig.getCheckUrl(app));
        assertFalse(OTAConfig.isDubug());
        assertEquals("http://h/c", OTAConfig.getCheckUrl(app));
        // An isdug.xml with isdug true turns debug on, and its url element becomes the check URL.
        Files.writeString(new File(app.getFilesDir(), "isdug.xml").toPath(),
                "<r><isdug>true</isdug><url>http://h/d</url></r>");
        assertTrue(OTAConfig.isDubug());
        assertEquals("http://h/d", OTAConfig.getCheckUrl(app));
        // getConfig() returns false here and puts back the default download path over the one set
        // just before.
        OTAConfig.OTA_DOWNLOAD_PATH = "/x/";
        assertFalse(OTAConfig.getConfig());
        assertEquals(OTAConfig.DEF_OTA_DOWNLOAD_PATH, OTAConfig.OTA_DOWNLOAD_PATH);
    }
}
