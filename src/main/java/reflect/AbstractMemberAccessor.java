/*
 * Base for accessors that wrap a reflected Member together with its return type and a fixed list
 * of parameter types. When a declaring class is given, it is placed ahead of the parameter types
 * so the receiver instance counts as the first argument. invoke hands the arguments to
 * MotionUtils.checkArgumentCount, and checkInstance verifies the receiver.
 */
package reflect;

import app.clicks.MultiTypeHandler;
import app.motion.MotionUtils;

import java.lang.reflect.Member;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public abstract class AbstractMemberAccessor implements MemberAccessor {

    public final Member member;

    public final List parameterTypes;

    public final Class declaringClass;

    public final Type returnType;

    public AbstractMemberAccessor(Member member, Type returnType, Class declaringClass, Type[] parameterTypes) {
        this.member = member;
        this.returnType = returnType;
        this.declaringClass = declaringClass;

        // With a declaring class, the instance type becomes the first parameter
        if (declaringClass != null) {
            // The declaring class is added before the parameter types, so class C with parameters
            // (int, String) gives [C, int, String].
            MultiTypeHandler list = new MultiTypeHandler(2);
            list.add2(declaringClass);
            list.addAll(parameterTypes);
            ArrayList items = (ArrayList) list.target;
            this.parameterTypes = CollectionsKt.listOf(items.toArray(new Type[items.size()]));
        } else {
            // Without a declaring class, the list holds only the given parameter types, in order.
            this.parameterTypes = ArraysKt.toList(parameterTypes);
        }

    }

    /**
     * Gets parameter types.
     *
     * @return the parameter types
     */
    @Override
    public final List getParameterTypes() {
        return parameterTypes;
    }

    @Override
    public final Member getMember() {
        return member;
    }

    public void invoke(Object[] arguments) {
        MotionUtils.checkArgumentCount(this, arguments);
    }

    public final void checkInstance(final Object target) {
        // Checks against member.getDeclaringClass() rather than the declaringClass field; null or
        // an object of an unrelated type throws IllegalArgumentException.
        if (target == null || !member.getDeclaringClass().isInstance(target)) {
            throw new IllegalArgumentException("An object member requires the object instance passed as the first argument.");
        }
    }

    /**
     * Gets return type.
     *
     * @return the return type
     */
    @Override
    public final Type getReturnType() {
        return returnType;
    }

}
