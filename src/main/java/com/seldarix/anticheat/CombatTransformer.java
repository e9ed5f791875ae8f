/*
 * Rewrites two game classes, picked by internal name, so that a static hook call runs first in
 * each matched method. The hooks update BehaviorSampler's atomic counters. onAttack also reads
 * both entities' coordinates by reflection and keeps the largest distance, scaled by 100. If
 * rewriting fails, transform returns null and the class loads unchanged.
 */
package com.seldarix.anticheat;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Feeds BehaviorSampler's combat counters: inserts a call to onSwing() at the start of
 * LocalPlayer.swing and to onAttack(player, target) at the start of
 * MultiPlayerGameMode.attack. The hooks are public because the game's classes call them.
 */
public final class CombatTransformer implements ClassFileTransformer {

    private static final String HOOKS = "com/seldarix/anticheat/CombatTransformer";
    private static final String PLAYER = "net/minecraft/client/player/LocalPlayer";
    private static final String GAME_MODE = "net/minecraft/client/multiplayer/MultiPlayerGameMode";

    public static void onSwing() {
        BehaviorSampler.SWINGS.incrementAndGet();
        BehaviorSampler.ATTACKS_IN_WINDOW.incrementAndGet();
        // The compare-and-set only succeeds while the value is 0, so the first swing fixes the
        // window start and later swings leave it alone.
        BehaviorSampler.CPS_WINDOW_START_MS.compareAndSet(0L, System.currentTimeMillis());
    }

    public static void onAttack(Object player, Object target) {
        BehaviorSampler.HITS.incrementAndGet();
        try {
            double dx = coord(player, "getX", "m_20185_") - coord(target, "getX", "m_20185_");
            double dy = coord(player, "getY", "m_20186_") - coord(target, "getY", "m_20186_");
            double dz = coord(player, "getZ", "m_20189_") - coord(target, "getZ", "m_20189_");
            // Example: a player at x=0 and a target at x=5, with equal y and z, gives 5.0, stored
            // as 500.
            long reach100 = Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz) * 100.0);
            // Math::max keeps the largest reach seen, whatever order hits arrive in.
            BehaviorSampler.MAX_REACH_TIMES_100.accumulateAndGet(reach100, Math::max);
        } catch (Throwable ignored) {} // reach unreadable: the hit still counts
    }

    private static double coord(Object entity, String... names) throws Exception {
        // The result is read through Number, so any numeric getter works; any failure propagates
        // to onAttack's catch.
        return ((Number) BehaviorSampler.findMethod(entity.getClass(), names).invoke(entity)).doubleValue();
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                            ProtectionDomain domain, byte[] bytes) {
        boolean player = PLAYER.equals(className);
        // Returning null tells the JVM to keep the original bytes, so every other class passes
        // through untouched.
        if (!player && !GAME_MODE.equals(className)) return null;
        try {
            ClassReader reader = new ClassReader(bytes);
            // Only maximum stack and locals are recomputed; stack map frames can be kept because
            // the inserted code sits at method entry and adds no branches.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
                    MethodVisitor mv = super.visitMethod(access, name, desc, sig, exceptions);
                    // Every method named swing is hooked, whatever its descriptor.
                    if (player && name.equals("swing")) {
                        return atStart(mv, false);
                    }
                    Type[] args = Type.getArgumentTypes(desc);
                    // Slot 0 holds this, so an instance method whose first two parameters are
                    // object references has them in slots 1 and 2. For attack(LocalPlayer,
                    // Entity), ALOAD 1 is the player and ALOAD 2 the target.
                    if (!player && name.equals("attack") && (access & Opcodes.ACC_STATIC) == 0
                        && args.length >= 2 && args[0].getSort() == Type.OBJECT
                        && args[1].getSort() == Type.OBJECT) {
                        return atStart(mv, true);
                    }
                    return mv;
                }
            }, 0);
            return writer.toByteArray();
        } catch (Throwable t) {
            return null; // leave the class unchanged
        }
    }

    private static MethodVisitor atStart(MethodVisitor mv, boolean attack) {
        return new MethodVisitor(Opcodes.ASM9, mv) {
            @Override
            public void visitCode() {
                // Calling super first places the hook before the method's own first instruction.
                super.visitCode();
                if (attack) {
                    super.visitVarInsn(Opcodes.ALOAD, 1);
                    super.visitVarInsn(Opcodes.ALOAD, 2);
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "onAttack",
                        "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
                } else {
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "onSwing", "()V", false);
                }
            }
        };
    }
}
