/*
 * Wraps BizJni for app code: it checks and defaults arguments before each native request and moves
 * every native event onto Android's main thread. Requests go from the public methods through light
 * validation into the matching BizJni native call, and that call's result is returned as is.
 * Events go the other way: BizJni calls this object's BizJNICallback overrides, each of which
 * posts a Runnable to mUIHandler. That Runnable then hands the event to mBizCallback, or to
 * mBizRoomListCallback for room lists.
 */
package com.zego.biz;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zego.biz.callback.BizJNICallback;
import com.zego.biz.callback.BizLiveCallback;
import com.zego.biz.callback.BizRoomListCallback;
import com.zego.biz.constants.BizLogLevel;

import java.io.File;

public class BizLiveRoom implements BizJNICallback {
    /**
     * Receives room, user, stream and message events; both listener fields are written by the
     * setters and read only inside Runnables that run on the main thread.
     */
    private BizLiveCallback mBizCallback;
    private BizRoomListCallback mBizRoomListCallback;
    private BizJni mBizJni;
    private Handler mUIHandler;

    /**
     * Each instance creates its own BizJni and registers itself as that object's receiver, so
     * native events for it land in the overrides below.
     */
    public BizLiveRoom() {
        this.mBizJni = new BizJni();
        mBizJni.setBizJNICallback(this);
        // Bound to the main looper, so every posted event runs on the main thread, whatever thread
        // native code called from.
        mUIHandler = new Handler(Looper.getMainLooper());
    }

    //设置回调接口
    public void setBizLiveCallback(BizLiveCallback bizCallback) {
        mBizCallback = bizCallback;
    }

    public void setBizRoomListCallback(BizRoomListCallback bizRoomListCallback) {
        mBizRoomListCallback = bizRoomListCallback;
    }

    //初始化
    public boolean init(long appID, byte[] appSign, int appSignLen, Context context) {

        String packageName = context.getPackageName();
        // Only apps whose package name starts with this fixed prefix get past this point; a null
        // context has already thrown NullPointerException at getPackageName above.
        if (!packageName.startsWith("com.zego")){
            Log.i("BizLiveRoom","BizLiveRoom only can be used by Zego");
            return false;
        }

        // appID must fit in 32 unsigned bits: 0xFFFFFFFFL is 4294967295, so an appID of 4294967296
        // returns false without reaching native code.
        if(appID > 0xFFFFFFFFL){
            return false;
        }

        if(appSign == null){
            return false;
        }

        // The length given to native code must equal the array's real length; a 32-byte appSign
        // with appSignLen 64 returns false.
        if(appSign.length != appSignLen){
            return false;
        }
        return this.mBizJni.initSdk(appID, appSign, appSignLen);
    }

    //逆初始化
    public boolean uninit() {
        return mBizJni.unInitSdk();
    }

    // 加入指定房间roomKey，false表示加入失败
    public boolean getInCustomRoom(long roomKey,String userID, String userName, boolean isPublicRoom) {
        // TextUtils.isEmpty treats null and "" alike, so a missing userID fails here while a
        // missing userName only gets a default; the other two room-entry methods apply the same
        // rule.
        if (TextUtils.isEmpty(userID)) {
            return false;
        }

        if (userName == null) {
            userName = "defaultUserName";
        }
        return mBizJni.getInCustomRoom(roomKey, userID, userName, isPublicRoom);
    }

    // 加入存在的指定房间（roomKey,serverKey），false表示加入失败
    public boolean getInExistedRoom(long roomKey,long serverKey, String userID, String userName, boolean isPublicRoom) {
        if (TextUtils.isEmpty(userID)) {
            return false;
        }

        if (userName == null) {
            userName = "defaultUserName";
        }
        return mBizJni.getInExistedRoom(roomKey,serverKey, userID, userName, isPublicRoom);
    }


    // 直接创建房间并加入
    // false表示创建房间失败
    public boolean createRoomAndGetIn(String userID, String userName, boolean isPublicRoom) {
        if (TextUtils.isEmpty(userID)) {
            return false;
        }

        if (userName == null) {
            userName = "defaultUserName";
        }

        return mBizJni.createRoomAndGetIn(userID, userName, isPublicRoom);
    }

