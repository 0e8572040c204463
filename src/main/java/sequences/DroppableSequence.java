/*
 * A Sequence that can also return a sequence for drop(n).
 */
package sequences;

public interface DroppableSequence extends Sequence {
    Sequence drop(int n);
}
