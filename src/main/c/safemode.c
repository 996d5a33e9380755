/*
 * Native part of the safemode library behind NativeBridge: process info, file modes, the crash
 * record and the fatal signal handler. A crash taken by the record is counted in NanoStorage's
 * files (safemode_nano/crash_count and safemode_nano/last_crash_type) and its text goes to
 * last_crash_dump, all in the app's private dir, so the next launch reads them from Java.
 *
 * Stand-in: initLegacyHookNative, replaceArtMethodNative and replaceClassInitArtMethodNative
 * rewrite methods inside Android's runtime (ART). No machine here runs that runtime, so they report
 * false.
 */
#include <jni.h>
#include <fcntl.h>
#include <limits.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <unistd.h>

#define CRASH_TYPE_NATIVE 2
#define CRASH_TYPE_ANR 3
#define FN(name) Java_com_bytedance_safemode_NativeBridge_##name

static const int kSignals[] = {SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGABRT};
#define SIGNAL_COUNT ((int) (sizeof(kSignals) / sizeof(kSignals[0])))

static struct sigaction g_old_actions[SIGNAL_COUNT];
static volatile int g_handler_enabled;

static char g_process[256];
static char g_count_path[PATH_MAX];
static char g_type_path[PATH_MAX];
static int g_record_fd = -1;
static volatile int g_prepared;
static volatile int g_sealed;
static volatile int g_record_count;
static volatile int g_fatal;

static void read_process_name(char *out, size_t size) {
    out[0] = '\0';
    int fd = open("/proc/self/cmdline", O_RDONLY | O_CLOEXEC);
    if (fd < 0) return;
    ssize_t len = read(fd, out, size - 1);
    close(fd);
    out[len > 0 ? len : 0] = '\0';
}

/* The host may point the private dir elsewhere with the system property safemode.private.dir;
 * on a device it is /data/data/<package>. */
static int private_dir(JNIEnv *env, char *out, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "safemode.private.dir");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
    if (value != NULL) {
        const char *dir = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(out, size, "%s", dir);
        (*env)->ReleaseStringUTFChars(env, value, dir);
        return 0;
    }
    char process[256];
    read_process_name(process, sizeof(process));
    char *colon = strchr(process, ':');
    if (colon != NULL) *colon = '\0';
    if (process[0] == '\0') return -1;
    snprintf(out, size, "/data/data/%s", process);
    return 0;
}

/* The helpers below run inside the signal handler too, so they use only async-signal-safe calls. */
static size_t append(char *buf, size_t pos, size_t size, const char *text) {
    while (*text != '\0' && pos + 1 < size) buf[pos++] = *text++;
    buf[pos] = '\0';
    return pos;
}

static size_t append_long(char *buf, size_t pos, size_t size, long value) {
    char digits[24];
    int n = 0;
    unsigned long v = value < 0 ? -(unsigned long) value : (unsigned long) value;
    do {
        digits[n++] = (char) ('0' + v % 10);
        v /= 10;
    } while (v != 0);
    if (value < 0) digits[n++] = '-';
    while (n > 0 && pos + 1 < size) buf[pos++] = digits[--n];
    buf[pos] = '\0';
    return pos;
}

static long read_long(const char *path) {
    char text[24];
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return 0;
    ssize_t len = read(fd, text, sizeof(text) - 1);
    close(fd);
    long value = 0;
    for (ssize_t i = 0; i < len && text[i] >= '0' && text[i] <= '9'; i++) {
        value = value * 10 + (text[i] - '0');
    }
    return value;
}

static void write_long(const char *path, long value) {
    char text[24];
    size_t len = append_long(text, 0, sizeof(text), value);
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    if (fd < 0) return;
    if (write(fd, text, len) < 0) {
        /* nothing more can be done while crashing */
    }
    fsync(fd);
    close(fd);
}

static int write_fully(int fd, const char *data, size_t len) {
    while (len > 0) {
        ssize_t n = write(fd, data, len);
        if (n <= 0) return 0;
        data += n;
        len -= (size_t) n;
    }
    return 1;
}

/* 0 once sealed, -1 when no record is prepared, else the crash's index in this launch's record;
 * the first crash of a launch replaces the last dump and adds one to the crash count. */
