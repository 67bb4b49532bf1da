/*
 * Stand-in for Crashlytics, the crash reporting kit, which no registry reached here serves: it
 * reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
