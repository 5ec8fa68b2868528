// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// renderer callbacks and scaling types.
package org.webrtc;

public class RendererCommon {

  public interface RendererEvents {
    void onFirstFrameRendered();
    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }

  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
