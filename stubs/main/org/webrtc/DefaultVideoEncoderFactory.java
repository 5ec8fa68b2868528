// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// the player only receives, so the factory holds nothing.
package org.webrtc;

public class DefaultVideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
      boolean enableH264HighProfile) {}
}
