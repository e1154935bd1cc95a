/*
 * Stand-in for the installation's own commonservices library, for runs without one. It answers
 * CS's native getValue(NAME) with the environment variable CS_NAME (CS_INSTALL_DIR, CS_EXE_DIR,
 * CS_DATA_DIR, CS_VERSION, CS_PRODUCT, CS_LIGHT_VERSION), or null when that is unset.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_garrilor_CS_getValue(JNIEnv *env, jclass cls, jstring name)
{
	char variable[256];
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);

	snprintf(variable, sizeof variable, "CS_%s", chars);
	(*env)->ReleaseStringUTFChars(env, name, chars);
	const char *value = getenv(variable);
	return value == NULL ? NULL : (*env)->NewStringUTF(env, value);
}
