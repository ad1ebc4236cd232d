/*
 * Acts as an accessibility service that listens for notification-state events, reads the title and
 * content strings out of each notification's RemoteViews, and hands them to a background looper
 * thread that forwards them through NotificationController. onAccessibilityEvent drops packages
 * found in the block, ignore or exclusion lists, skips a notification whose first two texts equal
 * the previous one, and posts a ThreadNotfication message to the worker's Handler. The worker
 * thread and the last-sent text list are static, so all instances share one queue and one
 * duplicate check. The worker forwards only below API 18, and for a package not yet in AppList it
 * first assigns and saves a new app ID. onServiceConnected and onUnbind register and clear this
 * instance with MainService.
 */
package com.jalrarel.app.notification;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import com.mediatek.ctrl.notification.NotificationController;
import com.jalrarel.main.MainService;
import com.jalrarel.main.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class NotificationReceiver extends AccessibilityService {
    private static final String TAG = "AppManager/Noti/Receiver";
    
    /**
     * Action type values matched in getNotificationText; an action whose type field holds either
     * one is taken as notification text.
     */
    private static final int NOTIFICATION_TITLE_TYPE = 9;
    private static final int NOTIFICATION_CONTENT_TYPE = 10;
    /**
     * Zero delay between delivered events of the same type; applied only through
     * setAccessibilityServiceInfo.
     */
    private static final long EVENT_NOTIFICATION_TIMEOUT_MILLIS = 0;
    
    private AccessibilityEvent mAccessibilityEvent = null;
    /**
     * Static, so it is shared across instances; holds the texts of the last notification that
     * passed the package filters, and the duplicate check compares its elements 0 and 1.
     */
    private static String[] m_textList = null;
    private Notification mNotification = null;
    /**
     * Static, so only the first instance constructed starts a worker thread and later instances
     * reuse it.
     */
    private static SendNotficationThread mSNThread = null;  
    /**
     * Per-instance reference to the worker's Handler; it can be null right after start() because
     * the Handler is only created inside run().
     */
    private Handler NotificationHandler;
    
    /**
     * Snapshot of one notification carried as Message.obj, so the worker never reads the
     * mNotification field that the next event overwrites.
     */
    private class ThreadNotfication {
            public CharSequence packageName;
            public CharSequence tickerText;
            public long when;
            public int icon;
            public String[] textList;
            public String appID;
    }
    
    /**
     * Only the instance that creates the worker sets NotificationHandler here; any other instance
     * leaves it null until its first event fetches it.
     */
    public NotificationReceiver() {
        if(mSNThread == null){
            mSNThread = new SendNotficationThread();
            mSNThread.start();
            Log.i(TAG, "NotifiService(), NotifiService created!");
            NotificationHandler = mSNThread.getHandler();
        }
     }
    
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.i(TAG, "onAccessibilityEvent(), eventType=" + event.getEventType());
        final int eventType = event.getEventType();
        if (eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {            
            mAccessibilityEvent = event;
            // The parcelable data may not be a Notification; when it is null, nothing is sent.
            mNotification = (Notification) mAccessibilityEvent.getParcelableData();
            if (mNotification != null) {
                HashSet<CharSequence> blockList = BlockList.getInstance().getBlockList();
                HashSet<String> mIgnorenotfications = IgnoreList.getInstance().getIgnoreList();
                HashSet<String> mExclusionList = IgnoreList.getInstance().getExclusionList();
                // The package must be absent from all three sets; membership in any one of them
                // stops it.
                if (!blockList.contains(event.getPackageName())
                        && !mIgnorenotfications.contains(event.getPackageName())
                        && !mExclusionList.contains(event.getPackageName())) {
                    Log.i(TAG, "Notice: notification need send, package name=" + mAccessibilityEvent.getPackageName());   
                    Message message = new Message();
                    message.what = SendNotficationThread.MESSAGE_SEND_NOTIFICATION;
                    ThreadNotfication threadNotfication = new ThreadNotfication();
                    // Null when the notification carries a progress bar, has no content view or
                    // mActions cannot be found.
                    threadNotfication.textList = getNotificationText();
                    threadNotfication.packageName = mAccessibilityEvent.getPackageName();
                    // The worker replaces this value with a freshly assigned ID when AppList does
                    // not yet contain the package.
                    threadNotfication.appID = Utils.getKeyFromValue(threadNotfication.packageName);
                    threadNotfication.tickerText = mNotification.tickerText;
                    threadNotfication.when = mNotification.when;
                    threadNotfication.icon = mNotification.icon;
                    message.obj = threadNotfication;
                    // Retries the lookup because the worker's Handler may not have existed when
                    // the constructor ran; if it is still null, the notification is dropped
                    // without a log entry.
                    if(NotificationHandler == null){
                        NotificationHandler = mSNThread.getHandler();
                    }
                    if(NotificationHandler != null){
                        // Skip the notification if its title and content match the previous one
                        try{
                            if(m_textList == null){
                                m_textList = threadNotfication.textList;
                            }else if((m_textList[0].equals(threadNotfication.textList[0])) && m_textList[1].equals(threadNotfication.textList[1]) ){
                                m_textList = threadNotfication.textList;
                                Log.i(TAG, "Notice Leo: notification don't need send, package name=" + event.getPackageName());
                                return;
                            }
                            m_textList = threadNotfication.textList;
                        }catch(Exception e){
                        	e.printStackTrace();
                        	m_textList = threadNotfication.textList;
                        }
                        // The AppList update and the send run on the worker thread, not on the
                        // thread delivering accessibility events.
                        NotificationHandler.sendMessage(message);
                    }
                } else {
                    Log.i(TAG, "Notice: notification don't need send, package name=" + mAccessibilityEvent.getPackageName());
                }
            }
        }
    }
    
    @Override
    public void onServiceConnected() {
        Log.i(TAG, "onServiceConnected()");
        // Below API 14 the event type, feedback type and timeout are set in code; at 14 and above
        // this call is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setAccessibilityServiceInfo();
        }
        // Lets MainService reach the running service; onUnbind clears it again.
        MainService.setNotificationReceiver(NotificationReceiver.this);
    }
    
    private void setAccessibilityServiceInfo() {
        Log.i(TAG, "setAccessibilityServiceInfo()");
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.notificationTimeout = EVENT_NOTIFICATION_TIMEOUT_MILLIS;
        setServiceInfo(info);
    }
    
    public void onInterrupt() {
        Log.i(TAG, "onInterrupt()");      
    }
    
    public boolean onUnbind(Intent i) {
        Log.i(TAG, "onUnbind()");
        MainService.clearNotificationReceiver();
        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }
    
    // Reads the title and content texts out of the notification's RemoteViews actions by reflection
    @SuppressWarnings("unchecked")
    private String[] getNotificationText() {
        // A missing content view or a missing mActions field yields null rather than an empty
        // array.
        RemoteViews contentView = mNotification.contentView;
        if (contentView == null) {
            return null;
        }
        // The runtime class is used, and getDeclaredFields does not search superclasses, so
        // mActions is found only if that exact class declares it.
        Class<? extends RemoteViews> secretClass = contentView.getClass();  
        HashMap<Integer, String> text = new HashMap<Integer, String>();
        int index = 0;
        try {
            Field outerFields[] = secretClass.getDeclaredFields();
            Field field = null;     
            for (Field outerField : outerFields) {
                 if(outerField.getName().equals("mActions")) {
                      field = outerField;
                      break;
                 }
            }
            
            if(field == null){
                return null;
            }
            
            field.setAccessible(true);
            ArrayList<Object> actions = (ArrayList<Object>) field.get(contentView);
            for(Object action : actions) {
                Field innerFields[] = action.getClass().getDeclaredFields();
                Object value = null;
                Integer type = null;
                String methodName = null;
                // Matches the field names value, type and methodName, looking only at the action's
                // own class.
                for(Field innerField : innerFields) {
                    innerField.setAccessible(true);
                    if(innerField.getName().equals("value")){
                        value = innerField.get(action);
                    }else if(innerField.getName().equals("type")){
                        type = innerField.getInt(action);
                    }else if(innerField.getName().equals("methodName")){
                        methodName = (String) innerField.get(action);
                        // A progress-bar action makes the method return null at once, discarding
                        // any texts already collected.
                        if(methodName.equals("setProgress")){
                            return null;
                        }
                    }
                }
                if(type != null) {
                    // Each match is stored under the next counter key, 1 for the first and 2 for
                    // the second. Unlike NotificationReceiver18, there is no cap at two.
                    if((type == NOTIFICATION_CONTENT_TYPE || type == NOTIFICATION_TITLE_TYPE) && value != null){
                        text.put(++index, value.toString());
                    }
                }
            }       
        } catch (Exception e) {          
            Log.w(TAG, "getText ERROR");        
        }      
        // Produces an empty array, not null, when no action matched.
        String[] str = text.values().toArray(new String[0]);
        
        try{
            Log.i(TAG, "getNotificationText(), text list = " + Arrays.toString(str));
        }catch(Exception e){
            Log.i(TAG, "getNotificationText Exception");
        }
        return str;      
    }    
    
    private class SendNotficationThread extends Thread{
        public static final int MESSAGE_SEND_NOTIFICATION = 0x01;
        private Handler mHandler;
        ThreadNotfication  mThreadNotfication = null;
        
        public void run(){
            // The looper must exist before the Handler is built, because the Handler binds to the
            // looper of the thread that creates it.
            Looper.prepare();
            
            mHandler = new Handler()
            {
                @SuppressWarnings({ "unchecked", "unused" })
                public void handleMessage(Message msg)
                {
                    switch(msg.what)
                    {
                    case MESSAGE_SEND_NOTIFICATION:
                                mThreadNotfication = (ThreadNotfication )msg.obj;
                                // On API 18 and above the message is consumed here and discarded.
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && mThreadNotfication != null){
                                    Map<Object, Object> appList = AppList.getInstance().getAppList();
                                    // Register unknown packages under a new app ID
                                    if (!(appList.containsValue(mThreadNotfication.packageName))) {
                                        // Example: a stored MaxApp of 12 gives ID 13. MaxApp is
                                        // rewritten to 13, key 13 maps to the package, and the map
                                        // is saved before sending.
                                        int MaxApp = (Integer.parseInt((appList.get("MaxApp").toString()))) + 1;
                                        appList.remove("MaxApp");
                                        appList.put("MaxApp", MaxApp);
                                        appList.put(MaxApp, mThreadNotfication.packageName);
                                        mThreadNotfication.appID = MaxApp + "";
                                        AppList.getInstance().saveAppList(appList);
                                    }
                                    // getBaseContext is the enclosing service's context, reachable
                                    // because this is an inner class.
                                    NotificationController.getInstance(getBaseContext()).sendNotfications(
                                            mThreadNotfication.appID, mThreadNotfication.packageName, mThreadNotfication.tickerText,
                                            mThreadNotfication.when, mThreadNotfication.textList);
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
