/*
 * Finds a declared method of any access, private included, by climbing from the given class
 * through its superclasses until one declares a match.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class MethodLookup {
    private MethodLookup() {
    }

    /** The declared method on type, or on its nearest superclass that declares one. */
    static Method find(Class<?> type, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException ex) {
                // Try the superclass
            }
        }
        // Reached once the walk passes Object; interfaces are never searched, since getSuperclass
        // skips them.
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
