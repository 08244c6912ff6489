/* Stand-in for the native library cocos2dcpp (cocos2d-x and the game's C++):
   each message the activity sends to the game is logged by android.util.Log under the tag "cocos2dcpp". */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_talvarel_mygovernor_MyGovernor_sendMsgToCocos2DX(JNIEnv *env, jobject self, jstring msg) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "cocos2dcpp"), msg);
}
