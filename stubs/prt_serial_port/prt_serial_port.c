/*
 * Replacement of the vendor's JNI library libprt_serial_port, which is not available here.
 * Written from its callers in com/printer/sdk/util/SerialPort.kt: open a device path, set its baud
 * rate where it is a terminal, hand back the descriptor; close; flush.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

/* The library's own handle on the port that open() opened last (a duplicate of the one handed
 * out, so that closing either side never closes a descriptor the other side reuses). */
static int port_fd = -1;

static speed_t to_speed(jint baudrate) {
    switch (baudrate) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return (speed_t) -1;
    }
}

JNIEXPORT jobject JNICALL Java_com_printer_sdk_util_SerialPort_open(
        JNIEnv *env, jclass clazz, jstring path, jint baudrate, jint flags) {
    (void) clazz;
    const char *device = (*env)->GetStringUTFChars(env, path, NULL);
    if (device == NULL) return NULL;
    int fd = open(device, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, device);
    if (fd < 0) return NULL;

    if (isatty(fd)) {
        speed_t speed = to_speed(baudrate);
        struct termios cfg;
        if (speed == (speed_t) -1 || tcgetattr(fd, &cfg) != 0) {
            close(fd);
            return NULL;
        }
        cfmakeraw(&cfg);
        cfsetispeed(&cfg, speed);
        cfsetospeed(&cfg, speed);
        if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
            close(fd);
            return NULL;
        }
    }

    jclass fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = (*env)->GetMethodID(env, fd_class, "<init>", "()V");
    jfieldID fd_field = (*env)->GetFieldID(env, fd_class, "fd", "I");
    jobject descriptor = (*env)->NewObject(env, fd_class, init);
    if (descriptor == NULL) {
        close(fd);
        return NULL;
    }
    (*env)->SetIntField(env, descriptor, fd_field, fd);

    if (port_fd >= 0) close(port_fd);
    port_fd = dup(fd);
    return descriptor;
}

JNIEXPORT jint JNICALL Java_com_printer_sdk_util_SerialPort_close(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
    if (port_fd < 0) return -1;
    int status = close(port_fd);
    port_fd = -1;
    return status;
}

JNIEXPORT jint JNICALL Java_com_printer_sdk_util_SerialPort_clear(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
    if (port_fd < 0) return -1;
    if (!isatty(port_fd)) return 0;
    return tcflush(port_fd, TCIOFLUSH);
}
