package com.tencent.ados;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime so reflection can read the classes listed on a field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MethodSignature {
	/**
	 * Listed in parameter order; Reflector swaps a mirror class here for its real class.
	 */
	Class<?>[] value();
}
