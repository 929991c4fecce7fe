/*
 * Drives HTTPConnector against an in-process HttpServer on a free loopback port, checking both the
 * request that arrives and the callback reported. handle records each request in received and
 * picks the reply from the path, recorder appends each callback to calls as text, and awaitCalls
 * idles the main looper until enough callbacks have arrived. The /slow path and releaseSlow let
 * one test hold the first request open while the same connector is executed again.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HTTPConnectorTest {

    /** What the test server received for one request. */
    static final class Received {
        String method;
        String uri;
        String contentType;
        String custom;
        String body;
    }

    private HttpServer server;
    private String base;
    /**
     * Synchronized because handle adds to it on server pool threads while the test thread reads
     * it.
     */
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the first /slow request open until counted down; tearDown counts it down so no server
     * thread stays blocked after a test.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private final List<String> calls = new ArrayList<>();

    private final ServiceResponse recorder = new ServiceResponse() {
        @Override
        public void onSuccess(int responseCode, Object obj) {
            calls.add("success " + responseCode + " " + obj);
        }

        @Override
        public void onError(int errorCode, String errorMessage, String tag) {
            calls.add("error " + errorCode + " " + errorMessage + " " + tag);
        }

        @Override
        public void onProgressUpdate(Object obj) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool lets a second request be served while the first /slow request is still
        // blocked.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        releaseSlow.countDown();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Received r = new Received();
        r.method = exchange.getRequestMethod();
        r.uri = exchange.getRequestURI().toString();
        r.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        r.custom = exchange.getRequestHeaders().getFirst("X-Game");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        // Reads the request body to end of stream before replying.
        for (int b; (b = in.read()) != -1; ) {
            body.write(b);
        }
        r.body = body.toString("UTF-8");
        received.add(r);
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String reply = "{\"ok\":true}";
        // The path picks the reply: /missing gives 404 with the default body, /bad gives 400 with
        // an error body, and anything else gives 200.
        if (path.startsWith("/missing")) {
            code = 404;
        } else if (path.startsWith("/bad")) {
            code = 400;
            reply = "{\"error\":\"bad\"}";
        } else if (path.startsWith("/slow") && received.size() == 1) {
            try {
                releaseSlow.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            reply = "slow";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        // The declared length is the byte count of the UTF-8 reply.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private ConnectorTransfer transfer(String path) {
        ConnectorTransfer transfer = new ConnectorTransfer();
        transfer.setRequestUrl(base + path);
        return transfer;
    }

    /** Waits on the main looper until the connector has reported count callbacks in all. */
    private void awaitCalls(int count) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, idling the main looper each time so posted callbacks run;
        // the assertEquals also fails if more than count callbacks arrived.
        for (int i = 0; i < 1000 && calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, calls.size());
    }

    private String run(ConnectorTransfer transfer) throws InterruptedException {
        new HTTPConnector(RuntimeEnvironment.getApplication(), transfer, recorder).execute();
        awaitCalls(1);
        return calls.get(0);
    }

    /**
     * Arguments alternate key and value; the LinkedHashMap keeps their order, which the expected
     * query strings and bodies depend on.
     */
    private static Map<String, String> map(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void getSendsPathQueryAndHeaders() throws Exception {
        ConnectorTransfer transfer = transfer("/api/");
        transfer.setPathParams(map("items", "7"));
        transfer.setQueryParams(map("page", "2", "size", "10", "q", "a b&c=d"));
        transfer.setRequestHeaders(map("X-Game", "quest"));

        assertEquals("success 200 {\"ok\":true}", run(transfer));
        Received r = received.get(0);
        assertEquals("GET", r.method);
        // Path params become segments after the given path, and the query value is form-encoded:
        // the space becomes +, & becomes %26 and = becomes %3D.
        assertEquals("/api/items/7?page=2&size=10&q=a+b%26c%3Dd", r.uri);
        assertEquals("quest", r.custom);
        // The JSON content type is sent by default, even on a GET with no body.
        assertEquals("application/json", r.contentType);
    }

    @Test
    public void postSendsJsonBody() throws Exception {
        ConnectorTransfer transfer = transfer("/items");
        transfer.setActionType(HTTPActionType.POST);
        transfer.setRequestBodyMap(map("name", "sword"));

        assertEquals("success 200 {\"ok\":true}", run(transfer));
        assertEquals("POST", received.get(0).method);
        assertEquals("{\"name\":\"sword\"}", received.get(0).body);
    }

    @Test
    public void putSendsUrlEncodedBody() throws Exception {
        ConnectorTransfer transfer = transfer("/items");
        transfer.setActionType(HTTPActionType.PUT);
        transfer.setContentType(ContentType.APPLICATION_URL_ENCODED);
        transfer.setRequestBodyMap(map("name", "long sword", "level", "3"));

        run(transfer);
        assertEquals("PUT", received.get(0).method);
        assertEquals("application/x-www-form-urlencoded", received.get(0).contentType);
        // The map is URL-encoded in insertion order, with the space in the value turned into +.
        assertEquals("name=long+sword&level=3", received.get(0).body);
    }

    @Test
    public void deleteSendsMultipartBody() throws Exception {
        ConnectorTransfer transfer = transfer("/items");
        transfer.setActionType(HTTPActionType.DELETE);
        transfer.setContentType(ContentType.MULTIPART_FORM_DATA);
        transfer.setRequestBodyMap(map("id", "7"));

        run(transfer);
        Received r = received.get(0);
        assertEquals("DELETE", r.method);
        assertTrue(r.contentType, r.contentType.startsWith("multipart/form-data; boundary="));
        // The connector generates the boundary, so it is read back from the header before the
        // expected body is built.
        String boundary = r.contentType.substring(r.contentType.indexOf('=') + 1);
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n7\r\n--"
                + boundary + "--\r\n", r.body);
    }

    @Test
    public void simulatedResponseComesFromAssets() throws Exception {
        ConnectorTransfer transfer = new ConnectorTransfer();
        transfer.setSimulatedResponseFile("items.json");

        // A simulated response is reported through onSuccess with code 503 and the asset's
        // contents; no URL is set.
        assertEquals("success 503 {\"items\":[{\"id\":1,\"name\":\"sword\"}]}", run(transfer));
    }

    @Test
    public void simulatedErrorSendsNothing() throws Exception {
        ConnectorTransfer transfer = transfer("/items");
        transfer.setSimulateResponseError(true);

        // In each error case in these tests the reported tag is CSeX.
        assertEquals("error 500 Simulated Error Response CSeX", run(transfer));
        assertTrue(received.isEmpty());
    }

    @Test
    public void asyncModeOpensNoConnectionAndDeliversNullByTheRule() throws Exception {
        ConnectorTransfer transfer = transfer("/api/items");
        transfer.setAsyncEnabled(true);
        transfer.setActionType(HTTPActionType.POST);
        transfer.setContentType(ContentType.MULTIPART_FORM_DATA);
        // Async mode answers without a network call: this multipart POST is reported as error 200
        // "no internet", and the GET below as success 200 with a null body.
        assertEquals("error 200 no internet CSeX", run(transfer));

        calls.clear();
        ConnectorTransfer q = transfer("/api/Q");
        q.setAsyncEnabled(true);
        assertEquals("success 200 null", run(q));
        assertTrue(received.isEmpty());
    }

    @Test
    public void errorPaths() throws Exception {
        // A transfer with no URL fails with code 500 before any connection is made.
        assertEquals("error 500 Request URL should not be null! CSeX", run(new ConnectorTransfer()));

        calls.clear();
        ConnectorTransfer asset = new ConnectorTransfer();
        asset.setSimulatedResponseFile("nothing.json");
        assertEquals("error 503 Please pass valid 'simulated response file' name in Transfer Object"
                + " to load form Assets! CSeX", run(asset));

        calls.clear();
        // A 400 reply still goes to onSuccess with the server's body, while the 404 goes to
        // onError with the full URL as its message.
        assertEquals("success 400 {\"error\":\"bad\"}", run(transfer("/bad")));

        calls.clear();
        assertEquals("error 404 " + base + "/missing CSeX", run(transfer("/missing")));
    }

    @Test
    public void reusedConnectorCancelsEarlierRunAndReportsEachOnItsOwn() throws Exception {
        ConnectorTransfer transfer = transfer("/slow");
        // The same connector and transfer are reused for every run, and each execute reads the
        // transfer's current settings.
        HTTPConnector connector = new HTTPConnector(RuntimeEnvironment.getApplication(), transfer, recorder);
        connector.execute();
        // Waits until the first /slow request has reached the server, so the second execute
        // overlaps a run still in flight.
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The second /slow request is not held, so its success is the only callback expected while
        // the first run is still blocked.
        connector.execute();
        awaitCalls(1);
        // The cancelled first run gets its reply now, and reports nothing.
        releaseSlow.countDown();
        // The pause gives the first run time to receive its reply, so any callback it posted would
        // be counted after idling.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        assertEquals("success 200 {\"ok\":true}", calls.get(0));

        // Changing the shared transfer between executions redirects the next run to the 404 path.
        transfer.setRequestUrl(base + "/missing");
        connector.execute();
        awaitCalls(2);
        assertEquals("error 404 " + base + "/missing CSeX", calls.get(1));

        transfer.setSimulateResponseError(true);
        connector.execute();
        awaitCalls(3);
        assertEquals("error 500 Simulated Error Response CSeX", calls.get(2));
    }
}
