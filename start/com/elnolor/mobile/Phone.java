package com.elnolor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the phone and the world around it do for the app, shared by the start and the tests: the
 * AndroidKeyStore stand-in, the clock set to today, the media player's knowledge of each data
 * source (every source plays for 1.5 s), the window layout (PhoneWindow), started services created
 * and run as Android runs them, and the servers the code names,
 * one HTTPS server on 127.0.0.1:443 (the hosts file points the names here) serving the files under
 * server/<host>/<path>. A file "<path>.headers" beside one adds its header lines ("Status: 302" sets
 * the status, "Throttle: <bytes> <ms>" slows the body); api.example answers 401 without a bearer
 * token; anything else is 404. The installed app's signer is the certificate start/app-signing.pem.
 */
public final class Phone {
  private static MockWebServer server;
  private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

  private Phone() {}

  public static void setUp() throws Exception {
    keystore.AndroidKeyStoreProvider.install();
    // The phone's clock shows the real date, as the app's Calendar does.
    android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    services.clear();
    PhoneWindow.install();
    // Each launch is a new process: FileProvider's roots are found again.
    java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    // The installed app was signed with the certificate in start/app-signing.pem.
    Application app = org.robolectric.RuntimeEnvironment.getApplication();
    try (java.io.InputStream pem = Files.newInputStream(Paths.get("start", "app-signing.pem"))) {
      android.content.pm.Signature signer = new android.content.pm.Signature(java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(pem).getEncoded());
      android.content.pm.SigningInfo signing = new android.content.pm.SigningInfo();
      shadowOf(signing).setSignatures(new android.content.pm.Signature[] {signer});
      shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
    }
    if (server == null) startServer();
  }

  private static void startServer() throws Exception {
    HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
    HeldCertificate.Builder leaf = new HeldCertificate.Builder().signedBy(root);
    for (String host : new String[] {"localhost", "api.example", "audio-cdn.example", "media.example", "media.radio.example"}) leaf.addSubjectAlternativeName(host);
    HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(leaf.build(), root.certificate()).build();
    HandshakeCertificates trusted = new HandshakeCertificates.Builder().addTrustedCertificate(root.certificate()).build();
    // The JDK's connections and OkHttp's platform trust both trust the servers' root from here on.
    HttpsURLConnection.setDefaultSSLSocketFactory(trusted.sslSocketFactory());
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setCertificateEntry("local-root", root.certificate());
    Path storeFile = Files.createTempFile("local-root", ".p12");
    try (FileOutputStream output = new FileOutputStream(storeFile.toFile())) { store.store(output, "local".toCharArray()); }
    System.setProperty("javax.net.ssl.trustStore", storeFile.toString());
    System.setProperty("javax.net.ssl.trustStorePassword", "local");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    server = new MockWebServer();
    server.useHttps(serverCertificates.sslSocketFactory(), false);
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        return serve(request);
      }
    });
    try {
      server.start(InetAddress.getByName("127.0.0.1"), 443);
    } catch (BindException alreadyServing) {
      // Another sandbox of this JVM serves the same files already.
    }
  }

  private static MockResponse serve(RecordedRequest request) {
    try {
      String authority = request.getHeader("Host") != null ? request.getHeader("Host") : request.getHeader(":authority");
      String host = authority.replaceFirst(":\\d+$", "");
      String path = request.getRequestUrl().encodedPath();
      Path root = Paths.get("server").toAbsolutePath().normalize();
      Path file = root.resolve(host + path).normalize();
      String authorization = request.getHeader("Authorization");
      if (host.equals("api.example") && (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() <= 7))
        return new MockResponse().setResponseCode(401);
      if (!file.startsWith(root.resolve(host)) || !Files.isRegularFile(file)) return new MockResponse().setResponseCode(404);
      MockResponse response = new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file)));
      Path headers = Paths.get(file + ".headers");
      if (Files.isRegularFile(headers)) {
        for (String line : Files.readAllLines(headers)) {
          String[] words = line.split("\\s+");
          if (line.startsWith("Status: ")) response.setResponseCode(Integer.parseInt(words[1]));
          else if (line.startsWith("Throttle: ")) response.throttleBody(Long.parseLong(words[1]), Long.parseLong(words[2]), java.util.concurrent.TimeUnit.MILLISECONDS);
          else if (line.contains(":")) response.addHeader(line);
        }
      }
      return response;
    } catch (Exception e) {
      return new MockResponse().setResponseCode(500);
    }
  }

  /** Lets the main thread and the services run until the promise settles, at most 6 s. */
  public static void settle(Application app, com.facebook.react.bridge.PromiseImpl promise) throws InterruptedException {
    for (int i = 0; promise != null && !promise.isSettled() && i < 300; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      runServices(app);
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The app's process restarts: its preferences are read again from their files, and the next
   * getReactHost() builds the React host and its modules anew.
   */
  public static void restartProcess() throws ReflectiveOperationException {
    java.lang.reflect.Field cache = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
    cache.setAccessible(true);
    cache.set(null, null);
    MainApplication app = (MainApplication) org.robolectric.RuntimeEnvironment.getApplication();
    java.lang.reflect.Method create = MainApplication.class.getDeclaredMethod("createReactHost", MainApplication.class);
    create.setAccessible(true);
    java.lang.reflect.Field host = MainApplication.class.getDeclaredField("reactHostLazy");
    host.setAccessible(true);
    host.set(app, kotlin.LazyKt.lazyOf(create.invoke(null, app)));
  }

  /** Creates and starts each service the app asked for, and destroys those that stopped themselves. */
  public static void runServices(Application app) {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      try {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) services.put(type, controller = Robolectric.buildService(type, intent).create());
        controller.withIntent(intent).startCommand(0, 1);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    services.values().removeIf(controller -> {
      if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
      controller.destroy();
      return true;
    });
  }
}
