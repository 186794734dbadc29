/*
 * Holds process-wide game settings and fixed text tables, all static and changed by direct
 * assignment from other classes. The settings cover scene and first-run state, debug and cheat
 * switches, difficulty, distribution channel, double buffering and audio support. The tables hold
 * the about screen, help pages, ending text, stage names, skill names and descriptions, and tips.
 * init() is the only code here that reads outside input: it resets the difficulty and then may
 * replace the channel with the MIDlet's "Channel" attribute. The 26 chapter/scene pairs in
 * stageIndexTable line up with the 26 names in stageNames; for example, chapter 3 has four scenes
 * in both tables.
 */
package game;

/**
 * Every member is static and the only constructor is private, so the values live on the class
 * itself. Any code that assigns a field changes it for all readers, and nothing here resets the
 * fields except init() and resetDifficulty().
 */
public class GameConfig {

    /** 场景是否已载入 */
    public static boolean sceneLoaded = false;

    /** 是否首次运行 */
    public static boolean isFirstRun = true;

    /** 调试开关，默认false */
    public static boolean isDebug = false;

    /** 作弊开关 */
    public static boolean isCheatEnabled = false;

    /** 游戏难度 */
    public static byte difficulty;

    /** 将难度设为 2 */
    public static void resetDifficulty() {
        // difficulty starts at the byte default of 0 until this method runs. Because init() calls
        // it unconditionally, difficulty is 2 after init() whatever value it held before,
        // including a value set before init() ran.
        difficulty = 2;
    }

    /** Distribution channel: picks the first screen and the menu's web items. The shipped value
     * is 7; the MIDlet attribute "Channel" chooses another. */
    public static byte channel = 7;

    /** Draw every frame through an off-screen image. */
    public static boolean doubleBuffered = false;

    /** Music can be played (and the settings offer the volume). */
    public static boolean musicSupported = true;

    /** Sound players are built. */
    public static boolean soundSupported = true;

    /** Reads the channel attribute and resets the difficulty; the canvas calls it first. */
    public static void init() {
        // The reset comes before reading the property. If parsing below throws, the difficulty has
        // already been reset, but the channel keeps its previous value.
        resetDifficulty();
        // Under MIDP, getAppProperty looks the attribute up in the application descriptor or
        // manifest and returns null when neither defines it. In that case channel keeps its
        // current value, which is the shipped 7 on a first call.
        String value = GameMidlet.getInstance().getAppProperty("Channel");
        // Without this null check, calling trim() on an absent attribute would throw a
        // NullPointerException.
        if (value != null) {
            // trim() strips whitespace around the value, so " 3 " becomes the byte 3. A value that
            // is not an integer, or lies outside -128 to 127 such as "200", makes Byte.parseByte
            // throw NumberFormatException. init() does not catch it, so the exception reaches the
            // caller and channel stays unchanged.
            channel = Byte.parseByte(value.trim());
        }
    }

    /** 游戏版本标签 */
    public static String gameVersionTag = "XX";

    /** 关于信息 */
    public static String[] productInfo = {
            "\\y2游戏名称", "\\y1(终极版)", "\\y1李小龙传奇Ⅲ",
            "\\y2版本号",   "\\y11.0.0",   "",
            "\\y2开发商",   "\\y1示例软件", "工作室", "",
            "\\y2星河代理发行", "\\y2客服联系人", "\\y1张三",
            "\\y2电话",    "\\y14000000000",
            "\\y2email",   "\\y1support@publisher.example"
    };

    /** 游戏说明（帮助菜单） */
    public static String[][] helpTexts = {
            {"\\y2【游戏描述】", "\\y1因为拍摄电影的需要，\\y5李小龙\\y1来到了一所巨大的电影基地，故事就此展开，李小龙在拍摄的过程中需要面对众多世界武学冠军的挑战，使自己变得更强的同时完成三部电影的拍摄。"},
            {"\\y2【使用规则】", "\\y1使用\\y2数字键盘\\y1或\\y2导航键盘\\y1进行游戏操作，根据屏幕中出现的\\y2按键提示\\y1进行游戏。"},
            {"\\y2【菜单操作】", "\\y22：\\y1向上移动选项", "\\y28：\\y1向下移动选项", "\\y24：\\y1向左移动选项", "\\y26：\\y1向右移动选项", "\\y25：\\y1确定当前选项", "\\y2左软键：\\y1确定", "\\y2右软键：\\y1返回"},
            {"\\y2【基本操作】", "\\y2大地图", "\\y34\\y1：左移动", "\\y36\\y1：右移动", "\\y32\\y1：向上移动", "\\y38\\y1：向下移动", "", "\\y2战斗场景", "\\y34\\y1：左移动", "\\y36\\y1：右移动", "\\y35\\y1：攻击", "\\y34+4\\y1：向左冲刺", "\\y36+6\\y1：向右冲刺"},
            {"\\y2【其它操作】", "\\y2左软键：\\y1菜单", "\\y2右软键：\\y1背包"},
            {"\\y2【特殊属性说明】", "\\y3暴击\\y1：暴击后伤害加倍", "\\y3吸血\\y1：吸收攻击伤害的百分比的血量", "\\y3龙怒\\y1：有一定几率附加一次使用中武器的伤害、无视护甲", "\\y3忽视防御\\y1：忽视敌人固定点数的防御", "\\y3眩晕\\y1：有一定几率眩晕目标3秒，被眩晕的目标不能进行任何行动（Boss免疫此效果）"}
    };

