// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// a SurfaceView that takes frames as a sink and reports frame size changes to its
// RendererEvents; it draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

  private volatile RendererCommon.RendererEvents events;
  private int frameWidth, frameHeight, frameRotation;

  public SurfaceViewRenderer(Context context) { super(context); }

  public void init(EglBase.Context eglContext, RendererCommon.RendererEvents events) { this.events = events; }

  public void setEnableHardwareScaler(boolean on) {}

  public void setScalingType(RendererCommon.ScalingType type) {}

  public void clearImage() {}

  public void release() { events = null; }

  @Override
  public synchronized void onFrame(VideoFrame frame) {
    RendererCommon.RendererEvents e = events;
    if (e == null || (frame.width == frameWidth && frame.height == frameHeight && frame.rotation == frameRotation)) return;
    frameWidth = frame.width;
    frameHeight = frame.height;
    frameRotation = frame.rotation;
    // onFirstFrameRendered is never called here, unlike libwebrtc's renderer, which calls it once
    // the first frame is drawn.
    e.onFrameResolutionChanged(frameWidth, frameHeight, frameRotation);
  }
}
