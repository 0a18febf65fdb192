/*
 * Runnable walkthrough in which two users, Ann and Bob, use the library from start to finish and
 * print every callback. Each Printer prints lines prefixed with its user's name and keeps the keys
 * from its last login, so Bob can join Ann's room with them. Ann creates a room and a stream, Bob
 * joins, sends a message, asks for streams and rooms, and then both leave and uninit. deliver()
 * follows each step because callbacks wait on the main looper, and Bob's join must come after
 * Ann's keys arrive. Most return values are ignored; only init and uninit results are printed.
 */
package com.zego.biz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zego.biz.callback.BizLiveCallback;
import com.zego.biz.callback.BizRoomListCallback;
import com.zego.biz.constants.BizLogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An example of the library in use: two users, Ann and Bob, meet in a room. Run it with
 * `mvn -q test -Dtest=RoomExample`; each callback is printed as it arrives on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomExample {

    /** Prints what one user's callbacks receive, and keeps the room it logged in to. */
    static class Printer implements BizLiveCallback, BizRoomListCallback {
        /**
         * The prefix for every printed line.
         */
        final String user;
        /**
         * Set by onLoginRoom; Bob reads Ann's pair to join her room.
         */
        long roomKey, serverKey;

        Printer(String user) {
            this.user = user;
        }

        void print(String line) {
            System.out.println(user + ": " + line);
        }

        static String streams(BizStream[] list) {
            StringBuilder b = new StringBuilder();
            // Shows each stream as [id "title" by name].
            for (BizStream s : list) b.append(" [").append(s.streamID).append(" \"").append(s.title).append("\" by ").append(s.userName).append(']');
            return b.toString();
        }

        public void onLoginRoom(int errorCode, long roomKey, long serverKey, boolean isPublicRoom) {
            this.roomKey = roomKey;
            this.serverKey = serverKey;
            print("onLoginRoom error " + errorCode + ", room " + roomKey + "/" + serverKey);
        }
        public void onLeaveRoom(int errorCode, boolean isPublicRoom) { print("onLeaveRoom error " + errorCode); }
        public void onDisconnected(int errorCode, long roomKey, long serverKey, boolean isPublicRoom) {
            print("onDisconnected error " + errorCode + ", room " + roomKey);
        }
        public void onKickOut(int type, String roomID, boolean isPublicRoom) { print("onKickOut from room " + roomID); }
        public void onStreamCreate(String streamID, String url, boolean isPublicRoom) { print("onStreamCreate " + streamID + " at " + url); }
        public void onStreamAdd(BizStream[] list, boolean isPublicRoom) { print("onStreamAdd" + streams(list)); }
        public void onStreamDelete(BizStream[] list, boolean isPublicRoom) { print("onStreamDelete" + streams(list)); }
        public void onReceiveMsg(int type, String msg, boolean isPublicRoom) { print("onReceiveMsg type " + type + ": " + msg); }
        public void onRoomUserUpdate(BizUser[] users, int count, boolean isPublicRoom) {
            StringBuilder b = new StringBuilder("onRoomUserUpdate " + count + ":");
            for (BizUser u : users) b.append(' ').append(u.userName).append(" (").append(u.userID).append(')');
            print(b.toString());
        }
        public void onRoomUserCountUpdate(int count, boolean isPublicRoom) { print("onRoomUserCountUpdate " + count); }
        public void onGetRoomList(int errorCode, int total, int begin, BizRoom[] rooms, int count) {
            print("onGetRoomList error " + errorCode + ", " + count + " of " + total + " from " + begin);
            // Prints each room on the page with its live count and streams.
            for (BizRoom r : rooms) print("  room " + r.roomKey + ", " + r.liveCount + " live:" + streams(r.listStream));
        }
    }

    /** Lets the main thread deliver the callbacks posted so far. */
    static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoUsersMeetInARoom() {
        Context context = RuntimeEnvironment.getApplication();
        // Any bytes serve as the sign here; their length is passed to init with them.
        byte[] appSign = "example-app-sign".getBytes();
        Printer annSees = new Printer("Ann"), bobSees = new Printer("Bob");
        BizLiveRoom ann = new BizLiveRoom(), bob = new BizLiveRoom();
        ann.setBizLiveCallback(annSees);
        ann.setBizRoomListCallback(annSees);
        bob.setBizLiveCallback(bobSees);
        bob.setBizRoomListCallback(bobSees);
        // Both instances use the same app ID, sign and context.
        System.out.println("init: " + ann.init(1, appSign, appSign.length, context) + ", " + bob.init(1, appSign, appSign.length, context));
        ann.setLogLevel(context, BizLogLevel.GENERIC, null);

        ann.createRoomAndGetIn("ann", "Ann", false);
        deliver();
        ann.createSreamInRoom("Ann's show", "", false);
        deliver();
        // Runs after deliver(), so annSees already holds Ann's room keys.
        bob.getInExistedRoom(annSees.roomKey, annSees.serverKey, "bob", "Bob", false);
        deliver();
        bob.sendBroadcastTextMsg("Hello, Ann", false);
        // Both requests are posted before one deliver(), which then prints their callbacks
        // together.
        bob.getStreamList(false);
        deliver();
        bob.getRoomList(0, 10);
        deliver();

        // Both leave before the final deliver(), so every leave callback prints before uninit.
        bob.leaveRoom(false);
        ann.leaveRoom(false);
        deliver();
        System.out.println("uninit: " + bob.uninit() + ", " + ann.uninit());
    }
}
