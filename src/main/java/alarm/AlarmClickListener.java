package alarm;

/**
 * Holds the highest notification priority found among the posted notifications; 0 means none.
 */
public final class AlarmClickListener {
    public int value;
}
