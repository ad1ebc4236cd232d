/*
 * Runs a firmware-over-the-air update flow through one shared GmFotaService instance returned by
 * GmBasicHandler.getFotaService(). initGmFota has to run first: it stores the context and device
 * details and, when no user callback exists yet, installs a UI Handler that turns GmBasicHandler
 * message codes into IGmFotaCallBack calls. startCheckFw, upgradePkgDownload and cancelUpdate then
 * drive the flow by starting ClientService or BasicService with named events. updateFinished
 * records the outcome in files/result. Calls coordinate through static flags on GmBasicHandler
 * such as waitForStop, cancelCalled and rebooting.
 */
package com.cytedor.fota;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cytedor.handler.GmBasicHandler;
import com.redbend.app.Event;
import com.redbend.client.BasicService;
import com.redbend.client.ClientService;
import com.redbend.client.DmcBootReceiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class GmFotaService {

	public static boolean useTestServer = false;

	private static final String LOG_TAG = "GmFotaService";

	/**
	 * startCheckFw serializes this event name with Event.toByteArray and passes it as the
	 * serviceStartMsg extra of the ClientService start intent.
	 */
	protected static final String USER_INITIATED_EVENT_NAME = "DMA_MSG_SESS_INITIATOR_USER_SCOMO";

	public Context ctx = null;
	public String model = null;
	public String brand = null;
	public String fwVer = null;
	public String devId = null;

	/**
	 * Details of a found package; initGmFota resets dlVer, dlRn and dlRnUri to null on each call.
	 */
	public String dlVer = null;
	public String dlRn = null;
	public String dlSize = null;
	public String dlRnUri = null;
	public File dlDpFile = null;

	/**
	 * Converts a message payload to Integer. An Integer is returned as is, and any other Number is
	 * truncated by intValue, so 42.9 gives 42. A CharSequence is parsed, so "75" gives 75 and
	 * "abc" throws NumberFormatException. Anything else, null included, gives null.
	 */
	public static Integer toInteger(Object num) {
		if (num instanceof Integer) {
			return (Integer)num;
		}
		else if (num instanceof Number)
		{
			return ((Number)num).intValue();
		}
		else if (num instanceof CharSequence) 
		{
			return Integer.valueOf(num.toString());
		}
		return null;
	}

	/**
	 * The other static calls read ctx and the device fields from the shared instance, so this must
	 * run before them. The Handler uses the no-argument constructor and delivers on the calling
	 * thread's Looper, so that thread needs one.
	 */
	public static void initGmFota(Context ctx, String devId, String brand,
			String model, String fwVer) {
		Log.i(LOG_TAG, "init fota parameter");
		GmFotaService svr = GmBasicHandler.getFotaService();
		// set ui handler
		if (GmBasicHandler.getUsrCallback() == null) {
			Handler hd = new Handler() {
				public void handleMessage(Message msg) {
					// The callback is looked up when each message arrives, not when the Handler is
					// built, so a callback registered later still receives messages.
					IGmFotaCallBack cb = GmBasicHandler.getUsrCallback();
					Log.i(LOG_TAG, "received msg id ="+msg.what);
					if (cb == null) {
						Log.i(LOG_TAG, "callback is null");
						return;
					}

					switch (msg.what) {
					case GmBasicHandler.MSG_PROGRESS:
						cb.onProgress();
						break;
					case GmBasicHandler.MSG_NET_ERROR:
						cb.onNetError();
						break;
					case GmBasicHandler.MSG_SUCCESS:
						if (msg.obj != null) {
							cb.onSuccess((GmFotaService) msg.obj);
						} else {
							cb.onSuccess(null);
						}
						break;
					case GmBasicHandler.MSG_DOWNLOADING:
						cb.onDownloading(toInteger(msg.obj));
						break;
					case GmBasicHandler.MSG_DEBUG:
						cb.onDebug((String)msg.obj);
						break;						
					default:
						cb.onSysError();
						break;
					}
				}
			};
			GmBasicHandler.setUiHandler(hd);
		}
		svr.ctx = ctx;
		svr.devId = devId;
		svr.brand = brand;
		svr.model = model;
		svr.fwVer = fwVer;
		svr.dlVer = null;
		svr.dlRn = null;
		svr.dlRnUri = null;
	}

	public static void startCheckFw(IGmFotaCallBack result) {
		Log.i(LOG_TAG, "check is called");
		GmFotaService svr = GmBasicHandler.getFotaService();
		if (svr.checkDevInfo() == false) {
			result.onSysError();
		} else {
			// Clearing waitForStop lets a later cancelUpdate go past its wait-stop branch.
			GmBasicHandler.waitForStop = false;
			GmBasicHandler.setProcessListener(result);
			Intent userInitIntent = new Intent(svr.ctx, ClientService.class);
			try {
				Log.i(LOG_TAG, "start check fw, send start intent");
				// Event.toByteArray can throw IOException; that case ends in onSysError and starts
				// no service.
				byte[] eventBuffer = new Event(USER_INITIATED_EVENT_NAME).toByteArray();
				userInitIntent.putExtra("flowId", 1);
		    	userInitIntent.putExtra("serviceStartMsg", eventBuffer);
		    	svr.ctx.startService(userInitIntent);
		    } catch (IOException e) {
		    	Log.e(LOG_TAG, "sendStartServiceEvent=>IOException: " + e.toString());
		    	result.onSysError();
		    }
		}
	}

	public static void upgradePkgDownload(IGmFotaCallBack result) {
		Log.i(LOG_TAG, "upgrade download start");
		GmFotaService svr = GmBasicHandler.getFotaService();
		// The package is accepted only while GmBasicHandler.cancelAvailable() is true; otherwise
		// the caller gets onSysError and no event is sent.
		if (svr.checkPkgInfo() == false) {
			result.onSysError();
		} else {
			GmBasicHandler.setProcessListener(result);
			svr.sendEvt2BasicSvr("DMA_MSG_SCOMO_ACCEPT");
		}
	}

	/**
	 * cancelCalled is set first in every case, then one of three paths runs. If cancelAvailable,
	 * the cancel event goes to BasicService. Otherwise, if rebooting is set and no flow runs, the
	 * update is finished as failed. Otherwise the method schedules itself again. For example, a
	 * call made while the service is still connecting retries every 1000 ms until one of the first
	 * two paths applies.
	 */
	public static void cancelUpdate() {
		Log.i(LOG_TAG, "cancel update called");
		GmBasicHandler.cancelCalled = true;
		if (GmBasicHandler.waitForStop) {
			Log.i(LOG_TAG, "wait stop");
		}
		else {
			GmFotaService svr = GmBasicHandler.getFotaService();
			if (GmBasicHandler.cancelAvailable()) {
				Log.i(LOG_TAG, "send cancel");
				svr.sendEvt2BasicSvr("DMA_MSG_SCOMO_CANCEL");
				GmBasicHandler.waitForStop = false;
			}
			else if (GmBasicHandler.rebooting && !GmBasicHandler.flowIsRunning()) {
				Log.i(LOG_TAG, "send reboot");
				updateFinished(false);
				GmBasicHandler.waitForStop = false;
			}
			else {
				// try it later
				Log.i(LOG_TAG, "basic service is connecting to the server, you can not stop it");
				// Setting waitForStop makes calls during the wait only log. The runnable clears it
				// before retrying, so the retry does not stop at that same check.
				Handler hd = new Handler();
				hd.postDelayed(new Runnable() {
					public void run() {
						GmBasicHandler.waitForStop = false;
						cancelUpdate();
					}
				}, 1000);
				GmBasicHandler.waitForStop = true;
			}
		}
	}

	/**
	 * Writes "0" for success or "1" for failure into files/result, replacing any earlier file;
	 * write errors are only printed. It then sends one event to BasicService, chosen by whether
	 * that service is in the running list. It also calls DmcBootReceiver.onReceive directly with a
	 * null intent and clears rebooting 2000 ms later on the calling thread's Looper.
	 */
	public static void updateFinished(boolean success) {
		Log.i(LOG_TAG, "update finished called");
		GmFotaService svr = GmBasicHandler.getFotaService();
		String content = success?"0":"1";
		
		// save to files/result
		File rt = new File(svr.ctx.getFilesDir(), "result");
		if (rt.exists()) rt.delete();
		try {
			FileOutputStream fos = new FileOutputStream(rt);
			fos.write(content.getBytes("UTF-8"));
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (svr.ctx != null && svr.isServiceRunning(svr.ctx, BasicService.class.getName())) {
			Log.i(LOG_TAG, "dm service is not running, do nothing");
			svr.sendEvt2BasicSvr("DMA_MSG_INT_SMM_STARTED");
		}
		else {
			svr.sendEvt2BasicSvr("DMA_MSG_CYTEDOR_DUMMY");
		}

		DmcBootReceiver dbr = new DmcBootReceiver();
		dbr.onReceive(svr.ctx, null);

		// reset status
		Handler hd = new Handler();
		hd.postDelayed(new Runnable() {
			public void run() {
				GmBasicHandler.rebooting = false;
			}
		}, 2000);
	}

	/**
	 * Reports only whether updateFinished has written a result; the file content is not read.
	 */
	public static boolean resultFileExists(Context ctx) {
		File rt = new File(ctx.getFilesDir(), "result");
		return rt.exists();
	}

	public interface IGmFotaCallBack {
		void onProgress();

		void onNetError();

		void onSysError();

		void onSuccess(GmFotaService svr);

		void onDownloading(int percent);
		
		void onDebug(String msg);
	}

	/**
	 * Needs ctx from initGmFota; each call builds a fresh intent from the event name and targets
	 * BasicService explicitly.
	 */
	private void sendEvt2BasicSvr(String evt) {
		// start basic service
		Intent i = new Event(evt).createIntent();
		i.setComponent(new ComponentName(ctx, BasicService.class));
		ctx.startService(i);
	}

	private boolean checkDevInfo() {
		// allow empty brand
		return devId != null && brand != null &&
		model != null && fwVer != null;
	}

	private boolean checkPkgInfo() {
		return GmBasicHandler.cancelAvailable();
	}

	/**
	 * Searches only the first 30 entries returned by getRunningServices, and the class name must
	 * match exactly.
	 */
	public boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
}
