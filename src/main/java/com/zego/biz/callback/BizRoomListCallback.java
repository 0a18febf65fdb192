package com.zego.biz.callback;

import com.zego.biz.BizRoom;

/**
 * 房间列表回调接口
 */
public interface BizRoomListCallback {

    /**
     * 获取房间列表回调
     * @param nResult
     * @param nToken
     * @param nTotal
     * @param roomInfoList
     */
    void onGetRoomList(int nResult,int nToken,int nTotal,  BizRoom[] roomInfoList,int roomListLen);

}
