package app.velrarel


/**
 * OkHttp's request, in the form that [OnlineChartRequest] held it as its kind 2; nothing calls it.
 * 2 describes an HTTP request (method, url, headers, body, tags),
 */
class OnlineChartRequestCopies : ResultCallback {
    /**
     * Kind 2 copies the request parts out of the builder; a missing url throws
     * IllegalStateException before any slot is set.
     */
    constructor(builder: A4.a_2) {
        kind = 2
        val url = builder.h as f8.o_2? ?: throw IllegalStateException("url == null")
        this.url = url
        logTag = builder.g as String?
        headers = (builder.i as s4.h_2).e()
        body = builder.j as f8.y_2?
        tags = builder.f as g8.a_2?
    }

    /**
     * This maps the kind-2 slots back into a builder, the reverse of the builder constructor.
     */
    fun newBuilder(): A4.a_2 {
        val builder = A4.a_2()
        builder.h = url as f8.o_2?
        builder.g = logTag as String?
        builder.j = body as f8.y_2?
        builder.f = tags as g8.a_2?
        builder.i = (headers as f8.m_2).i()
        return builder
    }

    override fun toString(): String {
        return when (kind) {
            2 -> buildString(32) {
                append("Request{method=")
                append(logTag as String?)
                append(", url=")
                append(url as f8.o_2?)
                val headers = this@OnlineChartRequestCopies.headers as f8.m_2
                if (headers.size != 0) {
                    append(", headers=[")
                    // Header values are printed masked when g8.d_2.k returns true for the header
                    // name.
                    headers.forEachIndexed { index, (name, value) ->
                        if (index > 0) {
                            append(", ")
                        }
                        append(name)
                        append(':')
                        append(if (g8.d_2.k(name)) "██" else value)
                    }
                    append(']')
                }
                val tags = this@OnlineChartRequestCopies.tags as g8.a_2?
                if (tags != g8.a_2.a) {
                    append(", tags=")
                    append(tags)
                }
                append('}')
            }
            else -> super.toString()
        }
    }
}
