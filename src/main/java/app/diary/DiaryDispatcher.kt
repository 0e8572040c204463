/*
 * Bundles four unrelated callbacks into one Function2 object, and the integer kind chooses which
 * one runs against the stored target. Kind 0 forwards delete-reason results to a diary module.
 * Kinds 1 and 2 find the first occurrence of a character or a string from a start position. Kind 3
 * is a fold step that checks the job ancestry of a coroutine context. Any other kind tells visible
 * diary fragments about keyboard changes. Arguments and target arrive untyped and are cast for
 * each kind, so a caller must pass the types that kind expects or a ClassCastException follows.
 */
package app.diary

import kotlin.coroutines.CoroutineContext.Element as CoroutineElement
import app.diary.ui.DiaryFragment
import app.range.IntProgression
import app.range.IntRange2
import app.scope.CoroutineScope2
import app.text.StringUtils
import app.util.StringUtils2
import com.dorsaza.app.digistatmobile.modules.diary.DRActivity
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryDeleteReasonDTO
import com.dorsaza.commonlib.exception.CodedError
import functions.Function2
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

// Each kind selects one of the callbacks bundled in this class.
@OptIn(ExperimentalCoroutinesApi::class)
class DiaryDispatcher(@JvmField val kind: Int, @JvmField val target: Any?) : Function2<Any?, Any?, Any?> {

    /**
     * Kinds 1 and 2 return null when nothing is found. Otherwise they return a (start index, match
     * length) pair.
     */
    override fun invoke(a: Any?, b: Any?): Any? {
        when (kind) {
            0 -> {
                val delete = a as DiaryDeleteReasonDTO?
                val callback = b as CodedError?
                return (target as DiaryUserStore).diaryModule?.let {
                    it.onGetDeleteReasons(delete, callback)
                    Unit
                }
            }
            1 -> {
                val text = a as CharSequence
                val start = b as Int
                // A hit always has length 1; searching "a,b" for ',' from 0 gives (1, 1).
                val index = StringUtils.indexOfAny(text, target as CharArray, start, ignoreCase = false)
                return if (index < 0) null else Pair(index, 1)
            }
            2 -> {
                val text = a as CharSequence
                val start = b as Int
                val strings = target as List<String>
                var match: Pair<Int, String>? = null
                // With a single candidate a plain indexOf is enough; with several, every position
                // is tried in turn.
                if (strings.size == 1) {
                    val value = strings.single()
                    val index = StringUtils.indexOf(text, value, start)
                    if (index >= 0) {
                        match = Pair(index, value)
                    }
                } else {
                    // A negative start is clamped to 0, so a start of -3 scans from the beginning.
                    var i = if (start >= 0) start else 0
                    val ranges: IntProgression = IntRange2(i, text.length, 1)
                    val step = ranges.step
                    // String and other CharSequence inputs run the same scan and differ only in
                    // the region-match helper they call.
                    if (text is String) {
                        // An empty range skips the scan entirely and leaves match null.
                        if (step > 0 && i <= ranges.last || step < 0 && ranges.last <= i) {
                            while (true) {
                                var next: String? = null
                                val subIterator = strings.iterator()
                                // Candidates are tried in list order at each position, so the
                                // first listed string that matches wins, not the longest.
                                while (subIterator.hasNext()) {
                                    val value = subIterator.next() as String
                                    if (StringUtils2.regionMatches(value, 0, false, text, i, value.length)) {
                                        next = value
                                        break
                                    }
                                }
                                if (next != null) {
                                    match = Pair(i, next)
                                    break
                                }
                                // The scan stops after checking the range's last position.
                                if (i == ranges.last) {
                                    break
                                }
                                i += step
                            }
                        }
                    } else {
                        if (step > 0 && i <= ranges.last || step < 0 && ranges.last <= i) {
                            while (true) {
                                var next: String? = null
                                val subIterator = strings.iterator()
                                while (subIterator.hasNext()) {
                                    val value = subIterator.next() as String
                                    if (StringUtils.regionMatchesChars(value, 0, text, i, value.length, ignoreCase = false)) {
                                        next = value
                                        break
                                    }
                                }
                                if (next != null) {
                                    match = Pair(i, next)
                                    break
                                }
                                if (i == ranges.last) {
                                    break
                                }
                                i += step
                            }
                        }
                    }
                }
                // The matched string becomes its length; "foo" found at 4 gives (4, 3).
                return if (match == null) null else Pair(match.first, match.second.length)
            }
            3 -> {
                // Count is the running accumulator, element is the current context element and
                // target is the context it must agree with.
                val count = a as Int
                val element = b as CoroutineElement
                val key = element.key
                val otherElement = (target as CoroutineContext).get(key)
                // Job elements are checked by ancestry rather than identity.
                if (key === Job) {
                    val job = otherElement as Job?
                    val coroutineElement = element as Job?
                    // Walk up the parents until the expected job or a non-scope job is reached.
                    var current: Job? = coroutineElement
                    // Climbs from the emitting job through parents only while each is a
                    // CoroutineScope2, stopping early at the expected job.
                    while (current != null) {
                        if (current === job || current !is CoroutineScope2) {
                            break
                        }
                        current = current.parent
                    }
                    // Throws when the climb ends anywhere other than the expected job, which
                    // covers emissions from a different coroutine.
                    if (current !== job) {
                        throw IllegalStateException(
                                ("Flow invariant is violated:\n" +
                                        "\t\tEmission from another coroutine is detected.\n" +
                                        "\t\tChild of $current, expected child of $job.\n" +
                                        "\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n" +
                                        "\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString())
                    }
                    // The job counts once only when the target context has one.
                    return if (job != null) count + 1 else count
                } else {
                    // Other elements must be the same instance; any mismatch returns Int.MIN_VALUE
                    // instead of a count.
                    return if (element === otherElement) count + 1 else Int.MIN_VALUE
                }
            }
            else -> {
                val isOpen = a as Boolean
                val event = b as Int
                val flag = DRActivity.DEFAULT_FLAGS
                for (fragment in (target as DRActivity).getFragments2()) {
                    // Only visible DiaryFragment instances are notified; null and other fragments
                    // are skipped.
                    if (fragment != null && fragment is DiaryFragment && fragment.isVisible) {
                        fragment.onKeyboardVisibilityChanged(event, isOpen)
                    }
                }
                return Unit
            }
        }
    }
}
