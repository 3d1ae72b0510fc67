/*
 * Declares the callback through which a player reports session, connection, password, playback and
 * pan-limit events, each as one Message value.
 */
package cn.fensadex.monitor;

/**
 * Events delivered through onHandlerMessage to the handler set on a player.
 */
public interface ICameraHandler {

    enum Message {
        LOGOUT,
        OFFLINE,
        PASSWORD,
        PLAY_SUCCESS,
        PLAY_FAILURE,
        UP_LIMIT,
        DOWN_LIMIT,
        LEFT_LIMIT,
        RIGHT_LIMIT,
    }

    void onHandlerMessage(ICameraHandler.Message message);
}
