// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// one decoded frame's size and rotation.
package org.webrtc;

public class VideoFrame {

  final int width, height, rotation;

  VideoFrame(int width, int height, int rotation) {
    this.width = width;
    this.height = height;
    this.rotation = rotation;
  }
}
