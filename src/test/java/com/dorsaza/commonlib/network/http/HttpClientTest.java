package com.dorsaza.commonlib.network.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.callbacks.ObjectCallback;
import app.callbacks.StreamCallback;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryDeleteReasonDTO;
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiaryNoteDeleteReqDTO;
import com.dorsaza.commonlib.exception.CodedError;
import functions.Function2;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClientTest {
    private OkHttpClient saved;
    private volatile Request sent;
    private volatile int answerCode;
    private volatile String answerBody;
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final HttpClient client = new HttpClient("http://ward.test");
    private final HashMap<String, String> headers = new HashMap<>();

    @Before
    public void answerLocally() {
        this.saved = HttpClient.httpClient;
        HttpClient.httpClient = saved.newBuilder().addInterceptor(chain -> {
            this.sent = chain.request();
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(answerCode).message(answerCode == 200 ? "OK" : "Refused")
                    .body(ResponseBody.create(answerBody, MediaType.get("application/json"))).build();
        }).build();
        headers.put("Authorization", "Bearer t1");
    }

    @After
    public void restore() {
        HttpClient.httpClient = saved;
    }

    private Function2 collect() {
        return (result, error) -> {
            results.add(new Object[]{result, error});
            return null;
        };
    }

    private Object[] next() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void getWithParamsSendsTheHeadersAndDecodesTheAnswerIntoTheCallersType() throws Exception {
        answerCode = 200;
        answerBody = "{\"Reasons\":[\"Wrong patient\",\"Duplicate\"]}";
        ObjectCallback callback = new ObjectCallback(DiaryDeleteReasonDTO.class, 0);
        callback.handler = collect();
        client.getWithParams("/api/diary/reasons", headers, callback);

        Object[] answer = next();
        assertEquals(Arrays.asList("Wrong patient", "Duplicate"), ((DiaryDeleteReasonDTO) answer[0]).getReasons());
        assertNull(answer[1]);
        assertEquals("GET", sent.method());
        assertEquals("http://ward.test/api/diary/reasons", sent.url().toString());
        assertEquals("Bearer t1", sent.header("Authorization"));
    }

    @Test
    public void deleteSendsTheDtoAsJsonAndARefusalReachesTheCallerAsItsCodeAndBody() throws Exception {
        answerCode = 409;
        answerBody = "note locked";
        ObjectCallback callback = new ObjectCallback(DiaryDeleteReasonDTO.class, 0);
        callback.handler = collect();
        client.delete("/api/diary/P1/note", new DiaryNoteDeleteReqDTO("7", "Duplicate"), headers, callback);

        Object[] answer = next();
        assertNull(answer[0]);
        CodedError error = (CodedError) answer[1];
        assertEquals(409, error.code);
        assertEquals("note locked", error.detail);
        assertEquals("[409] Refused", error.getMessage());
        assertEquals("DELETE", sent.method());
        Buffer body = new Buffer();
        sent.body().writeTo(body);
        assertEquals("{\"ID\":\"7\",\"Reason\":\"Duplicate\"}", body.readUtf8());
    }

    @Test
    public void downloadHandsTheBodyToTheStreamCallbackAndAFailureAsError() throws Exception {
        answerCode = 200;
        answerBody = "JPEGDATA";
        StreamCallback callback = new StreamCallback(0);
        callback.handler = collect();
        client.download("/api/diary/P1/media/M7", headers, callback);

        Object[] answer = next();
        byte[] read = new byte[8];
        assertEquals(8, ((InputStream) answer[0]).read(read));
        assertArrayEquals("JPEGDATA".getBytes("UTF-8"), read);
        assertNull(answer[1]);

        answerCode = 404;
        answerBody = "no media";
        client.download("/api/diary/P1/media/M8", headers, callback);
        answer = next();
        assertNull(answer[0]);
        assertEquals(404, ((CodedError) answer[1]).code);
        assertEquals("no media", ((CodedError) answer[1]).detail);
    }
}
