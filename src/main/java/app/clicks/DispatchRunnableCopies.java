package app.clicks;

import Q7.CancelHandler;

/**
 * The kinds of DispatchRunnable that run kotlinx.coroutines' internal continuation handler (24)
 * and limited-dispatcher worker loop (27), as DispatchRunnable held them; nothing creates those
 * kinds.
 */
public final class DispatchRunnableCopies implements Runnable {
    public Object payload;
    public final Object target;
    public final int kind;

    public DispatchRunnableCopies(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 24:
                ((Q7.h_2) this.target).z((CancelHandler) this.payload);
                return;
            case 27:
                // runs queued tasks; after 16 in a row it may hand itself back to the dispatcher
                int count = 0;
                try {
                    // The loop runs the current task, then asks the target's w() for the next one.
                    // A null result ends the loop.
                    while (true) {
                        try {
                            ((Runnable) this.payload).run();
                        } catch (Throwable th) {
                            // A throwable from one task is passed to Q7.u_2.k and does not stop
                            // the loop.
                            Q7.u_2.k(th, o6.h_2.f);
                        }
                        Runnable runnable = ((V7.h_2) this.target).w();
                        if (runnable == null) {
                            return;
                        }
                        this.payload = runnable;
                        count++;
                        // count is never reset. Once it reaches 16, every further task is followed
                        // by the V7.b_2.j check until that check succeeds.
                        if (count >= 16) {
                            V7.h_2 dispatcher = (V7.h_2) this.target;
                            if (V7.b_2.j(dispatcher.g, dispatcher)) {
                                V7.h_2 dispatcher2 = (V7.h_2) this.target;
                                V7.b_2.i(dispatcher2.g, dispatcher2, this);
                                return;
                            }
                        }
                    }
                } catch (Throwable th2) {
                    // Any throwable escaping the loop decrements the counter under the k lock and
                    // is then rethrown.
                    V7.h_2 dispatcher3 = (V7.h_2) this.target;
                    synchronized (dispatcher3.k) {
                        V7.h_2.l.decrementAndGet(dispatcher3);
                    }
                    throw th2;
                }
        }
    }
}