static int begin_record(int type) {
    if (g_sealed) return 0;
    if (!g_prepared || g_record_fd < 0) return -1;
    int index = __sync_add_and_fetch(&g_record_count, 1);
    if (index == 1) {
        if (ftruncate(g_record_fd, 0) == 0) lseek(g_record_fd, 0, SEEK_SET);
        write_long(g_count_path, read_long(g_count_path) + 1);
    }
    write_long(g_type_path, type);
    if (type != CRASH_TYPE_ANR) g_fatal = 1;
    return index;
}

static int signal_slot(int sig) {
    for (int i = 0; i < SIGNAL_COUNT; i++) {
        if (kSignals[i] == sig) return i;
    }
    return -1;
}

static void on_fatal_signal(int sig, siginfo_t *info, void *context) {
    int slot = signal_slot(sig);
    if (slot < 0) return;
    struct sigaction *old = &g_old_actions[slot];
    /* The runtime's own handler goes first: when it returns, it has dealt with the fault. */
    if ((old->sa_flags & SA_SIGINFO) && old->sa_sigaction != NULL) {
        old->sa_sigaction(sig, info, context);
        return;
    }
    if (!(old->sa_flags & SA_SIGINFO) && old->sa_handler != SIG_DFL && old->sa_handler != SIG_IGN) {
        old->sa_handler(sig);
        return;
    }
    int index = begin_record(CRASH_TYPE_NATIVE);
    if (index > 0) {
        char text[512];
        size_t pos = append(text, 0, sizeof(text), "FATAL SIGNAL: ");
        pos = append_long(text, pos, sizeof(text), sig);
        pos = append(text, pos, sizeof(text), ", code ");
        pos = append_long(text, pos, sizeof(text), info != NULL ? info->si_code : 0);
        pos = append(text, pos, sizeof(text), "\nProcess: ");
        pos = append(text, pos, sizeof(text), g_process);
        pos = append(text, pos, sizeof(text), ", PID: ");
        pos = append_long(text, pos, sizeof(text), getpid());
        pos = append(text, pos, sizeof(text), ", TID: ");
        pos = append_long(text, pos, sizeof(text), (long) syscall(SYS_gettid));
        pos = append(text, pos, sizeof(text), "\n");
        write_fully(g_record_fd, text, pos);
        fsync(g_record_fd);
    }
    /* Hand the signal on to the default action once this handler returns. */
    sigaction(sig, old, NULL);
    raise(sig);
}

JNIEXPORT jboolean JNICALL FN(initNative)(JNIEnv *env, jclass clazz) {
    read_process_name(g_process, sizeof(g_process));
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL FN(getProcessNameNative)(JNIEnv *env, jclass clazz) {
    char name[256];
    read_process_name(name, sizeof(name));
    return name[0] == '\0' ? NULL : (*env)->NewStringUTF(env, name);
}

JNIEXPORT jstring JNICALL FN(getPrivateDirPathNative)(JNIEnv *env, jclass clazz) {
    char dir[PATH_MAX];
    return private_dir(env, dir, sizeof(dir)) < 0 ? NULL : (*env)->NewStringUTF(env, dir);
}

JNIEXPORT jint JNICALL FN(getTidNative)(JNIEnv *env, jclass clazz) {
    return (jint) syscall(SYS_gettid);
}

JNIEXPORT jint JNICALL FN(getPidNative)(JNIEnv *env, jclass clazz) {
    return (jint) getpid();
}

JNIEXPORT jint JNICALL FN(getUidNative)(JNIEnv *env, jclass clazz) {
    return (jint) getuid();
}

JNIEXPORT void JNICALL FN(chmodNative)(JNIEnv *env, jclass clazz, jstring path, jint mode) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    chmod(file, (mode_t) mode);
    (*env)->ReleaseStringUTFChars(env, path, file);
}

JNIEXPORT void JNICALL FN(chownNative)(JNIEnv *env, jclass clazz, jstring path, jint uid, jint gid) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    if (chown(file, (uid_t) uid, (gid_t) gid) != 0) {
        /* NativeBridge.chown reports nothing */
    }
    (*env)->ReleaseStringUTFChars(env, path, file);
}

