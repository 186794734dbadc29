package game;

import app.ui.GameCanvas;
import app.ui.Rect;
import app.ui.TreeNode;
import java.io.DataInputStream;

public final class Skill extends Actor {
	private boolean attackHeld, hitLanded;
	/**
	 * Key masks are filled by loadKeys and must be loaded before any input is read.
	 */
	public static long keyLeft, keyRight, keyUp, keyDefend, keyAttack, keySkill;
	public static int staminaCost = 5;
	private int targetX;
	

	public static short idleAnim = 0,//动画
            walkStep = 5,
            runStep = 10,
            startHp = 20,//最大生命
            startStamina = 15,//最大体力
            
            comboStartA = 3,comboEndA = 5,
            comboStartB = 4,comboEndB = 6,
            comboStartC = 5,comboEndC = 9,
            
            jumpTimer;

    private int mapSpawnId;           //地图数据给出的出生点编号
	public int stamina;
	public int maxStamina;            
	public int shakeDelay = 5;               //没用
	
	public int cooldownTimer;         //冷却时间
	public int recoverTime = 120;
	public boolean timerDone;
	private int timer;

	public static void loadKeys() {                           
		keyLeft = GameCanvas.leftOrKey4Bits;//向左
		keyRight = GameCanvas.rightOrKey6Bits;//向右
		keyUp = GameCanvas.upOrKey2Bits;//向上
		keyDefend = GameCanvas.downOrKey8Bits;//向下
		keyAttack = GameCanvas.key5Bits|GameCanvas.fireBits;//5 + fire
		keySkill = GameCanvas.key0Bits;             //0
	}

    /**
     * 从输入流中读取地图数据：若标志位为真，则读取出生点编号。
     *
     * @param d 数据输入流
     * @throws Exception 读取失败时抛出
     */
	public void readState(DataInputStream d) throws Exception {

        if (d.readBoolean()) {
            // The spawn number is read only when the leading flag is true; otherwise the previous
            // value stays.
            mapSpawnId = d.readByte();
        }
	}


    /**
     * Skill 构造函数，将类型标识设为 1。
     */
	public Skill() {
		type = 1;
	}


    /**
     * 重置角色状态：从全局保存的数值恢复生命值和体力值（生命值无效时取最大值），
     * 在出生点重新生成角色并重置动画，清除死亡标志。
     */
	public void reset() {
		stamina = GameMain.saveStamina;
		maxStamina = startStamina;
		hpMax = startHp;
		hp = GameMain.saveHp;
		// A saved HP of zero or less means none was kept, so the fighter starts at full HP.
		if (hp <= 0) {
			hp = startHp;
		}
		spawn(GameMain.pendingEventId);
		resetState();
		resetAnim();
		dead = false;
	}

    /**
     * 处理指定的动作命令，根据动作类型播放对应音效并处理相关状态，然后将参数加入命令队列。
     *
     * @param action 动作类型标识符
     * @param arg    动作参数
     */
	public void onAction(byte action, byte arg) {
		// action 3 is the guard, under which no hit lands
		blocking = action == 3;
		switch (action) {
		case 1:
			input.playSequence(0);
			break;
		case 2:
			input.playSequence(1);
			break;
		case 3:
			input.playSequence(10);
			break;
		case 8:
			input.playSequence(8);
			break;
		case 7:
			input.playSequence(9);
			break;
		case 27:
			input.playSequence(4);
			break;
		case 14:
			clearFlags();
			input.playSequence(5);
			break;
		case 15:
			clearFlags();
			input.playSequence(6);
			break;
		case 16:
			clearFlags();
			input.playSequence(7);
			break;
		case 24:
			   input.playSequence(2);
               setTimer(jumpTimer);
			break;
		case 25:
			input.playSequence(3);
			resetAnim();
            break;
		}
		setAnim(idleAnim);
		applyFlag(arg);
	}


