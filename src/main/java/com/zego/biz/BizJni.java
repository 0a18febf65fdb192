/*
 * Bridges Java and the bizliveroom_jni native library in both directions. The native methods send
 * requests for SDK setup, room entry and exit, streams, messages, room lists and logging, and each
 * returns a boolean or long straight from native code. Native code calls the public on* methods
 * back on this object, and each one hands the event unchanged to the single BizJNICallback stored
 * in mBizJNICallback. BizLiveRoom is the only such receiver in these files: it registers itself in
 * its constructor and then makes its native calls through this instance.
 */
package com.zego.biz;

import com.zego.biz.callback.BizJNICallback;

public class BizJni {
    static{
        // Runs once at class initialisation, so the native methods are bound before any instance
        // exists; if the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError
        // and the class cannot be used.
        System.loadLibrary("bizliveroom_jni");
    }
    /**
     * Every forwarder reads this at the moment native code calls it, with no locking, so events go
     * to whichever receiver was stored last.
     */
    public BizJNICallback mBizJNICallback;
    public void setBizJNICallback(BizJNICallback bizJNICallback){
        this.mBizJNICallback = bizJNICallback;
    }

    //以下方法由native层回调，转发给mBizJNICallback
    public void onLoginRoom(int errorCode, long roomKey, long serverKey, boolean isPublicRoom) {
        // With no receiver stored, the event is dropped rather than queued; every forwarder below
        // applies the same check.
        if (mBizJNICallback != null) {
            mBizJNICallback.onLoginRoom(errorCode, roomKey, serverKey, isPublicRoom);
        }
    }

    public void onLeaveRoom(int errCode, boolean isPublicRoom) {
        if (mBizJNICallback != null) {
            mBizJNICallback.onLeaveRoom(errCode, isPublicRoom);
        }
    }

    public void onDisconnected(int errCode, long roomKey, long serverKey, boolean isPublicRoom) {
        if (mBizJNICallback != null) {
            mBizJNICallback.onDisconnected(errCode, roomKey, serverKey, isPublicRoom);
        }
    }

    public void onKickOut(int errCode, String msg, boolean isPublicRoom) {
        if (mBizJNICallback != null) {
            mBizJNICallback.onKickOut(errCode, msg, isPublicRoom);
        }
    }

    /**
     * flag is passed on raw; this class gives none of its values a meaning.
     */
    public void onRoomUserUpdate(BizUser[] listUser, int flag, boolean isPublicRoom) {
        if (mBizJNICallback != null) {
            mBizJNICallback.onRoomUserUpdate(listUser, flag, isPublicRoom);
        }
    }

    public void onRoomUserCountUpdate(int newUserCount, boolean isPublicRoom) {
        if (mBizJNICallback != null) {
            mBizJNICallback.onRoomUserCountUpdate(newUserCount, isPublicRoom);
        }
    }

    public void onStreamCreate(String streamID, String url, boolean isPublicRoom) {
        if (mBizJNICallback != null) {
            mBizJNICallback.onStreamCreate(streamID, url, isPublicRoom);
        }
    }

    public void onStreamUpdate(BizStream[] listStream, int flag, boolean isPublicRoom) {
        if (mBizJNICallback != null) {
            mBizJNICallback.onStreamUpdate(listStream, flag, isPublicRoom);
        }
    }

    /**
     * roomList and roomCount arrive as separate arguments and are not checked against each other
     * before forwarding.
     */
    public void onGetRoomList(int errCode, int totalCount, int beginIndex, BizRoom[] roomList, int roomCount) {
        if (mBizJNICallback != null) {
            mBizJNICallback.onGetRoomList(errCode, totalCount, beginIndex, roomList, roomCount);
        }
    }

    public void onSendMsg(int errCode, int msgType, String content, boolean isPublicRoom) {
        if (mBizJNICallback != null) {
            mBizJNICallback.onSendMsg(errCode, msgType, content, isPublicRoom);
        }
    }

    public void onReceiveMsg(int msgType, String data, boolean isPublicRoom) {
        if (mBizJNICallback != null) {
            mBizJNICallback.onReceiveMsg(msgType, data, isPublicRoom);
        }
    }

    //初始化sdk，传入appid和签名，成功返回true
    public native boolean initSdk(long appID, byte[] appSign, int appSignLen);

    //释放sdk，成功返回true
    public native boolean unInitSdk();


    //预先定义房间，然后加入房间
    public native boolean getInCustomRoom(long roomKey, String userID, String userName, boolean isPublicRoom);

    //登陆已有的某个房间，roomKey表示房间key
    public native boolean getInExistedRoom(long roomKey,long serverKey, String userID, String userName, boolean isPublicRoom);

    //直接创建房间并加入
    public native boolean createRoomAndGetIn(String userID, String userName, boolean isPublicRoom);

    public native boolean createSreamInRoom( String streamTitle, String streamID, boolean isPublicRoom);
    //离开房间
    public native boolean leaveRoom(boolean isPublicRoom);

    public native long sendBroadcastTextMsg(String msg,boolean isPublicRoom);

    //发送转发信息到服务器
    public native long  sendRelayBroadcastCustomMsg(String data, int cmdType, boolean isPublicRoom);

    //清除房间信息缓存
    public native boolean  dropRoomInfoCache();

    public native boolean  getRoomList(long beginIndex, long count);

    public native boolean  dropReplayInfoCache();
    public native boolean  getReplayInfoList(long beginIndex, long count);

    //设置测试服务器地址和httpurl
    public native boolean setTestServer(String server, int port, String httpUrl);

    public native boolean setTestEnv(boolean enableTestEnv);

    public native boolean  getStreamList(boolean isPublicRoom);
    public native boolean reportStreamState(boolean isActive,String streamID, String userID, boolean isPublicRoom);

    /**
     * BizLiveRoom calls this only after it has clamped logLevel between BizLogLevel.GRIEVOUS and
     * DEBUG and turned logFilePath into a directory that exists.
     */
    public native boolean setLogLevel(int logLevel, String logFilePath);

    public native boolean setNetType(int netType);
}
