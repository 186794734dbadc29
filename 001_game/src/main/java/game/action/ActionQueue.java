/*
 * Holds the timed actions attached to one actor and drives them each frame. add() binds an action
 * to the stage actor, removes the queued action with the same mode, then appends and starts the
 * new one. update() ticks every action and drops those whose active flag is set, which TimedAction
 * uses to mark completion. After each add or removal, refreshAll() calls refresh() on every
 * remaining action, and createFrom() turns buff data into an action for add().
 */
package game.action;

import game.actor2.Actor;
import game.data.BuffData;

import java.util.Vector;

public class ActionQueue
{
    /**
     * Raw Vector of TimedAction elements; every read casts, so only TimedAction instances may be
     * added.
     */
    private Vector actions = new Vector();
    /**
     * Actor handed to each added action through setStage; its active state ends actions early in
     * TimedAction.tickTimer.
     */
    private Actor  stage;

    public ActionQueue(Actor stage)
    {
        this.stage = stage;
    }

    /**
     * Returns false for every mode, so add() always takes the replacement branch and keeps one
     * action per mode.
     */
    private boolean accepts(short i)
    {
    	boolean flag = false;
        switch (i)
        {
        default:
            return flag;
        }
    }

    public void update()
    {
        if (actions == null)
            return;
        // Walks from the end so that removing the element at i does not shift the ones still to be
        // visited.
        for (int i = actions.size() - 1; i >= 0; i--)
        {
            TimedAction timedaction = (TimedAction)actions.elementAt(i);
            timedaction.update();
            // An active flag means the action has finished, because finish() sets it and start()
            // clears it, so the action is dropped here.
            if (timedaction.isActive())
            {
                remove(timedaction);
                refreshAll();
            }
        }
    }

    public void add(TimedAction timedaction)
    {
    	TimedAction timedaction1;
        if (timedaction == null)
            return;
        // The stage must be set before the first update, since tickTimer reads it on every tick.
        timedaction.setStage(stage);
        if (accepts(timedaction.data.mode))
        {
            actions.addElement(timedaction);
            timedaction.start();
        } else
        {
            // An action of the same type already queued is replaced by the new one
            timedaction1 = findByType(timedaction.data.mode);
            if (timedaction1 == null)
            {
                actions.addElement(timedaction);
                timedaction.start();
            } else
            {
                remove(timedaction1);
                actions.addElement(timedaction);
                timedaction.start();
            }
        }
        refreshAll();
    }

    public TimedAction findByType(int i)
    {
        for (int j = 0; j < actions.size(); j++)
        {
            TimedAction timedaction = (TimedAction)actions.elementAt(j);
            if (timedaction.data.mode == i)
                return timedaction;
        }

        return null;
    }

    public void remove(TimedAction timedaction)
    {
        if (timedaction != null)
            actions.removeElement(timedaction);
    }

    public void refreshAll()
    {
        int i = actions.size();
        for (int j = 0; j < i; j++)
            ((TimedAction)actions.elementAt(j)).refresh();

    }

    /**
     * Maps a buff to an action. Types with no factory give null, which add() ignores. For a move,
     * buffTicks becomes the duration and buffArgument becomes the argument. A negative
     * buffArgument such as -4 gives type 3, and zero or above gives type 5.
     */
    public static TimedAction createFrom(BuffData buff)
    {
        short type = buff.buffType;
        short ticks = buff.buffTicks;
        short argument = buff.buffArgument;
        TimedAction timedaction = null;
        // Both 3 and 5 go to createMove, which picks the mode from the argument's sign, so a type
        // 5 buff with a negative argument yields a mode 3 action.
        switch (type)
        {
        case 0:
        case 1:
        case 2:
        case 4:
        case 6:
        case 7:
        case 9:
        default:
            return timedaction;

        case 3:
        case 5:
            timedaction = TimedAction.createMove(ticks, argument);
            return timedaction;

        case 8:
            timedaction = TimedAction.createEffect((byte)8, ticks, argument);
            return timedaction;

        case 11:
            timedaction = TimedAction.createEffect((byte)11, ticks, argument);
            return timedaction;

        case 10:
            timedaction = TimedAction.createFire(ticks, argument);
            return timedaction;

        // Pause and stop use only buffTicks; the buff's argument is not read.
        case 12:
            timedaction = TimedAction.createPause(ticks);
            return timedaction;

        case 13:
            timedaction = TimedAction.createStop(ticks);
            return timedaction;
        }
    }
}
