/*
 * Stand-in for the part of Android's libandroid and native-activity runtime that the app's
 * native library calls, built as libandroid.so for this machine. With ShadowNativeActivity it
 * loads libmain.so, hands it an ANativeActivity, and feeds the motion events the window gets
 * into an input queue: the input queue, motion event and looper functions, and
 * ANativeActivity_finish.
 */
#include <android/native_activity.h>
#include <dlfcn.h>
#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_POINTERS 16

struct AInputEvent {
    int32_t action;
    size_t pointerCount;
    int32_t toolTypes[MAX_POINTERS];
    float x[MAX_POINTERS], y[MAX_POINTERS];
    AInputEvent* next;
};

struct AInputQueue {
    AInputEvent *head, *tail;
    ALooper* looper;
    int ident;
};

struct ALooper {
    pthread_cond_t cond;
    int woken;
    AInputQueue* queue;
};

/* What one NativeActivity holds; the ANativeActivity comes first, so each converts to the other. */
typedef struct {
    ANativeActivity activity;
    ANativeActivityCallbacks callbacks;
    AInputQueue queue;
    jclass shadowClass;
} Host;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static __thread ALooper* threadLooper;

ALooper* ALooper_prepare(int opts) {
    if (!threadLooper) {
        threadLooper = calloc(1, sizeof *threadLooper);
        pthread_cond_init(&threadLooper->cond, NULL);
    }
    return threadLooper;
}

void ALooper_wake(ALooper* looper) {
    pthread_mutex_lock(&lock);
    looper->woken = 1;
    pthread_cond_broadcast(&looper->cond);
    pthread_mutex_unlock(&lock);
}

