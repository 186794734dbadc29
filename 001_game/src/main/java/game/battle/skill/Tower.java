/*
 * A buildable tower that levels through its own Progression, stops taking experience at level 9,
 * and hands out stat modifiers for hits. recalculate rebuilds one StatModifier per template entry
 * from the current level. A build cycle starts with resetBuildTicks and counts down through
 * tickBuild, which plays a one-shot effect when the count reaches zero. Meanwhile paintTower can
 * draw a shrinking overlay over the sprite. nextModifier returns each modifier once, in order,
 * until the next reset.
 */
package game.battle.skill;

import app.ui.Rect;
import app.ui.AnimatedSprite;
import game.SpriteCache;
import game.actor2.BattleScene;
import game.data.DataManager;
import game.data.SkillData;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Tower
        extends Component {
    public int towerId;
    private SkillData template;
    public Progression progression;
    private boolean built = false;
    private int buildTicks;
    private int totalBuildTicks;
    private AnimatedSprite effect;
    private int modifierIndex;
    private StatModifier[] modifiers;
    AnimatedSprite sprite;
    int frameNormal;
    int frameBuilding;
    Rect bounds;

    public boolean isBuilt() {
        return built;
    }

    public boolean isFullyModified() {
        return modifierIndex == modifiers.length;
    }

    public void markBuilt() {
        built = true;
    }

    public Tower(int towerId) {
        // Level is set before Progression is created, because its constructor computes the first
        // threshold from the level.
        this.level = 1;
        this.built = false;
        this.towerId = towerId;
        this.template = DataManager.getSkillData(towerId);
        this.progression = new Progression(this);
        this.progression.setCurve(template.baseCost, template.maxLevel, template.cooldown);
        this.progression.setMaxLevel(9);
        // Builds the modifiers so nextModifier works before any level-up.
        recalculate();
    }

    public void recalculate() {
        // Example: power 10 at level 2, plus an ids[j] of 100, gives a 120% scale.
        int i = template.power * level;
        modifiers = new StatModifier[template.ids.length];
        for (int j = 0; j < modifiers.length; j++) {
            modifiers[j] = new StatModifier();
            modifiers[j].setScale(i + template.ids[j]);
            modifiers[j].setOffsets(template.types[j], template.levels[j]);
        }
    }

    public void resetBuildTicks() {
        if (BattleScene.getInstance().actionQueue.findByType(13) != null) {
            // An action of type 13 in the queue halves the build time: a range of 40 gives 20
            // ticks.
            buildTicks = (template.range / 2);
        } else {
            buildTicks = template.range;
        }
        totalBuildTicks = (buildTicks);
        // Starting a build also restarts the modifier sequence.
        modifierIndex = 0;
    }

    public void tickBuild() {
        if (buildTicks > 0) {
            buildTicks -= 1;
            if (buildTicks == 0) {
                // The completion effect starts on the tick the count reaches zero.
                effect = SpriteCache.getTile(1100011);
            }
        }
        if (effect != null) {
            // The effect advances before the check, so it is dropped on the tick it reaches its
            // last frame.
            effect.nextFrame();
            if (effect.isLastFrame()) {
                effect = null;
            }
        }
    }

    public boolean isBuildDone() {
        return buildTicks == 0;
    }

    public int getEnergyCost() {
        // Cost grows linearly with level: duration + level × targetCount.
        return template.duration + level * template.targetCount;
    }

    public Modifier nextModifier() {
        if (modifierIndex >= modifiers.length) {
            return null;
        }
        StatModifier modifier = modifiers[modifierIndex];
        modifierIndex += 1;
        return modifier;
    }

    public void setSprites(AnimatedSprite sprite, int frameNormal, int frameBuilding) {
        this.sprite = sprite;
        this.frameNormal = frameNormal;
        this.frameBuilding = frameBuilding;
        // bounds sizes the progress overlay, so setSprites must run before paintTower draws one.
        bounds = this.sprite.data.getFrameBox(frameNormal);
    }

    public void paintTower(Graphics g, int x, int y, boolean progressMode, boolean canPlace) {
        if (sprite != null) {
            int frame = frameNormal;
            // An unbuilt tower that cannot be placed shows the building frame.
            if ((!isBuilt()) && (!canPlace)) {
                frame = frameBuilding;
            }
            sprite.drawFrame(g, frame, 0, x, y);

            // dark overlay shrinking while the build time runs out
            if ((buildTicks != 0) && (progressMode)) {
                // Multiplying before dividing keeps precision: 10 of 40 ticks on a 32-pixel sprite
                // gives 8.
                int barHeight = buildTicks * bounds.height;
                barHeight /= totalBuildTicks;
                g.setColor(0);
                // The overlay's bottom edge sits at y, and the overlay is centered on x.
                g.fillRect(x - bounds.width / 2, y - barHeight, bounds.width, barHeight);
            }
        }
        if (effect != null) {
            effect.draw(g, x, y);
        }
    }

    public void onLevelUp() {
    }

    public void save(DataOutputStream stream)
            throws Exception {
        // Level is written first, and load reads it back before progression.load rebuilds the
        // threshold from it.
        stream.writeShort(level);
        stream.writeBoolean(built);
        progression.save(stream);
    }

    public void load(DataInputStream stream) throws Exception {
        level = stream.readShort();
        built = stream.readBoolean();
        progression.load(stream);
    }
}
