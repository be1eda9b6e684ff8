/*
 * Stand-in for libjniproxy, the native engine that loads the game's libapp.so.
 * Not the engine: it implements the native methods of jp.veltavia.sge.JNI, returns a handle
 * (the address of its own state) from onCreate, and reports every call it gets as one line on
 * Java's System.out, so a run shows what the engine was told and a test can read it.
 * Lines: "[engine] onCreate PATH -> HANDLE", "[engine] onStart", "[engine] onDestroy",
 *        "[engine] IABA I0 I1 ... bytes=N" and "[engine] IASA I0 I1 ... | S0 | S1 ...".
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int engine_state;

static void report(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
}

/* Appends text to a growing buffer. */
static void append(char **buf, size_t *len, size_t *cap, const char *text)
{
    size_t n = strlen(text);
    if (*len + n + 1 > *cap) {
        *cap = (*len + n + 1) * 2;
        *buf = realloc(*buf, *cap);
    }
    memcpy(*buf + *len, text, n + 1);
    *len += n;
}

static char *ints_line(JNIEnv *env, const char *name, jintArray params, size_t *len, size_t *cap)
{
    char *buf = NULL, num[16];
    *len = 0;
    *cap = 0;
    append(&buf, len, cap, "[engine] ");
    append(&buf, len, cap, name);
    jsize count = params ? (*env)->GetArrayLength(env, params) : 0;
    jint *ints = params ? (*env)->GetIntArrayElements(env, params, NULL) : NULL;
    for (jsize i = 0; i < count; i++) {
        snprintf(num, sizeof num, " %d", ints[i]);
        append(&buf, len, cap, num);
    }
    if (ints) (*env)->ReleaseIntArrayElements(env, params, ints, JNI_ABORT);
    return buf;
}

JNIEXPORT jlong JNICALL Java_jp_veltavia_sge_JNI_onCreate(JNIEnv *env, jclass cls, jstring dataDir)
{
    const char *path = (*env)->GetStringUTFChars(env, dataDir, NULL);
    jlong handle = (jlong)(intptr_t)&engine_state;
    char *line = malloc(strlen(path) + 64);
    sprintf(line, "[engine] onCreate %s -> %lld", path, (long long)handle);
    (*env)->ReleaseStringUTFChars(env, dataDir, path);
    report(env, line);
    free(line);
    return handle;
}

JNIEXPORT void JNICALL Java_jp_veltavia_sge_JNI_onStart(JNIEnv *env, jclass cls, jobject app)
{
    report(env, app ? "[engine] onStart" : "[engine] onStart null");
}

JNIEXPORT void JNICALL Java_jp_veltavia_sge_JNI_onDestroy(JNIEnv *env, jclass cls)
{
    report(env, "[engine] onDestroy");
}

JNIEXPORT jint JNICALL Java_jp_veltavia_sge_JNI_onListenerResultIABA(JNIEnv *env, jclass cls, jintArray params, jbyteArray data)
{
    size_t len, cap;
    char *line = ints_line(env, "IABA", params, &len, &cap), tail[32];
    if (data) snprintf(tail, sizeof tail, " bytes=%d", (int)(*env)->GetArrayLength(env, data));
    else snprintf(tail, sizeof tail, " bytes=null");
    append(&line, &len, &cap, tail);
    report(env, line);
    free(line);
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_veltavia_sge_JNI_onListenerResultIASA(JNIEnv *env, jclass cls, jintArray params, jobjectArray strs)
{
    size_t len, cap;
    char *line = ints_line(env, "IASA", params, &len, &cap);
    jsize count = strs ? (*env)->GetArrayLength(env, strs) : 0;
    for (jsize i = 0; i < count; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, strs, i);
        append(&line, &len, &cap, " | ");
        if (s) {
            const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
            append(&line, &len, &cap, chars);
            (*env)->ReleaseStringUTFChars(env, s, chars);
            (*env)->DeleteLocalRef(env, s);
        } else {
            append(&line, &len, &cap, "null");
        }
    }
    report(env, line);
    free(line);
    return 0;
}
