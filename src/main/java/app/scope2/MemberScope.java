/*
 * Lookup contract for a scope: it lists function, variable and classifier names and resolves a
 * Name to one function, a collection of variables, or one classifier.
 */
package app.scope2;

import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassifierDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor;
import java.util.Collection;
import java.util.Set;

public interface MemberScope {
  Set getFunctionNames();

  Set getVariableNames();

  FunctionDescriptor getContributedFunction(Name name);

  Collection getContributedVariables(Name name);

  ClassifierDescriptor getContributedClassifier(Name name);

  Set getClassifierNames();
}