    /** 游戏结束时显示的文本 */
    public static String[] endingText = {
            "\\y1游戏结束"
    };

    /** 场景索引表（[0]=章节, [1]=场次），与 stageNames 对应 */
    public static final byte[][] stageIndexTable = {
         {1, 1},{2, 1},{3, 1},{3, 2},{3, 3},{3, 4},{4, 1},{4, 2},{4, 3},
         {4, 4},{4, 5},{5, 1},{5, 2},{5, 3},{5, 4},{5, 5},{6, 1},{6, 2},
         {6, 3},{6, 4},{6, 5},{6, 6},{7, 1},{8, 1},{9, 1},{10, 1}
    };

    /** 场景名称 */
    public static final String[][] stageNames = {
         {"影视基地北区"},{"影视基地南区"},{"精武门第一场","精武门第二场","精武门第三场","精武门终场"},
         {"猛龙过江第一场","猛龙过江第二场","猛龙过江第三场","猛龙过江第四场","猛龙过江终场"},
         {"死亡游戏第一场","死亡游戏第二场","死亡游戏第三场","死亡游戏第四场","死亡游戏终场"},
         {"活动中心一层","活动中心二层","活动中心三层","活动中心四层","活动中心五层","活动中心顶层"},
         {"拍摄开始"},{"拍摄开始"},{"拍摄开始"},{"拍摄开始"}
    };

    /** 主角武学技能名称 */
    public static final String[] skillNames = {"神龙摆尾","暴风骤雨","震天憾地","乾坤倒转","龙的传人"};

    /** 主角武学技能描述 */
    public static final String[] skillDescriptions = {
         "\\y1李小龙使用双截棍将敌人击飞,造成基础攻击300%点伤害值,每升一级提升10%伤害值。（需要使用双截棍）",
         "\\y1需要\\y3神龙摆尾3级\\y1；使用后进行一次乱舞攻击,造成基础伤害值至少10倍的伤害值,每升一级提升5%伤害值。（需要使用双截棍）",
         "\\y1 李小龙使用长棍追击敌人,造成基础伤害的300%伤害值,每一级提升10%伤害值。（需要使用长棍）",
         "\\y1需要\\y3震天撼地3级\\y1；李小龙使用长棍进行乱舞攻击,造成基础伤害至少10倍伤害值,每升一级提升5%伤害值。（需要使用长棍）",
         "\\y1需要\\y3乾坤倒转、暴风骤雨3级\\y1； 李小龙的终结技能，李小龙将“日字冲拳”“神龙摆尾”“震天撼地”三个绝技融合后的最终绝技。使用后造成基础伤害至少30倍的伤害值。每升一级提升5%伤害值。（无武器限制）"
    };

    /** 游戏提示 */
    public static final String[] tips = {                                                // 索引
         "\\y3不同的装备穿上后有不同的样子。",                                          //  0
         "\\y3带够足够的药品才能安全过关。",                                             //  1
         "\\y3做任务才是升级的正道！",                                                  //  2
         "\\y3强化高级装备才能更顺利的进行游戏。",                                      //  3
         "\\y3终结技需要长棍与双节棍二技能都到达3级！",                                  //  4
         "\\y3技能的熟练度需要通过不停使用才会得到提升。",                                //  5
         "\\y3技能之间的衔接很重要。",                                                  //  6
         "\\y3经常找npc聊天，能获得一些特殊的知识。",                                    //  7
         "\\y3“暂停拍摄”是逃跑利器。",                                                  //  8
         "\\y3技能才是输出之本。",                                                      //  9
         "\\y3不同的武器可供使用的技能也是不同的。",                                    // 10
         "\\y3有些技能可使敌人浮空。（BOSS除外）",                                      // 11
         "\\y3防御状态可以减免75%的伤害。",                                             // 12
         "\\y3精英怪物会掉落更好的装备。",                                              // 13
         "\\y3挑战BOSS才能获得最强的装备！",                                            // 14
         "\\y3脚下有光圈的即为精英敌人",                                                // 15
         "\\y3防御：百分比减少所受到的物理伤害。",                                      // 16
         "\\y3攻击：角色的攻击力。",                                                    // 17
         "\\y3躲闪：角色躲闪敌人攻击的几率。",                                          // 18
         "\\y3生命值：生命为0时角色死亡。",                                             // 19
         "\\y3体力值：角色的使用技能时会消耗体力。",                                    // 20
         "\\y3暴击：暴击后伤害加倍。",                                                  // 21
         "\\y3吸血：吸收攻击伤害的百分比的血量。",                                      // 22
         "\\y3龙怒：有一定几率附加一次使用中武器的伤害。",                              // 23
         "\\y3忽视防御：忽视敌人固定点数的防御。",                                      // 24
         "\\y3眩晕：有一定几率眩晕目标3秒（BOSS无效）。",                               // 25
         "\\y3道具升级后属性会有很大的变化。",                                          // 26
         "\\y3对付BOSS要做好充分的准备。",                                              // 27
         "\\y3等级差距较大时接受活动中心的任务进行提升。",                              // 28
         "\\y3背包要经常进行清理。以免失去获得的物品。",                                // 29
    };

    /**
     * A private constructor means no GameConfig object is ever created; every member is used
     * through the class name.
     */
    private GameConfig() {}
}
