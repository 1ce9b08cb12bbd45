/*
 * Each test starts a fresh Quiz, waits up to five seconds for the loop to run with the canvas
 * current, and afterwards sends BACK and waits for the MIDlet to leave. Keys go straight to the
 * canvas's keyPressed and keyReleased with pauses, so that the running loop sees each edge. State
 * is read by reflection: the canvas's scene, the scene's private fields and the static buffer. The
 * tests cover shutdown and resume, frame timing, scoring, hiding and showing, and key handling.
 */
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet Quiz in MicroEmulator's headless host and plays it through the keys of its
 * GameCanvas; the scene is read through the canvas's private field.
 */
public class QuizTest {
    /**
     * A raw code after which the tests expect the loop to stop and the scene to be disposed.
     */
    private static final int BACK = -4;
    /**
     * Numeric keys 8 and 5; the screen texts ask for 5 to play and to end.
     */
    private static final int DOWN = Canvas.KEY_NUM8;
    private static final int CONFIRM = Canvas.KEY_NUM5;

    private GameCanvas canvas;

    @Before
    public void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "Quiz"});
        // Bounded at 250 polls of 20 ms, so about five seconds, before the assert below fails the
        // setup.
        for (int i = 0; i < 250 && !(GameCanvas.running && QuizTest.current() instanceof GameCanvas); ++i) {
            Thread.sleep(20);
        }
        assertTrue("the loop runs", GameCanvas.running);
        this.canvas = (GameCanvas) QuizTest.current();
    }

    @After
    public void end() throws Exception {
        // end is also called from inside a test, so BACK is sent only while the loop still runs.
        if (GameCanvas.running) {
            this.press(BACK);
        }
        // Waits up to five seconds for the emulator to drop the Quiz, so that the next test starts
        // a fresh one.
        for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() instanceof Quiz; ++i) {
            Thread.sleep(20);
        }
    }

    @Test
    public void backEndsTheMidletAndAResumeStartsNothingNew() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // A pause followed by a start must leave the same canvas current, which is the once-only
        // guard in startApp.
        access.pauseApp();
        access.startApp();
        Thread.sleep(250);
        assertSame(this.canvas, access.getDisplayAccess().getCurrent());
        this.press(BACK);
        // Waits here for the MIDlet to go before asserting; the later @After run then only waits
        // again.
        this.end();
        assertFalse(GameCanvas.running);
        assertNull("the scene is disposed", QuizTest.field(this.canvas, "scene"));
        assertFalse("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet() instanceof Quiz);
    }

    @Test
    public void loopDrawsEachFrameThroughTheBufferEvery80Ms() throws Exception {
        // Copies of the buffer's pixels before and after the confirm must differ, showing that the
        // frame was redrawn from the new state.
        int[] waiting = QuizTest.screen();
        this.press(CONFIRM);
        int[] question = QuizTest.screen();
        assertFalse(Arrays.equals(waiting, question));
        // The first question's right answer is the second; its verdict lasts 12 frames.
        this.press(DOWN);
        // answer holds the confirm until the state leaves 0, so timing starts as the verdict
        // begins.
        this.answer();
        long verdictStart = System.currentTimeMillis();
        this.waitWhileState(1);
        long verdict = System.currentTimeMillis() - verdictStart;
        // 800 ms sits below twelve frames of 80 ms, which is 960 ms, and leaves slack for timer
        // jitter.
        assertTrue("verdict took " + verdict + " ms", verdict >= 10 * 80);
    }

    @Test
    public void wholeGameCountsOnlyRightAnswers() throws Exception {
        this.press(CONFIRM);
        // The right answers are the 2nd, 3rd, 2nd, 2nd and 1st: right, wrong, right, wrong, right.
        int[] downs = new int[] {1, 0, 1, 0, 0};
        for (int i = 0; i < downs.length; ++i) {
            assertEquals(0, this.state());
            for (int j = 0; j < downs[i]; ++j) {
                this.press(DOWN);
            }
            this.press(CONFIRM);
            // Waits out each verdict, up to 2500 polls of 2 ms, before the next question is
            // asserted.
            this.waitWhileState(1);
        }
        assertEquals(2, this.state());
        assertEquals(3, QuizTest.field(this.scene(), "score"));
        this.press(CONFIRM);
        assertFalse("a confirm on the score ends the loop", GameCanvas.running);
    }

    @Test
    public void hiddenDuringAVerdictWaitsThenGoesOnAtTheNextQuestion() throws Exception {
        this.press(CONFIRM);
        this.press(DOWN);
        this.answer();
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        // Showing a Form hides the canvas; 1.5 s is longer than a verdict, yet the scene is
        // expected back in waiting and inactive.
        display.setCurrent(new Form("call"));
        Thread.sleep(1500);
        assertEquals(-1, this.state());
        assertEquals(Boolean.FALSE, QuizTest.field(this.scene(), "sceneActive"));
        display.setCurrent(this.canvas);
        for (int i = 0; i < 250 && !GameCanvas.shown; ++i) {
            Thread.sleep(20);
        }
        // The assertions expect KEY_NUM0 to confirm; from waiting, next goes to the second
        // question and keeps the counted answer and score.
        this.press(Canvas.KEY_NUM0);
        assertEquals(0, this.state());
        assertEquals(1, QuizTest.field(this.scene(), "answered"));
        assertEquals(1, QuizTest.field(this.scene(), "score"));
    }

    @Test
    public void keyActsOncePerPressAndOnlyOnSlottedCodes() throws Exception {
        this.press(CONFIRM);
        // Held for a second, about twelve frames, DOWN still moves the choice only one step.
        this.canvas.keyPressed(DOWN);
        Thread.sleep(1000);
        this.canvas.keyReleased(DOWN);
        Thread.sleep(250);
        assertEquals("a held key acts once", 1, QuizTest.field(this.scene(), "choice"));
        // After the raw code -2 and an unpaused DOWN, the choice is expected at 1 and the question
        // still showing.
        this.press(-2);
        this.canvas.keyPressed(DOWN);
        this.canvas.keyReleased(DOWN);
        Thread.sleep(250);
        assertEquals(1, QuizTest.field(this.scene(), "choice"));
        assertEquals(0, this.state());
    }

    /**
     * Each pause is about three 80 ms frames, so the loop can see both the press and the release.
     */
    private void press(int code) throws InterruptedException {
        this.canvas.keyPressed(code);
        Thread.sleep(250);
        this.canvas.keyReleased(code);
        Thread.sleep(250);
    }

    private void answer() throws Exception {
        this.canvas.keyPressed(CONFIRM);
        this.waitWhileState(0);
        this.canvas.keyReleased(CONFIRM);
    }

    private void waitWhileState(int state) throws Exception {
        // Returns quietly on timeout; the caller's asserts then catch a state that never changed.
        for (int i = 0; i < 2500 && this.state() == state; ++i) {
            Thread.sleep(2);
        }
    }

    private static Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    private Object scene() throws Exception {
        return QuizTest.field(this.canvas, "scene");
    }

    private int state() throws Exception {
        return ((Integer) QuizTest.field(this.scene(), "sceneState")).intValue();
    }

    private static int[] screen() throws Exception {
        Image buffer = (Image) QuizTest.field(null, "buffer");
        int[] pixels = new int[buffer.getWidth() * buffer.getHeight()];
        buffer.getRGB(pixels, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
        return pixels;
    }

    private static Object field(Object owner, String name) throws Exception {
        // A null owner reads a static field of GameCanvas; getDeclaredField finds only fields
        // declared on that class itself, private ones included.
        Field field = (owner == null ? GameCanvas.class : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
