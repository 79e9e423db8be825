/*
 * Declares two no-argument callbacks, one fading loading in, one fading it out.
 */
package com.dornetec.sandwiches.utils;

public interface FragmentLoaderAnimations {
    void setFadeInLoading();
    void setFadeOutLoading();
}
