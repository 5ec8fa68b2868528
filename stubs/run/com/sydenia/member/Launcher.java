// The start of the app here: starts the home server stand-in, runs MainActivity under Robolectric
// as Android does and plays the web page's part from a calls file (-Dcalls=FILE, each line an
// LGNative call or a host event, ${home} standing for the server's base URL), printing what
// each call returns and every lg:player event the page receives.
// Run it with: mvn -B test -Dtest=Launcher -Dcalls=stubs/example.calls
package com.sydenia.member;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebResourceResponse;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

  private int printed;

  @Test
  public void run() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // The device: it has the PiP feature, and its media player takes any file as a 1.5 s clip.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 50));
    HomeServer server = new HomeServer(Paths.get("stubs/home"));
    String home = server.start();
    try {
      Host host = new Host();
      for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/example.calls")))) {
        line = line.replace("${home}", home).trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        System.out.println("> " + line);
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
          case "relaunch": host.relaunch(); break;
          case "leave": host.leave(); break;
          case "pip": host.pip(rest.equals("on")); break;
          case "background": host.background(); break;
          case "request":
            WebResourceResponse r = host.request("GET", rest);
            System.out.println(r == null ? "< not intercepted"
                : "< served by the cache: " + r.getMimeType() + " " + r.getStatusCode() + " " + r.getData().available() + " bytes");
            break;
          case "navigate":
            boolean out = host.navigate(rest);
            System.out.println(out ? "< leaves the WebView: " + shadowOf(host.activity()).getNextStartedActivity()
                : "< stays in the WebView");
            break;
          case "surface": host.surface(Integer.parseInt(rest.split(" ")[0]), Integer.parseInt(rest.split(" ")[1])); break;
          case "crash": host.crash(); break;
          case "rendererGone": System.out.println("< restarted with " + host.rendererGone()); break;
          case "wait": host.idle(Long.parseLong(rest)); break;
          default:
            // setDomain takes its JSON whole; other calls take words.
            Object v = host.call(w[0], (Object[]) (w[0].equals("setDomain") ? new String[]{rest} : rest.isEmpty() ? new String[0] : rest.split("\\s+")));
            if (v != null) System.out.println("< " + v);
        }
        host.idle(50);
        while (printed < host.events.size()) System.out.println("  event " + host.events.get(printed++));
      }
    } finally {
      server.close();
    }
  }
}
