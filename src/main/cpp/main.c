/*
 * MyNActivity's native half (libmain.so). One worker thread, started with the input queue, takes the touch and pen events, from
 * the activity's input queue or, in root mode, from the /dev/input nodes themselves, and drives
 * the PC through MyNActivity's public methods. The screen is split as layout_direct_mode shows
 * it: the back and mode areas, the left button panel, the tablet area and the right panel.
 */
#include <android/native_activity.h>
#include <fcntl.h>
#include <linux/input.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <unistd.h>

#define LOOPER_ID_INPUT 1
#define DEV_INPUT_MAXNUMBER 20

/* MyNActivity.MSG_ARG2_PRINT_* */
#define PRINT_T_P 1
#define PRINT_T 2
#define PRINT_P 3
#define PRINT_NOT_ROOT 4

enum { GESTURE_DOWN, GESTURE_MOVE, GESTURE_UP, GESTURE_HOVER };
enum { AREA_NONE, AREA_BACK, AREA_MODE, AREA_LBUTTON, AREA_MBUTTON, AREA_RBUTTON, AREA_TABLET, AREA_SCROLL, AREA_RBUTTON2 };

typedef struct {
    int fd;
    int isPen;
    int xCode, yCode;
    struct input_absinfo xInfo, yInfo;
    int slot, x, y, touching, inRange, wasTouching;
} RootDevice;

typedef struct {
    ANativeActivity* activity;
    JNIEnv* env;
    pthread_t thread;
    pthread_mutex_t lock;
    ALooper* looper;
    AInputQueue* queue;
    AInputQueue* attachedQueue;
    int started, destroyed;

    int fullWidth, fullHeight, deviceFullWidth, deviceFullHeight;
    int backButtonSize, tabletFunctionWidth;
    int isRootMode, isTouchExOn, isPenExOn, isLandscapeRev;
    int area;

    RootDevice devices[DEV_INPUT_MAXNUMBER + 1];
    int deviceCount, rootTouch, rootPen;
} App;

static void callVoid(App* app, const char* name, const char* sig, ...) {
    JNIEnv* env = app->env;
    jclass cls = (*env)->GetObjectClass(env, app->activity->clazz);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, app->activity->clazz, method, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
}

