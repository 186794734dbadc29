/*
 * Loads every static game table from the /r15 pack into per-type IntMap stores and serves typed
 * lookups by id. loadTable opens a pack entry and reads a short record count. For each entry it
 * asks a prototype for a fresh record, lets that record parse itself from the shared stream, and
 * stores it under its id. loadAll must run before any getter can return loaded data, and the
 * static block has created the empty maps by then. loadSystem reads global tuning values into
 * Actor statics and the systemParam fields.
 */
package game.data;

import lib.engine.core.io.PackFile;
import lib.engine.core.io.PackEntry;
import lib.engine.core.util.IntMap;
import game.actor2.Actor;
import game.battle.skill.StatTable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class DataManager
{
    private static IntMap enemyTypes;
    private static IntMap enemyDatas;
    private static IntMap enemyGroups;
    private static IntMap bossTypes;
    private static IntMap buffDatas;
    private static IntMap packages;
    /**
     * playerTypes and propTypes are public, unlike the other stores, so code outside this class
     * can read them directly.
     */
    public static IntMap playerTypes;
    public static IntMap propTypes;
    private static IntMap objGrowUps;
    private static IntMap placeDatas;
    private static IntMap armDatas;
    private static IntMap changeArmDatas;
    private static IntMap skillDatas;
    private static IntMap shopDatas;
    private static IntMap cutscenes;
    /**
     * Set by loadSystem from signed shorts, so they range from -32768 to 32767 and stay zero until
     * it runs.
     */
    public static int systemParamA;
    public static int systemParamB;
    public static int systemParamC;
    public static int systemParamD;
    public static int systemParamE;
    public static int systemParamF;
    
    /**
     * Each record must read exactly its own bytes, because the next record starts where the
     * previous readFrom stopped. Any exception ends this table after printing it; records stored
     * before the failure stay in dest, and the later loads in loadAll still run.
     */
    public static void loadTable(final String root, final String entryName, final IntMap dest, final DataRecord prototype) {
        try {
            final PackFile archive = new PackFile(root);
            final PackEntry entry = archive.getEntry(entryName);
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(entry.getData()));
            // The count is a signed short, so a stored value of 0x8000 or above reads as negative
            // and the loop reads nothing.
            for (short count = dis.readShort(), i = 0; i < count; ++i) {
                final DataRecord obj = prototype.newInstance();
                obj.readFrom(dis);
                // Records are keyed by the id their own readFrom set, not by their position in the
                // file.
                dest.put(obj.id, obj);
            }
            dis.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The order matters: PropType records look up ArmData, and EnemyData records look up
     * EnemyType, while they are read. Those tables must load first, or the lookups run against
     * maps that are not yet filled.
     */
    public static final void loadAll() {
        loadTable("/r15", "ArmData.std", DataManager.armDatas, new ArmData());
        loadTable("/r15", "BuffData.std", DataManager.buffDatas, new BuffData());
        loadTable("/r15", "package.std", DataManager.packages, new PackageData());
        loadTable("/r15", "playerType.std", DataManager.playerTypes, new PlayerType());
        loadTable("/r15", "propType.std", DataManager.propTypes, new PropType());
        loadTable("/r15", "enemyType.std", DataManager.enemyTypes, new EnemyType());
        loadTable("/r15", "enemyData.std", DataManager.enemyDatas, new EnemyData());
        loadTable("/r15", "enemyGroup.std", DataManager.enemyGroups, new EnemyGroup());
        // Growth tables are parsed by StatTable, which follows the same DataRecord contract.
        loadTable("/r15", "ObjGrowUpExpressions.std", DataManager.objGrowUps, new StatTable());
        loadTable("/r15", "PlaceData.std", DataManager.placeDatas, new PlaceData());
        loadTable("/r15", "bossType.std", DataManager.bossTypes, new BossType());
        loadTable("/r15", "ChangeArmData.std", DataManager.changeArmDatas, new ChangeArmData());
        loadTable("/r15", "SkillData.std", DataManager.skillDatas, new SkillData());
        loadTable("/r15", "ShopData.std", DataManager.shopDatas, new ShopData());
        loadTable("/r15", "cutscene.std", DataManager.cutscenes, new Cutscene());
        loadSystem();
    }
    
    /**
     * The cast holds as long as the table was filled by loadAll with the matching prototype.
     */
    public static BossType getBossType(final int id) {
        return (BossType)DataManager.bossTypes.get(id);
    }
    
    public static ShopData getShopData(final int id) {
        return (ShopData)DataManager.shopDatas.get(id);
    }
    
    public static SkillData getSkillData(final int id) {
        return (SkillData)DataManager.skillDatas.get(id);
    }
    
    public static ChangeArmData getChangeArmData(final int id) {
        return (ChangeArmData)DataManager.changeArmDatas.get(id);
    }
    
    public static PropType getPropType(final int id) {
        return (PropType)DataManager.propTypes.get(id);
    }
    
    public static ArmData getArmData(final int id) {
        return (ArmData)DataManager.armDatas.get(id);
    }
    
    public static EnemyGroup getEnemyGroup(final int id) {
        return (EnemyGroup)DataManager.enemyGroups.get(id);
    }
    
    public static PackageData getPackageData(final int id) {
        return (PackageData)DataManager.packages.get(id);
    }
    
    public static EnemyData getEnemyData(final int id) {
        return (EnemyData)DataManager.enemyDatas.get(id);
    }
    
    public static EnemyType getEnemyType(final int id) {
        return (EnemyType)DataManager.enemyTypes.get(id);
    }
    
    public static BuffData getBuffData(final int id) {
        return (BuffData)DataManager.buffDatas.get(id);
    }
    
    public static StatTable getObjGrowUpExpressions(final int id) {
        return (StatTable)DataManager.objGrowUps.get(id);
    }
    
    public static PlaceData getPlaceData(final int id) {
        return (PlaceData)DataManager.placeDatas.get(id);
    }
    
    public static Cutscene getCutscene(final int id) {
        return (Cutscene)DataManager.cutscenes.get(id);
    }
    
    /**
     * Reads a single fixed-layout record: four bytes into the Actor unit, step, grid and default
     * speed values, then six shorts into systemParamA to systemParamF. A failure is printed and
     * leaves the assignments made before it in place.
     */
    private static void loadSystem() {
        try {
            final PackFile archive = new PackFile("/r15");
            final PackEntry entry = archive.getEntry("system.std");
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(entry.getData()));
            // leading record count, not used here
            dis.readShort();
            Actor.unitSize = dis.readByte();
            Actor.stepSize = dis.readByte();
            Actor.gridSize = dis.readByte();
            Actor.defaultSpeed = dis.readByte();
            DataManager.systemParamA = dis.readShort();
            DataManager.systemParamB = dis.readShort();
            DataManager.systemParamC = dis.readShort();
            DataManager.systemParamD = dis.readShort();
            DataManager.systemParamE = dis.readShort();
            DataManager.systemParamF = dis.readShort();
            dis.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    static {
        // The maps are created once at class initialisation, so loadAll and the getters never see
        // null maps.
        DataManager.enemyTypes = new IntMap();
        DataManager.enemyDatas = new IntMap();
        DataManager.enemyGroups = new IntMap();
        DataManager.bossTypes = new IntMap();
        DataManager.buffDatas = new IntMap();
        DataManager.packages = new IntMap();
        DataManager.playerTypes = new IntMap();
        DataManager.propTypes = new IntMap();
        DataManager.objGrowUps = new IntMap();
        DataManager.placeDatas = new IntMap();
        DataManager.armDatas = new IntMap();
        DataManager.changeArmDatas = new IntMap();
        DataManager.skillDatas = new IntMap();
        DataManager.shopDatas = new IntMap();
        DataManager.cutscenes = new IntMap();
    }
}
