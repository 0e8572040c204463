/*
 * Holds one of several configurations chosen by kind, with four untyped slots whose meaning
 * depends on the constructor used. It can check filter-expression syntax (kind 4), parse an
 * expression into a FilterCondition tree (kind 3), track active and idle seconds per session key
 * (layout from the kind constructor for kinds other than 4), or act as a ResultCallback for a note
 * dialog (kind 6) or a saved picture. Parsing flows from parseExpression through buildExpression,
 * whose leaves become operands via toOperand. refreshTimestamps only updates keys that recordHit
 * has already added. Each method casts the slots to the types its own constructor stored, so using
 * it on an instance built another way can throw ClassCastException.
 */
package state

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.archive.Logger2
import app.error.SyncExceptionStore
import app.dialog.ResultCallback
import app.cdss.DispatchTask
import app.cynelio.listeners.NoteRenderer
import app.model.Note
import app.ui.util2.FileUtils
import app.vitals.dataset.DatasetController
import app.vitals.row.PanelRow
import com.dorsaza.app.digistatmobile.modules.log.LogModule
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.commonlib.exception.ExceptionRecord
import com.dorsaza.commonlib.exception.UMSError
import app.tasks.FalseCondition
import app.tasks.FilterCondition
import app.tasks.ProviderSource
import app.tasks.ValueComparison
import expression.ComparisonOperator
import expression.LogicalNode
import image.BitmapUtils
import session.SessionInfo
import worker.SessionWorker
import java.util.UUID

// Multi-purpose holder: `kind` selects which role the four slots play.
class DashboardFilterList : ResultCallback {

    /**
     * Selects the role of the slots; onSuccess and onError treat only 6 specially and send every
     * other kind down the picture branch.
     */
    @JvmField
    var kind: Int = 0

    @JvmField
    var first: Any? = null

    /**
     * Read-only after construction; every constructor assigns it exactly once.
     */
    @JvmField
    val second: Any?

    @JvmField
    var third: Any? = null

    @JvmField
    var fourth: Any? = null

    /**
     * Stores the slots as given; for kind 6, onSuccess expects a NoteRenderer, a Note and two
     * Views in that order.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    constructor(kind: Int) {
        this.kind = kind
        // Kind 4 gets the validation layout; any other value gets the session-tracker layout,
        // where first is the log tag and third and fourth map session keys to SessionInfo and
        // ScanState.
        when (kind) {
            4 -> {
                second = ArrayList<Any?>()
                third = setOf("==", "!=", ">=", "<=", ">", "<", "&&", "||")
                // Regex source embedded into isValidExpression's token pattern: a braced number
                // with optional dotted names and inner spaces, so "{ 3.temp }" matches but
                // "{temp}" does not.
                first = "\\{\\s*\\d+(?:\\.[A-Za-z_][A-Za-z0-9_]*)*\\s*\\}"
                // Checks a trimmed brace body, for example "3.temp" or "12"; a leading name such
                // as "temp.3" fails.
                fourth = Regex("^\\d+(?:\\.[A-Za-z_][A-Za-z0-9_]*)*$")
            }

            else -> {
                first = DashboardFilterList::class.java.simpleName
                second = UUID.randomUUID().toString()
                System.currentTimeMillis()
                third = HashMap<String, SessionInfo>()
                fourth = HashMap<String, ScanState>()
            }
        }
    }

    constructor(expression: String) {
        kind = 3
        first = expression
        // Alternatives are tried left to right: quoted text, braced placeholder, two-character
        // operators before one-character ones so ">=" is not split, parentheses, numbers, then
        // bare words with dots; a lone "=" or "!" matches nothing and leaves a non-blank gap.
        second = Regex("\"([^\"]*)\"|(\\{[^}]+\\})|(>=|<=|==|!=|&&|\\|\\||>|<)|([()])|(\\d+(?:\\.\\d+)?)|([A-Za-z0-9_.]+)")
        // Used by toOperand on the text inside quotes; unlike the validation pattern it allows no
        // spaces, so "{4.a.b}" matches and "{ 4.a }" does not.
        third = Regex("\\{\\d+(?:\\.[A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)?\\}")
        // Higher numbers bind tighter, so "a > 1 && b == 2 || c < 3" groups as ((a > 1) && (b ==
        // 2)) || (c < 3).
        fourth = mapOf(
            "||" to 1,
            "&&" to 2,
            "==" to 3,
            "!=" to 3,
            ">" to 4,
            "<" to 4,
            ">=" to 4,
            "<=" to 4
        )
    }

    /**
     * Kind 7 only stores its four collaborators; no method here reads them under that kind.
     */
    constructor(connector: SyncExceptionStore, errorReporter: ExceptionRecord, service: DGMService, logModule: LogModule) {
        kind = 7
        fourth = connector
        first = errorReporter
        second = service
        third = logModule
    }

