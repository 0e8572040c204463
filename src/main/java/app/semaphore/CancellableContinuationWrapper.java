/*
 * Wraps the continuation delegate for an owner d_2 and forwards every call to it unchanged, except
 * k. In k it builds a kind-0 DispatchFunction around the owner and this wrapper, and passes that
 * to the delegate instead of the given onCancellation.
 */
package app.semaphore;

import app.fennelia.ui.DispatchListener;

import Q7.h_2;
import Q7.m0_2;

import V7.t_2;

import Y7.d_2;

import app.lazy2.u_2;

import functions.c;

import kotlin.coroutines.CoroutineContext;

public final class CancellableContinuationWrapper implements Q7.f, m0_2 {
    public final d_2 owner;
    public final h_2 delegate;

    public CancellableContinuationWrapper(d_2 owner, h_2 delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public void a(t_2 segment, int index) {
        this.delegate.a(segment, index);
    }

    @Override
    public boolean b(Throwable cause) {
        return this.delegate.b(cause);
    }

    @Override
    public CoroutineContext getContext() {
        return this.delegate.j;
    }

    @Override
    public DispatchListener k(Object value, c onCancellation) {
        DispatchFunction wrapped = new DispatchFunction(0, this.owner, this);
        DispatchListener token = this.delegate.k((u_2) value, wrapped);
        // A non-null token clears d_2.g for the owner right away. A null token leaves it for the
        // DispatchFunction to clear if it is invoked.
        if (token != null) {
            d_2.g.set(this.owner, null);
        }
        return token;
    }

    @Override
    public void m(Object token) {
        this.delegate.m(token);
    }

    @Override
    public void resumeWith(Object result) {
        this.delegate.resumeWith(result);
    }
}
