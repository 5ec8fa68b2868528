// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// no GL context is made; the renderer stand-in draws nothing.
package org.webrtc;

public class EglBase {

  public interface Context {}

  private final Context context = new Context() {};

  public static EglBase create() { return new EglBase(); }

  public Context getEglBaseContext() { return context; }

  public void release() {}
}
