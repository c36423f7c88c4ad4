/*
 * Stand-in for the native game engine and renderer (C++, not part of this project).
 * It implements BFSEngine's native methods, prints each call with its arguments, calls
 * BridgeDelegate.onGameReady() once the engine is created and BridgeDelegate.shouldExit()
 * when the Back key is released. It has no game logic and draws nothing.
 */
#include <jni.h>
#include <stdio.h>

#define ENGINE(name) JNICALL Java_com_eltanix_android_engine_app_BFSEngine_##name

static void say(const char *line)
{
	printf("engine: %s\n", line);
	fflush(stdout);
}

static void callBridge(JNIEnv *env, const char *method)
{
	jclass bridge = (*env)->FindClass(env, "com/eltanix/android/solitaire/BridgeDelegate");
	if (bridge == NULL)
		return;
	jmethodID id = (*env)->GetStaticMethodID(env, bridge, method, "()V");
	if (id != NULL)
		(*env)->CallStaticVoidMethod(env, bridge, id);
}

static void printStrings(JNIEnv *env, const char *call, jstring a, jstring b, jstring c)
{
	jstring strings[3] = { a, b, c };
	const char *chars[3];
	for (int i = 0; i < 3; i++)
		chars[i] = strings[i] != NULL ? (*env)->GetStringUTFChars(env, strings[i], NULL) : NULL;
	printf("engine: %s(%s, %s, %s)\n", call, chars[0] ? chars[0] : "null", chars[1] ? chars[1] : "null", chars[2] ? chars[2] : "null");
	fflush(stdout);
	for (int i = 0; i < 3; i++)
		if (chars[i] != NULL)
			(*env)->ReleaseStringUTFChars(env, strings[i], chars[i]);
}

JNIEXPORT void ENGINE(nativeCreate)(JNIEnv *env, jclass cls, jint width, jint height)
{
	printf("engine: nativeCreate(%d, %d)\n", width, height);
	fflush(stdout);
	callBridge(env, "onGameReady");
}

JNIEXPORT void ENGINE(nativeSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
	printf("engine: nativeSurfaceChanged(%d, %d)\n", width, height);
	fflush(stdout);
}

JNIEXPORT void ENGINE(nativeResume)(JNIEnv *env, jclass cls)
{
	say("nativeResume()");
}

JNIEXPORT void ENGINE(nativeSuspend)(JNIEnv *env, jclass cls)
{
	say("nativeSuspend()");
}

JNIEXPORT void ENGINE(nativeUpdate)(JNIEnv *env, jclass cls)
{
	say("nativeUpdate()");
}

JNIEXPORT void ENGINE(nativeOnTouchEvent)(JNIEnv *env, jclass cls, jint type, jint touchID, jfloat x, jfloat y, jlong dt)
{
	printf("engine: nativeOnTouchEvent(%d, %d, %.1f, %.1f, %lld)\n", type, touchID, x, y, (long long)dt);
	fflush(stdout);
}

JNIEXPORT void ENGINE(nativeOnKeyEvent)(JNIEnv *env, jclass cls, jint type, jint keyCode, jlong dt)
{
	printf("engine: nativeOnKeyEvent(%d, %d, %lld)\n", type, keyCode, (long long)dt);
	fflush(stdout);
	/* BFSEngine.KeyEventTypeUp and BFSEngine.KeyEventCodeBack */
	if (type == 1 && keyCode == 0)
		callBridge(env, "shouldExit");
}

JNIEXPORT void ENGINE(nativeOnPlatformEvent)(JNIEnv *env, jclass cls, jstring name, jstring param0, jstring param1)
{
	printStrings(env, "nativeOnPlatformEvent", name, param0, param1);
}

JNIEXPORT void ENGINE(nativeOnAsyncCallback)(JNIEnv *env, jclass cls, jstring callbackId, jstring param0, jstring param1)
{
	printStrings(env, "nativeOnAsyncCallback", callbackId, param0, param1);
}
