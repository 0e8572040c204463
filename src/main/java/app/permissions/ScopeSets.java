/*
 * Runs once at class load. It builds ALLOWED_SCOPES as a LinkedHashSet of the results of b_2.j
 * applied to each of six x_2 values, in the order n_2.h0 iterates them. Equal results collapse
 * into one entry. DEFAULT_SCOPE is b_2.j applied to x_2.g.
 */
package app.permissions;

import W6.x_2;

import java.util.Iterator;
import java.util.LinkedHashSet;

import l6.n_2;

import l7.b_2;
import l7.c;

public abstract class ScopeSets {
    public static final LinkedHashSet ALLOWED_SCOPES;
    public static final b_2 DEFAULT_SCOPE;

    static {
        Iterable iterable = n_2.h0(new c[]{x_2.a, x_2.h, x_2.i, x_2.c, x_2.d, x_2.f_2});
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            linkedHashSet.add(b_2.j((c) it.next()));
        }
        ALLOWED_SCOPES = linkedHashSet;
        DEFAULT_SCOPE = b_2.j(x_2.g);
    }
}
