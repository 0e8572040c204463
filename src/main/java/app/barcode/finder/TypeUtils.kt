/*
 * Provides static helpers for combinatorics and type handling. binomial computes exact
 * coefficients and countCombinations sums them over an array of element widths. wrapWithLock
 * rewraps one type argument against its parameter, and makeSubstituted applies it to every
 * argument/parameter pair of a ParameterizedType. createIntersectionType folds a collection of
 * types into zero, one or an intersection context. The remaining helpers map DescriptorVisibility
 * and Variance values to their counterparts, defaulting null or unlisted input to a fixed value.
 */
package app.barcode.finder

import app.session.LazyInitializer


import app.types.ClassifierRef
import app.types.KotlinFlexibleType
import app.types.ParameterizedType
import app.types.StarProjection
import app.types.TypeArgument
import app.types.TypeChecker
import app.types.TypeCheckerWrapper
import app.types.AbstractType

import app.collections3.ArrayListBuilder

import app.descriptors.TypeParameterDescriptor
import app.descriptors.VersionComparer
import app.descriptors.VersionInfo

import app.metadata.DescriptorVisibility
import app.metadata.Variance

import app.contract.ContractedTypeArgument
import app.contract.TypeArgumentWrapper

import app.motion.MotionUtils

import kotlin.Pair

import app.enums.EnumEntriesList

import app.context.CoroutineContextElement
import app.context.EmptyContext
import app.context.IntersectionContext
import app.context.WrappedContext

abstract class TypeUtils {

    /**
     * Implemented by subclasses; takes a name and a mutable list and returns a mutable list.
     */
    abstract fun resolveMembers(name: String, values: MutableList<Any?>): MutableList<Any?>

