/*
 * A plain stand-in for the native engine (libevlavex.so), which is not part of this project. It
 * lets the port's Java code run: it keeps in memory what the real engine would act on and logs
 * to stderr what it would run. No networking, no rendering.
 *
 * Entry points (static natives of org.evlavex.port.GameActivity):
 *   nativeStart(String data, String language, boolean lan, boolean lanHost, String lanAddress,
 *               int lanPort, int lanPlayers)   start arguments; calls onEngineFirstFrame
 *   nativeSurface(Surface surface)             the surface to draw on, null when it is gone
 *   touchKey(int key, boolean down)            a DirectInput key from the touch controls
 *   onPortSetting(int id, float value)         a port setting (16: touch button labels)
 *   nativeTouchBinding(int action)             the key bound to a touch action 0..7
 *   nativeLanControl(int command)              0 queue a connection, 1 start the match,
 *                                              2 drop the session; 0 on success, -1 refused
 *   nativeLanCanConnect(), nativeLanCanStart(), nativeLanStatus()
 *
 * Callbacks (static methods of GameActivity, from any thread):
 *   onEngineFirstFrame()      the first frame is drawn
 *   onEngineExit(int code)    the engine exited
 *   onEngineLanMenu()         the LAN item of the main menu was chosen
 *   onEngineTouchLayout()     the touch-layout item of the settings was chosen
 *   onEngineLanStarted()      the LAN match started
 * This stand-in makes the first and the last; it has no menus and never exits by itself.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

extern char **environ;

enum { NONE, OPEN, PLAYING };

static char data[4096], language[8], address[256];
static int lan, host, port, players, session;
static jobject surface;
static unsigned char keys[256];
static float settings[64];

/* Default keys for up, down, left, right, fast, strong, jump, magic: arrows, Z, X, C, V. */
static const int bindings[8] = {0xC8, 0xD0, 0xCB, 0xCD, 0x2C, 0x2D, 0x2E, 0x2F};

static void copy(JNIEnv *env, jstring from, char *to, size_t size) {
    const char *chars = from ? (*env)->GetStringUTFChars(env, from, NULL) : NULL;
    snprintf(to, size, "%s", chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, from, chars);
}

JNIEXPORT void JNICALL Java_org_evlavex_port_GameActivity_nativeStart(JNIEnv *env, jclass type,
        jstring dataDir, jstring lang, jboolean lanGame, jboolean lanHost, jstring lanAddress,
        jint lanPort, jint lanPlayers) {
    copy(env, dataDir, data, sizeof data);
    copy(env, lang, language, sizeof language);
    copy(env, lanAddress, address, sizeof address);
    lan = lanGame;
    host = lanHost;
    port = lanPort;
    players = lanPlayers;
    session = NONE;
    memset(keys, 0, sizeof keys);
    for (char **variable = environ; *variable; ++variable)
        if (strncmp(*variable, "PORT_", 5) == 0) fprintf(stderr, "evlavex: %s\n", *variable);
    const char *game = getenv("PORT_PART_GAME");
    fprintf(stderr, "evlavex: would run %s/evlavex.exe, data %s, language %s", game ? game : "?",
            data, language);
    if (lan) fprintf(stderr, ", LAN %s %s:%d for %d players", host ? "host" : "client", address,
            port, players);
    fprintf(stderr, "\n");
    jmethodID firstFrame = (*env)->GetStaticMethodID(env, type, "onEngineFirstFrame", "()V");
    (*env)->CallStaticVoidMethod(env, type, firstFrame);
}

JNIEXPORT void JNICALL Java_org_evlavex_port_GameActivity_nativeSurface(JNIEnv *env, jclass type,
        jobject value) {
    if (surface) (*env)->DeleteGlobalRef(env, surface);
    surface = value ? (*env)->NewGlobalRef(env, value) : NULL;
}

JNIEXPORT void JNICALL Java_org_evlavex_port_GameActivity_touchKey(JNIEnv *env, jclass type,
        jint key, jboolean down) {
    keys[key & 0xFF] = down;
}

JNIEXPORT void JNICALL Java_org_evlavex_port_GameActivity_onPortSetting(JNIEnv *env, jclass type,
        jint id, jfloat value) {
    if (id >= 0 && id < 64) settings[id] = value;
}

JNIEXPORT jint JNICALL Java_org_evlavex_port_GameActivity_nativeTouchBinding(JNIEnv *env,
        jclass type, jint action) {
    return action >= 0 && action < 8 ? bindings[action] : 0;
}

JNIEXPORT jboolean JNICALL Java_org_evlavex_port_GameActivity_nativeLanCanConnect(JNIEnv *env,
        jclass type) {
    return lan && session == NONE;
}

JNIEXPORT jboolean JNICALL Java_org_evlavex_port_GameActivity_nativeLanCanStart(JNIEnv *env,
        jclass type) {
    /* The host has no other players to wait for. */
    return host && session == OPEN;
}

JNIEXPORT jint JNICALL Java_org_evlavex_port_GameActivity_nativeLanControl(JNIEnv *env,
        jclass type, jint command) {
    if (command == 0 && lan && session == NONE) session = OPEN;
    else if (command == 1 && host && session == OPEN) {
        session = PLAYING;
        (*env)->CallStaticVoidMethod(env, type,
                (*env)->GetStaticMethodID(env, type, "onEngineLanStarted", "()V"));
    } else if (command == 2) session = NONE;
    else return -1;
    return 0;
}

JNIEXPORT jstring JNICALL Java_org_evlavex_port_GameActivity_nativeLanStatus(JNIEnv *env,
        jclass type) {
    char status[320];
    if (!lan) snprintf(status, sizeof status, "not a LAN game");
    else if (session == NONE) snprintf(status, sizeof status, "no session");
    else if (session == PLAYING) snprintf(status, sizeof status, "match started");
    else if (host) snprintf(status, sizeof status, "hosting on port %d", port);
    else snprintf(status, sizeof status, "connecting to %s:%d", address, port);
    return (*env)->NewStringUTF(env, status);
}
