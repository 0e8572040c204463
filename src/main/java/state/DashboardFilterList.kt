package state

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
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
import expression.ComparisonNode
import expression.ComparisonOperator
import expression.Expression
import expression.LogicalNode
import expression.Operand
import expression.TokenNode
import image.BitmapUtils
import session.SessionInfo
import worker.SessionWorker
import java.io.IOException
import java.io.InterruptedIOException
import java.net.Socket
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

// Multi-purpose holder: `kind` selects which role the four slots play.
class DashboardFilterList : ResultCallback, e7.k_2, e7.l_2, w8.v_2, y7.f {


    companion object {

        @JvmField
        var instance: DashboardFilterList? = null

        @JvmStatic
        fun getInstance(): DashboardFilterList {
            // The kind 9 instance is created on first request.
            if(instance == null){
                instance = DashboardFilterList(9)
            }
            return instance!!
        }

        // Bits in mask clear the matching call arguments (1: enqueued, 2: finished, 4: finished async).
        @JvmStatic
        fun promoteAndExecute(
            dispatcher: DashboardFilterList,
            enqueuedCall: j8.l_2?,
            finishedCall: j8.o_2?,
            finishedAsyncCall: j8.l_2?,
            mask: Int
        ) {
            var enqueued = enqueuedCall
            var finished = finishedCall
            var finishedAsync = finishedAsyncCall
            if ((mask and 1) != 0) {
                enqueued = null
            }
            if ((mask and 2) != 0) {
                finished = null
            }
            if ((mask and 4) != 0) {
                finishedAsync = null
            }
            g8.f.a
            // Read once, before taking the lock, so promotion and the dispatch loop below agree on
            // the same state.
            val shutdown = (dispatcher.getExecutor() as ThreadPoolExecutor).isShutdown
            val effects = synchronized(dispatcher) {
                val readyAsyncCalls = dispatcher.second as ArrayDeque<j8.l_2>
                val runningAsyncCalls = dispatcher.third as ArrayDeque<j8.l_2>
                val runningSyncCalls = dispatcher.fourth as ArrayDeque<j8.o_2>
                // A finished sync call must still be in the running-sync queue; finishing it twice
                // throws.
                if (finished != null && !runningSyncCalls.remove(finished)) {
                    throw IllegalStateException("Call wasn't in-flight!")
                }
                if (finishedAsync != null) {
                    // The host counter is lowered before the removal check, so it drops even when
                    // the removal then throws.
                    finishedAsync.g.decrementAndGet()
                    if (!runningAsyncCalls.remove(finishedAsync)) {
                        throw IllegalStateException("Call wasn't in-flight!")
                    }
                }
                if (enqueued != null) {
                    readyAsyncCalls.add(enqueued)
                    val call = enqueued.h
                    // Unless call.h is set, a new call adopts the counter of a running or ready
                    // call with the same host, so both count against one limit.
                    if (!call.h) {
                        val existing = dispatcher.findByHost((call.g.h as f8.o_2).d)
                        if (existing != null) {
                            enqueued.g = existing.g
                        }
                    }
                }
                if ((finished != null || finishedAsync != null) && (shutdown || runningAsyncCalls.isEmpty())) {
                    runningSyncCalls.isEmpty()
                }
                if (!shutdown) {
                    val list = ArrayList<j8.l_2>()
                    val iterator = readyAsyncCalls.iterator()
                    while (iterator.hasNext()) {
                        val asyncCall = iterator.next()
                        // At most 64 async calls run at once. A call whose host counter is already
                        // at 5 stays in the ready queue and the loop moves past it to later calls.
                        if (runningAsyncCalls.size >= 64) {
                            break
                        }
                        // The counter is shared by calls to the same host (see the enqueue step),
                        // so 5 is a per-host limit. It is raised under the lock, before the call
                        // reaches the executor.
                        if (asyncCall.g.get() < 5) {
                            iterator.remove()
                            asyncCall.g.incrementAndGet()
                            list.add(asyncCall)
                            runningAsyncCalls.add(asyncCall)
                        }
                    }
                    Q6.B_2(list)
                } else {
                    val list = l6.m_2.a1(readyAsyncCalls)
                    readyAsyncCalls.clear()
                    Q6.B_2(list)
                }
            }
            val calls = effects.a as List<*>
            val size = calls.size
            // Calls are started or failed outside the dispatcher lock, because the callbacks and
            // the rejection path below call back into promoteAndExecute.
            for (index in 0 until size) {
                val asyncCall = calls[index] as j8.l_2
                if (shutdown) {
                    val ioException = InterruptedIOException("executor rejected")
                    ioException.initCause(null)
                    val call = asyncCall.h
                    call.j(ioException)
                    asyncCall.f_2.f(call, ioException)
                } else {
                    val executor = dispatcher.getExecutor()
                    val call = asyncCall.h
                    // If execute throws, the call gets an InterruptedIOException with the
                    // rejection as its cause.
                    var success = false
                    try {
                        (executor as ThreadPoolExecutor).execute(asyncCall)
                        success = true
                    } catch (e: RejectedExecutionException) {
                        val ioException = InterruptedIOException("executor rejected")
                        ioException.initCause(e)
                        val rejectedCall = asyncCall.h
                        rejectedCall.j(ioException)
                        asyncCall.f_2.f(rejectedCall, ioException)
                    } finally {
                        if (!success) {
                            // Mask 3 drops the first two arguments, so this only retires asyncCall
                            // from the running queue and lowers its host counter.
                            promoteAndExecute(call.f_2.a, null, null, asyncCall, 3)
                        }
                    }
                }
            }
        }

    }