    /**
     * 执行角色的每一帧更新逻辑：冷却计时、计时器、物理、按状态处理移动、连招、技能与死亡流程。
     */
    public void update() {
		if (dead) {
			return;
		}

        // The skill cooldown counts down every frame the character is alive, whatever the state.
        if(cooldownTimer > 0){
            cooldownTimer --;
        }

		advanceFrame();
		tickTimer();
		
		applyPhysics(false);
		switch (state) {
		case 1:
			handleMove();
			break;						
		case 2:
			handleMoveHeld();
			break;		
		case 3:
			if (!checkDefend()) {
				setNextState((byte) 1);
			}
			updateMovement();
			break;
		case 15:
		case 16:
		// The three combo stages share one handler; the state decides which stage comes next.
		case 14:
			advanceCombo();
			break;
        case 8:
            setAction((byte) 7);
            break;
		case 7:
			tryComboHit();
			if (input.isEnded()) {
                GameMain.getInstance().returnToMap();
                // The skill cooldown starts only when the skill animation ends, so 120 frames run
                // from its end.
                cooldownTimer = recoverTime;

				setNextState((byte) 1);
			}
			break;
        case 24:
            // Death runs 24 to 25 to 27; dead is set only when the 27 animation ends, stopping
            // further updates.
            setActionAfter((byte) 1, (byte) 25);
            break;
        case 25:
            if (input.isEnded()) {
                startAction((byte) 27, facing);
            }
            break;
		case 27:
			if (input.isEnded()) {
				dead = true;
			}
			break;
		}
		if (isAlive()) {
			checkStateEnd(true);
		}
		if (!animFrozen)
			input.update();
	}

    /**
     * 检查防御键输入。
     * <p>
     * 如果检测到按键，则将状态设置为 3，并返回 {@code true}；否则返回 {@code false}。
     *
     * @return {@code true} 表示已切换到防御状态
     */
	public boolean checkDefend() {
		if (GameCanvas.isActive(keyDefend)) {
			setNextState((byte) 3);
			return true;
		}
		return false;
	}

    /**
     * 处理站立状态下的输入。
     * <p>
     * 若触发了技能则直接返回；
     * 如果检测到攻击输入，则触发攻击动作；
     * 否则根据左右方向键执行移动，或检查防御输入。
     */
	private void handleMove() {
		// The skill key is checked first, so it wins over attack, movement and guard in the same
		// frame.
		if (trySkill()) {
			return;
		}
		if (GameCanvas.isActive(keyAttack)) {
			startAction((byte) 14, facing);          //5
		} else if (GameCanvas.isActive(keyLeft)) {
			startAction((byte) 2, (byte) 3);         //4，3
			tryMove(-walkStep);
		} else if (GameCanvas.isActive(keyRight)) {
			startAction((byte) 2, (byte) 4);         //6，4
			tryMove(walkStep);
		} else if (checkDefend()) {
			return;
		}
	}

    /**
     * 处理移动状态下的输入：技能、攻击、左右移动、防御，无输入时回到站立状态。
     */
	private void handleMoveHeld() {
		if (trySkill()) {
			return;
		}
		if (GameCanvas.isActive(keyAttack)) {
			startAction((byte) 14, facing);        //5
		} else if (GameCanvas.isActive(keyLeft)) {
			// Action 2 restarts only when the direction flips, so holding a key does not reset the
			// walk animation.
			if (facing != 3) {
				startAction((byte) 2, (byte) 3);      //4，3
			}
			tryMove(-runStep);
		} else if (GameCanvas.isActive(keyRight)) {
			if (facing != 4) {
				startAction((byte) 2, (byte) 4);
			}
			tryMove(runStep);
		} else {
			if (checkDefend()) {
				return;
			}
			startAction((byte) 1, facing);
		}
	}

    /**
     * 清除连招标志，将 {@code attackHeld} 和 {@code hitLanded} 设置为 {@code false}。
     */
	private void clearFlags() {
		attackHeld = false;
		hitLanded = false;
	}

    /**
     * 处理连击动作的推进逻辑：记录命中与攻击键输入，动作结束时若两者都满足则进入下一段连招，
     * 否则回到站立状态。
     */
	private void advanceCombo() {
		// A landed hit and the attack key are both needed to chain 14 to 15 to 16.
		if (tryComboHit()) {
			hitLanded = true;
		}
		if (GameCanvas.isActive(keyAttack)) {
			attackHeld = true;
		}
		if (input.isEnded()) {
			if (hitLanded && attackHeld) {
				if (state == 14) {
					startAction((byte) 15, facing);
					return;
				} else if (state == 15) {
					startAction((byte) 16, facing);
					return;
				}
			}
			startAction((byte) 1, facing);
		}
	}



