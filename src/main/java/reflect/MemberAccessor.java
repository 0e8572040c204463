/*
 * Describes a reflected member that can be called with an argument array, exposing its Member,
 * return type and parameter types.
 */
package reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Type;
import java.util.List;

public interface MemberAccessor {

    Member getMember();

    Type getReturnType();

    List getParameterTypes();

    Object call(Object[] args)
            throws IllegalAccessException, InstantiationException, InvocationTargetException;

}
