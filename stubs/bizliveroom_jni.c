/*
 * Stand-in for the native room library (libbizliveroom_jni) and its room server: a plain C
 * replacement, in memory, for every BizJni in this process. It is not the real library.
 * Callbacks reach the calling BizJni object's Java methods by name and signature, synchronously.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct client {
    jobject jni;               /* global reference to the BizJni object */
    int inited;
    struct client *next;
} client;

static client *clients;
static FILE *logFile;
static int logLevel;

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

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_initSdk(JNIEnv *env, jobject thiz, jlong appID, jbyteArray appSign, jint appSignLen) {
    client *c = find(env, thiz);
    c->inited = appSign && (*env)->GetArrayLength(env, appSign) == appSignLen;
    logLine("initSdk %lld %d", (long long) appID, c->inited);
    return c->inited;
}

JNIEXPORT jboolean JNICALL Java_com_zego_biz_BizJni_unInitSdk(JNIEnv *env, jobject thiz) {
    client *c = find(env, thiz);
    jboolean was = c->inited;
    c->inited = 0;
    logLine("unInitSdk %d", was);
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
