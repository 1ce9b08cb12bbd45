/*
 * Runs a full-screen MIDP game loop on its own thread. Each pass folds key events into per-key
 * states, passes newly pressed keys to a GameScene as numbered commands, updates the scene, then
 * sleeps and forces a repaint. Key events arrive on the event thread as bitmasks, and keyStates
 * picks them up once per frame, both under the class lock. Painting draws the scene into an
 * off-screen image and copies it to the screen only while the canvas is shown. When the scene
 * stops running, the loop ends, the scene is disposed and Quiz.onGameEnded is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Static, so every instance shares it; handleInput clears it once the scene stops running, and
     * run's loop then ends after the current frame.
     */
    public static boolean running = false;
    /**
     * Toggled by showNotify and hideNotify; paint and handleInput do nothing while it is false.
     */
    public static boolean shown = false;
    
    private static Image buffer;
    private static int textureWidth = 128;
    private static int textureHeight = 128;
    private Display display;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean paused = false;
    private GameScene scene;
    private long lastFrameTime = 0L;
    private int frameTime = 0;
    private static int idleFrames = 0;
    
    /**
     * Per-key state indexed by keyToIndex: 0 is up, 6 is pressed this frame, 4 is still down from
     * an earlier frame. anyHeld tests only the 2 bit.
     */
    private static int[] keyStates = new int[0x20];
    /**
     * Bit i is set when key index i is pressed (or, for releasedMask, released) since the last
     * updateKeys; written on the event thread and cleared by updateKeys.
     */
    private static int pressedMask;
    private static int releasedMask;
    
    private static final int[] keysMenu = new int[] {Canvas.KEY_STAR};
    private static final int[] keysFire = new int[] {Canvas.KEY_STAR, Canvas.KEY_POUND,
        Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9};
    private static final int[] keysUp = new int[] {1, -59, Canvas.KEY_NUM2};
    private static final int[] keysDown = new int[] {6, -60, Canvas.KEY_NUM8};
    private static final int[] keysLeft = new int[] {2, -61, Canvas.KEY_NUM4};
    private static final int[] keysRight = new int[] {5, -62, Canvas.KEY_NUM6};
    
    private static final int[] keysSoftKey = new int[] {-1};
    private static final int[] keysBack = new int[] {-4};
    private static final int[] keysAction = new int[] {Canvas.KEY_NUM0};
    private static final int[] keysAltAction = new int[] {8, -26, Canvas.KEY_NUM5};

    public GameCanvas(Display display) {
        this.display = display;
        GameCanvas.resetKeys();
        // Full-screen mode is set before getWidth and getHeight are read, so the scene and buffer
        // take the full-screen size; both sizes stay fixed afterwards.
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        this.scene = new GameScene(screenWidth, screenHeight);
        buffer = Image.createImage(screenWidth, screenHeight);
    }

    public void update() {
        this.scene.update();
    }

    public synchronized void paint(Graphics g) {
        if (!shown) {
            return;
        }
        // The scene draws into the off-screen buffer, which is then copied to the screen in one
        // call.
        graphics = buffer.getGraphics();
        if (this.scene != null) {
            this.scene.draw(graphics);
        }
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void run() {
        running = true;
        int delay = 80;
        this.lastFrameTime = System.currentTimeMillis();
        while (true) {
            this.lastFrameTime = System.currentTimeMillis();
            GameCanvas.updateKeys();
            this.handleInput();
            this.update();
            this.frameTime = (int)(System.currentTimeMillis() - this.lastFrameTime);
            try {
                // Paces toward one frame per 80 ms, with no sleep once frameTime reaches 80.
                // frameTime is this frame's own work, from its start to just before the sleep.
                if (this.frameTime < delay) {
                    // For example, 30 ms of work gives a 50 ms sleep; an interrupted sleep is
                    // ignored and only shortens the frame.
                    Thread.sleep(delay - this.frameTime);
                }
            }
            catch (Exception ex) {
            }
            Thread.yield();
            this.repaint();
            // serviceRepaints blocks until the requested paint has run, so each frame is drawn
            // before the next update changes the scene.
            this.serviceRepaints();
            // Checked after the repaint, so the frame in which handleInput cleared running is
            // still drawn.
            if (!running) {
                break;
            }
        }
        // Runs on the game thread once the loop has ended; Quiz is told only after the scene is
        // disposed.
        this.destroy();
        Quiz.onGameEnded();
    }

    public void showNotify() {
        if (shown) {
            return;
        }
        // The early return makes repeated notifications do nothing; resetting drops key events and
        // states recorded before the canvas was shown.
        GameCanvas.resetKeys();
        shown = true;
    }

    public void hideNotify() {
        if (!shown) {
            return;
        }
        // Clears key state so nothing recorded before hiding carries over; the scene is also
        // marked inactive with state -1.
        GameCanvas.resetKeys();
        shown = false;
        if (this.scene != null) {
            this.scene.sceneState = -1;
            this.scene.sceneActive = false;
        }
    }

    private synchronized void destroy() {
        // Leaves scene null; paint checks for that but handleInput and update do not, so this runs
        // only after the loop exits. Locked with paint, so paint never draws a disposed scene.
        this.scene.dispose();
        this.scene = null;
    }

    private void handleInput() {
        // While hidden, the sceneRunning check below is skipped too, so a hidden canvas does not
        // end the loop from here.
        if (!shown) {
            return;
        }
        // Groups are tested in this fixed order, and every matching group calls onKey in the same
        // frame, so two keys pressed together give two commands.
        if (GameCanvas.anyHeld(keysUp)) {
            this.scene.onKey(1);
        }
        if (GameCanvas.anyHeld(keysDown)) {
            this.scene.onKey(2);
        }
        if (GameCanvas.anyHeld(keysLeft)) {
            this.scene.onKey(4);
        }
        if (GameCanvas.anyHeld(keysRight)) {
            this.scene.onKey(5);
        }
        if (GameCanvas.anyHeld(keysSoftKey)) {
            this.scene.onKey(6);
        }
        if (GameCanvas.anyHeld(keysBack)) {
            this.scene.onKey(7);
        }
        if (GameCanvas.anyHeld(keysAction)) {
            this.scene.onKey(8);
        }
        if (GameCanvas.anyHeld(keysAltAction)) {
            this.scene.onKey(3);
        }
        if (GameCanvas.anyHeld(keysFire)) {
            this.scene.onKey(0);
        }
        // Read after the onKey calls, so a key that stops the scene ends the loop at the end of
        // this frame.
        if (!this.scene.sceneRunning) {
            running = false;
        }
    }

    public void keyPressed(int code) {
        int key = GameCanvas.keyToIndex(code);
        if (key == -1) {
            return;
        }
        // Only records the event; keyStates change once per frame in updateKeys. Indices must stay
        // below 32 to fit the int masks and keyStates. Locked with updateKeys, so no event is
        // cleared unread.
        synchronized (GameCanvas.class) {
            pressedMask |= 1 << key;
        }
    }

    public void keyReleased(int code) {
        int key = GameCanvas.keyToIndex(code);
        if (key == -1) {
            return;
        }
        synchronized (GameCanvas.class) {
            releasedMask |= 1 << key;
        }
    }

    /**
     * True only in the frame a key was newly pressed, since updateKeys turns state 6 into 4 on the
     * next frame. Every code in keys must map in keyToIndex, because a -1 index would throw here.
     */
    private static boolean anyHeld(int[] keys) {
        for (int i = 0; i < keys.length; ++i) {
            int key = GameCanvas.keyToIndex(keys[i]);
            if ((keyStates[key] & 2) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Locks GameCanvas.class, the same lock used by updateKeys and the key event handlers.
     */
    private static synchronized void resetKeys() {
        pressedMask = 0;
        releasedMask = 0;
        for (int i = 0; i < 0x20; ++i) {
            keyStates[i] = 0;
        }
    }

    public static synchronized void updateKeys() {
        // state bit 2: newly pressed this frame, bit 4: already down before
        int mask = 1;
        // Trace for one key: a press sets its bit, so state 0 becomes 6; on the next frame with no
        // event, 6 becomes 4; a release sets it back to 0. A press and release in the same frame
        // leave 0, so that press is never seen.
        for (int i = 0; i < 0x20; ++i) {
            if ((releasedMask & mask) != 0) {
                keyStates[i] = 0;
                idleFrames = 0;
            } else {
                if ((keyStates[i] & 2) != 0) {
                    keyStates[i] = 4;
                }
                // The 4 test ignores a repeated press while the key is still recorded as down.
                if ((pressedMask & mask) != 0 && (keyStates[i] & 4) == 0) {
                    keyStates[i] = 6;
                }
                // Counts once per index without a release, so a frame with no releases adds 32.
                ++idleFrames;
            }
            mask <<= 1;
        }
        // Events are consumed here, so each press is applied to at most one frame.
        releasedMask = 0;
        pressedMask = 0;
    }

    /**
     * Maps a key code to a state index below 32, or to -1 for codes not listed; 100 shares index
     * 26 with -1, and 101 shares 27 with -4. None of the key arrays uses indices 17 to 20 or 28 to
     * 31.
     */
    private static int keyToIndex(int code) {
        int index = -1;
        switch (code) {
            case Canvas.KEY_NUM0: {
                index = 0;
                break;
            }
            case Canvas.KEY_NUM1: {
                index = 1;
                break;
            }
            case Canvas.KEY_NUM2: {
                index = 2;
                break;
            }
            case Canvas.KEY_NUM3: {
                index = 3;
                break;
            }
            case Canvas.KEY_NUM4: {
                index = 4;
                break;
            }
            case Canvas.KEY_NUM5: {
                index = 5;
                break;
            }
            case Canvas.KEY_NUM6: {
                index = 6;
                break;
            }
            case Canvas.KEY_NUM7: {
                index = 7;
                break;
            }
            case Canvas.KEY_NUM8: {
                index = 8;
                break;
            }
            case Canvas.KEY_NUM9: {
                index = 9;
                break;
            }
            case 1: {
                index = 10;
                break;
            }
            case 6: {
                index = 11;
                break;
            }
            case 2: {
                index = 12;
                break;
            }
            case 5: {
                index = 13;
                break;
            }
            case 8: {
                index = 16;
                break;
            }
            case 9: {
                index = 17;
                break;
            }
            case 10: {
                index = 18;
                break;
            }
            case 11: {
                index = 19;
                break;
            }
            case 12: {
                index = 20;
                break;
            }
            case Canvas.KEY_STAR: {
                index = 14;
                break;
            }
            case Canvas.KEY_POUND: {
                index = 15;
                break;
            }
            case -59: {
                index = 21;
                break;
            }
            case -60: {
                index = 22;
                break;
            }
            case -61: {
                index = 23;
                break;
            }
            case -62: {
                index = 24;
                break;
            }
            case -26: {
                index = 25;
                break;
            }
            case -1: 
            case 100: {
                index = 26;
                break;
            }
            case -4: 
            case 101: {
                index = 27;
                break;
            }
        }
        return index;
    }
}
