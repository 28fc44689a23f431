package com.allalin.pageslibrary.models.interfaces;

/**
 * A holder whose movie or sound can be driven by button actions.
 */
public interface IVideoViewHolder {
    boolean isPlaying();

    void play();

    void pause();

    void resume();

    void stop();
}
