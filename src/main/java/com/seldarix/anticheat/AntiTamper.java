/*
 * Three scans walk every class the Instrumentation reports as loaded, each with its own test: a
 * name under com.sun.jna., a ClassFileTransformer outside one prefix list, or a class outside a
 * wider list that declares a native method. All three go through scan, which stops at the first
 * match, prints a line only if the flag was not already set, and sets Session.DETECTED; nothing
 * here ever clears it.
 */
package com.seldarix.anticheat;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Predicate;

/**
 * JVM tamper scans over the loaded classes. A finding sets Session.DETECTED,
 * which the heartbeat reports.
 */
final class AntiTamper {

    private static final String[] TRANSFORMERS_ALLOWED = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "com.seldarix.anticheat."};
    /**
     * The game and library packages are allowed only here, so a transformer in one of them is
     * still reported by the transformer scan.
     */
    private static final String[] NATIVES_ALLOWED = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "com.seldarix.anticheat.",
        "net.minecraft.", "com.mojang.", "org.lwjgl.", "io.netty."};

    static void scanJnaLoaded(Instrumentation inst) {
        scan(inst, "jna", c -> c.getName().startsWith("com.sun.jna."));
    }

    static void scanUnknownTransformers(Instrumentation inst) {
        scan(inst, "transformer", c -> ClassFileTransformer.class.isAssignableFrom(c)
            && !allowed(c, TRANSFORMERS_ALLOWED));
    }

    static void scanSuspiciousNativeMethods(Instrumentation inst) {
        // The allowlist check comes first, so the reflection in hasNativeMethod runs only for
        // classes outside the list.
        scan(inst, "native method", c -> !allowed(c, NATIVES_ALLOWED) && hasNativeMethod(c));
    }

    private static void scan(Instrumentation inst, String what, Predicate<Class<?>> suspicious) {
        for (Class<?> c : inst.getAllLoadedClasses()) {
            if (suspicious.test(c)) {
                // The print is guarded, so once any scan has set the flag, later findings set it
                // again silently.
                if (!Session.DETECTED) {
                    System.out.println("[kva-anticheat] tamper scan: " + what + " in " + c.getName());
                }
                Session.DETECTED = true;
                // Returning at the first match means further suspicious classes in the same pass
                // are neither logged nor examined.
                return;
            }
        }
    }

    private static boolean allowed(Class<?> c, String[] prefixes) {
        for (String p : prefixes) {
            if (c.getName().startsWith(p)) return true;
        }
        return false;
    }

    private static boolean hasNativeMethod(Class<?> c) {
        try {
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isNative(m.getModifiers())) return true;
            }
        } catch (Throwable ignored) {} // a class whose methods cannot be resolved is passed over
        return false;
    }
}
