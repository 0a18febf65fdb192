/*
 * Robolectric tests that drive BizLiveRoom through its public methods and check which callbacks
 * reach an app, and in what order. Each test builds instances with user(), and each instance is
 * wired to a Recorder that turns every callback into one line of text. Calls return at once and
 * their callbacks are posted to the main looper, so a test calls idle() before it reads the
 * recorded events. together() puts two users in one room and then clears both records, so later
 * assertions see only the step under test. User IDs and room keys come from fresh() or
 * System.nanoTime() so that tests do not collide.
 */
package com.zego.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.zego.biz.callback.BizLiveCallback;
import com.zego.biz.callback.BizRoomListCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BizLiveRoomTest {
    /**
     * Robolectric's application context, whose package name is asserted below to be com.zego.biz;
     * init accepts this context and refuses a different package name.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Three sign bytes, which is why init is passed a length of 3; the same array with length 2 is
     * refused.
     */
    private final byte[] sign = {1, 2, 3};

    /**
     * Static, so the counter keeps counting across test instances; JUnit makes a new instance for
     * each test.
     */
    private static long fresh;

    /**
     * Reads a whole file as UTF-8 text, so tests can search the log that setLogLevel writes.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** A user ID, or a room key, that no earlier test used: the stand-in keeps its rooms. */
    static String fresh() {
        // Adding the counter means two calls in the same nanoTime tick still differ: with the
        // counter at 0 and nanoTime 500, the first call gives u501 and the next gives u502.
        return "u" + (++fresh + System.nanoTime());
    }

    static void idle() {
        // Runs every task posted to the main looper so far; callbacks are not delivered until
        // then, as the empty record checked right after createRoomAndGetIn shows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What an app sees: each callback as a line. */
    static class Recorder implements BizLiveCallback, BizRoomListCallback {
        /**
         * Callback lines, in order of arrival; tests compare whole lists, so the order matters.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Set from the latest onLoginRoom, including a failed one; other users pass these to
         * getInExistedRoom to join.
         */
        long roomKey, serverKey;
        /**
         * The page from the latest onGetRoomList.
         */
        BizRoom[] rooms;

        /**
         * Gives " id:name" for each stream, with a leading space, so an event reads "add s8:Ann";
         * an empty list gives "".
         */
        static String streams(BizStream[] list) {
            StringBuilder b = new StringBuilder();
            for (BizStream s : list) b.append(' ').append(s.streamID).append(':').append(s.userName);
            return b.toString();
        }

        public void onLoginRoom(int errorCode, long roomKey, long serverKey, boolean isPublicRoom) {
            this.roomKey = roomKey;
            this.serverKey = serverKey;
            events.add("login " + errorCode);
        }
        public void onLeaveRoom(int errorCode, boolean isPublicRoom) { events.add("leave " + errorCode); }
        public void onDisconnected(int errorCode, long roomKey, long serverKey, boolean isPublicRoom) {
            // Records the room key and the public flag, not the error code.
            events.add("disconnected " + roomKey + " " + isPublicRoom);
        }
        public void onKickOut(int type, String roomID, boolean isPublicRoom) { events.add("kick " + roomID); }
        public void onStreamCreate(String streamID, String url, boolean isPublicRoom) { events.add("create " + streamID + " " + url); }
        public void onStreamAdd(BizStream[] list, boolean isPublicRoom) { events.add("add" + streams(list)); }
        public void onStreamDelete(BizStream[] list, boolean isPublicRoom) { events.add("delete" + streams(list)); }
        public void onReceiveMsg(int type, String msg, boolean isPublicRoom) { events.add("msg " + type + " " + msg); }
        /**
         * Writes the reported count first, then each user in delivery order; the join test shows
         * the newcomer listed first.
         */
        public void onRoomUserUpdate(BizUser[] users, int count, boolean isPublicRoom) {
            StringBuilder b = new StringBuilder("users " + count);
            for (BizUser u : users) b.append(' ').append(u.userID).append(':').append(u.userName);
            events.add(b.toString());
        }
        public void onRoomUserCountUpdate(int count, boolean isPublicRoom) { events.add("count " + count); }
        public void onGetRoomList(int errorCode, int total, int begin, BizRoom[] rooms, int count) {
            this.rooms = rooms;
            events.add("rooms " + errorCode + " " + total + " " + begin + " " + count);
        }
    }

    /**
     * Both callbacks are set before init, and init must succeed with app ID 1 and the 3-byte sign.
     */
    private BizLiveRoom user(Recorder recorder) {
        BizLiveRoom room = new BizLiveRoom();
        room.setBizLiveCallback(recorder);
        room.setBizRoomListCallback(recorder);
        assertTrue(room.init(1, sign, 3, app));
        return room;
    }

    /** a's user a1 creates a room, b's user b1 gets in it; both records are then cleared. */
    private void together(BizLiveRoom a, Recorder ra, String a1, BizLiveRoom b, Recorder rb, String b1) {
        assertTrue(a.createRoomAndGetIn(a1, "Ann", false));
        idle();
        // ra.roomKey and ra.serverKey are only set once the idle() above has delivered
        // onLoginRoom.
        assertTrue(b.getInExistedRoom(ra.roomKey, ra.serverKey, b1, "Bob", false));
        idle();
        ra.events.clear();
        rb.events.clear();
    }

    @Test
    public void initAcceptsTheLibraryAndRefusesEachCheck() {
        BizLiveRoom room = new BizLiveRoom();
        // A context that reports another package name; init refuses it.
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "org.example.app";
            }
        };
        assertFalse(room.init(1, sign, 3, other));
        // 0x100000000 is one past the 32-bit unsigned range and is refused, while 0xFFFFFFFF is
        // accepted below.
        assertFalse(room.init(0x100000000L, sign, 3, app));
        assertFalse(room.init(1, null, 0, app));
        assertFalse(room.init(1, sign, 2, app));
        // uninit returns false when no init has succeeded.
        assertFalse(room.uninit());
        assertEquals("com.zego.biz", app.getPackageName());
        assertTrue(room.init(0xFFFFFFFFL, sign, 3, app));
        assertTrue(room.uninit());
    }

    @Test
    public void setLogLevelChoosesAndMakesTheFolderAndClampsTheLevel() throws Exception {
        BizLiveRoom room = new BizLiveRoom();
        File dir = new File(app.getCacheDir(), "logs/" + System.nanoTime());
        // Level 7 is logged as 4, so levels are clamped to 4; the folder did not exist and is
        // created for bizliveroom.log.
        assertTrue(room.setLogLevel(app, 7, dir.getPath()));
        assertTrue(read(new File(dir, "bizliveroom.log")).contains("setLogLevel 4 " + dir));

        // With a null folder and external storage mounted, the log goes to the external files
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(room.setLogLevel(app, 3, null));
        assertTrue(read(new File(app.getExternalFilesDir(null), "bizliveroom.log")).contains("setLogLevel 3"));

        // With an empty folder and storage removed, the log goes to the internal files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(room.setLogLevel(app, 3, ""));
        assertTrue(read(new File(app.getFilesDir(), "bizliveroom.log")).contains("setLogLevel 3 " + app.getFilesDir()));
        // A null context is refused.
        assertFalse(room.setLogLevel(null, 3, dir.getPath()));
    }

    @Test
    public void createRoomAndGetInLogsInOnTheMainThread() {
        Recorder ra = new Recorder();
        BizLiveRoom a = user(ra);
        String a1 = fresh();
        assertTrue(a.createRoomAndGetIn(a1, "Ann", false));
        assertTrue(ra.events.isEmpty());
        idle();
        // One login yields three callbacks in this order: login, the user list, then the count.
        assertEquals(Arrays.asList("login 0", "users 1 " + a1 + ":Ann", "count 1"), ra.events);
        assertTrue(ra.roomKey != 0 && ra.serverKey != 0);
    }

    @Test
    public void getInCustomRoomMakesTheRoomAndKicksTheSameUserOut() {
        Recorder ra = new Recorder(), rb = new Recorder();
        BizLiveRoom a = user(ra), b = user(rb);
        String a1 = fresh();
        // A nanoTime-based key, so this custom room is new.
        long key = System.nanoTime();
        assertTrue(a.getInCustomRoom(key, a1, "Ann", false));
        idle();
        assertEquals(key, ra.roomKey);
        // The same user ID logging in through a second instance kicks the first with the key as
        // room ID, and the newcomer sees one user under the new name.
        assertTrue(b.getInCustomRoom(key, a1, "Ann too", false));
        idle();
        assertEquals("kick " + key, ra.events.get(ra.events.size() - 1));
        assertEquals(key, rb.roomKey);
        assertTrue(rb.events.contains("users 1 " + a1 + ":Ann too"));
    }

    @Test
    public void getInExistedRoomNeedsBothKeysAndMembersSeeTheJoin() {
        Recorder ra = new Recorder(), rb = new Recorder();
        BizLiveRoom a = user(ra), b = user(rb);
        String a1 = fresh(), b1 = fresh();
        assertTrue(a.createRoomAndGetIn(a1, "Ann", false));
        idle();
        // A wrong server key fails the login with error 1; Ann's record is cleared next, so what
        // she hears is not checked.
        assertTrue(b.getInExistedRoom(ra.roomKey, ra.serverKey + 1, b1, "Bob", false));
        idle();
        assertEquals(Arrays.asList("login 1"), rb.events);
        ra.events.clear();
        assertTrue(b.getInExistedRoom(ra.roomKey, ra.serverKey, b1, "Bob", false));
        idle();
        // Index 1, because index 0 still holds the failed "login 1".
        assertEquals("login 0", rb.events.get(1));
        assertEquals(Arrays.asList("users 2 " + b1 + ":Bob " + a1 + ":Ann", "count 2"), ra.events);
    }

    @Test
    public void leaveRoomTakesTheUserAndItsStreamsAway() {
        Recorder ra = new Recorder(), rb = new Recorder();
        BizLiveRoom a = user(ra), b = user(rb);
        String a1 = fresh(), b1 = fresh();
        together(a, ra, a1, b, rb, b1);
        // Bob publishes first, so his departure also shows the stream being deleted.
        assertTrue(b.createSreamInRoom("Live", "s6", false));
        idle();
        ra.events.clear();
        rb.events.clear();
        assertTrue(b.leaveRoom(false));
        idle();
        assertEquals(Arrays.asList("leave 0"), rb.events);
        // Remaining members get the deletion first, then the shrunken user list and count.
        assertEquals(Arrays.asList("delete s6:Bob", "users 1 " + a1 + ":Ann", "count 1"), ra.events);
        // A second leave returns false, since the user is no longer in a room.
        assertFalse(b.leaveRoom(false));
    }

    @Test
    public void createSreamInRoomAnswersTheCallerAndTellsTheOthers() {
        Recorder ra = new Recorder(), rb = new Recorder();
        BizLiveRoom a = user(ra), b = user(rb);
        together(a, ra, fresh(), b, rb, fresh());
        // With a null title and ID the library makes an ID starting with "stream-"; the ID is
        // taken from "create <id> <url>".
        assertTrue(a.createSreamInRoom(null, null, false));
        idle();
        String id = ra.events.get(0).split(" ")[1];
        assertTrue(ra.events.get(0).startsWith("create stream-"));
        assertEquals(Arrays.asList("add " + id + ":Ann"), rb.events);
    }

    @Test
    public void reportStreamStateAddsAndRemovesAListedStream() {
        Recorder ra = new Recorder(), rb = new Recorder();
        BizLiveRoom a = user(ra), b = user(rb);
        String a1 = fresh();
        together(a, ra, a1, b, rb, fresh());
        // Bob reports a stream for Ann; the repeated report adds nothing, so each member gets a
        // single add.
        assertTrue(b.reportStreamState(true, "s8", a1, false));
        assertTrue(b.reportStreamState(true, "s8", a1, false));
        idle();
        assertEquals(Arrays.asList("add s8:Ann"), ra.events);
        assertTrue(b.reportStreamState(false, "s8", a1, false));
        idle();
        // Bob's record was not cleared, so it holds both the add and the delete.
        assertEquals(Arrays.asList("add s8:Ann", "delete s8:Ann"), rb.events);
    }

    @Test
    public void getStreamListGivesEveryStream() {
        Recorder ra = new Recorder(), rb = new Recorder();
        BizLiveRoom a = user(ra), b = user(rb);
        together(a, ra, fresh(), b, rb, fresh());
        assertTrue(a.createSreamInRoom("One", "s9a", false));
        assertTrue(b.createSreamInRoom("Two", "s9b", false));
        idle();
        ra.events.clear();
        assertTrue(a.getStreamList(false));
        idle();
        // getStreamList answers through onStreamAdd with every stream in the room, in the order
        // they were created.
        assertEquals(Arrays.asList("add s9a:Ann s9b:Bob"), ra.events);
    }

    @Test
    public void sendBroadcastTextMsgReachesTheOthers() {
        Recorder ra = new Recorder(), rb = new Recorder();
        BizLiveRoom a = user(ra), b = user(rb);
        // Before any room is joined, sending returns 0; once in a room it returns a positive
        // value.
        assertEquals(0, a.sendBroadcastTextMsg("nobody", false));
        together(a, ra, fresh(), b, rb, fresh());
        assertTrue(a.sendBroadcastTextMsg("hello", false) > 0);
        idle();
        // The sender does not hear its own message; text messages arrive as type 1.
        assertTrue(ra.events.isEmpty());
        assertEquals(Arrays.asList("msg 1 hello"), rb.events);
    }

    @Test
    public void sendRelayBroadcastCustomMsgCarriesItsType() {
        Recorder ra = new Recorder(), rb = new Recorder();
        BizLiveRoom a = user(ra), b = user(rb);
        together(a, ra, fresh(), b, rb, fresh());
        // The custom type 7 reaches the receiver unchanged.
        assertTrue(b.sendRelayBroadcastCustomMsg("{\"x\":1}", 7, false) > 0);
        idle();
        assertEquals(Arrays.asList("msg 7 {\"x\":1}"), ra.events);
    }

    @Test
    public void getRoomListServesPagesFromItsCacheUntilDropped() {
        Recorder ra = new Recorder(), rb = new Recorder();
        BizLiveRoom a = user(ra), b = user(rb);
        // Dropping the cache first makes the next listing include Ann's new room.
        assertTrue(a.dropRoomInfoCache());
        assertTrue(a.createRoomAndGetIn(fresh(), "Ann", false));
        assertTrue(a.createSreamInRoom("Title", "s12", false));
        // A count of 1000 is meant to fetch every room; Ann's is taken to be the last, at index
        // total - 1.
        assertTrue(a.getRoomList(0, 1000));
        idle();
        // The event reads "rooms error total begin count", so field 2 is the total.
        String[] first = ra.events.get(ra.events.size() - 1).split(" ");
        int total = Integer.parseInt(first[2]);
        BizRoom mine = ra.rooms[total - 1];
        assertEquals(ra.roomKey, mine.roomKey);
        assertEquals(ra.serverKey, mine.serverKey);
        assertEquals(1, mine.liveCount);
        assertEquals("Title", mine.publishTitle);
        assertEquals("s12", mine.listStream[0].streamID);

        assertTrue(b.createRoomAndGetIn(fresh(), "Bob", false));
        // Bob has just made a room, yet the total stays the same and the page from total - 1 holds
        // only Ann's room, so the answer came from the cache.
        assertTrue(b.getRoomList(total - 1, 5));
        idle();
        assertEquals("rooms 0 " + total + " " + (total - 1) + " 1", rb.events.get(rb.events.size() - 1));
        assertEquals(ra.roomKey, rb.rooms[0].roomKey);
        // After the drop the total grows by one, and the page starting at the old total holds one
        // room.
        assertTrue(b.dropRoomInfoCache());
        assertTrue(b.getRoomList(total, 5));
        idle();
        assertEquals("rooms 0 " + (total + 1) + " " + total + " 1", rb.events.get(rb.events.size() - 1));
    }

    @Test
    public void bizStreamComesBackFromAParcel() {
        BizStream stream = new BizStream();
        stream.index = 16;
        stream.title = "Title";
        stream.streamID = "s16";
        stream.userName = "Ann";
        Parcel parcel = Parcel.obtain();
        stream.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first value written.
        parcel.setDataPosition(0);
        BizStream back = BizStream.CREATOR.createFromParcel(parcel);
        // Compares streamID and userName through the Recorder's format, then index and title on
        // their own.
        assertEquals(Recorder.streams(new BizStream[] {stream}), Recorder.streams(new BizStream[] {back}));
        assertEquals(16, back.index);
        assertEquals("Title", back.title);
    }

    @Test
    public void callbacksFollowTheLibrarysRules() {
        Recorder ra = new Recorder(), rb = new Recorder();
        BizLiveRoom a = user(ra), b = user(rb);
        // An empty or null user ID is refused by each way of entering a room.
        assertFalse(a.createRoomAndGetIn("", "Ann", false));
        assertFalse(a.getInCustomRoom(System.nanoTime(), null, "Ann", false));
        assertFalse(a.getInExistedRoom(1, 1, "", "Ann", false));
        // An empty stream update of type 2 while out of any room yields no callback.
        a.onStreamUpdate(new BizStream[0], 2, false);
        idle();
        assertTrue(ra.events.isEmpty());

        String a1 = fresh(), b1 = fresh();
        assertTrue(a.createRoomAndGetIn(a1, "Ann", false));
        idle();
        assertTrue(b.getInExistedRoom(ra.roomKey, ra.serverKey, b1, null, false));
        idle();
        // A null user name reaches the others as defaultUserName.
        assertTrue(ra.events.contains("users 2 " + b1 + ":defaultUserName " + a1 + ":Ann"));

        rb.events.clear();
        assertTrue(a.sendBroadcastTextMsg("unheard", false) > 0);
        // With no callback set when the message is delivered, it is dropped; setting the callback
        // again and idling brings nothing.
        b.setBizLiveCallback(null);
        idle();
        b.setBizLiveCallback(rb);
        idle();
        assertTrue(rb.events.isEmpty());
    }

    @Test
    public void getReplayInfoListAnswersWhatTheNativeLibrarySays() throws Exception {
        BizLiveRoom room = new BizLiveRoom();
        File dir = new File(app.getCacheDir(), "replay" + System.nanoTime());
        assertTrue(room.setLogLevel(app, 3, dir.getPath()));
        // Before init the call returns false; after init it returns true and is logged with its
        // begin and count.
        assertFalse(room.getReplayInfoList(0, 10));
        assertTrue(room.init(1, sign, 3, app));
        assertTrue(room.getReplayInfoList(0, 10));
        assertTrue(room.dropReplayInfoCache());
        assertTrue(read(new File(dir, "bizliveroom.log")).contains("getReplayInfoList 0 10"));
    }

    @Test
    public void setTestServerAndEnvAreKeptAndLogged() throws Exception {
        BizLiveRoom room = new BizLiveRoom();
        File dir = new File(app.getCacheDir(), "test" + System.nanoTime());
        assertTrue(room.setLogLevel(app, 3, dir.getPath()));
        // The host, port and base URL are written as one log line; an empty base URL is refused.
        assertTrue(room.setTestServer("localhost", 9000));
        assertTrue(room.setTestBaseUrl("http://localhost:9000/"));
        assertFalse(room.setTestBaseUrl(""));
        // true is logged as 1.
        assertTrue(room.setTestEnv(true));
        String log = read(new File(dir, "bizliveroom.log"));
        assertTrue(log.contains("setTestServer localhost 9000 http://localhost:9000/"));
        assertTrue(log.contains("setTestEnv 1"));
    }

    @Test
    public void setNetTypeNoneDisconnectsFromEachRoom() {
        Recorder ra = new Recorder(), rb = new Recorder();
        BizLiveRoom a = user(ra), b = user(rb);
        String b1 = fresh();
        together(a, ra, fresh(), b, rb, b1);
        // Net type 0 disconnects Ann from her room with nothing delivered at once; after idle, Bob
        // sees the user list drop to himself.
        assertTrue(a.setNetType(0));
        assertTrue(ra.events.isEmpty());
        idle();
        assertEquals(Arrays.asList("disconnected " + ra.roomKey + " false"), ra.events);
        assertEquals(Arrays.asList("users 1 " + b1 + ":Bob", "count 1"), rb.events);
    }
}
