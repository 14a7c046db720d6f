/*
 * Stand-in for the legacy JSSE provider class, gone from Java 17. It carries the name SunJSSE,
 * which the platform provider already holds, so Security.addProvider(new Provider()) stays the
 * no-op (-1) it was.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    public Provider() {
        super("SunJSSE", "17", "legacy alias of SunJSSE (stand-in)");
    }
}