    /**
     * Kind 15 picture callback: the Bitmap is written to path, the file at uri is deleted, and
     * name travels to the DispatchTask.
     */
    constructor(path: String, controller: DatasetController, uri: Uri, name: String) {
        kind = 15
        first = path
        third = controller
        fourth = uri
        second = name
    }


    override fun onSuccess(data: Any) {
        // Read before branching: a Note for kind 6, the name string for the picture branch.
        val value = second
        when (kind) {
            6 -> {
                val dialog = first as NoteRenderer
                androidx.savedstate.SavedStateHelpers.logInfo(
                    "showMissingReasonDialog::onSuccess: {%s} %s", 2, dialog.TAG,
                    arrayOf<Any?>("viewNotes", data)
                )
                // The note id leaves the pending edit set before the text is added, then the third
                // view is hidden and the fourth shown with the returned text.
                val pending = dialog.editedNoteIds
                val reason = value as Note
                pending.remove(reason.id)
                NoteRenderer.addNote(dialog, reason.id, data.toString())
                (third as View).visibility = View.GONE
                val notesView = fourth as View
                notesView.visibility = View.VISIBLE
                notesView.findViewById<TextView>(2131297948).text = data.toString()
            }

            else -> {
                // Any result that is not a Bitmap is ignored here.
                if (data is Bitmap) {
                    val path = first as String
                    // Written as JPEG at quality 85 before the source file is deleted, so the
                    // picture exists at path first.
                    BitmapUtils.save(data, path, Bitmap.CompressFormat.JPEG, 85)
                    val controller = third as DatasetController
                    FileUtils.deleteFile(controller.getContext(), (fourth as Uri).path)
                    // Throws if the controller has no listener; its owner must be a PanelRow.
                    val session = controller.listener!!
                    // Posting to the main looper runs DispatchTask on the UI thread whichever
                    // thread delivered the result.
                    Handler(Looper.getMainLooper()).post(
                        DispatchTask(session.owner as PanelRow, path, 12, value as String)
                    )
                }
            }
        }
    }

    /**
     * Only logs; a null reason still logs, producing "null" in the picture message.
     */
    override fun onError(reason: UMSError?) {
        when (kind) {
            6 -> androidx.savedstate.SavedStateHelpers.logInfo(
                "showMissingReasonDialog::onFailure: %s", 1, (first as NoteRenderer).TAG,
                arrayOf<Any?>(reason)
            )

            else -> {
                Logger2.error("a", "onPictureTaken:: createResizedPicture: ERROR! message: " + reason?.message)
                (third as DatasetController).listener
            }
        }
    }

    // Splits the expression into tokens; any non-blank text between tokens makes it invalid.
    fun parseExpression(): FilterCondition? {
        // Whitespace between tokens is allowed, so "a==1" and "a == 1" give the same three tokens,
        // while "a = 1" returns null because "=" is left unmatched.
        val tokens = mutableListOf<String>()
        val regex = second as Regex
        val input = first as String

        var pos = 0

        for (match in regex.findAll(input)) {
            val before = input.substring(pos, match.range.first)
            if (!before.isBlank()) return null
            tokens.add(match.value)
            pos = match.range.last + 1
        }

        val after = input.substring(pos)
        if (!after.isBlank()) return null
        // An empty or all-blank input yields no tokens, and buildExpression then returns null.
        return buildExpression(tokens)
    }

