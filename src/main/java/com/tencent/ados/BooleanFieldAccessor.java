package com.tencent.ados;

import java.lang.reflect.Field;

public class BooleanFieldAccessor {
	private Field field;

	/**
	 * Looks up the field by name on clazz, so f may belong to another class.
	 */
	public BooleanFieldAccessor (Class<?> clazz, Field f) throws NoSuchFieldException {
		field = clazz.getDeclaredField(f.getName());
		field.setAccessible(true);
	}

	/**
	 * Any access failure yields false, so false can also mean an error.
	 */
	public boolean get(Object target) {
		try {
			return field.getBoolean(target);
		} catch (Exception e) {
			return false;
		}
	}

	public void set(Object target, boolean theValue) {
		try {
			field.setBoolean(target, theValue);
		} catch (Exception e) {
		}
	}
}
