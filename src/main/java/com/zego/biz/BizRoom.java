/*
 * Public-field holder for one room, including its streams, as received in the array passed to
 * onGetRoomList.
 */
package com.zego.biz;

public class BizRoom {

    public long id;
    public long createdTime;
    public long roomKey;
    public long serverKey;
    public long liveCount;
    public String publishTitle;
    public BizStream[] listStream;
}