JNIEXPORT jboolean JNICALL FN(prepareCrashRecordNative)(JNIEnv *env, jclass clazz) {
    if (g_prepared) return JNI_TRUE;
    char dir[PATH_MAX];
    char record[PATH_MAX];
    if (private_dir(env, dir, sizeof(dir)) < 0) return JNI_FALSE;
    snprintf(g_count_path, sizeof(g_count_path), "%s/safemode_nano/crash_count", dir);
    snprintf(g_type_path, sizeof(g_type_path), "%s/safemode_nano/last_crash_type", dir);
    snprintf(record, sizeof(record), "%s/last_crash_dump", dir);
    /* Opened without truncating: the last launch's dump stays readable until a crash replaces it. */
    g_record_fd = open(record, O_WRONLY | O_CREAT | O_CLOEXEC, 0600);
    if (g_record_fd < 0) return JNI_FALSE;
    g_prepared = 1;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(beginCrashRecordNative)(JNIEnv *env, jclass clazz, jint type) {
    return begin_record(type);
}

JNIEXPORT jboolean JNICALL FN(writeCrashRecordNative)(JNIEnv *env, jclass clazz, jint section,
                                                      jbyteArray content) {
    if (g_sealed || g_record_fd < 0 || section <= 0) return JNI_FALSE;
    jsize len = (*env)->GetArrayLength(env, content);
    jbyte *bytes = (*env)->GetByteArrayElements(env, content, NULL);
    int ok = write_fully(g_record_fd, (const char *) bytes, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, content, bytes, JNI_ABORT);
    fsync(g_record_fd);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(hasCrashRecordNative)(JNIEnv *env, jclass clazz) {
    return g_record_count > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(hasFatalCrashRecordNative)(JNIEnv *env, jclass clazz) {
    return g_fatal ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(sealCrashRecordNative)(JNIEnv *env, jclass clazz) {
    g_sealed = 1;
    if (g_record_fd >= 0) close(g_record_fd);
    g_record_fd = -1;
}

/* A record holding a fatal crash is kept for the next launch; any other one is closed. */
JNIEXPORT jboolean JNICALL FN(closeUnusedCrashRecordNative)(JNIEnv *env, jclass clazz) {
    if (g_fatal) return JNI_FALSE;
    if (g_record_fd >= 0) close(g_record_fd);
    g_record_fd = -1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(enableSignalHandlerNative)(JNIEnv *env, jclass clazz, jboolean preciseMode) {
    if (g_handler_enabled) return;
    struct sigaction action;
    memset(&action, 0, sizeof(action));
    sigfillset(&action.sa_mask);
    action.sa_sigaction = on_fatal_signal;
    action.sa_flags = SA_SIGINFO;
    if (preciseMode) {
        /* An alternate stack lets this thread record a stack overflow too. */
        stack_t stack;
        stack.ss_sp = malloc(SIGSTKSZ * 4);
        stack.ss_size = SIGSTKSZ * 4;
        stack.ss_flags = 0;
        if (stack.ss_sp != NULL && sigaltstack(&stack, NULL) == 0) action.sa_flags |= SA_ONSTACK;
    }
    for (int i = 0; i < SIGNAL_COUNT; i++) {
        sigaction(kSignals[i], &action, &g_old_actions[i]);
    }
    g_handler_enabled = 1;
}

JNIEXPORT void JNICALL FN(disableSignalHandlerNative)(JNIEnv *env, jclass clazz) {
    if (!g_handler_enabled) return;
    for (int i = 0; i < SIGNAL_COUNT; i++) {
        sigaction(kSignals[i], &g_old_actions[i], NULL);
    }
    g_handler_enabled = 0;
}

JNIEXPORT jboolean JNICALL FN(initLegacyHookNative)(JNIEnv *env, jclass clazz, jclass target,
                                                    jobject origin, jobject hook, jobject backup) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(replaceArtMethodNative)(JNIEnv *env, jclass clazz, jobject dest,
                                                      jobject src, jboolean isSrcCopyFromNative) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(replaceClassInitArtMethodNative)(JNIEnv *env, jclass clazz,
                                                               jclass target, jclass callbackHost) {
    return JNI_FALSE;
}
