package com.ks.kscset;

/**
 * Held by MainApplication, which neither creates nor installs one.
 */
public class CrashHandler {
}
