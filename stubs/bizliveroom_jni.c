/*
 * Stand-in for the native room library (libbizliveroom_jni) and its room server: a plain C
 * replacement, in memory, for every BizJni in this process. It is not the real library.
 * Callbacks reach the calling BizJni object's Java methods by name and signature, synchronously,
 * before the native call returns. Each BizJni is one user, with a room slot for each value of
 * isPublicRoom; a room with no member left is gone.
 */
#include <jni.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define TEXT_MSG_TYPE 1
#define LOGIN_UNKNOWN_ROOM 1
#define KICKED_SAME_USER 1
#define DISCONNECTED_NO_NETWORK 1

typedef struct stream {
    jlong index;
    char *title, *streamID, *userName, *userID;
    struct stream *next;
} stream;

typedef struct room {
    jlong id, createdTime, roomKey, serverKey;
    stream *streams;
    struct room *next;
} room;

typedef struct slot {
    room *room;
    char *userID, *userName;
} slot;

typedef struct client {
    jobject jni;               /* global reference to the BizJni object */
    int inited;
    slot slots[2];             /* indexed by isPublicRoom */
    struct client *next;
} client;

static client *clients;
static room *rooms;
static jlong roomCount, nextKey = 1000, nextIndex, nextMsg;
static jobjectArray roomCache; /* global reference to the BizRoom[] served until dropped */
static FILE *logFile;
static int logLevel;
static char *testServer, *testUrl;
static int testPort, testEnv, netType;

#define EACH_MEMBER(r, o, os) \
    for (o = clients; o; o = o->next) for (os = 0; os < 2; os++) if (o->slots[os].room == (r))

static client *find(JNIEnv *env, jobject thiz) {
    client *c;
    for (c = clients; c; c = c->next) {
        if ((*env)->IsSameObject(env, c->jni, thiz)) return c;
    }
    c = calloc(1, sizeof(client));
    c->jni = (*env)->NewGlobalRef(env, thiz);
    c->next = clients;
    clients = c;
    return c;
}

/* One line at level 3, when a log is open and its level allows it. */
static void logLine(const char *fmt, ...) {
    va_list ap;
    if (!logFile || logLevel < 3) return;
    va_start(ap, fmt);
    vfprintf(logFile, fmt, ap);
    va_end(ap);
    fputc('\n', logFile);
    fflush(logFile);
}

static char *dup(JNIEnv *env, jstring s) {
    const char *chars;
    char *copy;
    if (!s) return strdup("");
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void call(JNIEnv *env, client *c, const char *name, const char *sig, ...) {
    va_list ap;
    jclass cls = (*env)->GetObjectClass(env, c->jni);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, c->jni, method, ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, cls);
}

static jobject newObject(JNIEnv *env, const char *className) {
    jclass cls = (*env)->FindClass(env, className);
    jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, cls);
    return obj;
}

static void setField(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list ap;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID field = (*env)->GetFieldID(env, cls, name, sig);
    va_start(ap, sig);
    if (sig[0] == 'J') (*env)->SetLongField(env, obj, field, va_arg(ap, jlong));
    else (*env)->SetObjectField(env, obj, field, va_arg(ap, jobject));
    va_end(ap);
    (*env)->DeleteLocalRef(env, cls);
}

static void setString(JNIEnv *env, jobject obj, const char *name, const char *value) {
    jstring s = (*env)->NewStringUTF(env, value);
    setField(env, obj, name, "Ljava/lang/String;", s);
    (*env)->DeleteLocalRef(env, s);
}

static jobjectArray newArray(JNIEnv *env, const char *className, jsize n) {
    jclass cls = (*env)->FindClass(env, className);
    jobjectArray array = (*env)->NewObjectArray(env, n, cls, NULL);
    (*env)->DeleteLocalRef(env, cls);
    return array;
}

static int memberCount(room *r) {
    client *o;
    int os, n = 0;
    EACH_MEMBER(r, o, os) n++;
    return n;
}

/* BizStream[] of at most max streams, from first on. */
static jobjectArray streamArray(JNIEnv *env, stream *first, int max) {
    stream *s;
    jsize n = 0, i = 0;
    jobjectArray array;
    for (s = first; s && n < max; s = s->next) n++;
    array = newArray(env, "com/zego/biz/BizStream", n);
    for (s = first; i < n; s = s->next) {
        jobject obj = newObject(env, "com/zego/biz/BizStream");
        setField(env, obj, "index", "J", s->index);
        setString(env, obj, "title", s->title);
        setString(env, obj, "streamID", s->streamID);
        setString(env, obj, "userName", s->userName);
        (*env)->SetObjectArrayElement(env, array, i++, obj);
        (*env)->DeleteLocalRef(env, obj);
    }
    return array;
}