    @JvmField
    var kind: Int = 0

    @JvmField
    var first: Any? = null

    @JvmField
    val second: Any?

    @JvmField
    var third: Any? = null

    @JvmField
    var fourth: Any? = null

    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    constructor(storageManager: B7.m_2, module: N6.y_2) {
        kind = 8
        first = storageManager
        second = module
        third = storageManager.b(N6.C_2(this, 1))
        fourth = storageManager.b(N6.C_2(this, 0))
    }

    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            4 -> {
                second = ArrayList<Any?>()
                third = setOf("==", "!=", ">=", "<=", ">", "<", "&&", "||")
                // A pattern fragment, not a Regex. isValidExpression splices it into its token
                // pattern so that "{3}" or "{3.name}" stays one token.
                first = "\\{\\s*\\d+(?:\\.[A-Za-z_][A-Za-z0-9_]*)*\\s*\\}"
                // Checked against the trimmed text between braces. It must be digits, optionally
                // followed by dotted identifiers, for example "3.value". "3.5" or "x" fails.
                fourth = Regex("^\\d+(?:\\.[A-Za-z_][A-Za-z0-9_]*)*$")
            }

            9 -> {
                // Lock object for onSaved and resumeTimeout. second posts timeouts on the main
                // thread.
                first = Any()
                second = Handler(Looper.getMainLooper(), Q.m_2(this))
            }

            14 -> {
                // Queues for promoteAndExecute: second holds ready async calls, third running
                // async calls, fourth running sync calls.
                second = ArrayDeque<Any?>()
                third = ArrayDeque<Any?>()
                fourth = ArrayDeque<Any?>()
            }

