package it.talnolia.mobile.n21.utils;

/**
 * Event posted on the application bus. Codes (see MusicService.busReceiver and the players):
 * 1 seek forward, 2 seek back, 4 logout / close the player.
 */
public class OttoMessage<T> {

    public static final int SEEK_FORWARD = 1;
    public static final int SEEK_BACK = 2;
    public static final int LOGOUT = 4;

    private final int code;
    private final T value;

    public OttoMessage(int code, T value) {
        this.code = code;
        this.value = value;
    }

    public static OttoMessage<Boolean> seekForward(boolean forward) {
        return new OttoMessage<>(forward ? SEEK_FORWARD : SEEK_BACK, forward);
    }

    public static OttoMessage logout() {
        return new OttoMessage<>(LOGOUT, null);
    }

    public int getCode() {
        return code;
    }

    public T getValue() {
        return value;
    }
}
