/*
 * Implements one Comparator whose ordering is picked by the integer kind fixed at construction, so
 * a single instance always applies the same branch to every pair it compares. Each branch casts
 * both arguments to the type it expects, so objects of any other type throw ClassCastException.
 * Most branches compare one field in ascending order, and compareValues puts null before non-null.
 * Some branches swap the arguments to sort in descending order. The order-state and file branches
 * break ties with a second key.
 */
package app.collections

import android.view.View
import app.alarm.AlarmDetails
import app.backpress.DeviceItem
import app.cynelio.listeners2.OrderStatus
import app.cdss.model.RuleConfig
import app.cdss.model.RuleItem
import app.diary.model.SpecimenDataGroup
import app.diary.model2.ColorTag
import app.diary.model2.DateHeaderItem
import app.diary.model2.DiaryTag
import kotlin.reflect.KParameter
import app.velrarel.GridLabelInfo
import app.model.display.ItemState
import app.model4.MeasurementItem
import app.notification5.NotificationItem
import kotlin.comparisons.compareValues
import alarms.IndexedLabel
import rows.ViewRow
import com.github.mikephil.charting.data.Entry
import stats.DailyEventStats
import model.VideoParams
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibilities
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibility
import scores.ScoreItem
import labels.LabelledItem
import storage.FileEntry
import java.lang.reflect.Method