/* onStreamUpdate to every member of r but skip (a client's slot, or NULL for none). */
static void sendStreams(JNIEnv *env, room *r, slot *skip, stream *first, int max, int flag) {
    client *o;
    int os;
    jobjectArray array = streamArray(env, first, max);
    EACH_MEMBER(r, o, os) {
        if (&o->slots[os] != skip) call(env, o, "onStreamUpdate", "([Lcom/zego/biz/BizStream;IZ)V", array, flag, os);
    }
    (*env)->DeleteLocalRef(env, array);
}

/* onRoomUserUpdate and onRoomUserCountUpdate to every member of r. */
static void sendUsers(JNIEnv *env, room *r) {
    client *o;
    int os, n = memberCount(r), i = 0;
    jobjectArray array = newArray(env, "com/zego/biz/BizUser", n);
    EACH_MEMBER(r, o, os) {
        jobject user = newObject(env, "com/zego/biz/BizUser");
        setString(env, user, "userID", o->slots[os].userID);
        setString(env, user, "userName", o->slots[os].userName);
        (*env)->SetObjectArrayElement(env, array, i++, user);
        (*env)->DeleteLocalRef(env, user);
    }
    EACH_MEMBER(r, o, os) {
        call(env, o, "onRoomUserUpdate", "([Lcom/zego/biz/BizUser;IZ)V", array, n, os);
        call(env, o, "onRoomUserCountUpdate", "(IZ)V", n, os);
    }
    (*env)->DeleteLocalRef(env, array);
}

static void freeStreams(stream *s) {
    while (s) {
        stream *next = s->next;
        free(s->title); free(s->streamID); free(s->userName); free(s->userID); free(s);
        s = next;
    }
}

static room *findRoom(jlong roomKey) {
    room *r;
    for (r = rooms; r && r->roomKey != roomKey; r = r->next) {}
    return r;
}

static room *newRoom(jlong roomKey) {
    room *r = calloc(1, sizeof(room)), **tail = &rooms;
    while (findRoom(++nextKey)) {}
    r->id = ++roomCount;
    r->createdTime = (jlong) time(NULL) * 1000;
    r->roomKey = roomKey ? roomKey : nextKey;
    r->serverKey = ++nextKey;
    while (*tail) tail = &(*tail)->next;
    *tail = r;
    return r;
}

/* Takes c's slot out of its room: its streams go, the others see it leave. */
static void leave(JNIEnv *env, client *c, int s) {
    slot *sl = &c->slots[s];
    room *r = sl->room, **link;
    stream **p = NULL, *gone = NULL, **goneTail = &gone;
    if (!r) return;
    sl->room = NULL;
    for (p = &r->streams; *p;) {
        if (strcmp((*p)->userID, sl->userID) == 0) {
            *goneTail = *p;
            *p = (*p)->next;
            goneTail = &(*goneTail)->next;
            *goneTail = NULL;
        } else {
            p = &(*p)->next;
        }
    }
    free(sl->userID); free(sl->userName);
    sl->userID = sl->userName = NULL;
    if (memberCount(r) == 0) {
        for (link = &rooms; *link != r; link = &(*link)->next) {}
        *link = r->next;
        freeStreams(r->streams);
        free(r);
    } else {
        if (gone) sendStreams(env, r, NULL, gone, INT_MAX, 1);
        sendUsers(env, r);
    }
    freeStreams(gone);
}

