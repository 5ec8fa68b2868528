// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// makes PeerConnections.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {

  public static class InitializationOptions {
    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  /**
   * Does nothing here, whereas libwebrtc's initialize loads and sets up its native library.
   */
  public static void initialize(InitializationOptions options) {}

  public static Builder builder() { return new Builder(); }

  public static class Builder {
    public Builder setAudioDeviceModule(JavaAudioDeviceModule module) { return this; }
    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
  }

  private boolean disposed;

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
      PeerConnection.Observer observer) {
    if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    // The RTCConfiguration is ignored here, while libwebrtc builds the connection from it.
    return new PeerConnection(observer);
  }

  public void dispose() { disposed = true; }
}