/** Comparator whose ordering is selected by [kind]. */
class KindComparator(@JvmField val kind: Int) : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return when (kind) {
            // Uses the natural ordering, so both arguments must implement Comparable, and o1 must
            // not be null.
            0 -> (o1 as Comparable<Any>).compareTo(o2 as Comparable<Any>)
            1 -> compareValues((o1 as DeviceItem).sortOrder, (o2 as DeviceItem).sortOrder)
            // Converts each device number with toInt before comparing, so the two values are
            // compared as Int.
            2 -> compareValues((o1 as DeviceItem).device.number.toInt(), (o2 as DeviceItem).device.number.toInt())
            3 -> {
                val stateA = o1 as ItemState?
                val stateB = o2 as ItemState?
                if (stateA == null) return if (stateB == null) 0 else -1
                if (stateB == null) return 1
                val orderA = stateA.owner
                val statusA = orderA.status
                val orderB = stateB.owner
                val statusB = orderB.status
                val timeA = orderA.startTime
                val timeB = orderB.startTime
                // The tie-breaking time defaults to startTime, but an order that is READY or
                // EXPIRED is timed by its readyTime instead.
                var sortTimeA = timeA
                var sortTimeB = timeB
                if (statusA == OrderStatus.READY || statusA == OrderStatus.EXPIRED) {
                    sortTimeA = orderA.readyTime
                }
                if (statusB == OrderStatus.READY || statusB == OrderStatus.EXPIRED) {
                    sortTimeB = orderB.readyTime
                }
                // The first status in precedence order held by either side decides; its holder ranks higher.
                val sortOrder =
                    if (statusA == statusB) {
                        0
                    } else {
                        // When neither status is one of the seven listed ones, the enum's
                        // declaration order decides, and that result is negated below like any
                        // other.
                        if (statusA != OrderStatus.EXPIRED && statusB != OrderStatus.EXPIRED &&
                            statusA != OrderStatus.RUNNING_EXPIRED_UPDATE && statusB != OrderStatus.RUNNING_EXPIRED_UPDATE &&
                            statusA != OrderStatus.RUNNING_READY_UPDATE && statusB != OrderStatus.RUNNING_READY_UPDATE &&
                            statusA != OrderStatus.READY && statusB != OrderStatus.READY &&
                            statusA != OrderStatus.RUNNING && statusB != OrderStatus.RUNNING &&
                            statusA != OrderStatus.CONDITIONAL && statusB != OrderStatus.CONDITIONAL &&
                            statusA != OrderStatus.SCHEDULED && statusB != OrderStatus.SCHEDULED
                        ) {
                            statusA.compareTo(statusB)
                        } else {
                            when {
                                // For example, A RUNNING and B SCHEDULED skips the first four
                                // checks and matches the RUNNING check, which gives 1. After
                                // negation that becomes -1, so A sorts first.
                                statusA == OrderStatus.EXPIRED || statusB == OrderStatus.EXPIRED ->
                                    if (statusA == OrderStatus.EXPIRED) 1 else -1
                                statusA == OrderStatus.RUNNING_EXPIRED_UPDATE || statusB == OrderStatus.RUNNING_EXPIRED_UPDATE ->
                                    if (statusA == OrderStatus.RUNNING_EXPIRED_UPDATE) 1 else -1
                                statusA == OrderStatus.RUNNING_READY_UPDATE || statusB == OrderStatus.RUNNING_READY_UPDATE ->
                                    if (statusA == OrderStatus.RUNNING_READY_UPDATE) 1 else -1
                                statusA == OrderStatus.READY || statusB == OrderStatus.READY ->
                                    if (statusA == OrderStatus.READY) 1 else -1
                                statusA == OrderStatus.RUNNING || statusB == OrderStatus.RUNNING ->
                                    if (statusA == OrderStatus.RUNNING) 1 else -1
                                statusA == OrderStatus.CONDITIONAL || statusB == OrderStatus.CONDITIONAL ->
                                    if (statusA == OrderStatus.CONDITIONAL) 1 else -1
                                else -> if (statusA == OrderStatus.SCHEDULED) 1 else -1
                            }
                        }
                    }
                // Negating sortOrder puts the holder of the deciding status first. Orders with the
                // same status fall back to ascending sort time, so the earlier time comes first.
                if (sortOrder != 0) {
                    -sortOrder
                } else if (sortTimeA < sortTimeB) {
                    -1
                } else {
                    // This line is reached only when sortTimeA is not less than sortTimeB, so it
                    // gives 0 for equal times and 1 when A is later.
                    if (sortTimeB >= sortTimeA) 0 else 1
                }
            }
            4 -> compareValues((o1 as Method).name, (o2 as Method).name)
            5 -> compareValues((o1 as KParameter).name, (o2 as KParameter).name)
            // A null result from compare is treated as equal.
            6 -> DescriptorVisibilities.compare(o1 as DescriptorVisibility, o2 as DescriptorVisibility) ?: 0
            7 -> compareValues((o1 as RuleItem).position, (o2 as RuleItem).position)
            8 -> compareValues((o1 as RuleConfig).decimals, (o2 as RuleConfig).decimals)
            9 -> {
                val statusA = (o1 as FileEntry).status
                val statusB = (o2 as FileEntry).status
                // A higher status sorts first, and within the same status the larger timestamp
                // sorts first.
                if (statusA > statusB) return -1
                if (statusA != statusB) return 1
                // o1 and o2 are already smart-cast to FileEntry by the casts above, so timestamp
                // is read without another cast.
                val lastModifiedA = o1.timestamp
                val lastModifiedB = o2.timestamp
                if (lastModifiedA > lastModifiedB) return -1
                if (lastModifiedA != lastModifiedB) return 1
                0
            }
            10 -> {
                // A null item or null score counts as 0, and higher scores come first. For
                // example, scores 5 and 3 give -1, so 5 is placed before 3.
                val scoreA = (o1 as ScoreItem?)?.score ?: 0
                val scoreB = (o2 as ScoreItem?)?.score ?: 0
                if (scoreA >= scoreB) {
                    if (scoreA > scoreB) return -1
                    0
                } else {
                    1
                }
            }
            11, 12 -> compareValues((o1 as LabelledItem).label, (o2 as LabelledItem).label)
            // Subtracting the indexes orders rows by ascending index, and the sign of the
            // difference is the result.
            13 -> (o1 as ViewRow).index - (o2 as ViewRow).index
            // Orders views from the top by subtracting their top coordinates.
            14 -> (o1 as View).top - (o2 as View).top
            // The arguments are swapped, so the widest VideoParams comes first.
            15 -> compareValues((o2 as VideoParams).width, (o1 as VideoParams).width)
            16, 17 -> compareValues((o1 as DailyEventStats).eventCount, (o2 as DailyEventStats).eventCount)
            // The arguments are swapped, so the alarm with the higher priority ordinal sorts
            // first.
            18 -> (o2 as AlarmDetails).priority.ordinal - (o1 as AlarmDetails).priority.ordinal
            19 -> compareValues((o1 as MeasurementItem).category, (o2 as MeasurementItem).category)
            // The arguments are swapped, so labels are ordered by descending order value.
            20 -> compareValues((o2 as IndexedLabel).order, (o1 as IndexedLabel).order)
            21 -> {
                // A missing source gives a null index, which is left to compareValues.
                val idA = (o1 as GridLabelInfo).source?.index
                val idB = (o2 as GridLabelInfo).source?.index
                compareValues(idA, idB)
            }
            22 -> compareValues((o1 as SpecimenDataGroup).index, (o2 as SpecimenDataGroup).index)
            23 -> compareValues((o1 as DiaryTag).sortOrder, (o2 as DiaryTag).sortOrder)
            24 -> {
                val contentA = (o1 as NotificationItem).content
                val contentB = (o2 as NotificationItem).content
                // An item without content sorts before one with content. When both have content,
                // the smallIcon values are compared in ascending order.
                if (contentA == null && contentB == null) return 0
                if (contentB == null) return 1
                if (contentA == null) return -1
                val iconA = contentA.smallIcon
                val iconB = contentB.smallIcon
                if (iconA > iconB) return 1
                if (iconA.toInt() != iconB) return -1
                0
            }
            25 -> {
                val entryA = o1 as Entry
                val entryB = o2 as Entry
                // Only the sign of the x difference is used, so entries sort by ascending x. For
                // example, x values 2.5 and 1.0 give a difference of 1.5, which returns 1.
                val diff = entryA.x - entryB.x
                if (diff == 0F) 0 else if (diff > 0F) 1 else -1
            }
            26 -> compareValues((o1 as ColorTag).order, (o2 as ColorTag).order)
            27 -> compareValues((o1 as DateHeaderItem).text, (o2 as DateHeaderItem).text)
            else -> compareValues(
                (o1 as Pair<*, *>).first as Long?,
                (o2 as Pair<*, *>).first as Long?,
            )
        }
    }
}