static int callInt(App* app, const char* name) {
    JNIEnv* env = app->env;
    jclass cls = (*env)->GetObjectClass(env, app->activity->clazz);
    int value = (*env)->CallIntMethod(env, app->activity->clazz, (*env)->GetMethodID(env, cls, name, "()I"));
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

static int areaAt(App* app, float x, float y) {
    int tabletLeft = app->backButtonSize + app->tabletFunctionWidth;
    int tabletRight = app->fullWidth - app->tabletFunctionWidth;
    if (x < app->backButtonSize)
        return y < app->fullHeight / 2 ? AREA_BACK : AREA_MODE;
    if (x < tabletLeft) {
        int third = (int)(y * 3 / app->fullHeight);
        return third <= 0 ? AREA_LBUTTON : third == 1 ? AREA_MBUTTON : AREA_RBUTTON;
    }
    if (x < tabletRight)
        return AREA_TABLET;
    return y < app->fullHeight / 2 ? AREA_SCROLL : AREA_RBUTTON2;
}

static void buttonGesture(App* app, int gesture, const char* down, const char* up) {
    if (gesture == GESTURE_DOWN)
        callVoid(app, down, "()V");
    else if (gesture == GESTURE_UP)
        callVoid(app, up, "()V");
}

static void pointGesture(App* app, int gesture, const char* prefix, float x, float y) {
    static const char* suffix[] = {"_Down", "_Move", "_Up"};
    char name[32];
    snprintf(name, sizeof name, "%s%s", prefix, suffix[gesture]);
    callVoid(app, name, "(FF)V", (jfloat)x, (jfloat)y);
}

/* A gesture belongs to the area its press landed in, as a view keeps the touches it took. */
static void dispatch(App* app, int gesture, float x, float y, int toolType) {
    float tabletLeft = app->backButtonSize + app->tabletFunctionWidth;
    if (gesture == GESTURE_HOVER) {
        if (areaAt(app, x, y) == AREA_TABLET)
            callVoid(app, "tablet_Hover_Move", "(FF)V", (jfloat)(x - tabletLeft), (jfloat)y);
        return;
    }
    if (gesture == GESTURE_DOWN)
        app->area = areaAt(app, x, y);
    int area = app->area;
    if (gesture == GESTURE_UP)
        app->area = AREA_NONE;

    switch (area) {
    case AREA_BACK:
    case AREA_MODE:
        // the rule of MainActivity.onTouch_ADBEX_Back: a press only, by a tool not excluded
        if (gesture == GESTURE_DOWN &&
                ((toolType == AMOTION_EVENT_TOOL_TYPE_FINGER && !app->isTouchExOn) ||
                 (toolType == AMOTION_EVENT_TOOL_TYPE_STYLUS && !app->isPenExOn))) {
            if (area == AREA_BACK)
                ANativeActivity_finish(app->activity);
            else
                callVoid(app, "modeToggle", "()V");
        }
        break;
    case AREA_LBUTTON: buttonGesture(app, gesture, "tablet_LButtonDown", "tablet_LButtonUp"); break;
    case AREA_MBUTTON: buttonGesture(app, gesture, "tablet_MButtonDown", "tablet_MButtonUp"); break;
    case AREA_RBUTTON:
    case AREA_RBUTTON2: buttonGesture(app, gesture, "tablet_RButtonDown", "tablet_RButtonUp"); break;
    case AREA_TABLET: pointGesture(app, gesture, "tablet_Touch", x - tabletLeft, y); break;
    case AREA_SCROLL: pointGesture(app, gesture, "tablet_Scroll", x - (app->fullWidth - app->tabletFunctionWidth), y); break;
    }
}

/* Only the first pointer counts, as in MainActivity.tablet_Touch. */
static void handleMotion(App* app, const AInputEvent* event) {
    int32_t action = AMotionEvent_getAction(event);
    size_t index = (action & AMOTION_EVENT_ACTION_POINTER_INDEX_MASK) >> AMOTION_EVENT_ACTION_POINTER_INDEX_SHIFT;
    int toolType = AMotionEvent_getToolType(event, 0);
    if (index != 0)
        return;
    // what a root-mode device reports is not taken twice
    if ((toolType == AMOTION_EVENT_TOOL_TYPE_FINGER && app->rootTouch) ||
            (toolType == AMOTION_EVENT_TOOL_TYPE_STYLUS && app->rootPen))
        return;
    int gesture;
    switch (action & AMOTION_EVENT_ACTION_MASK) {
    case AMOTION_EVENT_ACTION_DOWN:
    case AMOTION_EVENT_ACTION_POINTER_DOWN: gesture = GESTURE_DOWN; break;
    case AMOTION_EVENT_ACTION_MOVE: gesture = GESTURE_MOVE; break;
    case AMOTION_EVENT_ACTION_UP:
    case AMOTION_EVENT_ACTION_POINTER_UP:
    case AMOTION_EVENT_ACTION_CANCEL: gesture = GESTURE_UP; break;
    case AMOTION_EVENT_ACTION_HOVER_ENTER:
    case AMOTION_EVENT_ACTION_HOVER_MOVE:
    case AMOTION_EVENT_ACTION_HOVER_EXIT: gesture = GESTURE_HOVER; break;
    default: return;
    }
    dispatch(app, gesture, AMotionEvent_getX(event, 0), AMotionEvent_getY(event, 0), toolType);
}

static void drainQueue(App* app) {
    AInputEvent* event;
    while (app->attachedQueue && AInputQueue_getEvent(app->attachedQueue, &event) >= 0) {
        int handled = 0;
        if (AInputEvent_getType(event) == AINPUT_EVENT_TYPE_MOTION) {
            handleMotion(app, event);
            handled = 1;
        }
        AInputQueue_finishEvent(app->attachedQueue, event, handled);
    }
}

#define BIT_SET(bits, n) (((bits)[(n) / (8 * sizeof(long))] >> ((n) % (8 * sizeof(long)))) & 1)

/* Opens the input nodes that can be read and keeps the touch screens and pens among them. */
static void openRootDevices(App* app) {
    for (int i = 0; i <= DEV_INPUT_MAXNUMBER; i++) {
        char path[32];
        unsigned long keyBits[KEY_CNT / (8 * sizeof(long)) + 1] = {0};
        unsigned long absBits[ABS_CNT / (8 * sizeof(long)) + 1] = {0};
        snprintf(path, sizeof path, "/dev/input/event%d", i);
        int fd = open(path, O_RDONLY | O_NONBLOCK);
        if (fd < 0)
            continue;
        ioctl(fd, EVIOCGBIT(EV_KEY, sizeof keyBits), keyBits);
        ioctl(fd, EVIOCGBIT(EV_ABS, sizeof absBits), absBits);
        RootDevice* device = &app->devices[app->deviceCount];
        memset(device, 0, sizeof *device);
        device->isPen = BIT_SET(keyBits, BTN_TOOL_PEN);
        int multiTouch = BIT_SET(absBits, ABS_MT_POSITION_X);
        int singleTouch = BIT_SET(keyBits, BTN_TOUCH) && BIT_SET(absBits, ABS_X);
        if (!device->isPen && !multiTouch && !singleTouch) {
            close(fd);
            continue;
        }
        int useMt = !device->isPen && multiTouch;
        device->xCode = useMt ? ABS_MT_POSITION_X : ABS_X;
        device->yCode = useMt ? ABS_MT_POSITION_Y : ABS_Y;
        if (ioctl(fd, EVIOCGABS(device->xCode), &device->xInfo) < 0 ||
                ioctl(fd, EVIOCGABS(device->yCode), &device->yInfo) < 0 ||
                device->xInfo.maximum <= device->xInfo.minimum || device->yInfo.maximum <= device->yInfo.minimum) {
            close(fd);
            continue;
        }
        device->fd = fd;
        app->deviceCount++;
        if (device->isPen)
            app->rootPen = 1;
        else
            app->rootTouch = 1;
    }
}

/* Axis range to the screen, turned half a circle in reverse landscape. */
static void toScreen(App* app, RootDevice* device, float* x, float* y) {
    *x = (float)(device->x - device->xInfo.minimum) * app->deviceFullWidth / (device->xInfo.maximum - device->xInfo.minimum + 1);
    *y = (float)(device->y - device->yInfo.minimum) * app->deviceFullHeight / (device->yInfo.maximum - device->yInfo.minimum + 1);
    if (app->isLandscapeRev) {
        *x = app->deviceFullWidth - 1 - *x;
        *y = app->deviceFullHeight - 1 - *y;
    }
}

static void readRootDevice(App* app, RootDevice* device) {
    struct input_event events[64];
    ssize_t size;
    while ((size = read(device->fd, events, sizeof events)) > 0) {
        for (size_t i = 0; i < size / sizeof events[0]; i++) {
            struct input_event* e = &events[i];
            if (e->type == EV_ABS) {
                // only the first slot's contact counts
                if (e->code == ABS_MT_SLOT)
                    device->slot = e->value;
                else if (device->slot == 0 && e->code == device->xCode)
                    device->x = e->value;
                else if (device->slot == 0 && e->code == device->yCode)
                    device->y = e->value;
            } else if (e->type == EV_KEY && e->code == BTN_TOUCH) {
                device->touching = e->value;
            } else if (e->type == EV_KEY && e->code == BTN_TOOL_PEN) {
                device->inRange = e->value;
            } else if (e->type == EV_SYN && e->code == SYN_REPORT) {
                float x, y;
                int toolType = device->isPen ? AMOTION_EVENT_TOOL_TYPE_STYLUS : AMOTION_EVENT_TOOL_TYPE_FINGER;
                toScreen(app, device, &x, &y);
                if (device->touching)
                    dispatch(app, device->wasTouching ? GESTURE_MOVE : GESTURE_DOWN, x, y, toolType);
                else if (device->wasTouching)
                    dispatch(app, GESTURE_UP, x, y, toolType);
                else if (device->inRange)
                    dispatch(app, GESTURE_HOVER, x, y, toolType);
                device->wasTouching = device->touching;
            }
        }
    }
}

static void startRootMode(App* app) {
    int answer;
    callVoid(app, "requestSetPermission", "()V");
    while ((answer = callInt(app, "requestAnswer")) == 0 && !app->destroyed)
        usleep(20000);
    if (answer == 2)
        openRootDevices(app);
    callVoid(app, "rootModePrint", "(I)V",
             app->rootTouch && app->rootPen ? PRINT_T_P : app->rootTouch ? PRINT_T : app->rootPen ? PRINT_P : PRINT_NOT_ROOT);
}

static void* worker(void* arg) {
    App* app = arg;
    JavaVM* vm = app->activity->vm;
    (*vm)->AttachCurrentThread(vm, (void**)&app->env, NULL);
    // the network handshake wakes the thread that sent
    callVoid(app, "updateMainThread", "()V");
    app->fullWidth = callInt(app, "getFullWidth");
    app->fullHeight = callInt(app, "getFullHeight");
    app->deviceFullWidth = callInt(app, "getDeviceFullWidth");
    app->deviceFullHeight = callInt(app, "getDeviceFullHeight");
    app->backButtonSize = callInt(app, "getBackButtonSize");
    app->tabletFunctionWidth = callInt(app, "getTabletFunctionWidth");
    app->isTouchExOn = callInt(app, "getIsTouchExOn");
    app->isPenExOn = callInt(app, "getIsPenExOn");
    app->isLandscapeRev = callInt(app, "getIsLandscapeRev");
    app->isRootMode = callInt(app, "getIsRootMode");

    pthread_mutex_lock(&app->lock);
    app->looper = ALooper_prepare(0);
    pthread_mutex_unlock(&app->lock);

    if (app->isRootMode)
        startRootMode(app);

    while (1) {
        pthread_mutex_lock(&app->lock);
        int destroyed = app->destroyed;
        if (app->queue != app->attachedQueue) {
            if (app->attachedQueue)
                AInputQueue_detachLooper(app->attachedQueue);
            if (app->queue)
                AInputQueue_attachLooper(app->queue, app->looper, LOOPER_ID_INPUT, NULL, NULL);
            app->attachedQueue = app->queue;
        }
        pthread_mutex_unlock(&app->lock);
        if (destroyed)
            break;
        ALooper_pollOnce(app->deviceCount ? 10 : -1, NULL, NULL, NULL);
        drainQueue(app);
        for (int i = 0; i < app->deviceCount; i++)
            readRootDevice(app, &app->devices[i]);
    }

    for (int i = 0; i < app->deviceCount; i++)
        close(app->devices[i].fd);
    if (app->isRootMode)
        callVoid(app, "requestUnsetPermission", "()V");
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void wakeWorker(App* app) {
    if (app->looper)
        ALooper_wake(app->looper);
}

/* The window hands on its queue once MyNActivity.onCreate has linked the activity to MainActivity. */
static void onInputQueueCreated(ANativeActivity* activity, AInputQueue* queue) {
    App* app = activity->instance;
    pthread_mutex_lock(&app->lock);
    app->queue = queue;
    wakeWorker(app);
    if (!app->started)
        app->started = pthread_create(&app->thread, NULL, worker, app) == 0;
    pthread_mutex_unlock(&app->lock);
}

static void onInputQueueDestroyed(ANativeActivity* activity, AInputQueue* queue) {
    App* app = activity->instance;
    pthread_mutex_lock(&app->lock);
    app->queue = NULL;
    wakeWorker(app);
    pthread_mutex_unlock(&app->lock);
    // the worker lets go of the queue before it is gone
    while (1) {
        pthread_mutex_lock(&app->lock);
        int attached = app->attachedQueue == queue && app->looper;
        pthread_mutex_unlock(&app->lock);
        if (!attached)
            break;
        usleep(1000);
    }
}

static void onDestroy(ANativeActivity* activity) {
    App* app = activity->instance;
    pthread_mutex_lock(&app->lock);
    app->destroyed = 1;
    wakeWorker(app);
    pthread_mutex_unlock(&app->lock);
    if (app->started)
        pthread_join(app->thread, NULL);
    pthread_mutex_destroy(&app->lock);
    free(app);
}

void ANativeActivity_onCreate(ANativeActivity* activity, void* savedState, size_t savedStateSize) {
    App* app = calloc(1, sizeof *app);
    app->activity = activity;
    pthread_mutex_init(&app->lock, NULL);
    activity->instance = app;
    activity->callbacks->onDestroy = onDestroy;
    activity->callbacks->onInputQueueCreated = onInputQueueCreated;
    activity->callbacks->onInputQueueDestroyed = onInputQueueDestroyed;
}
