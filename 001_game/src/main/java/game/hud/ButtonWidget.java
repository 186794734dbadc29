package game.hud;

import app.ui.AnimatedSprite;
import a.a.c.b.GraphicsUtil;
import a.a.c.b.GameCanvas;

import game.MainCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Pressable HUD button, drawn from a drawable or as a text label.
 */
public class ButtonWidget extends Widget {
    /** True while the press animation is running. */
    private boolean pressed;
    private String label;
    private short normalFrame;
    private short idleFrame;
    private short altFrame;
    private short pressFrame;
    /**
     * Per-step vertical offsets for the text label; its length sets how many ticks a label press
     * lasts.
     */
    private static final byte[] pulseSequence = {1, 3, -1, 0};
    private boolean alternate;
    private boolean finished;

    public ButtonWidget(AnimatedSprite drawable, int normal, int idle, boolean flip) {
        view = new AnimatedSprite(drawable);
        this.normalFrame = (short)normal;
        // The alternate frame starts equal to the normal one; alternate is false, so applyFrame
        // uses normalFrame.
        this.altFrame = (short)normal;
        this.idleFrame = (short)idle;
        view.setSequence(normal);
        if (flip) {
            view.setSequenceState(2);
        }
        // Hit frame is taken from the first frame at offset zero and refreshed when the position
        // changes.
        frame = view.buildRect(0, 0);
        alternate = false;
    }

    public void tick() {
        // Ignored during a press, so a held trigger does not restart the animation.
        if (pressed) {
            return;
        }
        press();
    }

    /**
     * Start the press animation.
     * Flow: switch the drawable to the press sequence, reset the pulse step, and set the pressed flag.
     */
    private void press() {
        if (view != null) {
            view.setSequence(idleFrame);
        }
        pressFrame = 0;
        pressed = true;
    }

    private void release() {
        if (view != null) {
            applyFrame();
        }
        pressFrame = 0;
        pressed = false;
    }

    /**
     * Same as release; used from outside to cancel a press.
     */
    public void reset() {
        if (view != null) {
            applyFrame();
        }
        pressFrame = 0;
        pressed = false;
    }

    /**
     * Apply the non-pressed drawable sequence for this widget.
     * Flow: choose the alternate sequence when requested, otherwise the normal one.
     */
    private void applyFrame() {
        if (alternate) {
            view.setSequence(altFrame);
        } else {
            view.setSequence(normalFrame);
        }
    }

    public void draw(Graphics graphics) {
        if (view != null) {
            view.draw(graphics, getX(), getY());
        } else {
            if (label == null) {
                return;
            }
            if (!pressed) {
                GraphicsUtil.drawString(graphics, label, getX(), getY(), textAnchor);
            } else {
                // Offset the label by the current pulse step
                byte b = pulseSequence[pressFrame];
                GraphicsUtil.drawString(graphics, label, getX(), getY() + b, textAnchor);
            }
        }
    }

    /** Check for a trigger while idle, then advance the press animation. */
    public void update() {
        if (!pressed) {
            pressIfTriggered(touchMode);
        }
        advance();
    }

    /**
     * Advance the press animation.
     * Flow: while pressed, step the drawable sequence or the label pulse and release the widget when it completes; otherwise just step the drawable.
     */
    void advance() {
        finished = false;
        if (pressed) {
            if (view != null) {
                // Release only once the press sequence has finished, and only if it is still the
                // active sequence.
                if (view.getSequence() == idleFrame && view.isLastFrame()) {
                    release();
                    finished = true;
                }
                // Stepped after a release too, so the normal sequence advances in the same tick.
                view.nextFrame();
            } else {
                pressFrame++;
                // Four steps with the current table, then the label returns to its resting place.
                if (pressFrame >= pulseSequence.length) {
                    release();
                    finished = true;
                }
            }
        } else if (view != null) {
            view.nextFrame();
        }
    }

    public void setX(int n) {
        super.setX(n);
        if (view != null) {
            // Overrides Widget and uses getFrameRect instead of getCollisionRect for the hit
            // frame.
            frame = view.getFrameRect(0);
        }
    }

    public void setY(int n) {
        super.setY(n);
        if (view != null) {
            frame = view.getFrameRect(0);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    // Press the widget when its key or a touch on its frame triggers it
    private void pressIfTriggered(int n) {
        if (isTriggered()) {
            tick();
        }
    }

    /**
     * Ask whether this widget was triggered.
     * Flow: true when the bound key was pressed or the canvas reports a hit on the widget frame.
     */
    boolean isTriggered() {
        boolean bl = false;
        if (key != -1L && GameCanvas.inputHandler.isPressed(key)) {
            bl = true;
        }
        // A touch hit or the bound key alone is enough to trigger.
        if (frame != null && MainCanvas.getInstance().isTouchIn(frame, touchMode)) {
            bl = true;
        }
        return bl;
    }
}
