/*
 * Exercises the flutter_el method channel the way Dart would, by calling methods on MainActivity's
 * Dart executor and reading back the events the channel sends through dart.invocations(). Most
 * calls answer "success" at once and deliver their real result later as an event named after the
 * method. For that reason the tests idle the main looper through await until the last such event
 * matches. Downloads come from a local HttpServer that the SDK's custom domain is pointed at. A
 * refused licence check is turned into a granted one by feeding notice 11 to the downloader. The
 * SDK singleton keeps its state across tests, so setUp re-points its root and runs init again each
 * time.
 */
package com.quanozo.saassdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentedor.MainActivity;
import com.fentedor.bridge.el.FlutterEl;
import com.sun.net.httpserver.HttpServer;

import cn.quanozo.QuanoZoViewer;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The flutter_el channel as Dart drives it through MainActivity, and the SDK rules behind it. */
@RunWith(RobolectricTestRunner.class)
public class FlutterElTest {
    /**
     * This is one shared instance per process. Flags such as downloading or requesting stay set
     * across tests unless they are reset, which is why the last test clears each flag straight
     * after using it.
     */
    private final EllaReaderApi api = EllaReaderApi.getInstance();
    /**
     * Synchronized because the HTTP handler adds to it from server pool threads while the test
     * thread reads it.
     */
    private final List<String> fetched = Collections.synchronizedList(new ArrayList<>());
    private MainActivity activity;
    private DartExecutor dart;
    private File root;
    private HttpServer server;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Channel calls go in through this executor, and the events the channel sends back to Dart
        // are recorded on it.
        dart = activity.getFlutterEngine().getDartExecutor();
        // the SDK is one per process and outlives a test: give it this test's files folder
        root = new File(activity.getFilesDir(), "quanozo");
        api.setRootPath(root.getPath());
        // Running init with "1" before each test makes sure the root folder and logo exist;
        // initMakesRootFolderAndCopiesLogo deletes both to show that init recreates them.
        call("init", "1");
    }

    @After
    public void tearDown() {
        // A server exists only in tests that called serve.
        if (server != null) {
            // stop(0) does not wait for exchanges that are still open, such as a handler blocked
            // on its latch.
            server.stop(0);
        }
    }

    private Object call(String method, Object args) {
        return dart.callMethod("flutter_el", method, args);
    }

    private Object book(String method, String bookCode, String sign) {
        // The JSON is built by concatenation, so bookCode and sign must not contain quotes or
        // backslashes.
        return call(method, "{\"bookCode\":\"" + bookCode + "\",\"sign\":\"" + sign + "\"}");
    }

    private static Predicate<Map<String, Object>> is(String key, Object value) {
        // Objects.equals means a missing key matches only a null value.
        return e -> Objects.equals(e.get(key), value);
    }

    /** Runs the main looper (and its clock) until the last event sent as method matches; that event. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> await(String method, Predicate<Map<String, Object>> last) throws InterruptedException {
        // Gives up after 300 rounds, each of 100 ms looper time plus a 10 ms real sleep.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Map<String, Object> event = null;
            for (DartExecutor.Invocation sent : dart.invocations()) {
                // Only the last event with this method name is kept, so an earlier event that
                // matched no longer counts once a later one has been sent.
                event = sent.method.equals(method) ? (Map<String, Object>) sent.arguments : event;
            }
            if (event != null && last.test(event)) {
                return event;
            }
            // The real sleep lets server and download threads make progress, because idling the
            // looper only runs main-thread work.
            Thread.sleep(10);
        }
        // The message lists every invocation, so a failure shows what the channel actually sent.
        throw new AssertionError(method + " never matched: " + dart.invocations());
    }

    private static File write(File file, byte[] bytes) throws IOException {
        // Creates the book's subfolders, for example c2/Iphone2208, before the file is written.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), bytes).toFile();
    }

    /** Serves any path with body, its second half only once hold opens; the domain points here. */
    private void serve(byte[] body, CountDownLatch hold) throws IOException {
        // Port 0 lets the system choose a free loopback port, which is read back below to build
        // the domain.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A download of k1 records the path "/k1.zip".
            fetched.add(exchange.getRequestURI().getPath());
            // The declared length is the whole body, so the client keeps reading until the held
            // second half arrives.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                // Waits at most 10 s; a latch with count 0 passes at once, so serve with
                // CountDownLatch(0) sends the body without a pause.
                hold.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        // A cached pool keeps one handler blocked on the latch from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        api.setCustomDomainUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** downloadBook, whose licence check refuses; then the notice a granting check gives (11). */
    private void downloadBehindLicence(String bookCode) throws InterruptedException {
        book("downloadBook", bookCode, "s");
        // Captures the listener the channel registered for this download; binding it again to the
        // book code ties the later notice to this book.
        IDownloadListener flutterEl = BookDownloader.getInstance().listener;
        // One second of looper time lets the refused licence check reach the channel before
        // anything else happens.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue("the refused check fetches nothing", fetched.isEmpty());
        BookDownloader.getInstance().bindListener(bookCode, flutterEl);
        // 11 is the granted answer, so the download now goes ahead against the served domain.
        BookDownloader.getInstance().onViewerReadPermissionNotice(11, "");
    }

    @Test
    public void initMakesRootFolderAndCopiesLogo() {
        // deleteDir removes the whole folder tree, so init has to create it from nothing.
        FlutterEl.deleteDir(root);
        File logo = new File(activity.getFilesDir(), "logo_center.png");
        logo.delete();
        assertEquals("success", call("init", "1"));
        assertTrue(root.isDirectory());
        assertTrue(logo.length() > 0);
    }

    @Test
    public void payOrderAnswersUnpaidUnlessPaid() throws Exception {
        assertEquals("success", book("payOrder", "p1", "unpaid-sign"));
        Map<String, Object> unpaid = await("payOrder", is("result", false));
        // On this event errorCode is a string, not an int as in the download events.
        assertEquals("40001004", unpaid.get("errorCode"));
        assertEquals("order not paid", unpaid.get("msg"));
        // The viewer treats this sign as paid from now on, so the next payOrder succeeds.
        QuanoZoViewer.markPaid("paid-sign");
        book("payOrder", "p1", "paid-sign");
        assertEquals("p1", await("payOrder", is("result", true)).get("bookCode"));
    }

    @Test
    public void downloadBookFetchesFromTheDomainBehindTheLicence() throws Exception {
        // An empty sign produces a 1023 event without starting any download.
        book("downloadBook", "k1", "");   // fails before any start
        await("downloadBook", is("errorCode", 1023));
        File zip = write(new File(root, "k1.zip"), new byte[1]);
        assertEquals("success", book("downloadBook", "k1", "s"));
        // With the zip already under root, the call reports status 2 without fetching anything.
        await("downloadBook", is("status", 2)); // already on disk
        zip.delete();
        byte[] body = new byte[3000];
        Arrays.fill(body, (byte) 7);
        serve(body, new CountDownLatch(0));
        downloadBehindLicence("k1");
        // The events so far are the 1023 error, the status 2 event and then the licence refusal at
        // index 2, which carries 1021.
        assertEquals("the licence refused", 1021, ((Map<?, ?>) dart.invocations().get(2).arguments).get("errorCode"));
        await("downloadBook", is("status", 2));
        // At least one progress event was sent while the body arrived.
        assertTrue(dart.invocations().stream().anyMatch(e -> ((Map<?, ?>) e.arguments).get("progress") != null));
        // Exactly one request was made, for the book code plus .zip at the domain root.
        assertEquals(Collections.singletonList("/k1.zip"), fetched);
        assertEquals(true, call("checkIsDownloaded", "k1"));
        // Every byte the server sent ends up in root/k1.zip.
        assertTrue(Arrays.equals(body, Files.readAllBytes(zip.toPath())));
    }

    @Test
    public void pauseDownloadStopsIt() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // The server sends the first 10000 bytes, then holds until the latch opens.
        serve(new byte[20000], hold);
        downloadBehindLicence("q1");
        // A progress event shows the first half is arriving, so the download is under way when it
        // is paused.
        await("downloadBook", e -> e.containsKey("progress"));
        assertEquals("success", call("pauseDownload", null));
        // The pause is reported as error 1022 with status 0.
        assertEquals(0, await("downloadBook", is("errorCode", 1022)).get("status"));
        hold.countDown(); // the rest of the book comes now: a running download would land it
        // Polls for up to about 1 s until the partial .part file has gone.
        for (int i = 0; i < 100 && new File(root, "q1.zip.part").exists(); i++) {
            Thread.sleep(10);
        }
        // A paused download must not complete the book even though the remaining bytes were then
        // sent.
        assertEquals(false, call("checkIsDownloaded", "q1"));
    }

    @Test
    public void checkIsDownloadedFindsZipJsonOrUnpackedBook() throws Exception {
        assertEquals(false, call("checkIsDownloaded", "c1"));
        write(new File(root, "c1.zip"), new byte[1]);
        assertEquals(true, call("checkIsDownloaded", "c1"));
        // A json.txt under an Iphone2208 folder also counts as downloaded.
        write(new File(root, "c2/Iphone2208/json.txt"), new byte[1]);
        assertEquals(true, call("checkIsDownloaded", "c2"));
        File book = new File(root, "c3/Iphone1334");
        write(new File(book, "index.json"), new byte[1]);
        write(new File(book, "page/page1"), new byte[1]);
        // An unpacked Iphone1334 folder with index.json and pages does not yet count without
        // md5.json.
        assertFalse(api.checkIsDownloaded("c3", 0));
        write(new File(book, "md5.json"), new byte[1]);
        assertTrue(api.checkIsDownloaded("c3", 0));
    }

    @Test
    public void deleteBookRemovesZipOrFolder() throws Exception {
        File zip = write(new File(root, "d1.zip"), new byte[1]);
        // deleteBook answers with a result map straight away, unlike the download and
        // decompression calls.
        assertEquals(true, ((Map<?, ?>) call("deleteBook", "d1")).get("result"));
        assertFalse(zip.exists());
        write(new File(root, "d2/Iphone1334/json.txt"), new byte[1]);
        assertEquals(true, ((Map<?, ?>) call("deleteBook", "d2")).get("result"));
        assertFalse(new File(root, "d2").exists());
        // Deleting a book that has neither a zip nor a folder gives result false with a message.
        Map<?, ?> missing = (Map<?, ?>) call("deleteBook", "d3");
        assertEquals(false, missing.get("result"));
        assertEquals("图书资源不存在", missing.get("msg"));
    }

    @Test
    public void decompressionUnpacksZipIntoItsFolder() throws Exception {
        // Builds a real archive with a single entry so that unpacking has something to restore.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(new File(root, "z1.zip").toPath()))) {
            out.putNextEntry(new ZipEntry("Iphone1334/json.txt"));
            out.write(new byte[]{1});
        }
        assertEquals("success", call("decompression", "z1"));
        // The result arrives as a later event keyed by bookCode, even though the call itself
        // already answered "success".
        assertEquals(true, await("decompression", is("bookCode", "z1")).get("result"));
        assertTrue(new File(root, "z1/Iphone1334/json.txt").exists());
        // Content that is not a zip makes unpacking fail with 1032.
        write(new File(root, "z2.zip"), "not a zip".getBytes());
        call("decompression", "z2");
        Map<String, Object> broken = await("decompression", is("bookCode", "z2"));
        assertEquals(false, broken.get("result"));
        assertEquals(1032, broken.get("errorCode"));
        assertEquals("解压缩出错", broken.get("msg"));
    }

    @Test
    public void openBookReachesTheViewer() throws Exception {
        book("openBook", "o1", "s");
        // With no book files at all, the launch is refused with 1043.
        assertEquals(false, await("openBook", is("errorCode", 1043)).get("result"));
        write(new File(root, "o1.zip"), new byte[1]);
        book("openBook", "o1", "s");
        book("openBook", "o1", "s"); // under 1000 ms after the last launch
        // the first launch is refused by the licence, the second as too soon
        await("openBook", e -> openBookCodes().containsAll(List.of(IEllaReaderUse.ELLA_ERROR_NO_PERMISSION, 1047)));
        // Waiting past the 1000 ms gap stops the next launch from being refused as too soon.
        Thread.sleep(1000);
        book("openBook", "o1", "s");
        // the refusal cleared the reader flags: refused by the licence again, not as busy (1042 / 1012)
        await("openBook", e -> Collections.frequency(openBookCodes(), IEllaReaderUse.ELLA_ERROR_NO_PERMISSION) == 2);
        // Granting the licence and reporting the viewer ready let the pending launch go on, so the
        // final openBook event carries result true.
        ReaderLauncher.getInstance().onViewerReadPermissionNotice(11, "");
        ReaderLauncher.getInstance().isViewerReady(true);
        assertEquals(true, await("openBook", e -> true).get("result"));
    }

    private List<Object> openBookCodes() {
        // Collects every openBook errorCode in the order sent, with null for events that have
        // none.
        return dart.invocations().stream().filter(sent -> sent.method.equals("openBook"))
                .map(sent -> ((Map<?, ?>) sent.arguments).get("errorCode")).collect(Collectors.toList());
    }

    @Test
    public void isFullScreenPhoneAnswersABoolean() {
        assertEquals(false, call("isFullScreenPhone", null)); // Robolectric's 320x470 screen
    }

    /** Writes each error down as "bookCode errorCode", then runs then (if any). */
    private static IDownloadListener failing(List<String> errors, Runnable then) {
        // Only onError does anything; start, finish and progress are ignored.
        return new IDownloadListener() {
            public void onStart(String bookCode) {
            }

            public void onFinish(String bookCode) {
            }

            public void onProgress(String bookCode, float progress) {
            }

            public void onError(String bookCode, int errorCode, String message) {
                errors.add(bookCode + " " + errorCode);
                if (then != null) {
                    then.run();
                }
            }
        };
    }

    @Test
    public void aDownloadStartedFromOnErrorKeepsItsListener() {
        List<String> errors = new ArrayList<>();
        IDownloadListener third = failing(errors, null);
        // The chain works like this: n1's error starts n2 with the second listener, and n2's error
        // starts n3 with the third.
        IDownloadListener second = failing(errors, () -> api.startDownload(activity, "n3", "s", third));
        BookDownloader.getInstance().bindListener("n1", failing(errors, () -> api.startDownload(activity, "n2", "s", second)));
        // State 8 reports that the viewer's download failed, which gives n1 error 1020.
        BookDownloader.getInstance().onStateCodeNotice(8);   // the viewer's download of n1 failed
        // Idles up to 30 times until all three errors have arrived.
        for (int i = 0; i < 30 && errors.size() < 3; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // n2 and n3 are refused by the licence
        assertEquals(Arrays.asList("n1 1020", "n2 1021", "n3 1021"), errors);
    }

    @Test
    public void sdkRefusesMissingArgumentsAndWorkUnderWay() throws Exception {
        List<String> codes = new ArrayList<>();
        IDownloadListener listener = failing(codes, null);
        // An empty sign is refused before any other check.
        api.startDownload(activity, "r1", "", listener);
        // Each flag is cleared straight after its call, because the shared SDK instance would
        // otherwise carry it into later calls and tests.
        api.setDownloading(true);
        api.startDownload(activity, "r1", "s", listener);
        api.setDownloading(false);
        api.setRequesting(true);
        api.startDownload(activity, "r1", "s", listener);
        api.setRequesting(false);
        // Runs the main looper so the queued errors reach the listener.
        ShadowLooper.idleMainLooper();
        // Sorted, because only which codes arrive is asserted, not their order.
        Collections.sort(codes);
        assertEquals(Arrays.asList("r1 1012", "r1 1023", "r1 1026"), codes);
        // openBook with an empty sign is refused with 1042.
        book("openBook", "r1", "");
        assertEquals(false, await("openBook", is("errorCode", 1042)).get("result"));
    }
}
