// Stand-in for the app's home server and its media server's WHEP endpoint, which cannot be had
// here: a MockWebServer over HTTPS on loopback that serves its content folder's files and its
// catalogue (boot assets, live streams, gifts), keeps crash reports, and answers WHEP offers and
// DELETEs. HttpsURLConnection trusts its certificate while it runs.
package com.sydenia.member;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeServer extends Dispatcher {

  /** Crash reports received, as their JSON text. */
  public final List<String> crashes = new CopyOnWriteArrayList<>();
  /** Every request answered, as "METHOD path status". */
  public final List<String> log = new CopyOnWriteArrayList<>();
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final AtomicInteger ids = new AtomicInteger();
  private final MockWebServer server = new MockWebServer();
  private final Path content;
  private final JSONObject catalogue;
  private SSLSocketFactory previous;
  private String base;

  public HomeServer(Path content) throws Exception {
    this.content = content.toAbsolutePath().normalize();
    catalogue = new JSONObject(new String(Files.readAllBytes(content.resolve("catalogue.json")), "UTF-8"));
  }

  /** Starts on 127.0.0.1 with a certificate made now, and returns the base URL (https://.../). */
  public String start() throws IOException {
    HeldCertificate cert = new HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
    server.setDispatcher(this);
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    previous = HttpsURLConnection.getDefaultSSLSocketFactory();
    HttpsURLConnection.setDefaultSSLSocketFactory(
        new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
    base = "https://127.0.0.1:" + server.getPort() + "/";
    return base;
  }

  public void close() throws IOException {
    HttpsURLConnection.setDefaultSSLSocketFactory(previous);
    server.shutdown();
  }

  @Override
  public MockResponse dispatch(RecordedRequest r) {
    MockResponse res;
    try { res = answer(r); } catch (Exception e) { res = reply(500, "text/plain", String.valueOf(e)); }
    String line = r.getMethod() + " " + r.getPath() + " " + res.getStatus().split(" ")[1];
    log.add(line);
    System.out.println("server: " + line);
    return res;
  }

  private MockResponse answer(RecordedRequest r) throws Exception {
    HttpUrl url = r.getRequestUrl();
    String path = url.encodedPath();
    switch (r.getMethod() + " " + path) {
      case "POST /v1/app/crash":
        crashes.add(r.getBody().readUtf8());
        return reply(201, "application/json", "{}");
      case "GET /v1/app/boot":
        return data(new JSONObject().put("assets", catalogue.getJSONObject("boot")));
      case "GET /v1/streams/live":
        JSONArray live = new JSONArray(), streams = catalogue.getJSONArray("live");
        String limit = url.queryParameter("limit");
        for (int i = 0; i < streams.length() && (limit == null || i < Integer.parseInt(limit)); i++) {
          JSONObject s = new JSONObject(streams.getJSONObject(i).toString());
          live.put(s.put("whep_url", base + "whep/" + s.getString("name")));
        }
        return data(live);
      case "GET /v1/gifts":
        return data(catalogue.getJSONArray("gifts"));
    }
    if (r.getMethod().equals("POST") && path.startsWith("/whep/")) return offer(path.substring(6), r.getBody().readUtf8());
    if (r.getMethod().equals("DELETE")) return reply(sessions.remove(path) != null ? 200 : 404, "text/plain", "");
    Path file = content.resolve(path.substring(1)).normalize();
    if (!r.getMethod().equals("GET") || !file.startsWith(content) || !Files.isRegularFile(file))
      return reply(404, "text/plain", "not found");
    String type = URLConnection.guessContentTypeFromName(file.toString());
    return new MockResponse().setHeader("Content-Type", type != null ? type : "application/octet-stream")
        .setBody(new Buffer().write(Files.readAllBytes(file)));
  }

  /** WHEP: each offered recvonly section is answered sendonly, video with the stream's frame size. */
  private MockResponse offer(String name, String sdp) throws Exception {
    JSONArray streams = catalogue.getJSONArray("live");
    JSONObject stream = null;
    for (int i = 0; i < streams.length(); i++)
      if (streams.getJSONObject(i).getString("name").equals(name)) stream = streams.getJSONObject(i);
    if (stream == null) return reply(404, "text/plain", "no such stream");
    if (!sdp.startsWith("v=0") || !sdp.contains("\nm=")) return reply(400, "text/plain", "not an SDP offer");
    String id = String.valueOf(ids.incrementAndGet()), location = "/whep/" + name + "/" + id;
    StringBuilder answer = new StringBuilder("v=0\r\no=- " + id + " 2 IN IP4 127.0.0.1\r\ns=" + name + "\r\nt=0 0\r\n");
    for (String section : sdp.split("\r?\n(?=m=)")) {
      if (!section.startsWith("m=")) continue;
      boolean recv = section.contains("a=recvonly");
      // Each section is copied whole with only its direction changed, so the answer echoes the
      // offer's own ICE credentials and DTLS fingerprint, where a WHEP server would answer with
      // credentials and a fingerprint of its own.
      answer.append(section.trim().replaceAll("a=(recvonly|sendrecv|sendonly|inactive)", recv ? "a=sendonly" : "a=inactive"))
          .append("\r\n");
      if (recv && section.startsWith("m=video"))
        answer.append("a=imageattr:* send [x=").append(stream.getInt("width"))
            .append(",y=").append(stream.getInt("height")).append("]\r\n");
    }
    sessions.put(location, name);
    return reply(201, "application/sdp", answer.toString()).setHeader("Location", location);
  }

  private static MockResponse data(Object data) throws Exception {
    return reply(200, "application/json", new JSONObject().put("data", data).toString());
  }

  private static MockResponse reply(int code, String type, String body) {
    return new MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body);
  }
}
