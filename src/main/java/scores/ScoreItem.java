package scores;

/**
 * An item that carries a score; a missing score is null.
 */
public final class ScoreItem {
    public Integer score;
}