    // Shunting-yard to postfix, then folds the postfix tokens into an expression tree.
    private fun buildExpression(tokens: List<String>): FilterCondition? {
        val out = mutableListOf<String>()
        val ops = kotlin.collections.ArrayDeque<String>()
        val precedence = fourth as Map<String, Int>

        for (token in tokens) {
            // Popping while the stacked operator's precedence is greater or equal makes operators
            // left-associative: "a && b && c" becomes a b && c &&. "(" is not in the map, so
            // popping stops at it.
            if (token in precedence) {
                while (ops.isNotEmpty() && ops.last() in precedence &&
                    precedence[ops.last()]!! >= precedence[token]!!
                ) {
                    out.add(ops.removeLast())
                }
                ops.addLast(token)
            } else if (token == "(") {
                ops.addLast(token)
            } else if (token == ")") {
                while (ops.isNotEmpty() && ops.last() != "(") {
                    out.add(ops.removeLast())
                }
                // A ")" with no matching "(" makes the whole expression invalid.
                if (ops.isEmpty()) return null
                ops.removeLast()
            } else {
                out.add(token)
            }
        }

        while (ops.isNotEmpty()) {
            val op = ops.removeLast()
            // Any "(" still stacked at the end means an unclosed parenthesis.
            if (op == "(" || op == ")") return null
            out.add(op)
        }

        // Postfix evaluation: every non-operator token is pushed as a FalseCondition leaf holding
        // its raw text. For "a == 1 || b != 2" the postfix a 1 == b 2 != || yields two
        // ValueComparisons joined by a LogicalNode with flag 1.
        val stack = kotlin.collections.ArrayDeque<FilterCondition>()
        for (tok in out) {
            when (tok) {
                "||", "&&" -> {
                    if (stack.size < 2) return null
                    val b = stack.removeLast()
                    val a = stack.removeLast()
                    // Logical operators accept any two conditions, including comparisons and bare
                    // leaves; 1 marks "||" and 0 marks "&&".
                    stack.addLast(LogicalNode(a, b, if (tok == "||") 1 else 0))
                }

                "<", "<=", "==", "!=", ">", ">=" -> {
                    if (stack.size < 2) return null
                    val rightToken = stack.removeLast()
                    val leftToken = stack.removeLast()
                    // Comparison operands must be plain tokens. In "(a == b) == c" the left side
                    // is a ValueComparison, so the method returns null.
                    val rightOperand = toOperand(rightToken) ?: return null
                    val leftOperand = toOperand(leftToken) ?: return null
                    val op = when (tok) {
                        "<" -> ComparisonOperator.LESS
                        "<=" -> ComparisonOperator.LESS_OR_EQUALS
                        ">" -> ComparisonOperator.GREATER
                        ">=" -> ComparisonOperator.GREATER_OR_EQUALS
                        "!=" -> ComparisonOperator.NOT_EQUALS
                        else -> ComparisonOperator.EQUALS
                    }
                    stack.addLast(ValueComparison(leftOperand, op, rightOperand))
                }

                else -> stack.addLast(FalseCondition(tok))
            }
        }

        // More than one item left, as in "a b", or none at all gives null; a single bare token
        // such as "a" comes back as a FalseCondition.
        return stack.singleOrNull()
    }

    /**
     * Accepts only leaf tokens. Quoted text loses its quotes and gets type 1 only if the remainder
     * is a placeholder: "\"{2.x}\"" gives ("{2.x}", 1), "\"abc\"" gives ("abc", 0). An unquoted
     * "{2.x}" keeps its braces with type 1, and numbers or words get type 0.
     */
    fun toOperand(expr: FilterCondition?): ProviderSource? {
        if (expr !is FalseCondition) return null
        val token = expr.expression
        return when {
            token.startsWith("\"") && token.endsWith("\"") -> {
                val value = token.substring(1, token.length - 1)
                if ((third as Regex).matches(value)) ProviderSource(value, 1)
                else ProviderSource(value, 0)
            }

            token.startsWith("{") && token.endsWith("}") ->
                ProviderSource(token, 1)

            else ->
                ProviderSource(token, 0)
        }
    }

