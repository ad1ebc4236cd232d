/*
 * Receives posted status-bar notifications through NotificationListenerService, extracts up to two
 * title or content texts from each notification's RemoteViews by reflection, and forwards them
 * through NotificationController on a background looper thread. onNotificationPosted drops
 * packages found in the block, ignore or exclusion lists, skips a notification whose first two
 * texts equal the previous one, and posts a ThreadNotfication to the worker's Handler. Each
 * instance starts its own worker, while the last-sent text list is static and shared. The worker
 * assigns and saves a new app ID in AppList for unknown packages, then sends regardless of API
 * level.
 */
package com.jalrarel.app.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.RemoteViews;

import com.mediatek.ctrl.notification.NotificationController;
import com.jalrarel.main.BTNotificationApplication;
import com.jalrarel.main.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@SuppressWarnings("deprecation")
public class NotificationReceiver18 extends NotificationListenerService{
    
    private static final String TAG = "AppManager/Noti/Receiver18";
    private static final Context mContext = BTNotificationApplication.getInstance().getApplicationContext();
    private static final int NOTIFICATION_TITLE_TYPE = 9;
    private static final int NOTIFICATION_CONTENT_TYPE = 10;
    /**
     * Static, so it is shared across instances; holds the texts of the last notification that
     * reached the duplicate check, compared by elements 0 and 1.
     */
    private static String[] m_textList = null;
    /**
     * Unlike NotificationReceiver, each instance constructs and starts its own worker thread.
     */
    private SendNotficationThread mSNThread = null;
    
    private Notification mNotification = null;
    /**
     * Snapshot of one notification carried as Message.obj, so the worker does not depend on the
     * mNotification field that the next post overwrites.
     */
    private class ThreadNotfication {
        public CharSequence packageName;
        public CharSequence tickerText;
        public long when;
        public String[] textList;
        public String appID;
    }
    /**
     * Can be null straight after construction, since the worker creates its Handler inside run();
     * it is fetched again on each post while it stays null.
     */
    private Handler NotificationListenHandler;
    
