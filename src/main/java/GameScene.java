/*
 * Runs a five-question multiple-choice quiz that a host drives by calling onKey with slot numbers,
 * update once per frame and draw to paint. sceneState moves from waiting to a question on a
 * confirm, and from a question to a verdict on a confirm. After twelve updates the verdict moves
 * on to the next question or to the score. Key 7 clears sceneRunning in any state, and so does a
 * confirm on the score. answered both indexes the current question and counts the answers given,
 * and draw reads the same fields to build its lines.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScene {
    // -1 waiting, 0 question, 1 verdict, 2 score
    public int sceneState = -1;
    /**
     * Set on the first confirm; update advances the verdict only while it is true.
     */
    public boolean sceneActive = false;
    /**
     * Cleared by key 7 or by a confirm on the score; nothing in this class sets it back.
     */
    public boolean sceneRunning = true;

    /**
     * Each question is its text followed by its answers; RIGHT holds the index of the right answer
     * of each, counted from the first answer.
     */
    private static final String[][] QUESTIONS = new String[][] {
        {"2 + 3 x 4 = ?", "20", "14", "24"},
        {"Largest planet?", "Mars", "Earth", "Jupiter", "Venus"},
        {"Legs of a spider?", "6", "8", "10"},
        {"Water boils at?", "90 C", "100 C", "120 C"},
        {"Capital of Italy?", "Rome", "Milan", "Naples", "Turin"}
    };
    private static final int[] RIGHT = new int[] {1, 2, 1, 1, 0};
    // About a second at 80 ms a frame.
    private static final int VERDICT_FRAMES = 12;

    private int width;
    private int height;
    /**
     * Index of the question on screen, and after a confirm the count of answers given.
     */
    private int answered = 0;
    /**
     * Index among the answers, from 0, of the one marked with "> ".
     */
    private int choice = 0;
    private int score = 0;
    private boolean lastRight;
    private int verdictFrames;

    public GameScene(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void update() {
        // verdictFrames is reset to 0 on each answer, so the twelfth update after it calls next.
        if (this.sceneActive && this.sceneState == 1 && ++this.verdictFrames >= GameScene.VERDICT_FRAMES) {
            this.next();
        }
    }

    /**
     * Goes to the first question not yet answered, or to the score once all are answered.
     */
    private void next() {
        // After the fifth answer, answered is 5, which is not below 5, so the score shows.
        this.sceneState = this.answered < GameScene.QUESTIONS.length ? 0 : 2;
    }

    public void onKey(int key) {
        // 0 fire, 3 alt action, 6 soft key and 8 action all confirm.
        boolean confirm = key == 0 || key == 3 || key == 6 || key == 8;
        // Checked before the state, so key 7 ends the scene even while waiting or in a verdict.
        if (key == 7) {
            this.sceneRunning = false;
        } else if (this.sceneState == -1) {
            if (confirm) {
                this.sceneActive = true;
                this.next();
            }
        } else if (this.sceneState == 0) {
            if ((key == 1 || key == 4) && this.choice > 0) {
                --this.choice;
            } else if ((key == 2 || key == 5) && this.choice < GameScene.QUESTIONS[this.answered].length - 2) {
                ++this.choice;
            } else if (confirm) {
                // RIGHT is read before answered is incremented, so it refers to the question just
                // answered.
                this.lastRight = this.choice == GameScene.RIGHT[this.answered];
                if (this.lastRight) {
                    ++this.score;
                }
                ++this.answered;
                this.choice = 0;
                this.verdictFrames = 0;
                this.sceneState = 1;
            }
        } else if (this.sceneState == 2 && confirm) {
            this.sceneRunning = false;
        }
    }

    public void draw(Graphics g) {
        String[] lines;
        if (this.sceneState == 0) {
            String[] question = GameScene.QUESTIONS[this.answered];
            lines = new String[question.length];
            lines[0] = question[0];
            for (int i = 1; i < question.length; ++i) {
                lines[i] = (i - 1 == this.choice ? "> " : "   ") + question[i];
            }
        } else if (this.sceneState == 1 && this.lastRight) {
            lines = new String[] {"Right!"};
        } else if (this.sceneState == 1) {
            // answered already points past the question judged, so one is taken off; for the first
            // question RIGHT is 1, so element 2 shows "14".
            int last = this.answered - 1;
            lines = new String[] {"Wrong! It is:", GameScene.QUESTIONS[last][GameScene.RIGHT[last] + 1]};
        } else if (this.sceneState == 2) {
            lines = new String[] {"Score: " + this.score + " of " + GameScene.QUESTIONS.length,
                "Press 5 to end"};
        } else {
            lines = new String[] {"QUIZ", "Press 5 to play"};
        }
        // The whole area is cleared because the number of lines differs from state to state.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(0x000000);
        int lineHeight = Font.getDefaultFont().getHeight();
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 8, 8 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void dispose() {
        // The scene holds no images or other resources to free; its questions are constants.
    }
}
