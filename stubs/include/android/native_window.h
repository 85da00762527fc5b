/*
 * Stand-in for the NDK's android/native_window.h, which Debian's headers lack and
 * native_activity.h includes: only the opaque types that header names.
 */
#ifndef ANDROID_NATIVE_WINDOW_H
#define ANDROID_NATIVE_WINDOW_H

#include <stdint.h>

typedef struct ANativeWindow ANativeWindow;

typedef struct ARect {
    int32_t left;
    int32_t top;
    int32_t right;
    int32_t bottom;
} ARect;

#endif
