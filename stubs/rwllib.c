/*
 * Stand-in for RockWare's license library rwllib.dll (JNI natives of
 * melvotra.license3.RockWareLicense): a license authority that always refuses.
 * MyValidateLicense leaves isValid 0 and writes no answer hash; DoLicensing registers nothing.
 */
#include <stdio.h>
#include <jni.h>

JNIEXPORT void JNICALL Java_melvotra_license3_RockWareLicense_LicObjCreate(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_melvotra_license3_RockWareLicense_LicObjDestroy(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_melvotra_license3_RockWareLicense_DoLicensing(JNIEnv *env, jclass cls) {
	printf("rwllib stand-in: no registration here, nothing registered\n");
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_melvotra_license3_RockWareLicense_MyValidateLicense(JNIEnv *env, jclass cls, jobject license) {}