    public boolean createSreamInRoom(String streamTitle,String streamID, boolean isPublicRoom){
        // A missing title or ID is replaced rather than rejected, so any false from this method
        // comes from the native call.
        if (streamTitle == null) {
            streamTitle = "defaultTitle";
        }

        if (streamID == null) {
            streamID = "";
        }
        return mBizJni.createSreamInRoom(streamTitle, streamID, isPublicRoom);
    }

    // 离开房间，false表示离开失败
    public boolean leaveRoom(boolean isPublicRoom) {
        return mBizJni.leaveRoom(isPublicRoom);
    }

    //发送转发信息到服务器，可以用于转发信息
    public long sendRelayBroadcastCustomMsg(String data, int cmdType, boolean isPublicRoom) {
        return mBizJni.sendRelayBroadcastCustomMsg(data, cmdType, isPublicRoom);
    }

    //发送实时信息到服务器，可以用于发送文字聊天
    public long sendBroadcastTextMsg(String data, boolean isPublicRoom){
        return mBizJni.sendBroadcastTextMsg(data,isPublicRoom);
    }

    //获取房间列表
    public boolean getRoomList(long beginIndex, long count){
        return mBizJni.getRoomList(beginIndex,count);
    }

    //清除房间信息缓存
    public boolean dropRoomInfoCache(){
        return mBizJni.dropRoomInfoCache();
    }

    public boolean getReplayInfoList(long beginIndex, long count) {
        return mBizJni.getReplayInfoList(beginIndex, count);
    }

    public boolean dropReplayInfoCache(){
        return mBizJni.dropReplayInfoCache();
    }

    /**
     * Sends an empty httpUrl; setTestBaseUrl does the reverse and sends an empty server with port
     * 0, so each wrapper fills the other's arguments with empty values.
     */
    public boolean setTestServer(String server, int httpPort){
        return mBizJni.setTestServer(server, httpPort, "");
    }

    public boolean setTestBaseUrl(String baseUrl){
        return mBizJni.setTestServer("", 0, baseUrl);
    }
    //设置测试接口
    public boolean setTestEnv(boolean enableTestEnv){
        return mBizJni.setTestEnv(enableTestEnv);
    }

    //获取流列表，获取失败返回false
    public boolean getStreamList(boolean isPublicRoom) {
        return mBizJni.getStreamList(isPublicRoom);
    }

    public boolean reportStreamState(boolean isActive,String streamID, String userID, boolean isPublicRoom){
        return mBizJni.reportStreamState(isActive, streamID, userID, isPublicRoom);
    }

    /**
     * Does not call native code directly: createLog may return false first, for a null context or
     * for a directory it cannot find or create.
     */
    public boolean setLogLevel(Context context, int logLevel, String logFilePath){
        return createLog(context,logLevel,logFilePath);
    }

    //设置网络状态
    public boolean setNetType(int netType){
        return mBizJni.setNetType(netType);
    }

    /**
     * Chooses a log directory in this order: logFilePath if it is non-empty, then the app's
     * external files directory when external storage is mounted, then its internal files
     * directory. For example, a null logFilePath with storage unmounted ends up with
     * getFilesDir().
     */
    private boolean createLog(Context context, int logLevel, String logFilePath) {
        if(context == null){
            return false;
        }

        File file = null;
        // A non-empty path is used as given even if it does not exist yet; the steps below create
        // it.
        if(!TextUtils.isEmpty(logFilePath)){
            file = new File(logFilePath);
        }

        if(file == null){
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                File externalFile = context.getExternalFilesDir(null);
                // getExternalFilesDir can return null even when storage reports mounted, and in
                // that case the code falls through to internal storage.
                if(externalFile != null){
                    String filePath = externalFile.getAbsolutePath();
                    if(!TextUtils.isEmpty(filePath)){
                        file = new File(filePath);
                    }
                }
            }
        }

        if(file == null){
            File internalFile = context.getFilesDir();
            if(internalFile != null){
                String filePath = internalFile.getAbsolutePath();
                if(!TextUtils.isEmpty(filePath)){
                    file = new File(filePath);
                }
            }
        }

        if(file == null){
            return false;
        }

