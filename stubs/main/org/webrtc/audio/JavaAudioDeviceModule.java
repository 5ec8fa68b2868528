// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// the audio device is not rebuilt here, so the builder's settings are taken and not used.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

public class JavaAudioDeviceModule {

  public static Builder builder(Context context) { return new Builder(); }

  public static class Builder {
    public Builder setUseHardwareAcousticEchoCanceler(boolean on) { return this; }
    public Builder setUseHardwareNoiseSuppressor(boolean on) { return this; }
    public Builder setAudioAttributes(AudioAttributes attributes) { return this; }
    public Builder setUseStereoOutput(boolean on) { return this; }
    public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
  }

  /**
   * Does nothing here, whereas libwebrtc's release frees the native audio device module.
   */
  public void release() {}
}
