/*
 * Listener interface that receives results for room login and leave, stream creation, stream
 * additions and removals, and incoming messages.
 */
package com.zego.biz.callback;

import com.zego.biz.BizStream;

public interface BizCallback {
    void onLoginRoom(int errCode, long zegoUid, long expires);

    void onLeaveRoom(int errCode);

    void onStreamCreate(String zegoStreamId, String zegoMsg);

    void onStreamAdd(BizStream[] bizStreams);

    void onStreamDelete(BizStream[] bizStreams);

    void onReceiveMsg(int msg, String zegoStreamId);
}
