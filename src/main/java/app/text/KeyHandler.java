package app.text;

/**
 * Queue of key events, filled by the canvas' key callbacks and read by the game loop. Each event
 * is a char: '\0' left soft key, '\u0001' right soft key, '\u0002' fire, '\u0003' left,
 * '\u0004' right, '\u0005' up, '\u0006' down, '\t' clear, and the digits, '*' and '#'. In input
 * mode the number keys type letters multi-tap into inputBuffer instead of being queued.
 */
public final class KeyHandler {

    /** Taps of one key within this many milliseconds cycle through its letters. */
    private static final int TAP_MILLIS = 1000;
    private static final int[] CODES = {-6, -7, -5, -3, -4, -1, -2, -8};
    private static final String CHARS = "\0\u0001\u0002\u0003\u0004\u0005\u0006\t";

    public boolean hasEvents;
    /** 0 pressed, 1 released, for the key nextKey returned last. */
    public int eventType = -100;
    public StringBuffer inputBuffer = new StringBuffer();

    private final String[] keyGroups;
    private final char[] keys = new char[32];
    private final int[] types = new int[32];
    private int first, count;
    private boolean inputMode;
    private int maxLength;
    private char lastTap;
    private int tapIndex;
    private long lastTapTime;

    /** keyMap holds the letters of each key, '^' between keys: 0 to 9, then '*' and '#'. */
    public KeyHandler(String keyMap) {
        keyGroups = GameCanvas.splitString(keyMap, '^');
    }

    public void onKeyPressed(int keyCode) {
        char key = toChar(keyCode);
        if (key == 0xFFFF) {
            return;
        }
        if (inputMode && key >= '0' && key <= '9') {
            type(key);
            return;
        }
        add(key, 0);
    }

    public void onKeyReleased(int keyCode) {
        char key = toChar(keyCode);
        if (key != 0xFFFF && !(inputMode && key >= '0' && key <= '9')) {
            add(key, 1);
        }
    }

    public synchronized char nextKey() {
        if (count == 0) {
            hasEvents = false;
            return 0xFFFF;
        }
        char key = keys[first];
        eventType = types[first];
        first = (first + 1) % keys.length;
        count--;
        hasEvents = count > 0;
        return key;
    }

    public synchronized void clearKeys() {
        count = 0;
        hasEvents = false;
        eventType = -100;
    }

    /** Input mode on or off; on, the typed text is at most maxLength letters. */
    public void setInputMode(boolean on, int maxLength) {
        inputMode = on;
        this.maxLength = maxLength;
        lastTap = 0;
    }

    private synchronized void add(char key, int type) {
        if (count == keys.length) {
            return;
        }
        int last = (first + count) % keys.length;
        keys[last] = key;
        types[last] = type;
        count++;
        hasEvents = true;
    }

    private synchronized void type(char key) {
        String letters = keyGroups[key - '0'];
        long now = System.currentTimeMillis();
        int length = inputBuffer.length();
        if (key == lastTap && now - lastTapTime < TAP_MILLIS && length > 0) {
            tapIndex = (tapIndex + 1) % letters.length();
            inputBuffer.setCharAt(length - 1, letters.charAt(tapIndex));
        } else if (length < maxLength) {
            tapIndex = 0;
            inputBuffer.append(letters.charAt(0));
        } else {
            return;
        }
        lastTap = key;
        lastTapTime = now;
    }

    private static char toChar(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return (char) keyCode;
        }
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == keyCode) {
                return CHARS.charAt(i);
            }
        }
        return 0xFFFF;
    }
}
