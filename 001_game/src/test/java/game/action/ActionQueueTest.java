/*
 * Tests that a buff built from the loaded buff data stays in the action queue for exactly its tick
 * count, and that consecutive buff records in one stream are each read under their own id.
 */
package game.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import game.actor2.Actor;
import game.data.BuffData;
import game.data.DataManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class ActionQueueTest {

    @Test
    public void aNoFlinchBuffExpiresAfterItsTicks() {
        DataManager.loadAll();
        // A do-nothing actor whose only job is to own the queue; its abstract state and update
        // hooks are stubbed.
        Actor owner = new Actor() {
            protected void applyState(byte state, byte facing) {}
            public void update() {}
        };
        ActionQueue queue = new ActionQueue(owner);
        // buff 0 is type 12 (no flinch) for 200 ticks
        queue.add(ActionQueue.createFrom(DataManager.getBuffData(0)));

        // After 199 updates the buff is still present and the 200th removes it, so it lasts
        // exactly its 200 ticks.
        for (int i = 0; i < 199; i++) {
            queue.update();
        }
        assertNotNull(queue.findByType(12));
        queue.update();
        assertNull(queue.findByType(12));
    }

    @Test
    public void eachBuffRecordIsReadUnderItsOwnId() throws Exception {
        // two records of BuffData.std: id, type, value, duration, level
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
            new byte[] {0, 3, 12, 0, (byte) 200, 0, 0, 1, 0, 4, 13, 0, 50, 0, 0, 1}));
        // Both reads share one stream, so the second record only comes out right if the first read
        // consumed exactly one record.
        BuffData first = new BuffData();
        first.readFrom(in);
        BuffData second = new BuffData();
        second.readFrom(in);
        assertEquals(3, first.id);
        assertEquals(4, second.id);
        assertEquals(13, second.buffType);
        assertEquals(50, second.buffTicks);
    }
}
