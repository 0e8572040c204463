package calls

import app.http.ExchangeCodec

/**
 * One request and response exchanged over a connection, carried by its codec.
 */
class CallExchange(@JvmField val codec: ExchangeCodec)