        if(!file.exists()){
            // The result of mkdirs is not used; the second exists() check decides, so a directory
            // that ends up present counts as success.
            file.mkdirs();
            if(!file.exists()){
                return false;
            }
        }

        // Out-of-range levels are clamped rather than rejected: anything below GRIEVOUS becomes
        // GRIEVOUS, and anything above DEBUG becomes DEBUG.
        if(logLevel < BizLogLevel.GRIEVOUS){
            logLevel = BizLogLevel.GRIEVOUS;
        }
        if(logLevel > BizLogLevel.DEBUG){
            logLevel = BizLogLevel.DEBUG;
        }

        // Native code receives the directory path, not a file name.
        return mBizJni.setLogLevel(logLevel, file.toString());
    }




    ////////////////////////////////////////////////////////////////
    //这里是JNI C++ 传递过来的回调，转发到UI线程
    ////////////////////////////////////////////////////////////////
    @Override
    public void onLoginRoom(final int errCode, final long roomKey,final long serverKey,final  boolean isPublicRoom) {
        // The listener is read inside run(), not at posting time, so a listener cleared or
        // replaced before the Runnable runs decides who, if anyone, receives the event; the same
        // holds for every override below.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBizCallback != null) {
                    mBizCallback.onLoginRoom(errCode, roomKey,serverKey, isPublicRoom);
                }
            }
        });
    }

    @Override
    public void onLeaveRoom(final int errCode, final boolean isPublicRoom) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBizCallback != null) {
                    mBizCallback.onLeaveRoom(errCode, isPublicRoom);
                }
            }
        });
    }

    @Override
    public void onDisconnected(final int errCode, final long roomKey, final long serverKey, final boolean isPublicRoom) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBizCallback != null) {
                    mBizCallback.onDisconnected(errCode, roomKey,serverKey, isPublicRoom);
                }
            }
        });
    }

    @Override
    public void onKickOut(final int errCode, final String msg, final boolean isPublicRoom) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBizCallback != null) {
                    mBizCallback.onKickOut(errCode, msg, isPublicRoom);
                }
            }
        });
    }

    @Override
    public void onRoomUserUpdate(final BizUser[] listUser, final int flag,final boolean isPublicRoom) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBizCallback != null) {
                    mBizCallback.onRoomUserUpdate(listUser, flag, isPublicRoom);
                }
            }
        });
    }

    @Override
    public void onRoomUserCountUpdate(final int newUserCount,final boolean isPublicRoom) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBizCallback != null) {
                    mBizCallback.onRoomUserCountUpdate(newUserCount, isPublicRoom);
                }
            }
        });
    }

    @Override
    public void onStreamCreate(final String streamID, final String url,final boolean isPublicRoom) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBizCallback != null) {
                    mBizCallback.onStreamCreate(streamID, url, isPublicRoom);
                }
            }
        });
    }

    @Override
    public void onStreamUpdate(final BizStream[] listStream, final int flag,final boolean isPublicRoom) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBizCallback != null) {
                    // flag 0 becomes onStreamAdd and flag 1 becomes onStreamDelete; any other
                    // value is dropped without calling the listener.
                    if (flag == 0) {
                        mBizCallback.onStreamAdd(listStream, isPublicRoom);
                    } else if (flag == 1) {
                        mBizCallback.onStreamDelete(listStream,isPublicRoom);
                    }
                }
            }
        });
    }

    @Override
    public void onSendMsg(final int errCode, final int cmdType, final String cmdMsg,final boolean isPublicRoom) {
    }

    @Override
    public void onGetRoomList(final int errCode, final int totalCount, final int beginIndex , final BizRoom[] roomList,final int roomCount) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                // Room lists go to their own listener, so they are delivered even when no
                // BizLiveCallback is set.
                if (mBizRoomListCallback != null) {
                    mBizRoomListCallback.onGetRoomList(errCode, totalCount,beginIndex,roomList,roomCount);
                }
            }
        });
    }

    @Override
    public void onReceiveMsg(final int msgType, final String msg, final boolean isPublicRoom) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBizCallback != null) {
                    mBizCallback.onReceiveMsg(msgType, msg, isPublicRoom);
                }
            }
        });
    }
}
