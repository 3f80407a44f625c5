/*
 * Binds ThreadGroup with handles for its parent field and a groups field typed as a List.
 */
package com.tencent.ados;

import java.util.List;

public class ThreadGroupReflect {
    public static Class<?> TYPE = Reflector.load(ThreadGroupReflect.class, ThreadGroup.class);

    public static InstanceFieldRef<ThreadGroup> parent;
    public static InstanceFieldRef<List<ThreadGroup>> groups;
}
