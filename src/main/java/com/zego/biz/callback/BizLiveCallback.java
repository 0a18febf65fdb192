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
     * @param userID
     * @param sessionID
     * @param isFromJoin
     */
    void onLoginRoom(int errorCode, long userID, long sessionID, boolean isFromJoin);

    /**
     * 离开房间结果 退出房间结果
     * @param errorCode
     * @param isFromLogout
     */
    void onLeaveRoom(int errorCode,boolean isFromLogout);

    /**
     * 断开连接，需要重新连接
     * @param errorCode
     * @param roomID
     * @param currentSeq
     * @param isReconnected
     */
    void onDisconnected(int errorCode, long roomID, long currentSeq, boolean isReconnected);

    /**
     * 踢人回调
     * @param kickInfoType
     * @param roomID
     * @param isFromJoin
     */
    void onKickOut(int kickInfoType, String roomID, boolean isFromJoin);

    /**
     * 流创建信息回调
     * @param streamID
     * @param extraInfo
     * @param toJoinLive
     */
    void onStreamCreate(String streamID,String extraInfo,boolean toJoinLive);

    /**
     * 流增加的回调
     * @param nStreamList
     * @param bIsFromLogin
     */
    void onStreamAdd(BizStream[] nStreamList, boolean bIsFromLogin);

    /**
     * 流刪除的回調
     * @param proStreamList
     * @param bIsFromLogin
     */
    void onStreamDelete(BizStream[] proStreamList, boolean bIsFromLogin);

    /**
     * Message-received callback with no Javadoc. Its parameter types and order match
     * BizJNICallback.onReceiveMsg, where the third argument is named isFrom rather than ok.
     * Changing either signature breaks that one-to-one match. There is no send-result method in
     * this interface.
     */
    void onReceiveMsg(int result, String msg, boolean ok);

    /**
     * 房间内人员更新
     * @param proUserlist
     * @param nUserListLen
     * @param bIsFromLogin
     */
    void onRoomUserUpdate(BizUser[] proUserlist, int nUserListLen, boolean bIsFromLogin);

    /**
     * 房间人员数量更新
     * @param nUserNum
     * @param bIsFromLogin
     */
    void onRoomUserCountUpdate(int     nUserNum,
                               boolean bIsFromLogin);

}
