/*
 * UnitTimerController calls onUnitSynced or onAltUnitSelected from syncWith, and onUnitReset with
 * a null status from reset.
 */
package app.unit.timer;

public interface UnitListener {
    void onUnitUpdated(final UnitStatus unitStatus);

    /**
     * @param objParam             The {@link UnitStatus} object
     */
    void onUnitSynced (final UnitStatus objParam);
    void onAltUnitSelected(final UnitStatus objParam);
    void onUnitReset  (final UnitStatus objParam);
}
