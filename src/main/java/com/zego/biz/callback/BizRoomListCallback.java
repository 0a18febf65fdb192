package com.zego.biz.callback;

import com.zego.biz.BizRoom;

/**
 * 房间列表回调接口
 */
public interface BizRoomListCallback {

    /**
     * 获取房间列表回调
     * @param nResult
     * @param totalCount
     * @param beginIndex
     * @param roomInfoList
     */
    void onGetRoomList(int nResult,int totalCount,int beginIndex,  BizRoom[] roomInfoList,int roomListLen);

}