    /**
     * 检查技能键输入并尝试释放技能。
     * <p>
     * 冷却中或体力不足时显示提示；体力足够时消耗体力并进入技能状态。
     *
     * @return 释放了技能则返回 true，否则返回 false
     */
    private boolean trySkill() {
		// isPressed, not isActive, so holding 0 casts only once per press.
		if (GameCanvas.isPressed(GameCanvas.key0Bits)) {
            if(cooldownTimer > 0){
                // A message is shown but false is returned, so cooldown does not block normal
                // input this frame.
                GameMain.getInstance().spawnText("技能冷却中", posX, posY - getHitbox().height / 2, 0xFFD700);
                return false;
            }else {
                if (stamina >= staminaCost) {
                    consumeStamina(staminaCost);
                    // Stamina is spent and the game state is switched before entering state 8,
                    // which leads to skill action 7.
                    GameMain.getInstance().setState((byte) 21);
                    setNextState((byte) 8);
                    return true;
                }else {
                    GameMain.getInstance().spawnText("体力不足", posX, posY - getHitbox().height / 2, 0xFFD700);
                }
            }
		}
		return false;
	}


    /**
     * 根据当前动作状态选择命中参数并进行命中判定。
     * <p>
     * 对于技能动作 7，会检查当前指令以决定命中参数；对于连击动作 14、15、16，
     * 使用对应的连招参数。
     *
     * @return 为 true 表示命中成功，为 false 表示未命中
     */
	private boolean tryComboHit() {
		boolean hit = false;
		boolean heavy = false;
		short rangeStart;
		short rangeEnd;
		switch (state) {
		case 7:
			// Frame id 25 makes the skill a heavy hit with range 5 to 12; anything else uses the
			// light 3, 2 pair.
			if (input.getFrameId() == 25) {
				rangeStart = 5;
				rangeEnd = 12;
				heavy = true;
			} else {
				rangeStart = 3;
				rangeEnd = 2;
			}
			break;

		case 14:
			rangeStart = comboStartA;
			rangeEnd = comboEndA;
			break;
		case 15:
			rangeStart = comboStartB;
			rangeEnd = comboEndB;
			break;
		case 16:
			rangeStart = comboStartC;
			rangeEnd = comboEndC;
			heavy = true;
			break;
		default:
			return false;
		}
		Rect r = input.getRect(0);
		if (r != null)
			hit = hitCheck(this, r, rangeFor(rangeStart, rangeEnd), heavy);
		return hit;
	}

    /**
     * 判断当前角色是否可以被中断：存活、未格挡且不处于技能状态 7、8。
     *
     * @return 如果角色可以被中断则返回 true，否则返回 false
     */
	public boolean canInterrupt() {
		// Guarding or using the skill (states 7 and 8) cannot be interrupted.
		if (isAlive() && !blocking && state != 7 && state != 8) {
			return true;
		}
		return false;
	}

    /**
     * 根据事件标识触发相应的处理逻辑，当前仅处理标识为 100 的事件。
     *
     * @param node 事件对象
     */
	public void onEvent(TreeNode node) {
		switch (node.type) {
		case 100:
			applyWalkTarget(node);
			break;
		}
	}

    /**
     * 推进事件处理：标识为 100 的事件交给 processEvent，其余事件视为已完成。
     * 之后结束事件并刷新物理状态。
     *
     * @param node 事件节点
     * @return 事件是否完成
     */
	public boolean handleEvent(TreeNode node) {
		boolean result = true;
		switch (node.type) {
		case 100:
			result = processEvent(node);
			break;
		}
		setResult(result);
		applyPhysics(false);
		return result;
	}

