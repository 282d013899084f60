/*
 * Stand-in for React Native's JNI-backed WritableNativeArray, whose native library is Android's
 * and cannot load on a JVM: a plain Java list, on the test and example class path only.
 */
package com.facebook.react.bridge;

public class WritableNativeArray extends JavaOnlyArray {
}
