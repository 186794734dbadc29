/*
 * Regular field enemy actor. readState loads its enemy data, spawn point, facing and death trigger
 * id, and onEnd resets life, collision boxes, sprite and position from them. update returns at
 * once while isActive() is true: the constructor and the death path set that flag and onEnd clears
 * it. Each frame, update first advances the state-driven animations (hit, death, wind-up and
 * rush), then ticks the cooldown. In action state 1 it runs the AI rule chosen by aiType; in
 * action state 2 it plays the knockback motion. takeDamage, adjustDamage and pushBack feed hit
 * states 24, 25, 34 and 61 into that loop.
 */
package game.actor2;

import game.GameScreen;
import game.SpriteCache;
import game.data.DataManager;
import game.data.EnemyData;
import game.hud.TextPanel;
import app.quest.QuestManager;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import lib.engine.core.stat.Resource;
import app.ui.Rect;
import app.ui.AnimatedSprite;
import game.battle.skill.Attacker;
import game.battle.skill.Creature;
import game.battle.skill.Hit;

public class FieldScene extends Actor {
    private Resource life;
    private short startX;
    private short startY;
    private byte startFacing;
    private short deathFlagId;
    private AnimatedSprite sprite;
    public EnemyData enemyData;
    private short cooldown;
    private boolean attackReady;
    private short stepCount;
    private Rect hitBox;
    private Rect attackBox;
    private Rect bodyBox;
    private Rect guardBox;

    /**
     * Alive while life is above zero.
     */
    public boolean isAlive() {
        return life.getValue() > 0;
    }

    public void heal(int amount) {
        life.add(amount);
    }

    public int getLife() {
        return life.getValue();
    }

    /**
     * Returns the life maximum.
     */
    public int getMaxLife() {
        return life.getMax();
    }

    public FieldScene() {
        life = new Resource();
        data.mode = 2;
        // The actor starts with the active flag set, so update does nothing until onEnd clears it.
        setActive(true);
        bodyBox = new Rect();
        hitBox = new Rect();
        guardBox = new Rect();
        attackBox = new Rect();
        hitHandler = new Attacker(this);
    }

    public void loadMap(int id) {
        enemyData = DataManager.getEnemyData((short) id);
        world = new Creature(this, DataManager.getObjGrowUpExpressions(enemyData.growthId));
        // Stats are recalculated right after the growth expressions are attached, so they are
        // available before onEnd reads them.
        world.recalculate();
        data.setX(enemyData.enemyType.minScore);
        data.setY(enemyData.enemyType.maxScore);
        data.setTargetX(enemyData.enemyType.typeFlag);
    }

    public void readState(DataInputStream in) throws Exception {
        // Read order must match the stream: index, enemy id, start x, start y, facing byte, death
        // flag id.
        data.index = in.readShort();
        enemyData = DataManager.getEnemyData(in.readShort());
        startX = in.readShort();
        startY = in.readShort();
        startFacing = in.readByte();
        deathFlagId = in.readShort();
    }

    public void onEnd() {
        setActive(false);
        // Recalculation comes before the maximum is read, so max life reflects the current level's
        // stat 8. fill then starts the actor at full life.
        world.recalculate();
        data.level = enemyData.kind;
        life.setMax(world.getStat(8));
        life.fill();
        selectSprite(enemyData.enemyType.level);
        setHitBox();
        setBodyBox();
        setStateAndFacing((byte) 1, startFacing);
        setGridPosition(startX, startY);
        setActionState((byte) 1);
        sprite = SpriteCache.getTile(1100008);
        unfreeze();
    }