    public NotificationReceiver18() {
        mSNThread = new SendNotficationThread();
        mSNThread.start();
        Log.d(TAG, "NotifiService(), NotifiService created!");
        NotificationListenHandler = mSNThread.getHandler();
    }
    
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.i(TAG, "=> Notification Posted, ID: " + sbn.getId() + ", Package: "
                + sbn.getPackageName());
        // Kept in a field because getNotificationText reads it instead of taking a parameter, so
        // the assignment must come before that call.
        mNotification = sbn.getNotification();
        if (mNotification != null) {
            HashSet<CharSequence> blockList = BlockList.getInstance().getBlockList();
            HashSet<String> mIgnorenotfications = IgnoreList.getInstance().getIgnoreList();
            HashSet<String> mExclusionList = IgnoreList.getInstance().getExclusionList();
            if (!blockList.contains(sbn.getPackageName())
                    && !mIgnorenotfications.contains(sbn.getPackageName())
                    && !mExclusionList.contains(sbn.getPackageName())) {
                Log.i(TAG, "Notice: notification need send, package name="
                        + sbn.getPackageName());
                    Message message = new Message();
                    message.what = SendNotficationThread.MESSAGE_SEND_NOTIFICATION;
                    ThreadNotfication threadNotfication = new ThreadNotfication();
                    threadNotfication.textList = getNotificationText();
                    // Logging only; the length check avoids an index error when fewer than two
                    // texts were found.
                    if (threadNotfication.textList != null && threadNotfication.textList.length > 1) {
                        Log.i(TAG, "getNotificationText, text1: '"+ threadNotfication.textList[0] + "'. text2: "
                            + threadNotfication.textList[1]+", when:" + mNotification.when);
                    }
                    threadNotfication.packageName = sbn.getPackageName();
                    // The worker replaces this value with a new ID if AppList does not contain the
                    // package yet.
                    threadNotfication.appID = Utils.getKeyFromValue(threadNotfication.packageName);
                    threadNotfication.tickerText = mNotification.tickerText;
                    threadNotfication.when = mNotification.when;
                    message.obj = threadNotfication;
                    // Retries because the Handler may not have existed when the constructor ran;
                    // if it is still null, the notification is dropped silently.
                    if(NotificationListenHandler == null){
                        NotificationListenHandler = mSNThread.getHandler();
                    }
                    if(NotificationListenHandler!= null){
                        // Skip the notification if its title and content match the previous one
                        try{
                            if(m_textList == null){
                                m_textList = threadNotfication.textList;
                            }else if((m_textList[0].equals(threadNotfication.textList[0])) && m_textList[1].equals(threadNotfication.textList[1]) ){
                                m_textList = threadNotfication.textList;
                                Log.i(TAG, "Notice Leo: notification don't need send, package name=" + sbn.getPackageName());
                                return;
                            }
                            m_textList = threadNotfication.textList;
                        }catch(Exception e){
                            e.printStackTrace();
                            m_textList = threadNotfication.textList;
                        }
                        NotificationListenHandler.sendMessage(message);
                }
            } else {
                Log.i(TAG, "Notice: notification don't need send, package name="
                        + sbn.getPackageName());
            }
        }
    }
    
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removal is only logged; nothing is sent to the controller.
        Log.i(TAG, "=> Notification Removed, ID: " + sbn.getId() + ", Package: "
                + sbn.getPackageName());   
    }
    
    @Override
    public boolean onUnbind(Intent i) {
        Log.i(TAG, "onUnbind()");
        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }
    
    // Reads up to two title/content texts out of the notification's RemoteViews actions by reflection
    @SuppressLint("UseSparseArrays")
    private String[] getNotificationText() {
        // May be null; then field.get throws NullPointerException, the catch logs it, and an empty
        // array is returned.
        RemoteViews contentView = mNotification.contentView;
        HashMap<Integer, String> text = new HashMap<Integer, String>();
        int index = 0;
        try {
            // Looks up mActions on RemoteViews itself, so it is found even when the content view's
            // runtime class is a subclass.
            Class<?> secretClass = RemoteViews.class;
            Field outerFields[] = secretClass.getDeclaredFields();
            Field field = null;
            for (Field outerField : outerFields) {
                if (outerField.getName().equals("mActions")) {
                    field = outerField;
                    break;
                }
            }
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            ArrayList<Object> actions = (ArrayList<Object>) field.get(contentView);
            for (Object action : actions) {
                // Newer platforms name the fields mValue, mType and mMethodName, the last two on
                // the action's superclass.
                ArrayList<Field> innerFields = new ArrayList<Field>(Arrays.asList(action.getClass().getDeclaredFields()));
                // Merging the action's fields with its superclass's fields lets one loop match
                // either naming scheme below.
                innerFields.addAll(Arrays.asList(action.getClass().getSuperclass().getDeclaredFields()));
                Object value = null;
                Integer type = null;
                String methodName = null;
                for (Field innerField : innerFields) {
                    innerField.setAccessible(true);
                    if (innerField.getName().equals("value") || innerField.getName().equals("mValue")) {
                        value = innerField.get(action);
                    } else if (innerField.getName().equals("type") || innerField.getName().equals("mType")) {
                        type = innerField.getInt(action);
                    } else if (innerField.getName().equals("methodName")
                            || innerField.getName().equals("mMethodName")) {
                        methodName = (String) innerField.get(action);
                        // A progress-bar action makes the method return null immediately, even
                        // after texts were collected.
                        if (methodName.equals("setProgress")) {
                            return null;
                        }
                    }
                }
                if (type != null) {
                    if ((type == NOTIFICATION_CONTENT_TYPE || type == NOTIFICATION_TITLE_TYPE)
                            && value != null) {
                        text.put(++index, value.toString());
                        // Stops scanning after the second match, so at most two strings are
                        // returned.
                        if (index == 2) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getText ERROR");
        }
        // Produces an empty array when nothing matched or when reflection failed before any match.
        String[] str = text.values().toArray(new String[0]);
        try{
            Log.d(TAG, "getNotificationText(), text list = " + Arrays.toString(str));
        }catch(Exception e){
            Log.d(TAG, "getNotificationText Exception");
        }
        return str;
    }
    
    private class SendNotficationThread extends Thread{
        public static final int MESSAGE_SEND_NOTIFICATION = 0x01;
        @SuppressLint("HandlerLeak")
        private Handler mHandler;
        ThreadNotfication  mThreadNotfication = null;
        
        public void run(){
            // The looper must exist before the Handler below is created, because the Handler binds
            // to the current thread's looper.
            Looper.prepare();
            
            mHandler = new Handler()
            {
                @SuppressWarnings("unchecked")
                public void handleMessage(Message msg)
                {
                    switch(msg.what)
                    {
                    case MESSAGE_SEND_NOTIFICATION:
                                mThreadNotfication = (ThreadNotfication )msg.obj;
                                // Unlike NotificationReceiver's worker, there is no API-level
                                // check, so every non-null message is forwarded.
                                if(mThreadNotfication != null){
                                    Map<Object, Object> appList = AppList.getInstance().getAppList();
                                    // Register unknown packages under a new app ID
                                    if (!(appList.containsValue(mThreadNotfication.packageName))) {
                                        // Example: a stored MaxApp of 7 gives ID 8. MaxApp becomes
                                        // 8, key 8 maps to the package, and the map is saved
                                        // before sending.
                                        int MaxApp = (Integer.parseInt((appList.get("MaxApp").toString()))) + 1;
                                        appList.remove("MaxApp");
                                        appList.put("MaxApp", MaxApp);
                                        appList.put(MaxApp, mThreadNotfication.packageName);
                                        mThreadNotfication.appID = MaxApp + "";
                                        AppList.getInstance().saveAppList(appList);
                                    }
                                    // getBaseContext is the enclosing service's context, reachable
                                    // because this thread is an inner class.
                                    NotificationController.getInstance(getBaseContext()).sendNotfications(
                                            mThreadNotfication.appID, mThreadNotfication.packageName, mThreadNotfication.tickerText,
                                            mThreadNotfication.when, mThreadNotfication.textList);
                                    
                                    Log.d(TAG, "SendNotficationThread mThreadNotfication = " + mThreadNotfication);    
                                    mThreadNotfication = null;
                                }
                                break;
                    }
                }
            };
            
            // Processes messages on this thread from here on; nothing here quits the looper.
            Looper.loop();
        }
        
        /**
         * Returns null until run() has created the Handler on the new thread.
         */
        public Handler getHandler(){
            return mHandler;
        }
        
    }
}
