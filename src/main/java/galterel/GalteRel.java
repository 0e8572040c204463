/*
 * Wraps a domain item with a recording timer and bed collections, offers static lookups of such
 * wrappers by bed or patient id, and formats the timer as display text. The lookups scan a raw
 * list in order, skip entries whose item lacks the searched field, return the first match and log
 * at info level when nothing is found. formatElapsed picks one of two caller-supplied format
 * strings, depending on whether the timer runs continuously without a schedule override.
 */
package galterel;

import core.DomainItem;
import core.DomainItemContainer;

import android.content.Context;

import com.dorsaza.app.digistatmobile.R;

import recordingstatus.RecordingStatus;

import app.archive.Logger2;
import app.ui.util2.DateUtils2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Contiene de forma 'gráfica' la información del Timer de grabación de una cama.
 */
public final class GalteRel extends DomainItemContainer {

    public final static int DEFAULT_KIND = 0;

    /**
     * Map con las camas.
     */
    public LinkedHashMap bedsById;

    /**
     * Array con las camas.
     */
    public ArrayList beds;

    /**
     * Timer para la grabación de la cama.
     */
    public RecordingStatus timer;

    public GalteRel(final DomainItem item) {

        super(item);

        this.timer = new RecordingStatus();

        this.bedsById = new LinkedHashMap();
        this.beds = new ArrayList();
    }

    /**
     * Leaves timer, bedsById and beds null, so timer must be assigned before isCollecting,
     * toString or formatElapsed are called.
     */
    public GalteRel() {
    }

    /*********************
     * Getters / Setters *
     *********************/

    /**
     * Hay datos adquiriéndose..
     */
    public boolean isCollecting() {


        return timer.status.isRecording;
    }

    /**
     * Busca en el array dado, por el campo 'bedId'.
     */
    public static GalteRel findBedById(String bedId, ArrayList beds) {

        // A null or empty bedId skips the scan, so the result is null and the not-found line is
        // still logged. When bedId is non-empty the list must not be null, and every entry must be
        // a GalteRel or the loop throws ClassCastException.
        GalteRel bedFound = null;
        if ((bedId != null) && !bedId.isEmpty()) {

            // Buscamos..

            for (GalteRel bed : (ArrayList<GalteRel>) beds) {

                // The hasBed check comes before getBedId, so entries without a bed are never
                // compared.
                if (!bed.item.hasBed()) {

                    continue;
                }

                if (bed.getBedId().equals(bedId)) {

                    bedFound = bed;
                    // Stops at the first match, so with duplicate ids the earliest entry in list
                    // order wins.
                    break;
                }
            }
        }

        if (bedFound == null) {

            Logger2.info("a", "searchBedById: WARN: bed '" + bedId + "' not found!");
        }

        return bedFound;
    }

    /**
     * Busca en el array dado, por el campo 'patientId'.
     */
    public static GalteRel findByPatientId(String patientId, ArrayList beds) {

        GalteRel bedFound = null;
        // Same rules as findBedById: a null or empty id returns null with a log line, entries
        // without a patient are skipped and the first match wins.
        if ((patientId != null) && !patientId.isEmpty()) {

            // Buscamos...

            for (GalteRel bed : (ArrayList<GalteRel>) beds) {

                if (!bed.item.hasPatient()) {

                    continue;
                }

                if (bed.getPatientId().equals(patientId)) {

                    bedFound = bed;
                    break;
                }
            }
        }

        if (bedFound == null) {

            Logger2.info("a", "searchByPatientId: WARN: patient '" + patientId + "' not found!");
        }

        return bedFound;
    }

    @Override
    public String toString() {

        final String base = super.toString();

        final var buffer = new StringBuilder("isCollecting=");

        buffer.append(isCollecting()).append(", ").append(base);

        return buffer.toString();
    }

    public String formatElapsed(final Context context, String longFormat, String longFormatDays) {

        // ¿Timer o cuenta atrás?

        if (this.timer.isContinuous() && !this.timer.isScheduleOverridden()) {

            // TIMER
            // - tiempo transcurrido

            return String.format(Locale.getDefault(), longFormatDays, DateUtils2.formatDuration(context, this.timer.sequence / 60));

        } else {

            // CUENTA ATRÁS
            // - tiempo transcurrido
            // - tiempo restante

            // Calculamos los valores a usar (la diferencia viene en segundos)..

            int elapsedMinutes = (int) (timer.stopTime - timer.startTime) / 60;
            String durationText = DateUtils2.formatDuration(context, timer.sequence / 60);

            // The label uses only the largest whole unit, rounding down: 90 minutes gives 1 hour,
            // 1500 minutes gives 25 hours and so 1 day, and 3000 minutes gives 2 days. Zero and
            // negative differences fall to the plural minutes label.
            String elapsedDurationStr = null;
            if (elapsedMinutes == 1) {

                elapsedDurationStr = String.format("%d %s", elapsedMinutes, context.getString(R.string.crl_duration_minute));

            } else if (elapsedMinutes >= 60) {

                int elapsedHours = elapsedMinutes / 60;
                // One hour covers 60 to 119 minutes, all below the day threshold, so this check
                // can come before it.
                if (elapsedHours == 1) {

                    elapsedDurationStr = String.format("%d %s", elapsedHours, context.getString(R.string.crl_duration_hour));

                } else {

                    if (elapsedMinutes >= 60 * 24) {

                        int elapsedDays = elapsedMinutes / (60 * 24);
                        if (elapsedDays == 1) {

                            elapsedDurationStr = String.format("%d %s", elapsedDays, context.getString(R.string.crl_duration_day));

                        } else {

                            // no hay otra opción...

                            elapsedDurationStr = String.format("%d %s", elapsedDays, context.getString(R.string.crl_duration_days));
                        }

                    } else {

                        elapsedDurationStr = String.format("%d %s", elapsedHours, context.getString(R.string.crl_duration_hours));
                    }
                }

            } else {

                elapsedDurationStr = String.format("%d %s", elapsedMinutes, context.getString(R.string.crl_duration_minutes));
            }

            // longFormat receives three arguments in order: the sequence duration text, the
            // elapsed label and the formatted stop time.
            return String.format(Locale.getDefault(), longFormat, durationText, elapsedDurationStr, DateUtils2.formatLocalDateTime(context, timer.stopTime));
        }
    }
}