    // Maps the actor state to an animation index.
    protected void applyState(byte stateId, byte direction) {
        switch (stateId) {
            case 3:
                view.setSequence(9);
                break;

            case 4:
                view.setSequence(10);
                break;

            case 24:
                view.setSequence(2);
                break;

            case 28:
                view.setSequence(8);
                break;

            case 34:
                view.setSequence(13);
                break;

            case 1:
                view.setSequence(0);
                break;

            case 2:
                view.setSequence(1);
                break;

            case 25:
                view.setSequence(6);
                break;

            case 27:
                view.setSequence(7);
                break;

            case 35:
                view.setSequence(5);
                break;

            case 116:
                view.setSequence(0);
                break;

            case 32:
            case 43:
                view.setSequence(4);
                break;

            case 61:
            case 62:
            case 125:
                view.setSequence(3);
                break;

            case 70:
            case 72:
                view.setSequence(11);
                break;

            case 71:
            case 73:
                view.setSequence(12);
                break;

            default:
                break;
        }
        // Direction is applied for every state. States not listed keep the sequence they already
        // had.
        setAnimationAlt(direction);
    }

    public void update() {
        if (isActive())
            return;
        // The changed flag is cleared each frame; if nothing below changes the state, the view
        // advances one frame at the end.
        setStateChanged(false);
        applyFriction();
        switch (getState()) {
            case 1:
            case 2:
                tryAttack();
                break;

            case 3:
                idleFor((byte) 1);
                break;

            case 4:
                idleFor((byte) 1);
                break;

            case 24:
                recoverFromHit((byte) 1, (byte) 25);
                break;

            case 25:
                // The rewards run once: setActive(true) makes every later update return
                // immediately.
                if (view.isLastFrame()) {
                    setActive(true);
                    GameScreen.level.fireTrigger(deathFlagId);
                    // Normal enemies use range 1 for the exp and gold rewards; elites use
                    // systemParamE.
                    int randomRange = 1;
                    if (enemyData.elite)
                        randomRange = DataManager.systemParamE;
                    GameScreen.addRewardExp(Actor.expReward(world.level, randomRange));
                    GameScreen.addRewardGold(Actor.goldReward(world.level, randomRange));
                    QuestManager.getInstance().onEvent(this);
                    if (enemyData.elite)
                        GameScreen.eliteKills++;
                }
                // Death frames advance through advanceFrame and return early, skipping the
                // cooldown, AI and normal frame step.
                advanceFrame();
                return;

            case 34:
                tryStartAnimation((byte) 1);
                break;

            case 70:
                // The wind-up 70 leads to 71, which spawns effect link 5 and returns to state 1.
                // The wind-up 72 leads to 73, which also steps forward by moveStep.
                if (view.isLastFrame())
                    setState((byte) 71);
                break;

            case 71:
                spawnEffect(5, 12);
                tryStartAnimation((byte) 1);
                break;

            case 72:
                if (view.isLastFrame())
                    setState((byte) 73);
                break;

            case 73:
                tryMove(Actor.scaleByDirection(enemyData.moveStep, getFacing()), 1);
                spawnEffect(8, 12);
                tryStartAnimation((byte) 1);
                break;

            case 116:
                tryStartAnimation((byte) 2);
                break;
        }
        // The cooldown drops by one each frame that is not a death frame and stops at zero.
        tickCooldown();
        switch (getActionState()) {
            case 1:
                finishMove();
                // AI rules only run while life is above zero.
                if (isAlive() && !isActive()) {
                    ruleCharge();
                    updateTimer();
                }
                break;

            case 2:
                playSwing();
                break;
        }
        if (!isStateChanged())
            view.nextFrame();
    }


    protected void pushBack(int power, int duration) {
        super.pushBack(power, duration);
        // A push with magnitude over 5, e.g. -6, uses heavy hit state 61; anything from -5 to 5
        // uses light hit state 24.
        if (Math.abs(power) > 5)
            setState((byte) 61);
        else
            setState((byte) 24);
    }


    private void tryAttack() {
        // With the hero solid and inside attackBox, the enemy faces it. If the hero is also inside
        // guardBox, attackReady is set and state 1 kept for the AI rule to use. Otherwise
        // chooseAction steps forward, falling back to state 2 when the move fails.
        if (canAttack() && GameScreen.level.hero.isSolid()) {
            faceToward(GameScreen.level.hero);
            attackReady = false;
            int num = 0;
            if (canGuard())
                attackReady = true;
            if (attackReady || num != 0)
                setState((byte) 1);
            else
                chooseAction((byte) 2);
        } else {
            setState((byte) 1);
        }
    }

