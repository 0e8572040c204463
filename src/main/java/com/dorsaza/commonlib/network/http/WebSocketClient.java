package com.dorsaza.commonlib.network.http;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.WebSocket;

/**
 * State of one web socket connection: the open socket, whether it is connecting, released or
 * cancelled, and the listener of its connection events.
 */
public final class WebSocketClient {

    public WebSocket webSocket = null;
    public final AtomicBoolean connecting = new AtomicBoolean(false);
    public final AtomicBoolean released = new AtomicBoolean(false);
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public Object connectionEvents = null;
}
