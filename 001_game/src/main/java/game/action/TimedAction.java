/*
 * A single timed effect on an actor, built only through the static factories, which set a mode, a
 * duration and an optional argument. ActionQueue calls setStage and start, then update once per
 * frame, and update dispatches by mode to a handler that counts the timer down through tickTimer.
 * The inherited active flag marks completion: start clears it on a successful roll, and finish
 * sets it when the roll fails, the timer runs out or the stage becomes active.
 */
package game.action;

import app.shape.Geometry;
import game.actor2.Actor;
import game.actor2.Movable;

public class TimedAction extends Movable
{

    protected int   duration;
    protected Actor stage;
    /**
     * Remaining ticks, reset to duration by start() and decremented once per update in tickTimer.
     */
    private int     timer;
    /**
     * Percent threshold for the start roll; no code here changes it from 100.
     */
    private int     successChance = 100;
    private int     argument;

    /**
     * Private so that instances come only from the create methods; the delay of 20 goes into the
     * inherited data.
     */
    private TimedAction()
    {
        data.delay = 20;
    }

    public void finish()
    {
        // Setting the flag is what lets ActionQueue.update remove this action on its next pass.
        setActive(true);
        switch (data.mode)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
        case 9:
        case 11:
        case 12:
        default:
            return;

        case 5:
            break;

        case 8:
            break;

        case 10:
            break;

        case 13:
            break;
        }
    }

    protected void start()
    {
        // Roll against the success chance; a failed roll ends the action at once
        if (Geometry.randomInt(0, 100) <= successChance)
        {
            setActive(false);
            timer = duration;
        } else
        {
            finish();
        }
    }

    public void setStage(Actor stage)
    {
        this.stage = stage;
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    private boolean tickTimer()
    {
        // A duration of -1 never expires
        if (duration == -1)
            return false;
        // For duration 3 the timer goes to 2, 1, then 0, so the action finishes on the third
        // update. Duration 0 gives -1 after the first tick and never equals 0, so only an active
        // stage ends it.
        timer--;
        if (stage.isActive() || timer == 0)
        {
            finish();
            return true;
        } else
        {
            return false;
        }
    }

    public void update()
    {
        switch (data.mode)
        {
        case 1:
        case 8:
        case 11:
            updateTimedEffect();
            break;

        case 0:
        case 2:
        case 4:
        case 6:
        case 7:
        case 9:
        // Modes without a handler are never ticked, so such an action stays queued until it is
        // replaced or removed.
        default:
            break;

        case 3:
        case 5:
        case 12:
        case 13:
            updateMove();
            break;

        case 10:
            updateFire();
            break;
        }
    }

    public void refresh()
    {
        short type = data.mode;
    }

    protected static TimedAction createMove(int delay, int distance)
    {
        TimedAction timedaction = new TimedAction();
        timedaction.setDuration(delay);
        timedaction.argument = distance;
        if (distance >= 0)
        {
            timedaction.data.mode = 5;
        } else
        {
            timedaction.data.mode = 3;
        }
        return timedaction;
    }

    private void updateMove()
    {
        if (isActive())
            return;
        tickTimer();
    }

    protected static TimedAction createEffect(byte type, int delay, int arg)
    {
        TimedAction timedaction = new TimedAction();
        timedaction.setDuration(delay);
        timedaction.argument = arg;
        // The byte type is stored as the mode, which routes modes 8 and 11 to updateTimedEffect.
        timedaction.data.mode = type;
        return timedaction;
    }

    private void updateTimedEffect()
    {
        if (isActive())
            return;
        tickTimer();
        // This runs every 20 ticks of the countdown. With a duration of 100, it fires at timers
        // 80, 60, 40, 20 and 0, including the tick on which the action finishes. Only type 1 calls
        // takeDamage.
        if (timer % 20 == 0)
            if (data.mode == 1)
            {
                // With duration -1 the timer stays at -1, and -1 % 20 is -1, so such an effect
                // never reaches this call.
                stage.takeDamage(argument);
            } else if (data.mode == 8 || data.mode == 11)
            {
            }
    }

    protected static TimedAction createFire(int delay, int distance)
    {
        TimedAction timedaction = new TimedAction();
        timedaction.setDuration(delay);
        timedaction.argument = distance;
        timedaction.data.mode = 10;
        return timedaction;
    }

    private void updateFire()
    {
        if (isActive())
            return;
        tickTimer();
    }

    protected static TimedAction createPause(int delay)
    {
        TimedAction timedaction = new TimedAction();
        timedaction.setDuration(delay);
        timedaction.data.mode = 12;
        return timedaction;
    }

    protected static TimedAction createStop(int delay)
    {
        TimedAction timedaction = new TimedAction();
        timedaction.setDuration(delay);
        timedaction.data.mode = 13;
        return timedaction;
    }
}
