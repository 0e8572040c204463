/*
 * Single-method interface that decides whether two TypeCheckItem values count as the same; it can
 * be given as a lambda.
 */
package app.data;

import app.types.TypeCheckItem;

public interface PairMatcher {
    boolean isSame(TypeCheckItem typeCheckItem, TypeCheckItem typeCheckItem2);
}
