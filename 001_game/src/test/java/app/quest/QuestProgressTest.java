/*
 * Runs quests 1 and 2 through the real QuestManager on the loaded game data. The tests cover
 * accepting, counting matching events, completing with rewards and the follow-up quest, and a
 * save/load round trip. Private lists are read through Player.field. Each test starts from cleared
 * quests, an empty inventory and a reloaded offer list. The last test adds stage nodes to
 * PathFinder's table and removes them afterwards.
 */
package app.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import a.a.c.b.Player;
import app.screen.InventoryMenu;
import game.GameScreen;
import game.Level;
import game.actor2.Actor;
import game.actor2.BattleScene;
import game.battle.MapNode;
import game.battle.PathFinder;
import lib.engine.core.util.IntMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The quests of /r15 TaskData.std: 1 collects three of target (2,1) from NPC 10; 2 follows 1 and is handed in at once. */
public class QuestProgressTest {
    private QuestManager quests;

    @BeforeClass
    public static void load() throws Exception {
        // Starts the game once and stops its loop, so these tests drive the state themselves.
        Player.loadAndStop();
        GameScreen.level.hero = BattleScene.getInstance();
    }

    @Before
    public void setUp() {
        quests = QuestManager.getInstance();
        // Clears quests, empties the bag so reward items can be counted, then reload rebuilds the
        // offers.
        quests.clear();
        InventoryMenu.getInstance().init();
        quests.reload();
    }

    private QuestProgress available(int id) throws Exception {
        // Returns the offered progress for the id, or null when the quest is not currently
        // offered.
        Vector list = (Vector) Player.field(quests, "activeQuests");
        for (int i = 0; i < list.size(); i++) {
            QuestProgress q = (QuestProgress) list.elementAt(i);
            if (q.data.id == id) {
                return q;
            }
        }
        return null;
    }

    private QuestData data(int id) throws Exception {
        // Looks in every quest's data, offered or not.
        Vector all = (Vector) Player.field(quests, "allQuests");
        for (int i = 0; i < all.size(); i++) {
            QuestData d = (QuestData) all.elementAt(i);
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    private static Actor event(int type, int id) {
        // Reuses a created event actor, overwriting mode and level with the event's type and
        // target id. For example, (2, 1) matches quest 1's target.
        Actor event = Level.createEvent(501);
        event.data.mode = (byte) type;
        event.data.level = (short) id;
        return event;
    }

    @Test
    public void acceptingACollectQuestPutsItInProgressAmongTheAccepted() throws Exception {
        QuestProgress q = available(1);
        q.accept();

        // State 2 means in progress.
        assertEquals(2, q.getState());
        assertTrue(quests.getAcceptedQuests().contains(q));
        // Once accepted, the quest is no longer among the offers.
        quests.reload();
        assertEquals(null, available(1));
    }

    @Test
    public void acceptingAnyOtherKindGoesStraightToHandIn() throws Exception {
        // Built from data directly, because quest 2 is not offered until quest 1 is done.
        QuestProgress q = new QuestProgress(data(2));
        q.accept();

        assertEquals(3, q.getState());
    }

    @Test
    public void matchingEventsCountAndTheLastTargetMakesTheQuestReady() throws Exception {
        QuestProgress q = available(1);
        q.accept();
        quests.onEvent(event(2, 1));
        quests.onEvent(event(2, 1));

        // Two of the three targets are counted, so the quest stays in progress. The third event
        // moves it to state 3.
        assertEquals(2, q.progress[0]);
        assertEquals(2, q.getState());
        quests.onEvent(event(2, 1));
        assertEquals(3, q.getState());
    }

    @Test
    public void eventsOfAnotherTargetAreNotCounted() throws Exception {
        QuestProgress q = available(1);
        q.accept();
        // Each event differs from the target (2, 1) in one part only.
        quests.onEvent(event(2, 2));
        quests.onEvent(event(3, 1));

        assertEquals(0, q.progress[0]);
    }

    @Test
    public void completingPaysTheRewardsAndOpensTheFollowUp() throws Exception {
        // The follow-up is not offered before quest 1 is completed.
        assertEquals(null, available(2));
        QuestProgress q = available(1);
        q.accept();
        int gold = BattleScene.getInstance().gold;
        q.complete();

        assertEquals(4, q.getState());
        assertFalse(quests.getAcceptedQuests().contains(q));
        // Quest 1 pays 50 gold.
        assertEquals(gold + 50, BattleScene.getInstance().gold);
        Vector swords = InventoryMenu.getInstance().findCells(1);
        // the wooden sword stacks one to a cell
        assertEquals(2, swords.size());
        quests.reload();
        assertEquals(null, available(1));
        assertTrue(available(2) != null);
    }

    @Test
    public void saveAndLoadKeepProgressAndCompletedQuests() throws Exception {
        available(1).accept();
        QuestProgress done = new QuestProgress(data(2));
        // Quest 2 is completed without being accepted, so only the completed set records it.
        done.complete();
        quests.onEvent(event(2, 1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        quests.save(new DataOutputStream(bytes));
        // Clears between save and load, so every asserted value must come from the bytes.
        quests.clear();
        quests.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        QuestProgress q = (QuestProgress) quests.getAcceptedQuests().elementAt(0);
        assertEquals(1, q.data.id);
        assertEquals(2, q.getState());
        assertEquals(1, q.progress[0]);
        assertTrue(quests.hasCompleted(2));
    }

    /** A stage node as /r15 MapNode.std holds it: its stage, the count, then edge and stage per way on. */
    private static MapNode node(int... shorts) throws Exception {
        // Writes the shorts in order and lets MapNode parse them, as it would from the table.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < shorts.length; i++) {
            out.writeShort(shorts[i]);
        }
        MapNode node = new MapNode();
        node.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return node;
    }

    @Test
    public void theArrowsWayBetweenStagesEndsAtAStageWithNoWayOnOrOneLeadingOffTheTable() throws Exception {
        // The table is PathFinder's private map. The finally block removes the added nodes, so
        // other tests see the table unchanged.
        IntMap nodes = (IntMap) Player.field(PathFinder.getInstance(), "nodes");
        // 8-8 leads to 9-9, which leads only to 9-8, not in the table; 7-7 leads nowhere
        MapNode[] added = {node(8, 8, 1, 1, 9, 9), node(9, 9, 1, 1, 9, 8), node(7, 7, 0)};
        for (int i = 0; i < added.length; i++) {
            nodes.put(added[i].id, added[i]);
        }
        try {
            assertNull(PathFinder.getInstance().findPath(8, 8, 1, 1));
            assertNull(PathFinder.getInstance().findPath(7, 7, 1, 1));
        } finally {
            for (int i = 0; i < added.length; i++) {
                nodes.remove(added[i].id);
            }
        }
    }
}