    /**
     * 创建标识为 100 的事件节点，并复制输入数组的前四个值。
     *
     * @param params 事件参数
     * @return 构造的事件节点
     */
	public TreeNode createEvent(int[] params) {
		TreeNode node = new TreeNode(100);
		// Only the first four values are copied; params must hold at least four.
		node.values = new int[4];
		node.values[0] = params[0];
		node.values[1] = params[1];
		node.values[2] = params[2];
		node.values[3] = params[3];
		return node;
	}


    /**
     * 设置目标横坐标（values[3] 为 0 时先经 toLocal 转换），
     * 并按目标所在方向排入状态 2 的动作。
     *
     * @param node 事件节点
     */
	protected void applyWalkTarget(TreeNode node) {
		// A zero values[3] means values[0] is relative and goes through toLocal before use.
		boolean absolute = node.values[3] != 0 ? true : false;
		int x = node.values[0];
		if (!absolute) {
			x = toLocal(x);
		}
		targetX = x;
		// The target is to the right (facing 4) when posX is at most the target, e.g. posX 50 and
		// target 80 gives facing 4.
		queueAction((byte) 2, posX <= targetX ? (byte) 4 : (byte) 3);
	}

    /**
     * 以记录的目标坐标推进事件 100，成功时回到站立状态并调用 setX。
     *
     * @param node 事件节点，values[2] 为移动步长
     * @return 事件是否完成
     */
	protected boolean processEvent(TreeNode node) {
		boolean reached = false;
		int x = targetX;
		moveStep = node.values[2];
		reached = moveBy(x, true, true);
		if (reached) {
			setNextState((byte) 1);
			setX(x);
		}
		if (isAlive()) {
			checkStateEnd(true);
		}
		return reached;
	}

    /**
     * 被击中时的处理：设置计时器，调用 vibrate，并触发主游戏类的闪屏效果。
     *
     * @param damage 伤害值
     */
	public void onHit(int damage) {
		takeHit(damage);
		setTimer(GameCanvas.targetFps);
		GameMain.vibrate(0x1f4);
		GameMain.getInstance().startFlash();
	}

    /**
     * 在指定出生点生成角色，设置位置与朝向并更新关卡标志。
     *
     * @param index 出生点编号，-1 表示使用读档得到的编号
     */
	public void spawn(int index) {
		// -1 means the spawn number from the save; findEntity must find spawn entity 55 for that
		// number.
		int id = index == -1 ? mapSpawnId : index;
		Entity  entity = GameMain.getInstance().findEntity(55, id);
		setPosition(entity.posX, entity.posY);
		startAction((byte) 1, entity.facing);
		GameMain.getInstance().turnOnSwitch(entity.flag);
	}

    /**
     * 增加体力值并确保其不超过最大值。
     *
     * @param x 需要增加的体力数量
     */
	public void addStamina(int x) {
		stamina += x;
		if (stamina > maxStamina) {
			stamina = maxStamina;
		}
	}


    /**
     * 消耗指定数量的体力值，若体力值低于0则将其设置为0。
     *
     * @param x 要消耗的体力值数量
     */
	public void consumeStamina(int x) {
		stamina -= x;
		if (stamina < 0) {
			stamina = 0;
		}
	}

    /**
     * 将全局保存的生命值和体力值设为最大值
     * {@code startHp} 与 {@code startStamina}。
     */
	public static void saveMaxValues() {
		GameMain.saveHp = startHp;
		GameMain.saveStamina = startStamina;
	}

    /**
     * 将当前对象的 HP 和 stamina 值保存到全局变量 saveHp 与 saveStamina 中。
     */
	public void storeValues() {
		GameMain.saveHp = hp;
		GameMain.saveStamina = stamina;
	}


    /**
     * 将计时器重置为 100，清除完成标志，调用 {@code finish()}，并使 {@code ticks} 增加 2。
     */
	public void resetTimer() {
		timerDone = false;
		timer = 100;
		finish();
		tick += 2;
	}

    /**
     * 更新计时器：未完成时逐帧递减，计时到零或角色死亡时标记完成并调用 {@code finish()}。
     */
	public void tickTimer() {
		if (timerDone) {
			return;
		}
		// The timer stops once done, and also ends early when the character dies.
		timer--;
		if (dead || timer <= 0) {
			timerDone = true;
			finish();
		}
	}

}
