/*
 * Tests the equipment container. put places an item in the slot of its kind and returns whatever
 * that slot held. save followed by load on a fresh container restores each slot's item id and
 * variant, and empty slots stay empty. Item definitions come from the game data, so setUp loads it
 * before each test.
 */
package game.battle.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import game.actor2.EventObject;
import game.data.DataManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** Props 1 (wooden sword, slot 0) and 401 (straw sandals, slot 3) of /r15 propType.std. */
public class InventoryTest {
    private Inventory equipment;

    @Before
    public void setUp() {
        DataManager.loadAll();
        equipment = new Inventory();
    }

    @Test
    public void anItemTakesTheSlotOfItsKindAndHandsBackTheOneItReplaces() {
        EventObject first = new EventObject(1);
        EventObject second = new EventObject(1);

        // An empty slot gives back null; a second sword in the same slot returns the first one.
        assertNull(equipment.put(first));
        assertSame(first, equipment.put(second));
        assertSame(second, equipment.get(0));
        assertNull(equipment.get(3));
    }

    @Test
    public void saveAndLoadKeepEachSlotAndItsUpgrade() throws Exception {
        EventObject sword = new EventObject(1);
        // The variant is set before put so a non-zero upgrade has to survive the round trip.
        sword.variant = 2;
        equipment.put(sword);
        equipment.put(new EventObject(401));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        equipment.save(new DataOutputStream(bytes));
        Inventory loaded = new Inventory();
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(1, loaded.get(0).definition.id);
        assertEquals(2, loaded.get(0).variant);
        // Slot 1 was never filled, so it must load as null.
        assertNull(loaded.get(1));
        assertEquals(401, loaded.get(3).definition.id);
    }
}
