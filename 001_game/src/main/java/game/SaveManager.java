package game;

import app.quest.QuestManager;

import app.screen.InventoryMenu;

import game.actor2.BattleScene;
import game.actor2.SaveData;

import app.ui.RenderUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 存档管理：负责游戏数据（选项/玩家数据/存档标志/背包）的本地持久化读写。
 * <ul>
 *   <li>{@link #saveOptions()} / {@link #loadOptions()}：槽 "option"</li>
 *   <li>{@link #savePlayer()} / {@link #loadPlayer()}：槽 "playerData"</li>
 *   <li>{@link #saveHasRecord()} / {@link #loadHasRecord()}：槽 "hasRecord"</li>
 *   <li>{@link #saveBag()} / {@link #loadBag()}：槽 "bag"</li>
 * </ul>
 * 读取返回 null 表示该槽尚无记录。
 */
public class SaveManager {

    // ---- 玩家数据 ----
    /** 存档中的玩家数据 */
    public static SaveData playerData = new SaveData();

    // ---- 全局选项 ----
    /** 音量 */
    public static byte volume;
    /** 振动开关 */
    public static boolean vibrationEnabled;

    // ---- 标志 ----
    private static boolean hasRecord;

    /**
     * All members are static, so the class is never instantiated.
     */
    private SaveManager() {
    }

    /**
     * Reads the "option" record. If it does not exist, volume defaults to 60 and vibration is enabled.
     * The read order must match saveOptions: one byte, then one boolean. If reading fails partway,
     * the fields keep whatever values were assigned before the exception.
     */
    public static void loadOptions() {
        try {
            byte[] data = RenderUtil.loadRecord("option");
            if (data == null) {
                volume = 60;
                vibrationEnabled = true;
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            volume = dis.readByte();
            vibrationEnabled = dis.readBoolean();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveOptions() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(volume);
            dos.writeBoolean(vibrationEnabled);
            // A DataOutputStream over a ByteArrayOutputStream does not buffer, so toByteArray
            // already holds every written byte even though close runs afterwards.
            RenderUtil.saveRecord("option", baos.toByteArray());
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the "playerData" record. The read order must match savePlayer exactly: playerData,
     * profile, quests, skills, a short for worldState, then damageMeter. Reading out of that order
     * misaligns every field after the first difference. If no record exists, the player is reset
     * instead.
     */
    public static void loadPlayer() {
        try {
            byte[] data = RenderUtil.loadRecord("playerData");
            BattleScene.getInstance().setup();
            if (data == null) {
                BattleScene.getInstance().prepareRoles();
                BattleScene.getInstance().onEnd();
                playerData.flagA = -1;
                playerData.flagB = 0;
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            playerData.read(dis);
            BattleScene.getInstance().scene.load(dis);
            QuestManager.getInstance().load(dis);
            BattleScene.getInstance().loadSkills(dis);
            // worldState is stored as a 16-bit short, so only values in the short range survive a
            // save and load.
            BattleScene.getInstance().world.level = dis.readShort();
            BattleScene.getInstance().damageMeter.load(dis);
            // the stats of the loaded level and gear, and the loaded health, energy and rage, which
            // the next save and stage start read
            BattleScene.getInstance().world.recalculate();
            BattleScene.getInstance().onEnd();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These two flags are reset after every load, whether it succeeded, threw partway, or
        // found no record. Their values are never taken from the record.
        playerData.flagA = -1;
        playerData.flagB = 0;
    }

    /** 保存玩家数据 */
    public static void savePlayer() {
        // Writes all player state as one record. Keep this order in step with loadPlayer. If any
        // write throws, writeRecord is not reached, so the previous record stays as it was.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            playerData.write(dos);
            BattleScene.getInstance().scene.save(dos);
            QuestManager.getInstance().save(dos);
            BattleScene.getInstance().saveSkills(dos);
            dos.writeShort(BattleScene.getInstance().world.level);
            BattleScene.getInstance().damageMeter.save(dos);
            RenderUtil.saveRecord("playerData", baos.toByteArray());
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- 存档标志 ----

    /** 加载是否存在存档 */
    public static void loadHasRecord() {
        // A missing record means no save exists. If the read throws, hasRecord keeps its previous
        // value.
        try {
            byte[] d = RenderUtil.loadRecord("hasRecord");
            if (d == null) {
                hasRecord = false;
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(d);
            DataInputStream dis = new DataInputStream(bais);
            hasRecord = dis.readBoolean();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 保存是否存在存档 */
    public static void saveHasRecord() {
        // Persists the in-memory flag set through setHasRecord. This method does not compute the
        // flag.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(hasRecord);
            RenderUtil.saveRecord("hasRecord", baos.toByteArray());
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setHasRecord(boolean has) {
        hasRecord = has;
    }

    public static boolean getHasRecord() {
        return hasRecord;
    }

    /** 读档背包 */
    public static void loadBag() {
        try {
            byte[] data = RenderUtil.loadRecord("bag");
            // A missing "bag" record leaves the inventory exactly as it is, with no reset.
            if (data == null) return;
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            InventoryMenu.getInstance().restore(dis);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 存档背包 */
    public static void saveBag() {
        // The bag has its own record, separate from "playerData", so the two can be saved at
        // different times.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            InventoryMenu.getInstance().save(dos);
            RenderUtil.saveRecord("bag", baos.toByteArray());
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 删除所有存档记录并重置全部数据。 */
    public static void deleteAllRecords() {
        // Only "bag", "playerData" and "hasRecord" are removed. The "option" record is kept, so
        // volume and sound settings survive. The in-memory hasRecord flag is not changed here. A
        // store that does not exist is skipped, so the other deletes and the resets still run.
        String[] stores = {"bag", "playerData", "hasRecord"};
        for (int i = 0; i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception e) {
            }
        }
        try {
            // playerData is replaced with a new object rather than cleared, so any reference held
            // elsewhere to the old object still sees the old data.
            playerData = new SaveData();
            BattleScene.getInstance().setup();
            BattleScene.getInstance().prepareRoles();
            InventoryMenu.getInstance().init();
            QuestManager.getInstance().clear();
            BattleScene.getInstance().setComboCount(0);
            BattleScene.createSkills();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