    public void takeDamage(int reduce) {
        // Zero or negative damage is ignored entirely, so it neither counts a step nor changes
        // state.
        if (reduce <= 0)
            return;
        stepCount++;
        life.subtract(reduce);
        // During the intro the enemy is kept alive at 1 life.
        if (GameScreen.getInstance().isIntroPlaying() && life.getValue() <= 0)
            life.setValue(1);
        if (life.getValue() > 0) {
            // A surviving hit only switches to state 24 outside the guard and attack states 34 and
            // 70 to 73, so those animations run to the end.
            if (isMoving())
                setState((byte) 24);
            GameScreen.setFocus(this);
        } else {
            // Outside action state 1 no death state is set here; playSwing later finishes its
            // motion into state 25 because isAlive() is false.
            if (getActionState() == 1)
                setState((byte) 25);
        }
    }

    private boolean isMoving() {
        byte state = getState();
        if (state != 34 && state != 70 && state != 72 && state != 71 && state != 73)
            return true;
        else
            return false;
    }

    private void setHitBox() {
        // Both boxes share the vertical arguments, so they differ only horizontally: the hitBox
        // width comes from the attack fields plus attackExtra, the bodyBox width from
        // bodyHalfWidth.
        hitBox.set(-enemyData.attackHalfWidth, -enemyData.halfHeight, enemyData.attackHalfWidth + enemyData.attackExtra, enemyData.halfHeight + enemyData.heightExtra);
    }

    private void setBodyBox() {
        bodyBox.set(-enemyData.bodyHalfWidth, -enemyData.halfHeight, enemyData.bodyHalfWidth, enemyData.halfHeight + enemyData.heightExtra);
    }

    private boolean canAttack() {
        Actor player = GameScreen.level.hero;
        if (!player.isSolid())
            return false;
        else if (player.isAlive()) {
            // attackBox is rebuilt from hitBox on every check rather than kept between calls.
            fillBounds(attackBox, hitBox);
            return Actor.isInsideOf(player, attackBox);
        } else {
            return false;
        }
    }

    private boolean canGuard() {
        Actor player = GameScreen.level.hero;
        fillBounds(guardBox, bodyBox);
        return Actor.isInsideOf(player, guardBox);
    }


    private boolean isCooldownOver() {
        if (cooldown == 0)
            return true;
        else
            return false;
    }

    private void tickCooldown() {
        if (cooldown > 0)
            cooldown--;
    }

    private void resetCooldown() {
        cooldown = enemyData.cooldownTime;
        // Besides the cooldown, this enters state 3, whose update spawns effect link 5 and returns
        // to state 1.
        setState((byte) 3);
    }

    private void idleFor(byte anim) {
        spawnEffect(5, 0);
        tryStartAnimation(anim);
    }

    private void spawnEffect(int linkIdx, int area) {
        Rect esRect = view.getFrameRect(0);
        if (esRect != null) {
            // The effect is only entered when frame 0 has a rect, and it always targets the hero.
            tryEnterWith(GameScreen.level.hero, esRect, createLink(linkIdx, area), null);
        }
    }

    void chooseAction(byte dodgeState) {
        byte face_id = getFacing();
        int move = Actor.scaleByDirection(enemyData.moveStep, face_id);
        if (tryMove(move, 1))
            setState((byte) 1);
        else
            setState(dodgeState);
    }

    public boolean canBeHit(Hit hit) {
        if (!isAlive())
            return false;
        else
            return true;
    }

    public void onDefeat() {
        setState((byte) 116);
    }

    private void playSwing() {
        setBounds(Actor.unitSize, Actor.gridSize);
        stepMovement();
        if (!isAlive())
            updateMotion((byte) 61, (byte) 62, (byte) 25);
        else
            updateMotion((byte) 61, (byte) 62, (byte) 1);
    }

    private void ruleCharge() {
        // aiType 1 and any unlisted value both use the passive rule, so unknown types behave as
        // type 1.
        switch (enemyData.aiType) {
            case 1:
                rulePassive();
                break;

            case 2:
                ruleEvade();
                break;

            case 3:
                ruleRush();
                break;

            case 4:
                ruleCharge2();
                break;

            case 5:
                ruleRandom();
                break;

            default:
                rulePassive();
                break;
        }
    }
    
