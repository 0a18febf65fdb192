package com.zego.biz.callback;

import com.zego.biz.BizRoom;
import com.zego.biz.BizStream;
import com.zego.biz.BizUser;

/**
 * SDK 内部类使用的回调接口，上层应用不要使用此回调接口
 */
public interface BizJNICallback {

    /**
     * 登录房间结果
     * @param errorCode
     * @param roomKey
     * @param serverKey
     * @param isPublicRoom
     */
    void onLoginRoom(int errorCode,long roomKey, long serverKey,boolean isPublicRoom);

    /**
     * 离开房间结果 退出房间结果
     * @param errorCode
     * @param isPublicRoom
     */
    void onLeaveRoom(int errorCode,boolean isPublicRoom);

    /**
     * 断开连接，需要重新连接
     * @param errorCode
     * @param roomKey
     * @param serverKey
     * @param isPublicRoom
     */
    void onDisconnected(int errorCode, long roomKey, long serverKey, boolean isPublicRoom);


    /**
     * 踢人回调
     * @param kickInfoType
     * @param roomID
     */
    void onKickOut(int kickInfoType, String roomID, boolean isPublicRoom);

    /**
     * 房间人员更新回调信息
     * @param roomUserInfoList
     * @param isPublicRoom
     */
    void onRoomUserUpdate(BizUser[] roomUserInfoList, int infoListLen, boolean isPublicRoom);

    /**
     * 房间人员数量更新
     * @param count
     * @param isPublicRoom
     */
    void onRoomUserCountUpdate(int count, boolean isPublicRoom);
    
    /**
     * 获取房间列表回调
     * @param nResult
     * @param totalCount
     * @param beginIndex
     * @param roomInfoList
     */
    void onGetRoomList(int nResult,int totalCount,int beginIndex,  BizRoom[] roomInfoList, int nLen);


    /**
     * 流创建信息回调
     * @param streamID
     * @param url
     * @param isPublicRoom
     */
    void onStreamCreate(String streamID,String url,boolean isPublicRoom);


    /**
     * 流更新回调信息
     * @param streamList
     * @param isPublicRoom
     */
    void onStreamUpdate(BizStream[] streamList, int streamLen, boolean isPublicRoom);

    /**
     * Result of sending a message, with its type as an int. This method exists only in this
     * internal interface; BizLiveCallback has no counterpart, so a send result ends here unless it
     * is handed on some other way.
     */
    void onSendMsg(int result, int type, String data, boolean isPublicRoom);

    /**
     * Takes the same types in the same order (int, String, boolean) as
     * BizLiveCallback.onReceiveMsg, so its arguments line up one to one with that method.
     */
    void onReceiveMsg(int msgType, String data, boolean isPublicRoom);
}
