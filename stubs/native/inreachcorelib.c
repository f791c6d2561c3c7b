/*
 * STAND-IN for the inReach device library "inreachcorelib" (the device's own native code, which
 * cannot be had). It implements only the natives that MapMates calls, and speaks a line protocol
 * of its own with the device, one frame a line, fields split by tabs:
 *   to the device:   MSG <id> <addresses> <text>   a message to send (addresses joined by ",")
 *                    CHECK                         asks whether a mail check is running
 *                    MAIL                          starts a mail check
 *   from the device: MSG <address> <text>          a received message
 *                    STATUS <0|1>                  mail check running or not
 *                    STATE <id> <state>            a sent message's new state
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <time.h>
#include <stdint.h>

#define MAX_MACHINES 32

typedef struct {
    jobject self;      /* the StateMachine_1_5 object */
    jobject observer;  /* StateMachineObserver */
    jobject sender;    /* SendsData */
    int connected;
    char *buffer;      /* bytes received and not yet split into lines */
    size_t length;
} Machine;

static Machine machines[MAX_MACHINES];
static long next_message_id = 1;

typedef struct {
    char root[1024];
    int ready;
} TrackSink;

static TrackSink track_sink;

static Machine *find_machine(JNIEnv *env, jobject self, int create) {
    Machine *free_slot = NULL;
    for (int i = 0; i < MAX_MACHINES; i++) {
        if (machines[i].self != NULL) {
            if ((*env)->IsSameObject(env, machines[i].self, self)) return &machines[i];
        } else if (free_slot == NULL) {
            free_slot = &machines[i];
        }
    }
    if (!create || free_slot == NULL) return NULL;
    memset(free_slot, 0, sizeof(Machine));
    free_slot->self = (*env)->NewWeakGlobalRef(env, self);
    return free_slot;
}

/* Frees the slots whose StateMachine_1_5 objects are gone. */
static void sweep(JNIEnv *env) {
    for (int i = 0; i < MAX_MACHINES; i++) {
        Machine *m = &machines[i];
        if (m->self == NULL || !(*env)->IsSameObject(env, m->self, NULL)) continue;
        (*env)->DeleteWeakGlobalRef(env, m->self);
        if (m->observer) (*env)->DeleteGlobalRef(env, m->observer);
        if (m->sender) (*env)->DeleteGlobalRef(env, m->sender);
        free(m->buffer);
        memset(m, 0, sizeof(Machine));
    }
}

static void report_error(JNIEnv *env, Machine *m, const char *text) {
    if (m->observer == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, m->observer);
    jmethodID id = (*env)->GetMethodID(env, cls, "onError", "(Ljava/lang/String;)V");
    if (id != NULL) (*env)->CallVoidMethod(env, m->observer, id, (*env)->NewStringUTF(env, text));
}

/* Writes one frame through the SendsData sender; returns its answer, or -1. */
static jint write_frame(JNIEnv *env, Machine *m, const char *frame) {
    if (m->sender == NULL) return -1;
    jsize size = (jsize) strlen(frame);
    jbyteArray bytes = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, bytes, 0, size, (const jbyte *) frame);
    jclass cls = (*env)->GetObjectClass(env, m->sender);
    jmethodID id = (*env)->GetMethodID(env, cls, "sendData", "([B)I");
    jint written = (*env)->CallIntMethod(env, m->sender, id, bytes);
    if ((*env)->ExceptionCheck(env)) return -1;
    return written;
}

/* Copies a Java string's UTF-8 text, with tabs and line breaks made spaces. */
static char *plain_copy(JNIEnv *env, jstring value) {
    if (value == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, value, utf);
    for (char *p = copy; *p; p++) if (*p == '\t' || *p == '\n' || *p == '\r') *p = ' ';
    return copy;
}

JNIEXPORT void JNICALL Java_com_zendevan_inreachcore_StateMachine_11_15_initNativeLayer(
        JNIEnv *env, jobject self, jobject observer, jobject sync, jobject weather, jobject routes,
        jobject application, jlong muid_most, jlong muid_least, jobject callbacks, jboolean debug) {
    sweep(env);
    Machine *m = find_machine(env, self, 1);
    if (m == NULL) return;
    if (m->observer) (*env)->DeleteGlobalRef(env, m->observer);
    m->observer = observer ? (*env)->NewGlobalRef(env, observer) : NULL;
}

