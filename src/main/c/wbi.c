/* JNI library "wbi": MainAppHandler.onCreate() runs Application.onCreate() on the instance. */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_alvatix_timeuntil_MainAppHandler_onCreate(JNIEnv *env, jobject thiz)
{
    jclass application = (*env)->FindClass(env, "android/app/Application");
    if (application == NULL) {
        return; /* NoClassDefFoundError pending */
    }
    jmethodID onCreate = (*env)->GetMethodID(env, application, "onCreate", "()V");
    if (onCreate != NULL) {
        (*env)->CallNonvirtualVoidMethod(env, thiz, application, onCreate);
    }
    (*env)->DeleteLocalRef(env, application);
}