    /**
     * Needs the kind 4 layout. Runs three passes: apostrophe and quote-parity checks, a token
     * adjacency check, then a character scan that tracks quotes, parentheses and comparisons.
     */
    fun isValidExpression(str: String): Boolean {
        if (str.contains('\'')) {
            return false
        }

        var countQuotes = 0
        for (i in str.indices) {
            if (str[i] == '"') {
                countQuotes++
            }
        }
        // An odd count means an unterminated quoted string.
        if (countQuotes % 2 != 0) {
            return false
        }

        val tokenPattern =
            Regex("\"([^\"]*)\"|(" + (first as String) + ")|(>=|<=|==|!=|>|<|=)|(\\|\\||&&)|([()])|(\\d+(?:\\.\\d+)?)|([A-Za-z0-9_.]+)")

        // Unlike parseExpression, unmatched text between tokens is dropped rather than rejected;
        // the character scan catches it instead.
        val tokens = tokenPattern.findAll(str).map { it.value }.filter { it.isNotBlank() }.toList()
        val operators = third as Set<String>

        // Nothing, or an operator at either end, is rejected, such as "&& a == 1".
        if (tokens.isEmpty() || operators.contains(tokens.first()) ||
            operators.contains(tokens.last())
        ) return false

        // Rejects two operators in a row, anything but an operator or ")" after ")", and "(" after
        // a plain operand, as in "a (b == 1)".
        for (i in 0..<tokens.size - 1) {
            val previous: String = tokens[i]
            val current: String = tokens[i + 1]

            if (operators.contains(previous) && operators.contains(current)
            ) return false
            if (previous == ")" && !operators.contains(current) &&
                ")" != current
            ) return false
            if (!operators.contains(previous) && "(" != previous
                && ")" != previous && "(" == current
            ) return false
        }

        var inQuotes = false
        var parenCount = 0
        // Logical operators and ')' are only accepted after a comparison.
        var expectOperand = true
        var hasComparison = false

        var i = 0
        while (i < str.length) {
            val c = str[i]

            // Quote characters toggle the flag and everything between them is skipped, so
            // operators inside strings are not checked.
            if (c == '"') {
                inQuotes = !inQuotes
                i++
                continue
            }
            if (inQuotes) {
                i++
                continue
            }

            when (c) {
                '{' -> {
                    // The placeholder body must close and, once trimmed, match the kind 4 body
                    // pattern; the scan then resumes after "}".
                    val end = str.indexOf('}', i + 1)
                    if (end == -1) {
                        return false
                    }

                    val token: String = str.substring(i + 1, end)
                    if (!(fourth as Regex).matches(token.trim())) {
                        return false
                    }

                    i = end + 1
                    continue
                }

                '}' -> {
                    // A "}" outside any placeholder has no opening brace.
                    return false
                }

                '(' -> {
                    parenCount++
                    expectOperand = true
                }

                ')' -> {
                    // Rejects ")" without an open "(", and ")" directly after "(" or a logical
                    // operator, so "(a)" fails because no comparison came first.
                    if (parenCount == 0) {
                        return false
                    }
                    parenCount--
                    if (expectOperand) {
                        return false
                    }

                    expectOperand = false
                }

                '!', '<', '=', '>' -> {
                    // Two-character forms are checked first; a lone "=" or "!" reaches the final
                    // branch and fails.
                    val op: String
                    if (c == '=' && i + 1 < str.length && str[i + 1] == '=') {
                        op = "=="
                    } else if (c == '!' && i + 1 < str.length && str[i + 1] == '=') {
                        op = "!="
                    } else if (c == '<' && i + 1 < str.length && str[i + 1] == '=') {
                        op = "<="
                    } else if (c == '>' && i + 1 < str.length && str[i + 1] == '=') {
                        op = ">="
                    } else if (c == '<') {
                        op = "<"
                    } else {
                        if (c != '>') return false
                        op = ">"
                    }

                    var j = i + op.length
                    // A third operator character, as in "===" or "<>", is rejected.
                    if (j < str.length && str[j] in charArrayOf('=', '!', '<', '>')) {
                        return false
                    }
                    while (j < str.length && str[j].isWhitespace()) {
                        j++
                    }

                    if (j >= str.length) {
                        return false
                    }

                    val next = str[j]
                    // Quoted right-hand values are only allowed with "==" and "!=", so "{1.a} >
                    // \"x\"" fails.
                    if (next == '"' && !listOf(
                            "==",
                            "!="
                        ).contains(op)
                    ) {
                        return false
                    }


                    // The right-hand side must start with a quote or digit: "{1.a} >= 5" passes,
                    // "a == b" fails.
                    if (next != '"' && !Character.isDigit(next)) {
                        return false
                    }

                    hasComparison = true
                    expectOperand = false
                    // Advances to the operator's last character; the shared increment below then
                    // steps past it.
                    i += op.length - 1
                }

                '|' -> {
                    if (expectOperand) {
                        return false
                    }
                    // A single "|" or "&" is rejected; the pair is consumed by advancing i once
                    // here and once below.
                    if (i + 1 >= str.length || str[i + 1] != '|') {
                        return false
                    }

                    expectOperand = true
                    i++
                }

                '&' -> {
                    if (expectOperand) {
                        return false
                    }
                    if (i + 1 >= str.length || str[i + 1] != '&') {
                        return false
                    }

                    expectOperand = true
                    i++
                }
            }
            i++
        }

        // Requires closed quotes, balanced parentheses and at least one comparison, so "a" alone
        // is invalid.
        return !inQuotes && parenCount == 0 && hasComparison
    }

