/*
 * Loads dalvik.system.VMRuntime by name, with handles for getting the runtime, checking 64-bit
 * mode, setting the target SDK version, and querying the instruction set and whether an ABI is
 * 64-bit.
 */
package com.tencent.ados;

public class VMRuntimeReflect {
    public static Class<?> TYPE = Reflector.load(VMRuntimeReflect.class, "dalvik.system.VMRuntime");

    public static StaticMethodRef<Object> getRuntime;
    public static InstanceMethodRef<Boolean> is64Bit;
    /**
     * The int.class signature selects the overload of setTargetSdkVersion that takes an int.
     */
    @MethodSignature({int.class})
    public static InstanceMethodRef<Void> setTargetSdkVersion;
    public static StaticMethodRef<String> getCurrentInstructionSet;

    @MethodSignature({String.class})
    public static StaticMethodRef<Boolean> is64BitAbi;
}
