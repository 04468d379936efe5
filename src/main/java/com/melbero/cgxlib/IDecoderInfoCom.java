/*
 * Callbacks a decoder uses to report resolution changes, statistics and its end.
 */
package com.melbero.cgxlib;

public interface IDecoderInfoCom {
    public void UpdateVideoResolution(int width, int height);
    public void UpdateDecoderStats(double sentFps, double decodedFps, double avgFrameStacked);
    public void DecoderEnd();
}