int ALooper_pollOnce(int timeoutMillis, int* outFd, int* outEvents, void** outData) {
    ALooper* looper = threadLooper;
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += timeoutMillis / 1000;
    deadline.tv_nsec += (long)(timeoutMillis % 1000) * 1000000;
    if (deadline.tv_nsec >= 1000000000) {
        deadline.tv_sec++;
        deadline.tv_nsec -= 1000000000;
    }
    pthread_mutex_lock(&lock);
    int result = ALOOPER_POLL_TIMEOUT;
    while (1) {
        if (looper->woken) {
            looper->woken = 0;
            result = ALOOPER_POLL_WAKE;
            break;
        }
        if (looper->queue && looper->queue->head) {
            result = looper->queue->ident;
            break;
        }
        if (timeoutMillis == 0)
            break;
        if (timeoutMillis < 0)
            pthread_cond_wait(&looper->cond, &lock);
        else if (pthread_cond_timedwait(&looper->cond, &lock, &deadline) == ETIMEDOUT)
            break;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

void AInputQueue_attachLooper(AInputQueue* queue, ALooper* looper, int ident, ALooper_callbackFunc callback, void* data) {
    pthread_mutex_lock(&lock);
    queue->looper = looper;
    queue->ident = ident;
    looper->queue = queue;
    pthread_mutex_unlock(&lock);
}

void AInputQueue_detachLooper(AInputQueue* queue) {
    pthread_mutex_lock(&lock);
    if (queue->looper)
        queue->looper->queue = NULL;
    queue->looper = NULL;
    pthread_mutex_unlock(&lock);
}

int32_t AInputQueue_getEvent(AInputQueue* queue, AInputEvent** outEvent) {
    pthread_mutex_lock(&lock);
    AInputEvent* event = queue->head;
    if (event) {
        queue->head = event->next;
        if (!queue->head)
            queue->tail = NULL;
    }
    pthread_mutex_unlock(&lock);
    *outEvent = event;
    return event ? 0 : -1;
}

void AInputQueue_finishEvent(AInputQueue* queue, AInputEvent* event, int handled) {
    free(event);
}

int32_t AInputEvent_getType(const AInputEvent* event) {
    return AINPUT_EVENT_TYPE_MOTION;
}

int32_t AMotionEvent_getAction(const AInputEvent* event) {
    return event->action;
}

int32_t AMotionEvent_getToolType(const AInputEvent* event, size_t index) {
    return event->toolTypes[index];
}

float AMotionEvent_getX(const AInputEvent* event, size_t index) {
    return event->x[index];
}

float AMotionEvent_getY(const AInputEvent* event, size_t index) {
    return event->y[index];
}

static JNIEnv* currentEnv(JavaVM* vm) {
    JNIEnv* env;
    if ((*vm)->GetEnv(vm, (void**)&env, JNI_VERSION_1_6) != JNI_OK)
        (*vm)->AttachCurrentThread(vm, (void**)&env, NULL);
    return env;
}

void ANativeActivity_finish(ANativeActivity* activity) {
    Host* host = (Host*)activity;
    JNIEnv* env = currentEnv(activity->vm);
    jmethodID finish = (*env)->GetStaticMethodID(env, host->shadowClass, "finishFromNative", "(Landroid/app/Activity;)V");
    (*env)->CallStaticVoidMethod(env, host->shadowClass, finish, activity->clazz);
}

#define SHADOW(name) Java_kr_co_zalradex_pc_1communication_stubs_ShadowNativeActivity_##name

JNIEXPORT jlong JNICALL SHADOW(nativeLoad)(JNIEnv* env, jclass cls, jstring path, jstring function,
                                           jobject activity, jstring dataPath, jint sdkVersion) {
    const char* libPath = (*env)->GetStringUTFChars(env, path, NULL);
    const char* functionName = (*env)->GetStringUTFChars(env, function, NULL);
    void* library = dlopen(libPath, RTLD_NOW | RTLD_LOCAL);
    ANativeActivity_createFunc* onCreate = library ? (ANativeActivity_createFunc*)dlsym(library, functionName) : NULL;
    (*env)->ReleaseStringUTFChars(env, path, libPath);
    (*env)->ReleaseStringUTFChars(env, function, functionName);
    if (!onCreate)
        return 0;

    Host* host = calloc(1, sizeof *host);
    const char* internalPath = (*env)->GetStringUTFChars(env, dataPath, NULL);
    host->activity.callbacks = &host->callbacks;
    (*env)->GetJavaVM(env, &host->activity.vm);
    host->activity.env = env;
    host->activity.clazz = (*env)->NewGlobalRef(env, activity);
    host->activity.internalDataPath = strdup(internalPath);
    host->activity.sdkVersion = sdkVersion;
    host->shadowClass = (*env)->NewGlobalRef(env, cls);
    (*env)->ReleaseStringUTFChars(env, dataPath, internalPath);
    onCreate(&host->activity, NULL, 0);
    return (jlong)(intptr_t)host;
}

JNIEXPORT void JNICALL SHADOW(nativeInputQueue)(JNIEnv* env, jclass cls, jlong handle, jboolean created) {
    Host* host = (Host*)(intptr_t)handle;
    host->activity.env = env;
    if (created && host->callbacks.onInputQueueCreated)
        host->callbacks.onInputQueueCreated(&host->activity, &host->queue);
    else if (!created && host->callbacks.onInputQueueDestroyed)
        host->callbacks.onInputQueueDestroyed(&host->activity, &host->queue);
}

JNIEXPORT void JNICALL SHADOW(nativeMotion)(JNIEnv* env, jclass cls, jlong handle, jint action,
                                            jfloatArray xs, jfloatArray ys, jintArray toolTypes) {
    Host* host = (Host*)(intptr_t)handle;
    AInputEvent* event = calloc(1, sizeof *event);
    event->action = action;
    event->pointerCount = (*env)->GetArrayLength(env, xs);
    if (event->pointerCount > MAX_POINTERS)
        event->pointerCount = MAX_POINTERS;
    (*env)->GetFloatArrayRegion(env, xs, 0, event->pointerCount, event->x);
    (*env)->GetFloatArrayRegion(env, ys, 0, event->pointerCount, event->y);
    (*env)->GetIntArrayRegion(env, toolTypes, 0, event->pointerCount, event->toolTypes);

    pthread_mutex_lock(&lock);
    AInputQueue* queue = &host->queue;
    if (queue->tail)
        queue->tail->next = event;
    else
        queue->head = event;
    queue->tail = event;
    if (queue->looper)
        pthread_cond_broadcast(&queue->looper->cond);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL SHADOW(nativeUnload)(JNIEnv* env, jclass cls, jlong handle) {
    Host* host = (Host*)(intptr_t)handle;
    host->activity.env = env;
    if (host->callbacks.onDestroy)
        host->callbacks.onDestroy(&host->activity);
    (*env)->DeleteGlobalRef(env, host->activity.clazz);
    (*env)->DeleteGlobalRef(env, host->shadowClass);
    AInputEvent* event;
    while (AInputQueue_getEvent(&host->queue, &event) == 0)
        free(event);
    free((void*)host->activity.internalDataPath);
    free(host);
}