/* Puts c's slot in r: the same userID from another BizJni is kicked out, all see the join. */
static jboolean join(JNIEnv *env, client *c, room *r, jstring userID, jstring userName, int s) {
    slot *sl = &c->slots[s];
    client *o;
    int os;
    char key[32];
    if (sl->room != r) leave(env, c, s);
    free(sl->userID); free(sl->userName);
    sl->room = r;
    sl->userID = dup(env, userID);
    sl->userName = dup(env, userName);
    snprintf(key, sizeof key, "%lld", (long long) r->roomKey);
    EACH_MEMBER(r, o, os) {
        if (o != c && strcmp(o->slots[os].userID, sl->userID) == 0) {
            jstring msg = (*env)->NewStringUTF(env, key);
            call(env, o, "onKickOut", "(ILjava/lang/String;Z)V", KICKED_SAME_USER, msg, os);
            (*env)->DeleteLocalRef(env, msg);
            leave(env, o, os);
        }
    }
    call(env, c, "onLoginRoom", "(IJJZ)V", 0, r->roomKey, r->serverKey, s);
    sendUsers(env, r);
    if (r->streams) {
        jobjectArray array = streamArray(env, r->streams, INT_MAX);
        call(env, c, "onStreamUpdate", "([Lcom/zego/biz/BizStream;IZ)V", array, 0, s);
        (*env)->DeleteLocalRef(env, array);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_initSdk(JNIEnv *env, jobject thiz, jlong appID, jbyteArray appSign, jint appSignLen) {
    client *c = find(env, thiz);
    c->inited = appSign && (*env)->GetArrayLength(env, appSign) == appSignLen;
    logLine("initSdk %lld %d", (long long) appID, c->inited);
    return c->inited;
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_unInitSdk(JNIEnv *env, jobject thiz) {
    client *c = find(env, thiz);
    jboolean was = c->inited;
    logLine("unInitSdk %d", was);
    leave(env, c, 0);
    leave(env, c, 1);
    c->inited = 0;
    return was;
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_setLogLevel(JNIEnv *env, jobject thiz, jint level, jstring path) {
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    char name[4096];
    snprintf(name, sizeof name, "%s/bizliveroom.log", dir);
    if (logFile) fclose(logFile);
    logFile = fopen(name, "a");
    logLevel = level;
    logLine("setLogLevel %d %s", level, dir);
    (*env)->ReleaseStringUTFChars(env, path, dir);
    return logFile != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_createRoomAndGetIn(JNIEnv *env, jobject thiz, jstring userID, jstring userName, jboolean isPublicRoom) {
    client *c = find(env, thiz);
    logLine("createRoomAndGetIn %d", isPublicRoom);
    if (!c->inited) return JNI_FALSE;
    return join(env, c, newRoom(0), userID, userName, isPublicRoom);
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_getInCustomRoom(JNIEnv *env, jobject thiz, jlong roomKey, jstring userID, jstring userName, jboolean isPublicRoom) {
    client *c = find(env, thiz);
    room *r = findRoom(roomKey);
    logLine("getInCustomRoom %lld %d", (long long) roomKey, isPublicRoom);
    if (!c->inited) return JNI_FALSE;
    return join(env, c, r ? r : newRoom(roomKey), userID, userName, isPublicRoom);
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_getInExistedRoom(JNIEnv *env, jobject thiz, jlong roomKey, jlong serverKey, jstring userID, jstring userName, jboolean isPublicRoom) {
    client *c = find(env, thiz);
    room *r = findRoom(roomKey);
    logLine("getInExistedRoom %lld %lld %d", (long long) roomKey, (long long) serverKey, isPublicRoom);
    if (!c->inited) return JNI_FALSE;
    if (!r || r->serverKey != serverKey) {
        call(env, c, "onLoginRoom", "(IJJZ)V", LOGIN_UNKNOWN_ROOM, roomKey, serverKey, isPublicRoom);
        return JNI_TRUE;
    }
    return join(env, c, r, userID, userName, isPublicRoom);
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_leaveRoom(JNIEnv *env, jobject thiz, jboolean isPublicRoom) {
    client *c = find(env, thiz);
    logLine("leaveRoom %d", isPublicRoom);
    if (!c->inited || !c->slots[isPublicRoom].room) return JNI_FALSE;
    leave(env, c, isPublicRoom);
    call(env, c, "onLeaveRoom", "(IZ)V", 0, isPublicRoom);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_createSreamInRoom(JNIEnv *env, jobject thiz, jstring streamTitle, jstring streamID, jboolean isPublicRoom) {
    client *c = find(env, thiz);
    slot *sl = &c->slots[isPublicRoom];
    stream *s, **tail;
    char url[4096];
    jstring id, link;
    logLine("createSreamInRoom %d", isPublicRoom);
    if (!c->inited || !sl->room) return JNI_FALSE;
    s = calloc(1, sizeof(stream));
    s->index = ++nextIndex;
    s->title = dup(env, streamTitle);
    s->streamID = dup(env, streamID);
    if (!s->streamID[0]) {
        free(s->streamID);
        snprintf(url, sizeof url, "stream-%lld", (long long) s->index);
        s->streamID = strdup(url);
    }
    s->userName = strdup(sl->userName);
    s->userID = strdup(sl->userID);
    for (tail = &sl->room->streams; *tail; tail = &(*tail)->next) {}
    *tail = s;
    snprintf(url, sizeof url, "rtmp://localhost/live/%s", s->streamID);
    id = (*env)->NewStringUTF(env, s->streamID);
    link = (*env)->NewStringUTF(env, url);
    call(env, c, "onStreamCreate", "(Ljava/lang/String;Ljava/lang/String;Z)V", id, link, isPublicRoom);
    sendStreams(env, sl->room, sl, s, 1, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_reportStreamState(JNIEnv *env, jobject thiz, jboolean isActive, jstring streamID, jstring userID, jboolean isPublicRoom) {
    client *c = find(env, thiz), *o;
    room *r = c->slots[isPublicRoom].room;
    stream **p, *s;
    char *id = dup(env, streamID);
    int os;
    logLine("reportStreamState %d %s %d", isActive, id, isPublicRoom);
    if (!c->inited || !r) {
        free(id);
        return JNI_FALSE;
    }
    for (p = &r->streams; *p && strcmp((*p)->streamID, id) != 0; p = &(*p)->next) {}
    if (!isActive && *p) {
        s = *p;
        *p = s->next;
        sendStreams(env, r, NULL, s, 1, 1);
        s->next = NULL;
        freeStreams(s);
    } else if (isActive && !*p) {
        s = *p = calloc(1, sizeof(stream));
        s->index = ++nextIndex;
        s->title = strdup("");
        s->streamID = strdup(id);
        s->userID = dup(env, userID);
        EACH_MEMBER(r, o, os) {
            if (!s->userName && strcmp(o->slots[os].userID, s->userID) == 0) s->userName = strdup(o->slots[os].userName);
        }
        if (!s->userName) s->userName = strdup(s->userID);
        sendStreams(env, r, NULL, s, 1, 0);
    }
    free(id);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_getStreamList(JNIEnv *env, jobject thiz, jboolean isPublicRoom) {
    client *c = find(env, thiz);
    room *r = c->slots[isPublicRoom].room;
    jobjectArray array;
    logLine("getStreamList %d", isPublicRoom);
    if (!c->inited || !r) return JNI_FALSE;
    array = streamArray(env, r->streams, INT_MAX);
    call(env, c, "onStreamUpdate", "([Lcom/zego/biz/BizStream;IZ)V", array, 0, isPublicRoom);
    (*env)->DeleteLocalRef(env, array);
    return JNI_TRUE;
}

/* onSendMsg to the sender, onReceiveMsg to the other members; the message number, or 0. */
static jlong sendMsg(JNIEnv *env, jobject thiz, jstring data, jint type, jboolean isPublicRoom) {
    client *c = find(env, thiz), *o;
    room *r = c->slots[isPublicRoom].room;
    int os;
    logLine("sendMsg %d %d", type, isPublicRoom);
    if (!c->inited || !r) return 0;
    call(env, c, "onSendMsg", "(IILjava/lang/String;Z)V", 0, type, data, isPublicRoom);
    EACH_MEMBER(r, o, os) {
        if (&o->slots[os] != &c->slots[isPublicRoom]) call(env, o, "onReceiveMsg", "(ILjava/lang/String;Z)V", type, data, os);
    }
    return ++nextMsg;
}

JNIEXPORT jlong JNICALL Java_com_zego_biz_BizJni_sendBroadcastTextMsg(JNIEnv *env, jobject thiz, jstring msg, jboolean isPublicRoom) {
    return sendMsg(env, thiz, msg, TEXT_MSG_TYPE, isPublicRoom);
}

JNIEXPORT jlong JNICALL Java_com_zego_biz_BizJni_sendRelayBroadcastCustomMsg(JNIEnv *env, jobject thiz, jstring data, jint cmdType, jboolean isPublicRoom) {
    return sendMsg(env, thiz, data, cmdType, isPublicRoom);
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_dropRoomInfoCache(JNIEnv *env, jobject thiz) {
    client *c = find(env, thiz);
    logLine("dropRoomInfoCache");
    if (!c->inited) return JNI_FALSE;
    if (roomCache) (*env)->DeleteGlobalRef(env, roomCache);
    roomCache = NULL;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_getRoomList(JNIEnv *env, jobject thiz, jlong beginIndex, jlong count) {
    client *c = find(env, thiz);
    room *r;
    jsize total = 0, n, i = 0;
    jobjectArray page;
    logLine("getRoomList %lld %lld", (long long) beginIndex, (long long) count);
    if (!c->inited) return JNI_FALSE;
    if (!roomCache) {
        jobjectArray all;
        for (r = rooms; r; r = r->next) total++;
        all = newArray(env, "com/zego/biz/BizRoom", total);
        for (r = rooms; r; r = r->next) {
            jobject obj = newObject(env, "com/zego/biz/BizRoom");
            jobjectArray list = streamArray(env, r->streams, INT_MAX);
            jstring title = (*env)->NewStringUTF(env, r->streams ? r->streams->title : "");
            setField(env, obj, "id", "J", r->id);
            setField(env, obj, "createdTime", "J", r->createdTime);
            setField(env, obj, "roomKey", "J", r->roomKey);
            setField(env, obj, "serverKey", "J", r->serverKey);
            setField(env, obj, "liveCount", "J", (jlong) (*env)->GetArrayLength(env, list));
            setField(env, obj, "publishTitle", "Ljava/lang/String;", title);
            setField(env, obj, "listStream", "[Lcom/zego/biz/BizStream;", list);
            (*env)->SetObjectArrayElement(env, all, i++, obj);
            (*env)->DeleteLocalRef(env, obj);
            (*env)->DeleteLocalRef(env, list);
            (*env)->DeleteLocalRef(env, title);
        }
        roomCache = (*env)->NewGlobalRef(env, all);
        (*env)->DeleteLocalRef(env, all);
    }
    total = (*env)->GetArrayLength(env, roomCache);
    n = beginIndex < 0 || beginIndex >= total || count <= 0 ? 0 : (jsize) (count < total - beginIndex ? count : total - beginIndex);
    page = newArray(env, "com/zego/biz/BizRoom", n);
    for (i = 0; i < n; i++) {
        jobject obj = (*env)->GetObjectArrayElement(env, roomCache, (jsize) beginIndex + i);
        (*env)->SetObjectArrayElement(env, page, i, obj);
        (*env)->DeleteLocalRef(env, obj);
    }
    call(env, c, "onGetRoomList", "(III[Lcom/zego/biz/BizRoom;I)V", 0, total, (jint) beginIndex, page, n);
    (*env)->DeleteLocalRef(env, page);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_getReplayInfoList(JNIEnv *env, jobject thiz, jlong beginIndex, jlong count) {
    logLine("getReplayInfoList %lld %lld", (long long) beginIndex, (long long) count);
    return find(env, thiz)->inited;
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_dropReplayInfoCache(JNIEnv *env, jobject thiz) {
    logLine("dropReplayInfoCache");
    return find(env, thiz)->inited;
}

/* Keeps the parts given that are not empty. */
JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_setTestServer(JNIEnv *env, jobject thiz, jstring server, jint port, jstring httpUrl) {
    char *host = dup(env, server), *url = dup(env, httpUrl);
    int given = host[0] || port || url[0];
    if (host[0]) { free(testServer); testServer = host; } else free(host);
    if (url[0]) { free(testUrl); testUrl = url; } else free(url);
    if (port) testPort = port;
    logLine("setTestServer %s %d %s", testServer ? testServer : "", testPort, testUrl ? testUrl : "");
    return given;
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_setTestEnv(JNIEnv *env, jobject thiz, jboolean enableTestEnv) {
    testEnv = enableTestEnv;
    logLine("setTestEnv %d", testEnv);
    return JNI_TRUE;
}

/* Type 0 is no network: each room this BizJni is in drops it. */
JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_setNetType(JNIEnv *env, jobject thiz, jint type) {
    client *c = find(env, thiz);
    int s;
    netType = type;
    logLine("setNetType %d", netType);
    for (s = 0; s < 2 && netType == 0; s++) {
        room *r = c->slots[s].room;
        if (!r) continue;
        call(env, c, "onDisconnected", "(IJJZ)V", DISCONNECTED_NO_NETWORK, r->roomKey, r->serverKey, s);
        leave(env, c, s);
    }
    return JNI_TRUE;
}
