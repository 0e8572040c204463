package kotlin.jvm.internal;

import kotlin.reflect.jvm.internal.ReflectionFactoryImpl;

public abstract class z_2 {
   public static final ReflectionFactory a;

   static {
      ReflectionFactory factory = null;

      try {
         // Never runs; lets ClassNotFoundException be caught below.
         if (false) {
            throw (ClassNotFoundException) null;
         }
         factory = (ReflectionFactory) ReflectionFactoryImpl.class.newInstance();
      } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException ignored) {
      }

      a = factory == null ? new ReflectionFactory() : factory;
   }
}
