package cn.fensadex.monitor;

/**
 * Events delivered through onHanlderMessage to the handler set on a player.
 */
public interface ICameraHanlder {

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

    void onHanlderMessage(ICameraHanlder.Message message);
}
