package com.seldarix.anticheat;

import java.lang.instrument.Instrumentation;

/**
 * Agent entry point, loaded by the launcher with -javaagent:&lt;jar&gt;=&lt;backend URL&gt;.
 * Starts the heartbeat, the behavior sampler and the combat hooks, and flushes
 * pending signals when the JVM exits.
 */
public final class KvaAntiCheat {

    static volatile Instrumentation INSTRUMENTATION;

    public static void premain(String backend, Instrumentation inst) {
        INSTRUMENTATION = inst;
        inst.addTransformer(new CombatTransformer());
        HeartbeatThread.start(backend, inst);
        BehaviorSampler.start(backend);
        Runtime.getRuntime().addShutdownHook(
                new Thread(BehaviorSampler::flushOnShutdown, "kva-anticheat-shutdown"));
        System.out.println("[kva-anticheat] agent started, session " + Session.SESSION_ID
            + ", backend " + backend);
    }
}