    companion object {

        /**
         * Calculates the binomial coefficient, dividing while multiplying to keep intermediate values small.
         */
        @JvmStatic
        fun binomial(n: Int, r: Int): Int {
            // The smaller of r and n - r becomes the factorial divided out during the loop, and
            // the larger one sets where the product stops.
            var minDenom: Int
            var maxDenom: Int
            if (n - r > r) {
                minDenom = r
                maxDenom = n - r
            } else {
                minDenom = n - r
                maxDenom = r
            }
            // j holds the running product and i the next divisor. Each division is exact because
            // after m steps j equals a product of m consecutive integers divided by m!, which is a
            // whole number.
            var j = 1
            var i = 1
            // For binomial(5, 2), minDenom = 2 and maxDenom = 3, so k takes 5 then 4: j = 5/1 = 5,
            // then 20/2 = 10, and 10 is returned. When r is 0 or equal to n the range is empty and
            // the result is 1.
            for (k in n downTo (maxDenom + 1)) {
                j *= k
                if (i <= minDenom) {
                    j /= i++
                }
            }
            // Divides out any factorial terms left over when the product had fewer factors than
            // minDenom.
            while (i <= minDenom) {
                j /= i++
            }
            return j
        }

        /**
         * Creates the best representation of intersection of given [types].
         */
        @JvmStatic
        fun createIntersectionType(message: String, types: MutableCollection<AbstractType>): CoroutineContextElement {
            // Each type is converted first, and MotionUtils.filterValid decides which converted
            // elements remain, so the size checks below count what it kept rather than the input
            // size.
            val elements = types.map { type: AbstractType -> type.toContextElement() }
            val compact: ArrayListBuilder<CoroutineContextElement> = MotionUtils.filterValid(elements)

            // Empty input gives EmptyContext.INSTANCE and a single element is returned as is. Only
            // two or more elements build an IntersectionContext, and only that case uses message.
            val returnValue = when(compact.size) {
                0 -> EmptyContext.INSTANCE
                1 -> compact[0]
                else -> IntersectionContext(message, *compact.toTypedArray())
            }
            // Only the multi-element intersection is wrapped in WrappedContext; the empty and
            // single-element results are returned unwrapped.
            return if (compact.size > 1) WrappedContext(returnValue) else returnValue
        }

        @JvmStatic
        fun wrapWithLock(projection: TypeArgument, parameter: TypeParameterDescriptor?): TypeArgument {
            // With no parameter, or with projection kind 1, the argument is passed through
            // untouched.
            if (parameter == null || projection.projectionKind() == 1) return projection
            // When depth matches the projection kind, a non-recursive argument unwraps to its
            // inner type. A recursive one is deferred behind a LazyInitializer in
            // LazyThreadSafetyMode.NONE.
            if (parameter.depth() == projection.projectionKind())
                return when(projection.isRecursive()) {
                    false -> StarProjection(projection.innerType())
                    true  -> StarProjection(1, ClassifierRef(LazyThreadSafetyMode.NONE, LazyInitializer(23, projection)))
                }

            // Any other depth/kind combination wraps the argument as a ContractedTypeArgument with
            // a false flag and KotlinFlexibleType.DEFAULT, under a StarProjection of kind 1.
            val wrapper = TypeArgumentWrapper(projection)
            return StarProjection(1, ContractedTypeArgument(projection, wrapper,
                false, KotlinFlexibleType.DEFAULT))

        }

        /**
         * Returns [DescriptorVisibility] converted to backend [VersionInfo].
         *
         */
        @JvmStatic
        fun toDescriptorVisibility(visibility: DescriptorVisibility?): VersionInfo {
            // Each of the six listed visibilities maps to the VersionComparer constant of the same
            // name. Null or any other value falls back to PRIVATE.
            return when (visibility) {
                DescriptorVisibility.PRIVATE          -> VersionComparer.PRIVATE
                DescriptorVisibility.PRIVATE_TO_THIS  -> VersionComparer.PRIVATE_TO_THIS
                DescriptorVisibility.PROTECTED        -> VersionComparer.PROTECTED
                DescriptorVisibility.PUBLIC           -> VersionComparer.PUBLIC
                DescriptorVisibility.INTERNAL         -> VersionComparer.INTERNAL
                DescriptorVisibility.LOCAL            -> VersionComparer.LOCAL
                else -> VersionComparer.PRIVATE
            }
        }

        /**
         * Returns an immutable list containing all enum entries.
         *
         */
        @JvmStatic
        fun <T : Enum<T>> enumEntries(entries: Array<T>): EnumEntriesList = EnumEntriesList(entries)

        /**
         * Computes a combination count for the given element widths.
         */
        @JvmStatic
        fun countCombinations(array: IntArray, limit: Int, restricted: Boolean): Int {
            // Adds up binomial-based path counts as each position's width is walked from 1 upward,
            // subtracting the counts excluded by limit and, when restricted, by the usedMask
            // check.
            var combinations = 0

            // sum is the total width still unassigned, and it shrinks by each position's width
            // after that position is processed.
            var sum = array.sum()
            val size = array.size
            // usedMask gets the current position's bit when the position starts, and loses it
            // again after every inner step.
            var usedMask = 0

            // Iterate through all items, starting from the first one.
            for (x in 0 until size - 1) {
                val currentItemBit = 1 shl x
                usedMask = usedMask or currentItemBit

                var y = 1
                while (y < array.get(x)) {
                    val remainingSum = sum - y
                    val remainingItems = size - x
                    val k = remainingItems - 2

                    // Counts the ways to split remainingSum - 1 over k + 1 remaining parts, before
                    // any exclusions are subtracted.
                    var paths = binomial(remainingSum - 1, k)
                    // This exclusion applies only when restricted is true, usedMask is zero and
                    // enough width is left for every remaining item to be at least width 2.
                    if (restricted && usedMask == 0 && remainingSum - (remainingItems - 1) >= (remainingItems - 1)) {
                        paths -= binomial(remainingSum - remainingItems, k)
                    }

                    // With more than two items left, the loop subtracts, for every width from
                    // remainingSum - k down to limit + 1, the arrangements in which one of the
                    // size - x - 1 later items takes that width. With exactly two left, only the
                    // single split exceeding limit is removed.
                    if (remainingItems - 1 > 1) {
                        var summary = 0
                        for (xSum in remainingSum - k downTo limit + 1) {
                            summary += binomial(remainingSum - xSum - 1, remainingItems - 3)
                        }
                        paths -= (size - x - 1) * summary
                    } else if (remainingSum > limit) {
                        paths -= 1
                    }
                    combinations += paths
                    y++
                    usedMask = usedMask and currentItemBit.inv()
                }
                // After the inner loop y equals array[x] whenever array[x] is at least 1, so the
                // remaining sum drops by that position's width. The last position is never looped
                // over.
                sum -= y
            }

            return combinations
        }

        /**
         * Returns the numeric code corresponding to the given variance.
         *
         */
        @JvmStatic
        fun varianceCode(variance: Variance?) = when(variance) {
            // Codes run 1 to 4 in the listed order. Null and unlisted values get 1, the same as
            // INVARIANT.
            Variance.INVARIANT     -> 1
            Variance.IN_VARIANCE   -> 2
            Variance.OUT_VARIANCE  -> 3
            Variance.STAR          -> 4
            else -> 1
        }

        @JvmStatic
        fun makeSubstituted(substitution: TypeChecker): TypeChecker {
            // Only a ParameterizedType has its arguments rewrapped. Any other checker is wrapped
            // in TypeCheckerWrapper with 1.
            return if (substitution is ParameterizedType) {
                val typeArguments = substitution.arguments
                val typeParams = substitution.parameters

                // Arguments and parameters are paired by index up to the shorter list. For
                // example, three arguments and two parameters give two pairs, and the third
                // argument is dropped.
                val minLength = minOf(typeArguments.size, typeParams.size)
                val pairs = (0 until minLength).map { index ->
                    Pair(typeArguments[index], typeParams[index])
                }

                val newArgs = pairs.map { pair -> TypeUtils.wrapWithLock(pair.first, pair.second) }.toTypedArray()

                // The result keeps the original parameters, takes the rewrapped arguments and
                // passes true.
                ParameterizedType(typeParams, newArgs, true)
            } else {
                TypeCheckerWrapper(substitution, 1)
            }
        }
    }
}