    private void rulePassive(){
        // The passive rule fires no missile; it only restarts the cooldown and enters state 3.
        if (attackReady && isCooldownOver()) {
            resetCooldown();
            attackReady = false;
        }
    }
    
    private void ruleEvade(){
        // The evade rule fires a missile, enters wind-up 70 and restarts the cooldown. It does not
        // enter state 3.
        if (attackReady && isCooldownOver()) {
            setState((byte) 70);
            playSwingAt();
            cooldown = enemyData.cooldownTime;
            attackReady = false;
        }
    }
    
    private void ruleRush(){
        if (!attackReady)
            return;
        byte state = getState();
        // A rush cannot restart while states 72 or 73 are running or outside action state 1.
        // attackReady then stays set and the rule retries on the next frame.
        if (isCooldownOver() && state != 72 && state != 73 && getActionState() == 1) {
            setState((byte) 72);
            playSwingAt();
            cooldown = enemyData.cooldownTime;
            attackReady = false;
        }
    }
    
    private void ruleRandom(){
        if(!attackReady)
            return;
        byte state = getState();
        if(isCooldownOver()){
            // Each ready frame is a 50/50 draw between the rush branch and the passive branch. A
            // blocked rush keeps attackReady set and draws again on the next frame.
            if(TextPanel.chance(50)){
                if(state != 72 && state != 73 && getActionState() == 1){
                    setState((byte)72);
                    playSwingAt();
                    cooldown = enemyData.cooldownTime;
                    attackReady = false;
                }
            } else {
                resetCooldown();
                attackReady = false;
            }
        }
    }
    
    private void ruleCharge2(){
        if(attackReady && isCooldownOver()){
            // Same 50/50 draw as the random rule, but between the evade wind-up 70 and the passive
            // branch.
            if(TextPanel.chance(50)){
                setState((byte)70);
                playSwingAt();
                cooldown = enemyData.cooldownTime;
                attackReady = false;
            } else {
                resetCooldown();
                attackReady = false;
            }
        }
    }

    private void playSwingAt() {
        // The missile starts 10 pixels above the actor's top, facing the same way.
        GameScreen.level.createMissile(1100001, 0, getFacing(), getX(), getTopY() - 10);
    }

    public boolean canPass(Hit loc) {
        // Null passes; in action state 2 everything passes; otherwise only hits with targetY above
        // 12 pass, e.g. 13 passes and 12 does not.
        if (loc == null)
            return true;
        if (getActionState() == 2)
            return true;
        if (loc.targetY > 12)
            return true;
        else
            return false;
    }

    public boolean moveX(int facing) {
        if (facing != 0)
            return moveWithin(facing, 0, Actor.tileMap.getPixelWidth());
        else
            return false;
    }


    public boolean shouldBlock(Hit hit) {
        // Blocking needs all of these: the enemy can block, action state 1, no intro, and not
        // already in state 28 or hit state 24.
        if (!enemyData.canBlock)
            return false;
        if (getActionState() != 1)
            return false;
        if (GameScreen.getInstance().isIntroPlaying())
            return false;
        byte state = getState();
        if (state == 28 || state == 24)
            return false;
        else
            return true;
    }

    public int adjustDamage(int raw, Hit hit) {
        int result = raw;
        if (shouldBlock(hit)) {
            // A blocked hit keeps a quarter of the damage, truncated, e.g. 10 becomes 2 and 3
            // becomes 0. The enemy also enters guard state 34.
            result >>= 2;
            setState((byte) 34);
        }
        return result;
    }

    public void draw(Graphics g) {

        super.draw(g);
        // The marker sprite shows only in state 28, 5 pixels above the top of the bounds, and
        // advances one frame per draw.
        if (getState() == 28) {
            sprite.draw(g, getScreenX(), getScreenY() - getBounds().height - 5);
            sprite.nextFrame();
        }
    }

    public int getPortraitFrame() {
        return enemyData.trackedValue;
    }
}
