/*
 * Calls back-end services by reflection: it loads the class, picks a method, builds a fresh
 * instance and wraps reflection failures in IllegalStateException.
 */
package kd.bos.web.qing.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class QingMServiceDispatcher {
  private QingMServiceDispatcher() {
  }

  /** Invokes methodName on the service class serviceName of the app, in kd.bos.mservice.{appId}. */
  public static Object dispatch(String appId, String serviceName, String methodName,
      Object[] params) {
    try {
      Class<?> service = Class.forName("kd.bos.mservice." + appId + "." + serviceName);
      for (Method method : service.getMethods()) {
        // Matching is by name and argument count only, and the first match in getMethods order
        // wins; a null params array throws NullPointerException here.
        if (method.getName().equals(methodName) && method.getParameterTypes().length == params.length) {
          // Each call gets a new instance from the public no-argument constructor, so no state
          // carries between calls.
          return method.invoke(service.getDeclaredConstructor().newInstance(), params);
        }
      }
      // This exception is not a ReflectiveOperationException, so it passes the catches below
      // unchanged.
      throw new IllegalArgumentException(serviceName + " has no method " + methodName);
    } catch (InvocationTargetException e) {
      // Unwraps the error thrown inside the service, or inside its constructor, so the cause is
      // the service's own.
      throw new IllegalStateException(serviceName + "." + methodName + " failed", e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("no service " + serviceName, e);
    }
  }
}
