package game.action;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import game.actor2.Actor;
import game.data.DataManager;

import org.junit.Test;

public class ActionQueueTest {

    @Test
    public void aNoFlinchBuffExpiresAfterItsTicks() {
        DataManager.loadAll();
        Actor owner = new Actor() {
            protected void applyState(byte state, byte facing) {}
            public void update() {}
        };
        ActionQueue queue = new ActionQueue(owner);
        // buff 0 is type 12 (no flinch) for 200 ticks
        queue.add(ActionQueue.createFrom(DataManager.getBuffData(0)));

        for (int i = 0; i < 199; i++) {
            queue.update();
        }
        assertNotNull(queue.findByType(12));
        queue.update();
        assertNull(queue.findByType(12));
    }
}
