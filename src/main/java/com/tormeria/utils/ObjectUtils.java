/*
 * Reports, by reflection, whether every instance field declared on the object's own class is null;
 * fields inherited from superclasses are never read, and a null argument fails at getClass.
 */
package com.tormeria.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ObjectUtils {

    /**
     * 对象的所有字段是否都为null
     */
    public static boolean allFieldIsNULL(Object object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            // Static fields belong to the class rather than the instance, so they would not tell
            // whether this object is empty.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // Private fields must be made accessible before get, otherwise reading them throws
            // IllegalAccessException.
            field.setAccessible(true);
            try {
                if (field.get(object) != null) {
                    return false;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }
}
