package rogue;

import java.lang.instrument.ClassFileTransformer;

/** Classes of the kinds the tamper scans look for, outside the JDK, the agent and the game. */
public final class Rogue {
    public static final class Transformer implements ClassFileTransformer {}

    public static final class NativeCall {
        static native void poke();
    }
}
