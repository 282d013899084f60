/*
 * Stand-in for React Native's JNI-backed WritableNativeMap, whose native library is Android's and
 * cannot load on a JVM: a plain Java map, on the test and example class path only.
 */
package com.facebook.react.bridge;

public class WritableNativeMap extends JavaOnlyMap {
}
