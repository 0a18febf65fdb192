package com.zego.biz.callback;

import com.zego.biz.BizStream;
import com.zego.biz.BizUser;

/**
 * 为直播提供的 回调接口
 */
public interface BizLiveCallback {

    /**
     * 登录房间结果
     * @param errorCode
     * @param roomKey
     * @param serverKey
     * @param isPublicRoom
     */
    void onLoginRoom(int errorCode, long roomKey, long serverKey, boolean isPublicRoom);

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
     * @param isPublicRoom
     */
    void onKickOut(int kickInfoType, String roomID, boolean isPublicRoom);

    /**
     * 流创建信息回调
     * @param streamID
     * @param url
     * @param isPublicRoom
     */
    void onStreamCreate(String streamID,String url,boolean isPublicRoom);

    /**
     * 流增加的回调
     * @param nStreamList
     * @param isPublicRoom
     */
    void onStreamAdd(BizStream[] nStreamList, boolean isPublicRoom);

    /**
     * 流刪除的回調
     * @param proStreamList
     * @param isPublicRoom
     */
    void onStreamDelete(BizStream[] proStreamList, boolean isPublicRoom);

    /**
     * Message-received callback. Its parameter types and order match BizJNICallback.onReceiveMsg.
     * Changing either signature breaks that one-to-one match. There is no send-result method in
     * this interface.
     */
    void onReceiveMsg(int msgType, String msg, boolean isPublicRoom);

    /**
     * 房间内人员更新
     * @param proUserlist
     * @param nUserListLen
     * @param isPublicRoom
     */
    void onRoomUserUpdate(BizUser[] proUserlist, int nUserListLen, boolean isPublicRoom);

    /**
     * 房间人员数量更新
     * @param nUserNum
     * @param isPublicRoom
     */
    void onRoomUserCountUpdate(int     nUserNum,
                               boolean isPublicRoom);

}
