/*
 * Holds the OTA updater's shared static settings: server URLs, download and recovery paths,
 * recovery mode, debug flags and the XML tag names used in server replies. getCheckParams and
 * getReportParams gather device identity and version values into a LocalParam for a check or
 * report request, and saveReportVer and getReportVer keep the last reported set in private
 * preferences. isDubug, getConfig and testInit overwrite the static fields from XML files or test
 * values, so they must run before getCheckUrl, getReportDownloadUrl or any code that reads the
 * paths. Server replies go through parseOTAPackInfos, which builds an OtaUpdateItem list, or
 * parseReportOTAResult, which returns a yes/no flag.
 */
package com.jalrarel.app.fota.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.jalrarel.main.BTNotificationApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OTAConfig {
    private final static String TAG = "OTAConfig";
    
    /**
     * Set by isDubug from the autodug tag; together with ISDEBUG it decides whether getCheckUrl
     * may use sAutoTestCheckUrl.
     */
    public static boolean ISAUTO_TEST = false;
    
    /**
     * Set by isDubug from the isdug tag, which is also the value isDubug returns.
     */
    public static boolean ISDEBUG = false;    
    public static boolean ISWIFIONLY = true;
    /**
     * Check URL taken from the url tag of isdug.xml; isDubug resets it to null at the start of
     * every call, so it does not outlive a removed file or tag.
     */
    public static String sAutoTestCheckUrl;
    /**
     * Only when this is true do the two param builders return fixed sample values and testInit
     * replace the URLs and the pack directory.
     */
    private static boolean istest = false;
    
    /**
     * Not final so testInit can replace it; getCheckUrl copies its current value into preferences
     * on first use, and after that a change here no longer reaches callers.
     */
    private static String OTA_CHECK_URL = "https://ota.vendor.example/ota/CheckOta.aspx";        
    private static String OTA_REPORT_DOWNLOAD_URL = "https://ota.vendor.example/ota/ReportDownload.aspx";         
    private static final String PROTOCOL_VER = "V1.0";
    
    public static final String CACHE_RECOVERY_PARAM = "--update_package=";
    
    /**
     * Values for LocalParam.mode: the check builder sets MODE_CHECK_OTA and the report builder
     * sets MODE_REPORT_VER.
     */
    public static final int MODE_REPORT_VER = 1;
    public static final int MODE_CHECK_OTA = 2;
    public static final int MODE_USER_CHECK_VER = 3;
    public static final int MODE_TEST_CHECK_VER = 1001;
    
    /**
     * Tag names looked up in server replies: count and result under the root, the rest as children
     * of each item element.
     */
    public static final String OTA_PACK_ITEM_SIZE = "size";
    public static final String OTA_PACK_ITEM_URL = "url";
    public static final String OTA_PACK_ITEM_DESC = "desc";
    public static final String OTA_PACK_ITEM_NAME = "name";
    public static final String OTA_PACK_ITEM_MODEL = "modelnum";
    public static final String OTA_PACK_ITEM_SOFTVER = "softver";
    public static final String OTA_PACK_ITEM_HDVER = "hdver";
    public static final String OTA_PACK_ITEM_BASEBANDVER = "basebandver";    
    public static final String OTA_PACK_ITEM_COUNT = "count";   
    public static final String OTA_PACK_ITEM_ITEM = "item";   
    public static final String OTA_PACK_ITEM_RESULT = "result";
    /**
     * Keys in the ota_url preferences file, read and filled by getCheckUrl and
     * getReportDownloadUrl.
     */
    public static final String KEY_OTA_URL = "url";
    public static final String KEY_OTA_REPORT_DOWNLOAD = "reportdownload";
    public static final String OTA_URL_CONFIG_FILE = "ota_url";
    
    public static final String RECOREY_DIRECTORY    = "/cache/recovery/";
    public static final String RECOREY_COMMAND_FILE = "/cache/recovery/command";
    
    /**
     * Allowed values of sRecoveryMode; getConfig replaces any other number with RECOVERY_MODE_API.
     */
    public static final int RECOVERY_MODE_API  = 0;
    public static final int RECOVERY_MODE_WRITE_COMMAND = 1;
    
    public static final String SHOW_VERSION_ACTION = "net.lorretor.otaupdate.showversion";
    
    public static int sRecoveryMode = RECOVERY_MODE_API;
    /**
     * The DEF_ values are what getConfig restores before reading the config file, so a tag missing
     * from the file yields the default rather than a value from an earlier call.
     */
    public static String DEF_OTA_DOWNLOAD_PATH = "/mnt/sdcard/";
    public static String DEF_OTA_RECOVERY_PATH = "/mnt/sdcard/";
    public static String OTA_DOWNLOAD_PATH     = "/mnt/sdcard/";
    public static String OTA_RECOVERY_PATH     = "/mnt/sdcard/";
    public static String OTA_RECOVERY_PACK_DIR = "/mnt/sdcard/";
    public static final String OTA_CHECK_RST_FILE = "otacheckrst.xml";
    
    /**
     * Builds the values for an update-check request. A null serial, device ID or baseband value is
     * turned into an empty string before any further processing, so the upper-casing below never
     * runs on null.
     */
    public static LocalParam getCheckParams(Context context) {
        LocalParam localParam = new LocalParam();
        TelephonyManager mTelephonyManager = 
            (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(istest) {    		
            localParam.SN = "015C7B47A53C0008";
            localParam.IMEI = "07912111111";
            localParam.ProtocolVer = PROTOCOL_VER;
            localParam.HDVer = "hdver1.0";
            localParam.SoftVer = "P717.6.02.01.00";
            localParam.BaseBandVer = "BaseBandV1.0";
            localParam.ModelNum = "G1";
            localParam.mode = MODE_CHECK_OTA;
        } else {            
            // The serial comes from a system property read through a shell command, and its output
            // is passed through Tools.getCharStr before being upper-cased.
            localParam.SN = Tools.runCommand(new String[]{"getprop","ro.hmct.sn"}, "/");
            if(localParam.SN == null) localParam.SN = "";  
            
            localParam.SN = Tools.getCharStr(localParam.SN);
            localParam.SN = localParam.SN.toUpperCase();    
            
            // getDeviceId can return null, for example when no device ID is available, hence the
            // empty-string fallback.
            localParam.IMEI = mTelephonyManager.getDeviceId();
            if(localParam.IMEI == null) localParam.IMEI = ""; 
            localParam.IMEI = localParam.IMEI.toUpperCase(); 
            
            localParam.ProtocolVer = PROTOCOL_VER;
            // The hardware version is a fixed value in both branches of both builders.
            localParam.HDVer = "hdver1.0";
            localParam.SoftVer = Build.VERSION.INCREMENTAL;
            localParam.BaseBandVer = Tools.runCommand(new String[]{"getprop","gsm.version.baseband"}, "/");  
            if(localParam.BaseBandVer == null) localParam.BaseBandVer = ""; 
            localParam.BaseBandVer = Tools.getCharStr(localParam.BaseBandVer);
            localParam.ModelNum = Build.MODEL;
            localParam.mode = MODE_CHECK_OTA;
        }       
        return localParam;
    }
    
    /**
     * Gathers the same values as getCheckParams; the only difference is that mode is
     * MODE_REPORT_VER.
     */
    public static LocalParam getReportParams(Context context) {
        LocalParam localParam = new LocalParam();
        TelephonyManager mTelephonyManager = 
            (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(istest) {
            localParam.SN = "015C7B47A53C0008";
            localParam.IMEI = "07912111111";
            localParam.ProtocolVer = PROTOCOL_VER;
            localParam.HDVer = "hdver1.0";
            localParam.SoftVer = "P717.6.02.01.00";
            localParam.BaseBandVer = "BaseBandV1.0";
            localParam.ModelNum = "G1";
            localParam.mode = MODE_REPORT_VER;
        } else {            
            localParam.SN = Tools.runCommand(new String[]{"getprop","ro.hmct.sn"}, "/");
            if(localParam.SN == null) localParam.SN = "";  
            localParam.SN = Tools.getCharStr(localParam.SN);
            localParam.SN = localParam.SN.toUpperCase();    
            localParam.IMEI = mTelephonyManager.getDeviceId();
            if(localParam.IMEI == null) localParam.IMEI = ""; 
            localParam.IMEI = localParam.IMEI.toUpperCase(); 
            localParam.ProtocolVer = PROTOCOL_VER;
            localParam.HDVer = "hdver1.0";
            localParam.SoftVer = Build.VERSION.INCREMENTAL;
            localParam.BaseBandVer = Tools.runCommand(new String[]{"getprop","gsm.version.baseband"}, "/");  
            if(localParam.BaseBandVer == null) localParam.BaseBandVer = "";  
            localParam.BaseBandVer = Tools.getCharStr(localParam.BaseBandVer);
            localParam.ModelNum = Build.MODEL;
            localParam.mode = MODE_REPORT_VER;
        }       
        return localParam;
    }
    
    /**
     * Private preferences file that stores the last reported LocalParam; the KEY_PERFERENCE_
     * constants below are its keys.
     */
    private static final String REPORT_VER_FILE = "report.xml";
    public static final String KEY_PERFERENCE_SN = "SN";
    public static final String KEY_PERFERENCE_IMEI = "IMEI";
    public static final String KEY_PERFERENCE_ProtocolVer = "ProtocolVer";
    public static final String KEY_PERFERENCE_HDVer = "HDVer";
    public static final String KEY_PERFERENCE_SoftVer = "SoftVer";
    public static final String KEY_PERFERENCE_BaseBandVer = "BaseBandVer";
    public static final String KEY_PERFERENCE_ModelNum = "ModelNum";
    /**
     * Reads the stored set back. Every missing key yields an empty string, so on a first run all
     * seven strings are empty; mode is never stored and stays 0.
     */
    public static LocalParam getReportVer(Context context) {
        LocalParam localParam = new LocalParam();  
        SharedPreferences perferences = 
            context.getSharedPreferences(REPORT_VER_FILE, Context.MODE_PRIVATE);
        localParam.SN = perferences.getString(KEY_PERFERENCE_SN, "");
        localParam.IMEI = perferences.getString(KEY_PERFERENCE_IMEI, "");
        localParam.ProtocolVer = perferences.getString(KEY_PERFERENCE_ProtocolVer, "");
        localParam.HDVer = perferences.getString(KEY_PERFERENCE_HDVer, "");
        localParam.SoftVer = perferences.getString(KEY_PERFERENCE_SoftVer, "");
        localParam.BaseBandVer = perferences.getString(KEY_PERFERENCE_BaseBandVer, "");
        localParam.ModelNum = perferences.getString(KEY_PERFERENCE_ModelNum, "");       
        return localParam;
    }
    
    /**
     * Writes all seven strings in a single commit, which returns only after the write finishes;
     * mode is not saved, and a null argument leaves the stored values unchanged.
     */
    public static void saveReportVer(Context context, LocalParam localParam) {
        if(localParam == null) return;
        SharedPreferences perferences = 
            context.getSharedPreferences(REPORT_VER_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = perferences.edit();
        editor.putString(KEY_PERFERENCE_SN, localParam.SN);
        editor.putString(KEY_PERFERENCE_IMEI, localParam.IMEI);
        editor.putString(KEY_PERFERENCE_ProtocolVer, localParam.ProtocolVer);
        editor.putString(KEY_PERFERENCE_HDVer, localParam.HDVer);
        editor.putString(KEY_PERFERENCE_SoftVer, localParam.SoftVer);
        editor.putString(KEY_PERFERENCE_BaseBandVer, localParam.BaseBandVer);
        editor.putString(KEY_PERFERENCE_ModelNum, localParam.ModelNum);
        editor.commit();
    }
    
    public static final String CONFIG_PATH = "/system/etc/otaconfig.xml";
    public static final String KEY_READ_FILE = "fromfile";
    
    // Parser for untrusted input that does not resolve external entities.
    private static DocumentBuilderFactory newSecureFactory() {
        // Each feature is switched off in its own try block so that a parser rejecting one feature
        // still gets the others applied.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (Exception e) {
                // feature not supported by this parser
            }
        }
        return factory;
    }
    
    /**
     * Reads the debug switches from isdug.xml, sets ISDEBUG, ISAUTO_TEST and sAutoTestCheckUrl,
     * and returns the debug flag. With no file, both flags become false and the URL stays null. On
     * a parse error, anything read before the error is kept and the rest keep their false or null
     * defaults.
     */
    public static boolean isDubug() {
        boolean isDug = false;
        boolean isAutodug = false;
        sAutoTestCheckUrl = null;
        // Kept in the app's own files, where no other app can write it.
        File fileMess = new File(BTNotificationApplication.getInstance().getFilesDir(), "isdug.xml");
    	if(fileMess.exists()) {
    		DocumentBuilderFactory factory = newSecureFactory();
            try {
                FileInputStream fis = new FileInputStream(fileMess);
                byte buf[] = new byte[(int)fileMess.length()];   
                fis.read(buf);                   
                String strProtocol = new String(buf);
                fis.close();
                DocumentBuilder builder = factory.newDocumentBuilder();                             
                // Removes an HTML doctype line, which the XML parser would otherwise fail on; only
                // the first exact lower-case match is replaced, and it becomes a single space.
                strProtocol = strProtocol.replaceFirst("<!doctype html>", " "); 
                InputStream stringInputStream = 
                    new StringBufferInputStream(strProtocol);            
                Document dom = builder.parse(stringInputStream);
                Element root = dom.getDocumentElement();                
                // Each tag is looked up only among the root's direct children, and only the exact
                // text true turns a flag on, so True or 1 leaves it false.
                Node node = getChildNodeXML(root, "isdug");
                if (node != null && "isdug".equals(node.getNodeName())) {
                    if (node.getFirstChild().getNodeValue() != null) {
                        String t = node.getFirstChild().getNodeValue();
                        if("true".equals(t)) isDug = true;
                    }                 
                }
                
                node = getChildNodeXML(root, "autodug");
                if (node != null && "autodug".equals(node.getNodeName())) {
                    if (node.getFirstChild().getNodeValue() != null) {
                        String t = node.getFirstChild().getNodeValue();
                        if("true".equals(t)) isAutodug = true;
                    }                 
                }
                
                node = getChildNodeXML(root, "url");
                if (node != null && "url".equals(node.getNodeName())) {
                    if (node.getFirstChild().getNodeValue() != null) {
                        sAutoTestCheckUrl = node.getFirstChild().getNodeValue();
                    }                 
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
    	 }
        Log.e(TAG, "isdug:"+isDug+",isAutodug:"+isAutodug+",testurl:"+sAutoTestCheckUrl);
        // The static flags are written only here, after parsing, and these are the values
        // getCheckUrl checks.
        ISDEBUG = isDug;
        ISAUTO_TEST = isAutodug;
        return isDug;
    }
    
    /**
     * Switches the URLs and pack directory to test values when istest is set. It must run before
     * the first getCheckUrl or getReportDownloadUrl, because those store whichever URL they see
     * first.
     */
    public static void testInit() {
        if(istest) {
            OTA_CHECK_URL = "http://172.18.1.246:8080/ota/CheckOta.aspx";
            OTA_REPORT_DOWNLOAD_URL = "http://172.18.1.246:8080/ota/ReportDownload.aspx";
            OTA_RECOVERY_PACK_DIR = Environment.getExternalStorageDirectory().getPath()+"/";
        }
    }
    
    /**
     * Returns the check URL. In debug or auto-test mode, a non-empty URL from isdug.xml wins;
     * otherwise the stored preference is used, and on the first call OTA_CHECK_URL is stored and
     * returned. Example: debug is on but the url tag gave an empty string, so the length-0 test
     * fails and the preference is used.
     */
    public static String getCheckUrl(Context context) {
        String sUrl = null;
        if((ISAUTO_TEST || ISDEBUG) && sAutoTestCheckUrl != null && sAutoTestCheckUrl.length() > 0) {
            sUrl = sAutoTestCheckUrl;
            Log.i("otaconfig", "getCheckUrl :"+sAutoTestCheckUrl);
        } else {
            SharedPreferences sharePre = context.getSharedPreferences(OTA_URL_CONFIG_FILE, Context.MODE_PRIVATE);
            sUrl = sharePre.getString(KEY_OTA_URL, null);
            if(sUrl == null) {
                Log.i("otaconfig","getCheckUrl null, write default url:"+OTA_CHECK_URL);
                SharedPreferences.Editor ed = sharePre.edit();
                ed.putString(KEY_OTA_URL, OTA_CHECK_URL);
                sUrl = OTA_CHECK_URL;
                // The commit makes the default persistent, so a later change to OTA_CHECK_URL does
                // not replace a URL that is already stored.
                ed.commit();
            }
        }        
        return sUrl;
    }
    
    /**
     * Uses the same store-on-first-use pattern as getCheckUrl, but has no debug override.
     */
    public static String getReportDownloadUrl(Context context) {
        SharedPreferences sharePre = context.getSharedPreferences(OTA_URL_CONFIG_FILE, Context.MODE_PRIVATE);
        String sUrl = sharePre.getString(KEY_OTA_REPORT_DOWNLOAD, null);
        if(sUrl == null) {
            Log.i("otaconfig","getReportDownloadUrl null, write default url:"+OTA_REPORT_DOWNLOAD_URL);
            SharedPreferences.Editor ed = sharePre.edit();
            ed.putString(KEY_OTA_REPORT_DOWNLOAD, OTA_REPORT_DOWNLOAD_URL);
            sUrl = OTA_REPORT_DOWNLOAD_URL;
            ed.commit();        
        }   
        return sUrl;
    }
    
    /**
     * Returns the first direct child whose node name equals name, or null; deeper descendants are
     * not searched. Text and comment nodes are named #text and #comment, so they never match a tag
     * name.
     */
    private static Node getChildNodeXML(Node node, String name) {
        NodeList childNodeList = node.getChildNodes();
        if (childNodeList == null) {
            return null;
        }
        int childCnt = childNodeList.getLength();
        for (int i = 0; i < childCnt; i++) {
            Node childNode = childNodeList.item(i);
            if (childNode == null) {
                continue;
            }
            if (name.equals(childNode.getNodeName())) {
                return childNode;
            }
        }
        return null;
    }
    
    /**
     * Parses a check reply into update items. The count tag only gates parsing and its value is
     * never read; items are found with getElementsByTagName at any depth under the root. Any
     * exception ends parsing and returns the items gathered so far, and a reply without count
     * yields an empty list.
     */
    public static ArrayList<OtaUpdateItem> parseOTAPackInfos(String strProtocol) {
        ArrayList<OtaUpdateItem> packInfos = new ArrayList<OtaUpdateItem>();
        DocumentBuilderFactory factory = newSecureFactory();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();                             
            strProtocol = strProtocol.replaceFirst("<!doctype html>", " "); 
            InputSource inputSource = 
                new InputSource(new StringReader(strProtocol));            
            Document dom = builder.parse(inputSource);
            Element root = dom.getDocumentElement();
            Node node = getChildNodeXML(root, OTA_PACK_ITEM_COUNT);
            if (node != null && OTA_PACK_ITEM_COUNT.equals(node.getNodeName())) {
                NodeList items = root.getElementsByTagName(OTA_PACK_ITEM_ITEM);

                for(int i=0; i<items.getLength(); i++) {
                    OtaUpdateItem packageInfo = new OtaUpdateItem();
                    Element element = (Element)items.item(i);
                    String sItem = element.getNodeName();
                    if(OTA_PACK_ITEM_ITEM.equals(sItem)) {
                        NodeList xmlChild = element.getChildNodes();

                        for (int j = 0; j < xmlChild.getLength(); j++) {
                            Node childNode = xmlChild.item(j);
                            String childName = childNode.getNodeName();                        

                            if (OTA_PACK_ITEM_NAME.equals(childName)) {
                                packageInfo.setName(childNode.getFirstChild().getNodeValue());
                            } else if (OTA_PACK_ITEM_SIZE.equals(childName)) {
                                // Size must be a decimal integer; a value such as 12.5 throws
                                // NumberFormatException, which stops parsing of this and all
                                // remaining items.
                                packageInfo.setSize(childNode.getFirstChild().getNodeValue() != null ?
                                        Integer.parseInt(childNode.getFirstChild().getNodeValue()) : 0);
                            } else if (OTA_PACK_ITEM_URL.equals(childName)) {
                                packageInfo.setUrl(childNode.getFirstChild().getNodeValue());
                            } else if (OTA_PACK_ITEM_DESC.equals(childName)) {
                                // desc holds Base64 of UTF-8 text; for example, aGk= decodes to
                                // hi. A null value leaves desc unset.
                                String sDesc = childNode.getFirstChild().getNodeValue();
                                if(sDesc != null) {
                                	byte[] sDescBytes = sDesc.getBytes("UTF-8");
                                	byte[] bytes = Base64.decode(sDescBytes,Base64.DEFAULT);
                                	String s = new String(bytes,"UTF-8");
                                    packageInfo.setDesc(s);
                                }
                            } else if (OTA_PACK_ITEM_MODEL.equals(childName)) {
                                packageInfo.setModel(childNode.getFirstChild().getNodeValue());
                            } else if (OTA_PACK_ITEM_SOFTVER.equals(childName)) {
                                packageInfo.setSoftver(childNode.getFirstChild().getNodeValue());
                            } else if (OTA_PACK_ITEM_HDVER.equals(childName)) {
                                packageInfo.setHdver(childNode.getFirstChild().getNodeValue());
                            } else if (OTA_PACK_ITEM_BASEBANDVER.equals(childName)) {                            
                                packageInfo.setBasebandver(childNode.getFirstChild().getNodeValue());
                            } 
                        }

                        // An item is kept only if its size is above zero and both name and url are
                        // present; for example, size 0 drops the whole item.
                        if(packageInfo.getSize() > 0 && packageInfo.getName() != null 
                                && packageInfo.getUrl() != null) {                                               
                            packInfos.add(packageInfo);
                        }                            
                    }
                }
            } else {
                Log.e(TAG, "praseData error, not found <count> tag");
            }                       
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packInfos;
    }
    
    /**
     * Returns true only if the reply's root has a direct result child; the child's text is not
     * read, and a parse failure returns false.
     */
    public static boolean parseReportOTAResult(String strProtocol) {
        boolean result = false;
        DocumentBuilderFactory factory = newSecureFactory();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();                             
            strProtocol = strProtocol.replaceFirst("<!doctype html>", " "); 
            InputSource inputSource = 
                new InputSource(new StringReader(strProtocol));            
            Document dom = builder.parse(inputSource);
            Element root = dom.getDocumentElement();            
            Node node = getChildNodeXML(root, OTA_PACK_ITEM_RESULT);
            if (node != null && OTA_PACK_ITEM_RESULT.equals(node.getNodeName())) {
                result = true;
            } else {
                Log.e(TAG, "praseData error, not found result");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Loads the download path, recovery path and recovery mode from the system config file into
     * the static fields. It returns false when the file cannot be opened or parsed; a tag applied
     * before a parse error keeps its new value.
     */
    public static boolean getConfig() {
    	Log.i("config", "getConfig>>>>>>>>");
    	OTA_DOWNLOAD_PATH = DEF_OTA_DOWNLOAD_PATH;
    	OTA_RECOVERY_PATH = DEF_OTA_RECOVERY_PATH;
    	
        FileInputStream fis = null;
		try {
			fis = new FileInputStream(CONFIG_PATH);
		} catch (Exception e) {
			Log.e("test","file:" + CONFIG_PATH+"not exist!");
			return false;
		}
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document dom = builder.parse(fis);
            Element root = dom.getDocumentElement();
            Node node = getChildNodeXML(root, "downloadpath");
            if (node != null && "downloadpath".equals(node.getNodeName())) {
            	OTA_DOWNLOAD_PATH = node.getFirstChild().getNodeValue();
            	int leng = OTA_DOWNLOAD_PATH.length();
            	
            	// Ensures a trailing slash so file names can be appended directly; for example,
            	// /data/ota becomes /data/ota/, while /data/ota/ is kept as it is.
            	if(OTA_DOWNLOAD_PATH.charAt(leng-1) != '/') {
            		OTA_DOWNLOAD_PATH += '/';
            	}
            }
            node = getChildNodeXML(root, "recoverypath");
            if (node != null && "recoverypath".equals(node.getNodeName())) {
            	OTA_RECOVERY_PATH = node.getFirstChild().getNodeValue();
            	int leng = OTA_RECOVERY_PATH.length();
            	
            	if(OTA_RECOVERY_PATH.charAt(leng-1) != '/') {
            		OTA_RECOVERY_PATH += '/';
            	}
            }
            
            node = getChildNodeXML(root, "mode");
            if (node != null && "mode".equals(node.getNodeName())) {
                String tmpStr = node.getFirstChild().getNodeValue();
                if(tmpStr != null) {
                	// Any number other than 0 or 1 falls back to RECOVERY_MODE_API, so 5 becomes
                	// 0, and non-numeric text throws, which makes getConfig return false. Unlike
                	// the paths, sRecoveryMode is not reset first, so a missing mode tag keeps its
                	// previous value.
                	sRecoveryMode = Integer.parseInt(tmpStr);
                	switch(sRecoveryMode) {
                	case RECOVERY_MODE_API:
                	case RECOVERY_MODE_WRITE_COMMAND:
                		break;
                	default:
                		sRecoveryMode = RECOVERY_MODE_API;
                		break;
                	}
                }
            }
            Log.i(TAG, "oat config:"+"downloadpath="+OTA_DOWNLOAD_PATH
            		                 +",recoverypath="+OTA_RECOVERY_PATH
            		                 +",sRecoveryMode="+sRecoveryMode);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed after both success and a parse failure, and errors from close
            // are ignored.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }
       
    /**
     * Plain holder for the values sent with a check or report request; the builders above or
     * getReportVer fill its public fields.
     */
    public static class LocalParam {
        public String SN;  
        public String IMEI;
        public String ProtocolVer;
        public String HDVer;
        public String SoftVer;
        public String BaseBandVer;
        public String ModelNum;
        
        /**
         * One of the MODE_ constants; getReportVer leaves it at 0.
         */
        public int mode;
    }

}
