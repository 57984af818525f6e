/*
 * Finds and invokes public no-argument methods by name through reflection, swallowing every
 * failure.
 */
package com.allalin.twixlreader.shared.kits;

import java.lang.reflect.Method;

public final class TWXClassKit {

    private TWXClassKit() {
    }

    /**
     * Returns null when no public no-argument method with that name exists; inherited public
     * methods count.
     */
    public static Method findMethod(Class clazz, String methodName) {
        Method method = null;
        try {
            method = clazz.getMethod(methodName, (Class[]) null);
        } catch (Exception e) {
        }
        return method;
    }

    public static void callMethod(Object object, String methodName) {
        Method method = findMethod(object.getClass(), methodName);
        // A missing method, or an exception thrown by it, is ignored, and its return value is
        // discarded.
        if (method != null) try {
            method.invoke(object);
        } catch (Exception e) {
        }
    }

}
