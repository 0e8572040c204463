/*
 * Named task whose duration comes from a Kotlin function. The two-argument constructor sets kind
 * 1, so getDuration returns the function's numeric result as a long; the three-argument one sets
 * kind 0, which runs the function for its effect and reports -1.
 */
package app.listeners2;

import kotlin.jvm.functions.Function0;

public final class ComputedLongTask extends NamedItem {

    public final int kind;

    @Override
    public final long getDuration() {
        switch (kind) {
            case 0: {
                function.invoke();
                return -1L;
            }
            default:
                return ((Number) function.invoke()).longValue();
        }
    }


    public final Function0 function;


    public ComputedLongTask(String str, Function0 function0) {
        super(str, true);
        this.kind = 1;
        this.function = function0;
    }

    public ComputedLongTask(String str, boolean z, Function0 function0) {
        super(str, z);
        this.kind = 0;
        this.function = function0;
    }

}
