// Stand-in for the Hikvision HCNetSDK: the voice-intercom data callback type (the stand-in sends no audio).
package com.hikvision.netsdk;

public interface VoiceDataCallBack {
    void fVoiceDataCallBack(int lVoiceComHandle, byte[] pRecvDataBuffer, int dwBufSize, int byAudioFlag);
}
