/*
 * Kotlin coroutine body bound to one VitalsHistoryFragment; it finishes in a single step with no
 * suspension point.
 */
package app.vitals.datasets;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

// Invalidates the menu and forces a refresh of the owning fragment's page.
public final class DiaryFragmentRefreshCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VitalsHistoryFragment fragment;

    public DiaryFragmentRefreshCoroutine(VitalsHistoryFragment fragment, Continuation continuation) {
        super(2, continuation);
        this.fragment = fragment;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new DiaryFragmentRefreshCoroutine(this.fragment, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        // invoke creates a new instance and runs its body directly, returning Unit rather than a
        // suspension marker.
        DiaryFragmentRefreshCoroutine function2 =
                (DiaryFragmentRefreshCoroutine) create(coroutineScope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        function2.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object objData) {
        // Rethrows when the resumed value holds a failure, before the fragment is touched.
        ResultKt.throwOnFailure(objData);
        VitalsHistoryFragment vitalsHistoryFragment = this.fragment;
        // requireActivity throws IllegalStateException if the fragment is detached, so this must
        // run while the fragment is attached.
        vitalsHistoryFragment.requireActivity().invalidateMenu();
        vitalsHistoryFragment.forceRefreshPage();
        return Unit.INSTANCE;
    }
}
