/*
 * Three-argument function whose work depends on kind. Kind 0, built by
 * CancellableContinuationWrapper.k, sets d_2.g for the owner to null, calls the owner's c with
 * null and returns u_2.a. Any other kind casts its arguments to Integer, String and NavType and
 * returns RouteSerializerKt.a applied to the stored map, the route builder and those arguments.
 */
package app.semaphore;

import androidx.navigation.NavType;
import androidx.navigation.serialization.RouteBuilder;
import androidx.navigation.serialization.RouteSerializerKt;

import java.util.Map;

import Y7.d_2;

import app.lazy2.u_2;

import functions.c;

public final class DispatchFunction implements c {
    public final int kind;
    public final Object owner;   // mutex for kind 0, argument map otherwise
    public final Object wrapper; // continuation wrapper for kind 0, route builder otherwise

    public DispatchFunction(int kind, Object owner, Object wrapper) {
        this.kind = kind;
        this.owner = owner;
        this.wrapper = wrapper;
    }

    @Override
    public Object invoke(Object p1, Object p2, Object p3) {
        switch (kind) {
            case 0:
                d_2.g.set((d_2) owner, null);
                ((d_2) owner).c(null);
                return u_2.a;
            default:
                int start = (Integer) p1;
                String end = (String) p2;
                NavType separator = (NavType) p3;
                return RouteSerializerKt.a((Map) owner, (RouteBuilder) wrapper, start, end, separator);
        }
    }
}
