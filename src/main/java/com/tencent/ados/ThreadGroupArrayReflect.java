/*
 * Binds ThreadGroup with handles for its parent, an array of child groups and their count; the
 * class is kept in a field named Class.
 */
package com.tencent.ados;

public class ThreadGroupArrayReflect {
    public static Class<?> Class = Reflector.load(ThreadGroupArrayReflect.class, ThreadGroup.class);

    public static InstanceFieldRef<ThreadGroup> parent;
    public static InstanceFieldRef<ThreadGroup[]> groups;
    public static InstanceFieldRef<Integer> ngroups;
}