JNIEXPORT void JNICALL Java_com_zendevan_inreachcore_StateMachine_11_15_setDataSender(JNIEnv *env, jobject self, jobject sender) {
    Machine *m = find_machine(env, self, 1);
    if (m == NULL) return;
    if (m->sender) (*env)->DeleteGlobalRef(env, m->sender);
    m->sender = sender ? (*env)->NewGlobalRef(env, sender) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_zendevan_inreachcore_StateMachine_11_15_setIsConnectedToBluetoothDevice(
        JNIEnv *env, jobject self, jboolean connected) {
    Machine *m = find_machine(env, self, 1);
    if (m == NULL) return JNI_FALSE;
    m->connected = connected ? 1 : 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zendevan_inreachcore_StateMachine_11_15_requestMessageCheckStatus(JNIEnv *env, jobject self) {
    Machine *m = find_machine(env, self, 0);
    return m != NULL && m->connected && write_frame(env, m, "CHECK\n") >= 0;
}

JNIEXPORT jboolean JNICALL Java_com_zendevan_inreachcore_StateMachine_11_15_sendMailboxCheck(JNIEnv *env, jobject self) {
    Machine *m = find_machine(env, self, 0);
    return m != NULL && m->connected && write_frame(env, m, "MAIL\n") >= 0;
}

JNIEXPORT jboolean JNICALL Java_com_zendevan_inreachcore_StateMachine_11_15_sendMessage(JNIEnv *env, jobject self, jobject message) {
    Machine *m = find_machine(env, self, 0);
    if (m == NULL || !m->connected || message == NULL || m->observer == NULL) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, message);
    jstring text_value = (jstring) (*env)->CallObjectMethod(env, message,
            (*env)->GetMethodID(env, cls, "getText", "()Ljava/lang/String;"));
    jobject addresses = (*env)->CallObjectMethod(env, message,
            (*env)->GetMethodID(env, cls, "getAddresses", "()Ljava/util/ArrayList;"));
    if ((*env)->ExceptionCheck(env) || text_value == NULL || addresses == NULL) return JNI_FALSE;
    jclass list = (*env)->GetObjectClass(env, addresses);
    jint count = (*env)->CallIntMethod(env, addresses, (*env)->GetMethodID(env, list, "size", "()I"));
    jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
    char *text = plain_copy(env, text_value);
    char joined[2048] = "";
    for (jint i = 0; i < count; i++) {
        char *address = plain_copy(env, (jstring) (*env)->CallObjectMethod(env, addresses, get, i));
        if (address == NULL || address[0] == '\0' || strlen(joined) + strlen(address) + 2 >= sizeof(joined)) {
            free(address);
            continue;
        }
        if (joined[0]) strcat(joined, ",");
        strcat(joined, address);
        free(address);
    }
    if (text[0] == '\0' || joined[0] == '\0') {
        free(text);
        report_error(env, m, "sendMessage refused: no text or no address");
        return JNI_FALSE;
    }

    jclass observer_class = (*env)->GetObjectClass(env, m->observer);
    jlong id = (*env)->CallLongMethod(env, m->observer, (*env)->GetMethodID(env, observer_class,
            "onMessageCreated", "(Lcom/zendevan/inreachcore/OutboundMessage;I)J"), message, 0);
    if ((*env)->ExceptionCheck(env)) {
        free(text);
        return JNI_FALSE;
    }
    if (id == 0) id = next_message_id++;

    size_t size = strlen(text) + strlen(joined) + 64;
    char *frame = malloc(size);
    snprintf(frame, size, "MSG\t%ld\t%s\t%s\n", (long) id, joined, text);
    jint written = write_frame(env, m, frame);
    free(frame);
    free(text);
    if (written < 0) return JNI_FALSE;
    (*env)->CallVoidMethod(env, m->observer, (*env)->GetMethodID(env, observer_class,
            "onMessageQueued", "(Lcom/zendevan/inreachcore/OutboundMessage;IJ)V"), message, 0, id);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

static void handle_frame(JNIEnv *env, Machine *m, char *line) {
    char *fields[3] = {NULL, NULL, NULL};
    int count = 0;
    char *rest = line;
    while (count < 3 && rest != NULL) {
        fields[count++] = rest;
        rest = count < 3 ? strchr(rest, '\t') : NULL;
        if (rest != NULL) *rest++ = '\0';
    }
    jclass observer_class = (*env)->GetObjectClass(env, m->observer);
    if (strcmp(fields[0], "MSG") == 0 && count == 3) {
        jclass inbound = (*env)->FindClass(env, "com/zendevan/inreachcore/InboundMessage");
        jobject message = (*env)->NewObject(env, inbound, (*env)->GetMethodID(env, inbound, "<init>", "()V"));
        (*env)->CallVoidMethod(env, message, (*env)->GetMethodID(env, inbound, "setAddress", "(Ljava/lang/String;)V"),
                (*env)->NewStringUTF(env, fields[1]));
        (*env)->CallVoidMethod(env, message, (*env)->GetMethodID(env, inbound, "setText", "(Ljava/lang/String;)V"),
                (*env)->NewStringUTF(env, fields[2]));
        (*env)->CallVoidMethod(env, message, (*env)->GetMethodID(env, inbound, "setDateTimeSecsUtc", "(I)V"),
                (jint) time(NULL));
        (*env)->CallVoidMethod(env, m->observer, (*env)->GetMethodID(env, observer_class,
                "onMessageReceived", "(Lcom/zendevan/inreachcore/InboundMessage;)V"), message);
    } else if (strcmp(fields[0], "STATUS") == 0 && count >= 2) {
        (*env)->CallVoidMethod(env, m->observer, (*env)->GetMethodID(env, observer_class,
                "onMessageCheckStatusChanged", "(Z)V"), (jboolean) (atoi(fields[1]) != 0));
    } else if (strcmp(fields[0], "STATE") == 0 && count == 3) {
        (*env)->CallVoidMethod(env, m->observer, (*env)->GetMethodID(env, observer_class,
                "onMessageStateUpdated", "(JI)V"), (jlong) atol(fields[1]), (jint) atoi(fields[2]));
    } else if (fields[0][0] != '\0') {
        report_error(env, m, "unknown frame from device");
    }
}

JNIEXPORT void JNICALL Java_com_zendevan_inreachcore_StateMachine_11_15_receivedData(JNIEnv *env, jobject self, jbyteArray data) {
    Machine *m = find_machine(env, self, 0);
    if (m == NULL || data == NULL || m->observer == NULL) return;
    jsize size = (*env)->GetArrayLength(env, data);
    m->buffer = realloc(m->buffer, m->length + (size_t) size + 1);
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) (m->buffer + m->length));
    m->length += (size_t) size;
    m->buffer[m->length] = '\0';
    char *start = m->buffer;
    char *end;
    while ((end = memchr(start, '\n', m->length - (size_t) (start - m->buffer))) != NULL) {
        *end = '\0';
        if (end > start && end[-1] == '\r') end[-1] = '\0';
        handle_frame(env, m, start);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        start = end + 1;
    }
    m->length -= (size_t) (start - m->buffer);
    memmove(m->buffer, start, m->length);
}

JNIEXPORT jboolean JNICALL Java_com_zendevan_inreachcore_NativeTrackManager_initNativeLayer(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_zendevan_inreachcore_NativeTrackManager_init(JNIEnv *env, jclass cls, jstring root, jobject delegate) {
    if (root == NULL) return;
    const char *path = (*env)->GetStringUTFChars(env, root, NULL);
    snprintf(track_sink.root, sizeof(track_sink.root), "%s", path);
    (*env)->ReleaseStringUTFChars(env, root, path);
    track_sink.ready = 1;
}

JNIEXPORT jlong JNICALL Java_com_zendevan_inreachcore_NativeTrackManager_getTrackLogDataSink(JNIEnv *env, jclass cls) {
    return track_sink.ready ? (jlong) (intptr_t) &track_sink : 0;
}