    /**
     * Stores the session, creates zeroed counters on first sight, closes any open idle period,
     * restarts the active period at now and attaches a SessionWorker bound to this tracker. Any
     * failure is logged under the tag in first instead of being thrown.
     */
    fun recordHit(session: SessionInfo) {
        try {
            (third as HashMap<String, SessionInfo>)[session.key] = session
            try {
                val timeStamps = fourth as HashMap<String, ScanState>
                val key = session.key
                if (!timeStamps.containsKey(key)) {
                    val times = ScanState()
                    times.attempts = 0
                    times.timeout = 0
                    times.errors = 0
                    times.limit = 0
                    times.enabled = null
                    timeStamps[key] = times
                }
                val tracker = timeStamps[key]
                // Epoch seconds as Int. errors holds the start of the idle period and limit the
                // idle seconds, so errors 1000 and nowSec 1030 add 30 to limit.
                val nowSec = (System.currentTimeMillis() / 1000L).toInt()
                if (tracker!!.errors != 0) {
                    tracker.limit += nowSec - tracker.errors
                    tracker.errors = 0
                }
                tracker.attempts = nowSec
                tracker.enabled = true // session is active now
                session.listener = SessionWorker(this, session, 12, false)
            } catch (e: Exception) {
                Logger2.error(first as String, e.message)
            }
        } catch (e: Exception) {
            Logger2.error(first as String, e.message)
        }
    }

    /**
     * Per tracked key, the first block moves attempts forward and the second moves errors forward.
     * An active session just resets attempts to now. Otherwise, if enabled is true or the session
     * has a nonzero timestamp and attempts is set, the elapsed seconds go into timeout: attempts
     * 1000 at now 1045 adds 45.
     */
    fun refreshTimestamps() {
        val timeStamps = fourth as HashMap<String, ScanState>
        val sessions = third as HashMap<String, SessionInfo>
        for (entry in timeStamps.entries) {
            if (timeStamps.containsKey(entry.key)) {
                val tracker = timeStamps[entry.key]
                val holder = sessions[entry.key]
                if (holder != null && holder.isActive) {
                    val now = (System.currentTimeMillis() / 1000L).toInt()
                    tracker!!.attempts = now
                } else if ((tracker!!.enabled != null && tracker.enabled == true || (holder != null && holder.timestamp != 0L)) &&
                    tracker.attempts != 0
                ) {
                    val now = (System.currentTimeMillis() / 1000L).toInt()
                    tracker.timeout += (now - tracker.attempts)
                    tracker.attempts = now
                }
            }
            // A session with a nonzero timestamp sets errors to now. Otherwise, if enabled is
            // false or the session is active and errors is set, the elapsed seconds are added to
            // limit and errors restarts at now.
            if (timeStamps.containsKey(entry.key)) {
                val tracker = timeStamps[entry.key]
                val holder = sessions[entry.key]
                if (holder != null && holder.timestamp != 0L) {
                    val now = (System.currentTimeMillis() / 1000L).toInt()
                    tracker!!.errors = now
                } else if ((tracker!!.enabled != null && tracker.enabled == false || (holder != null && holder.isActive)) &&
                    tracker.errors != 0
                ) {
                    val now = (System.currentTimeMillis() / 1000L).toInt()
                    tracker.limit += (now - tracker.errors)
                    tracker.errors = now
                }
            }
        }
    }

}
