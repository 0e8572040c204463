package state

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.io.IOException
import java.io.InterruptedIOException
import java.net.Socket
import java.util.ArrayDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * OkHttp's dispatcher and socket adapter, Material's snackbar manager and kotlin-reflect's class finders
 * and annotation visitors, in the form that [DashboardFilterList] held them; nothing calls them.
 */
class DashboardFilterListCopies : ResultCallback, e7.k_2, e7.l_2, w8.v_2, y7.f {

    var kind: Int = 0
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var fourth: Any? = null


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

    constructor(visitor: w2.h_2, owner: DashboardFilterList, annotations: ArrayList<Any?>) {
        kind = 12
        second = visitor
        third = owner
        fourth = annotations
        first = visitor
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
        val source = (third as C7.h_2).invoke(classId)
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
