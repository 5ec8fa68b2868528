// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// decoding is the stand-in tracks' own work, so the factory holds nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
