/*
 * Registers under the CoroutineExceptionHandler key and, only on API levels 26 and 27, passes a
 * throwable to the handler returned by Thread's getUncaughtExceptionPreHandler, reached by
 * reflection. The reflective lookup runs once per instance, and its outcome, a Method or null, is
 * cached in preHandler.
 */
package crash;

import android.os.Build;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtForwarder extends AbstractCoroutineContextElement implements CoroutineContext.Element {
   // Holds this until the lookup has run, then the found method or null
   private volatile Object preHandler = this;

   public UncaughtForwarder() {
      super(CoroutineExceptionHandler.Key);
   }

   public final void forwardToPreHandler(Throwable exception) throws IllegalAccessException, InvocationTargetException {
      if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
         Object cached = this.preHandler;
         Method method;
         if (cached != this) {
            method = (Method)cached;
         } else {
            try {
               method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", (Class[])null);
               // A lookup failure, or a method that is not both public and static, is cached as
               // null, so later calls skip the lookup and forward nothing.
               if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                  method = null;
               }
            } catch (Throwable e) {
               method = null;
            }

            this.preHandler = method;
         }

         Object result;
         if (method != null) {
            // The method is invoked statically with no arguments, and exceptions from invoke reach
            // the caller. A result that is not an UncaughtExceptionHandler is ignored.
            result = method.invoke((Object)null, null);
         } else {
            result = null;
         }

         Thread.UncaughtExceptionHandler handler;
         if (result instanceof Thread.UncaughtExceptionHandler) {
            handler = (Thread.UncaughtExceptionHandler)result;
         } else {
            handler = null;
         }

         if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), exception);
         }
      }

   }
}