            else -> {
                // first is the log tag. third maps session key to session, and fourth maps the
                // same key to its time tracker.
                first = DashboardFilterList::class.java.simpleName
                second = UUID.randomUUID().toString()
                System.currentTimeMillis()
                third = HashMap<String, SessionInfo>()
                fourth = HashMap<String, ScanState>()
            }
        }
    }

    constructor(proto: g7.E_2, nameResolver: d8.p_2, metadataVersion: h7.a_2, sourceProvider: C7.h_2) {
        kind = 17
        first = nameResolver
        second = metadataVersion
        third = sourceProvider
        // Keyed by resolved class name, so b() finds a class proto by id or returns null.
        fourth = (proto.l as Iterable<g7.j_2>).associateBy { o6.e.e(nameResolver, it.j) }
    }

    @Throws(IOException::class)
    constructor(socket: Socket) {
        kind = 16
        first = socket
        second = AtomicInteger()
        third = x8.d_2(this)
        fourth = x8.c(this)
    }

    constructor(expression: String) {
        kind = 3
        first = expression
        // Alternation order matters: two-character operators come before ">" and "<", so ">=" is
        // never split into ">" and "=". Quoted strings and brace references are matched whole,
        // before bare words.
        second = Regex("\"([^\"]*)\"|(\\{[^}]+\\})|(>=|<=|==|!=|&&|\\|\\||>|<)|([()])|(\\d+(?:\\.\\d+)?)|([A-Za-z0-9_.]+)")
        third = Regex("\\{\\d+(?:\\.[A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)?\\}")
        // Higher binds tighter: relational 4, equality 3, && 2, || 1. For example "a == 1 || b < 2
        // && c" groups as "(a == 1) || ((b < 2) && c)".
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

    constructor(resolver: d8.p_2, signature: e7.n_2) {
        kind = 11
        fourth = resolver
        third = resolver
        first = signature
        second = ArrayList<Any?>()
    }

    constructor(loader: t4.d_2, name: l7.f?, visitor: w2.h_2) {
        kind = 13
        second = loader
        third = name
        fourth = visitor
        first = ArrayList<Any?>()
    }

    constructor(connector: SyncExceptionStore, errorReporter: ExceptionRecord, service: DGMService, logModule: LogModule) {
        kind = 7
        fourth = connector
        first = errorReporter
        second = service
        third = logModule
    }

    constructor(visitor: w2.h_2, owner: DashboardFilterList, annotations: ArrayList<Any?>) {
        kind = 12
        second = visitor
        third = owner
        fourth = annotations
        first = visitor
    }

    constructor(path: String, controller: DatasetController, uri: Uri, name: String) {
        kind = 15
        first = path
        third = controller
        fourth = uri
        second = name
    }

    constructor(classDescriptor: A7.n_2) {
        kind = 1
        fourth = classDescriptor
        val entries = classDescriptor.j.y as Iterable<g7.t_2>
        first = entries.associateBy { o6.e.g(classDescriptor.q.b as i7.f, it.i) }
        val descriptor = fourth as A7.n_2
        second = (descriptor.q.a as y7.j_2).a_3.c(A7.k_2(0, this, descriptor))
        val storageManager = ((fourth as A7.n_2).q.a as y7.j_2).a_3
        third = B7.i_2(storageManager, A7.l_2(0, this), 0)
    }

    @Synchronized
    fun getExecutor(): ExecutorService {
        // The executor is created once, on first use. It has 0 core threads, no thread cap, a 60 s
        // idle timeout and a SynchronousQueue, so each task gets its own thread and nothing waits
        // in a queue. The real concurrency limit is the 64/5 rule in promoteAndExecute.
        if ((first as ThreadPoolExecutor?) == null) {
            val unit = TimeUnit.SECONDS
            val queue = SynchronousQueue<Runnable>()
            val name = g8.f.b + " Dispatcher"
            val threadFactory = g8.e(name, false)
            first = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, unit, queue, threadFactory)
        }
        return first as ThreadPoolExecutor
    }


    override fun onSuccess(data: Any) {
        val value = second
        when (kind) {
            6 -> {
                val dialog = first as NoteRenderer
                androidx.savedstate.a_2.o(
                    "showMissingReasonDialog::onSuccess: {%s} %s", 2, dialog.TAG,
                    arrayOf<Any?>("viewNotes", data)
                )
                // The reason leaves the pending set before the note is saved.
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
                // Only Bitmap results are handled. The picture is saved as JPEG at quality 85,
                // then the capture callback runs on the main thread with the path and second.
                if (data is Bitmap) {
                    val path = first as String
                    BitmapUtils.save(data, path, Bitmap.CompressFormat.JPEG, 85)
                    val controller = third as DatasetController
                    FileUtils.deleteFile(controller.getContext(), (fourth as Uri).path)
                    val session = controller.listener!!
                    Handler(Looper.getMainLooper()).post(
                        DispatchTask(session.owner as PanelRow, path, 12, value as String)
                    )
                }
            }
        }
    }

    override fun onError(reason: UMSError?) {
        when (kind) {
            6 -> androidx.savedstate.a_2.o(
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
    fun parseExpression(): Expression? {
        val tokens = mutableListOf<String>()
        val regex = second as Regex
        val input = first as String

        var pos = 0

        // Tokens must cover the whole input apart from whitespace. In "a == 1 $" the "$" is not
        // matched, so the method returns null.
        for (match in regex.findAll(input)) {
            val before = input.substring(pos, match.range.first)
            if (!before.isBlank()) return null
            tokens.add(match.value)
            pos = match.range.last + 1
        }

        val after = input.substring(pos)
        if (!after.isBlank()) return null
        return buildExpression(tokens)
    }

    // Shunting-yard to postfix, then folds the postfix tokens into an expression tree.
    private fun buildExpression(tokens: List<String>): Expression? {
        val out = mutableListOf<String>()
        val ops = kotlin.collections.ArrayDeque<String>()
        val precedence = fourth as Map<String, Int>

        for (c in tokens) {
            if (c in precedence) {
                // Popping on ">=" makes equal-precedence operators left-associative. For example
                // "1 || 2 || 3" becomes postfix [1, 2, ||, 3, ||].
                while (ops.isNotEmpty() && ops.last() in precedence &&
                    precedence[ops.last()]!! >= precedence[c]!!
                ) {
                    out.add(ops.removeLast())
                }
                ops.addLast(c)
            } else if (c == "(") {
                ops.addLast(c)
            } else if (c == ")") {
                while (ops.isNotEmpty() && ops.last() != "(") {
                    out.add(ops.removeLast())
                }
                // A ")" with no open "(" makes the expression invalid.
                if (ops.isEmpty()) return null
                ops.removeLast()
            } else {
                out.add(c)
            }
        }

        while (ops.isNotEmpty()) {
            val op = ops.removeLast()
            // Any "(" left over means an unclosed parenthesis.
            if (op == "(" || op == ")") return null
            out.add(op)
        }

        val stack = kotlin.collections.ArrayDeque<Expression>()
        for (tok in out) {
            when (tok) {
                "||", "&&" -> {
                    if (stack.size < 2) return null
                    val b = stack.removeLast()
                    val a = stack.removeLast()
                    // Flag 1 marks ||, 0 marks &&.
                    stack.addLast(LogicalNode(a, b, if (tok == "||") 1 else 0))
                }

                "<", "<=", "==", "!=", ">", ">=" -> {
                    if (stack.size < 2) return null
                    val rightToken = stack.removeLast()
                    val leftToken = stack.removeLast()
                    // Comparison operands must be plain tokens. In "(a == b) == c" the left side
                    // is a ComparisonNode, so the method returns null.
                    val rightOperand = toOperand(rightToken) ?: return null
                    val leftOperand = toOperand(leftToken) ?: return null
                    val op = when (tok) {
                        "<" -> ComparisonOperator.LT
                        "<=" -> ComparisonOperator.LE
                        ">" -> ComparisonOperator.GT
                        ">=" -> ComparisonOperator.GE
                        "!=" -> ComparisonOperator.NE
                        else -> ComparisonOperator.EQ
                    }
                    stack.addLast(ComparisonNode(leftOperand, op, rightOperand))
                }

                else -> stack.addLast(TokenNode(tok))
            }
        }

        return stack.singleOrNull()
    }

    fun toOperand(expr: Expression?): Operand? {
        if (expr !is TokenNode) return null
        val token = expr.text
        return when {
            // The quotes are stripped. A quoted value shaped like a reference, such as
            // "\"{2.x}\"", is still treated as a reference (flag 1).
            token.startsWith("\"") && token.endsWith("\"") -> {
                val value = token.substring(1, token.length - 1)
                if ((third as Regex).matches(value)) Operand(value, 1)
                else Operand(value, 0)
            }

            // A brace reference keeps its braces.
            token.startsWith("{") && token.endsWith("}") ->
                Operand(token, 1)

            else ->
                Operand(token, 0)
        }
    }

    fun isValidExpression(str: String): Boolean {
        // Single quotes are never allowed, and an odd number of double quotes means an unclosed
        // string.
        if (str.contains('\'')) {
            return false
        }

        var countQuotes = 0
        for (i in str.indices) {
            if (str[i] == '"') {
                countQuotes++
            }
        }
        if (countQuotes % 2 != 0) {
            return false
        }

        val tokenPattern =
            Regex("\"([^\"]*)\"|(" + (first as String) + ")|(>=|<=|==|!=|>|<|=)|(\\|\\||&&)|([()])|(\\d+(?:\\.\\d+)?)|([A-Za-z0-9_.]+)")

        val tokens = tokenPattern.findAll(str).map { it.value }.filter { it.isNotBlank() }.toList()
        val operators = third as Set<String>

        // An expression may not start or end with an operator.
        if (tokens.isEmpty() || operators.contains(tokens.first()) ||
            operators.contains(tokens.last())
        ) return false

        for (i in 0..<tokens.size - 1) {
            val previous: String = tokens[i]
            val current: String = tokens[i + 1]

            // Two operators may not be adjacent. After ")" only an operator or another ")" may
            // follow. "(" may only come first, after an operator, or after another "(".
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

            // Quoted text is skipped whole, so braces, operators and parentheses inside quotes are
            // not checked.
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
                    // The first "}" closes the reference. A "}" outside any reference is rejected
                    // at the '}' branch.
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
                    return false
                }

                '(' -> {
                    // After "(" an operand must follow, so "()" and "(&& ...)" fail.
                    parenCount++
                    expectOperand = true
                }

                ')' -> {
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
                    val op: String
                    // A lone '=' or '!' falls through to the final branch and returns false, so
                    // only ==, !=, <, <=, >, >= pass.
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
                    // A third operator character, as in "===" or "<=>", is rejected.
                    if (j < str.length && str[j] in charArrayOf('=', '!', '<', '>')) {
                        return false
                    }
                    while (j < str.length && str[j].isWhitespace()) {
                        j++
                    }

                    if (j >= str.length) {
                        return false
                    }

                    // The right side must start with a digit or a quote, and only == and != may
                    // compare with a quoted string. For example "{1.x} >= 5" passes but "{1.x} >
                    // \"a\"" fails.
                    val next = str[j]
                    if (next == '"' && !listOf(
                            "==",
                            "!="
                        ).contains(op)
                    ) {
                        return false
                    }


                    if (next != '"' && !Character.isDigit(next)) {
                        return false
                    }

                    hasComparison = true
                    expectOperand = false
                    // This skips the rest of the operator. The i++ after the when then moves past
                    // its last character.
                    i += op.length - 1
                }

                '|' -> {
                    if (expectOperand) {
                        return false
                    }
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

        // At least one comparison is required, so "{1.x}" alone is invalid.
        return !inQuotes && parenCount == 0 && hasComparison
    }

    fun startSession(
        port: Int,
        classId: l7.b_2,
        mOnChangeEvent: S6.a_2,
    ) : w2.h_2? {
        val signature = first as e7.n_2
        // The key is the member signature with "@port" appended. The list is created once and
        // handed to the visitor, which fills it in place.
        val parameterSignature = e7.n_2(signature.a + "@" + port)
        val resolver = fourth as d8.p_2
        val annotationsBySignature = resolver.h as HashMap<e7.n_2, MutableList<Any?>>
        var annotations = annotationsBySignature[parameterSignature]
        if (annotations == null) {
            annotations = ArrayList<Any?>()
            annotationsBySignature[parameterSignature] = annotations
        }
        return (resolver.g_2 as t4.d_2).u(classId, mOnChangeEvent, annotations)
    }

    fun isCurrent(token: Q.f?): Boolean {
        val current = third as Q.n_2?
        return current != null && token != null && current.a.get() === token
    }

    fun dispatchNextPending() {
        // The pending record becomes current. If its callback is gone, current is cleared again
        // and nothing is sent.
        val call = fourth as Q.n_2?
        if (call != null) {
            third = call
            fourth = null
            val callback = call.a.get() as Q.f?
            if (callback != null) {
                val handler = Q.k_2.w
                handler.sendMessage(handler.obtainMessage(0, callback.a))
                return
            }
            third = null
        }
    }

    fun scheduleTimeout(record: Q.n_2) {
        var interval = record.b
        // -2 means no timeout. A positive value is used as milliseconds. -1 gives 1500 ms, and any
        // other value 2750 ms.
        if (interval == -2) {
            return
        }
        if (interval > 0) {
            // Keep existing interval
        } else if (interval == -1) {
            interval = 1500
        } else {
            interval = 2750
        }
        val handler = second as Handler

        // Pending messages for this record are removed first, so at most one timeout per record is
        // queued. The record is also the token that later removals use.
        handler.removeCallbacksAndMessages(record)
        handler.sendMessageDelayed(Message.obtain(handler, 0, record), interval.toLong())
    }

    fun dispatchMessage(record: Q.n_2, event: Int): Boolean {
        val token = record.a.get() as Q.f?
        if (token != null) {
            (second as Handler).removeCallbacksAndMessages(record)
            val handler = Q.k_2.w
            handler.sendMessage(handler.obtainMessage(1, event, 0, token.a))
            return true
        }
        return false
    }

    fun recordHit(mOnChangeEvent: SessionInfo) {
        try {
            (third as HashMap<String, SessionInfo>)[mOnChangeEvent.key] = mOnChangeEvent
            try {
                val timeStamps = fourth as HashMap<String, ScanState>
                val key = mOnChangeEvent.key
                if (!timeStamps.containsKey(key)) {
                    // A new tracker starts with all fields zero. A zero "since" value means no
                    // period is open.
                    val times = ScanState()
                    times.attempts = 0
                    times.timeout = 0
                    times.errors = 0
                    times.limit = 0
                    times.enabled = null
                    timeStamps[key] = times
                }
                val ts = timeStamps[key]
                // Epoch seconds as Int. errors holds the start of the idle period and limit the
                // idle seconds, so errors 1000 and nowSec 1030 add 30 to limit.
                val nowSec = (System.currentTimeMillis() / 1000L).toInt()
                if (ts!!.errors != 0) {
                    ts.limit += nowSec - ts.errors
                }
                ts.attempts = nowSec
                ts.enabled = true // session is active now
                mOnChangeEvent.listener = SessionWorker(this, mOnChangeEvent, 12, false)
            } catch (ee: Exception) {
                Logger2.error(first as String, ee.message)
            }
        } catch (e: Exception) {
            Logger2.error(first as String, e.message)
        }
    }

    fun refreshTimestamps() {
        val timeStamps = fourth as HashMap<String, ScanState>
        val sessions = third as HashMap<String, SessionInfo>
        for (entry in timeStamps.entries) {
            if (timeStamps.containsKey(entry.key)) {
                val tracker = timeStamps[entry.key]
                val holder = sessions[entry.key]
                if (holder != null && holder.isActive) {
                    val now = (System.currentTimeMillis() / 1000L).toInt()
                    // An active session restarts its active period here without adding elapsed
                    // time.
                    tracker!!.attempts = now
                } else if ((tracker!!.enabled != null && tracker.enabled == true || (holder != null && holder.timestamp != 0L)) &&
                    tracker.attempts != 0
                ) {
                    val now = (System.currentTimeMillis() / 1000L).toInt()
                    tracker.timeout += (now - tracker.attempts)
                    tracker.attempts = now
                }
            }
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

    override fun H(classId: l7.b_2): e7.k_2 {
        val elements = ArrayList<Any?>()
        val source = N6.M_2.a_3
        val visitor = (second as t4.d_2).t(classId, source, elements)
        // The nested visitor shares `elements`. Its f() adds the finished annotation to this
        // visitor's first list.
        return DashboardFilterList(visitor, this, elements)
    }

    override fun T(enumClassId: l7.b_2, enumEntryName: l7.f) {
        (first as ArrayList<Any?>).add(q7.i_2(enumClassId, enumEntryName))
    }

    override fun b(classId: l7.b_2): y7.e? {
        val classProto = (fourth as LinkedHashMap<l7.b_2, g7.j_2>)[classId] ?: return null
        (third as C7.h_2).invoke(classId)
        val source = N6.M_2.a_3
        return y7.e(first as d8.p_2, classProto, second as h7.a_2, source)
    }

    override fun cancel() {
        (first as Socket).close()
    }

    override fun f() {
        when (kind) {
            11 -> {
                val annotations = second as ArrayList<Any?>
                // Empty annotation lists are not stored.
                if (annotations.isNotEmpty()) {
                    ((third as d8.p_2).h as HashMap<Any?, Any?>)[first as e7.n_2] = annotations
                }
            }

            12 -> {
                (second as w2.h_2).f()
                ((third as DashboardFilterList).first as ArrayList<Any?>).add(
                    q7.a_2(l6.m_2.R0(fourth as ArrayList<Any?>) as O6.b_2)
                )
            }

            else -> {
                val elements = first as ArrayList<Any?>
                val visitor = fourth as w2.h_2
                val name = third as l7.f?
                if (name != null) {
                    // For a known parameter the collected elements become one array value of the
                    // parameter's type. Otherwise, only a "value" argument on a class accepted by
                    // r has its annotation elements added to visitor.k.
                    val parameter = h6.a_2.C(name, visitor.i as N6.e)
                    if (parameter != null) {
                        val arguments = visitor.g as HashMap<Any?, Any?>
                        val values = L7.m_2.d(elements)
                        val type: C7.z_2 = (parameter as Q6.V_2).b()
                        arguments[name] = q7.w_2(values, type)
                    } else if ((visitor.h as t4.d_2).r(visitor.j as l7.b_2) && name.b() == "value") {
                        val valueArguments = ArrayList<q7.a_2>()
                        for (element in elements) {
                            if (element is q7.a_2) {
                                valueArguments.add(element)
                            }
                        }
                        for (annotationArgument in valueArguments) {
                            (visitor.k as MutableList<Any?>).add(annotationArgument.a_3 as O6.b_2)
                        }
                    }
                }
            }
        }
    }

    override fun g(): w8.u_2 {
        return fourth as x8.c
    }

    override fun getSource(): w8.w_2 {
        return third as x8.d_2
    }

    fun findByHost(host: String): j8.l_2? {
        // Running calls are searched before ready ones.
        for (asyncCall in third as ArrayDeque<j8.l_2>) {
            if ((asyncCall.h.g.h as f8.o_2).d == host) {
                return asyncCall
            }
        }

        for (asyncCall in second as ArrayDeque<j8.l_2>) {
            if ((asyncCall.h.g.h as f8.o_2).d == host) {
                return asyncCall
            }
        }

        return null
    }

    fun resolveClass(classId: l7.b_2, path: List<Any?>): N6.e {
        val request = N6.A_2(classId, path)
        return (fourth as B7.e).invoke(request) as N6.e
    }

    override fun j(name: l7.f?): e7.l_2? {
        return (first as w2.h_2).j(name)
    }

    override fun k(name: l7.f?, value: q7.f?) {
        (first as w2.h_2).k(name, value)
    }

    override fun l(name: l7.f?, enumClassId: l7.b_2?, enumEntryName: l7.f?) {
        (first as w2.h_2).l(name, enumClassId, enumEntryName)
    }

    override fun m(name: l7.f?, value: Any?) {
        (first as w2.h_2).m(name, value)
    }

    override fun n(name: l7.f?, classId: l7.b_2?): e7.k_2? {
        return (first as w2.h_2).n(classId, name)
    }

    fun hasDescriptor(descriptor: A7.y_2): Boolean {
        // This walks up the parent chain in first until a match is found or no parent is left.
        if ((second as A7.y_2?) != descriptor) {
            val parent = first as DashboardFilterList?
            if (parent == null || !parent.hasDescriptor(descriptor)) {
                return false
            }
        }
        return true
    }

    override fun toString(): String {
        return when (kind) {
            16 -> (first as Socket).toString()
            else -> super.toString()
        }
    }

    override fun u(value: q7.f) {
        (first as ArrayList<Any?>).add(q7.r_2(q7.p_2(value)))
    }

    fun onSaved(callback: Q.f?) {
        synchronized(first!!) {
            if (isCurrent(callback)) {
                val current = third as Q.n_2
                // Flag c marks the timeout as paused. Pausing twice is a no-op.
                if (!current.c) {
                    current.c = true
                    (second as Handler).removeCallbacksAndMessages(current)
                }
            }
        }
    }

    override fun w0(value: Any?) {
        (first as ArrayList<Any?>).add(t4.d_2.a(second as t4.d_2, third as l7.f?, value))
    }

    fun resumeTimeout(callback: Q.f?) {
        synchronized(first!!) {
            if (isCurrent(callback)) {
                val current = third as Q.n_2
                // Resuming schedules the full interval again, not the time that was left.
                if (current.c) {
                    current.c = false
                    scheduleTimeout(current)
                }
            }
        }
    }

}
