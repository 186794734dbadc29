/*
 * Lazily created singleton that owns fixed pools of 15 flying icons and 10 floating texts. Each
 * add method takes a pool entry and starts it, and update and paint run over every entry, each of
 * which ignores itself while idle. loadImages fetches the four sprites that the icon methods pass
 * to started entries.
 */
package game.effects.popup;

import app.ui.AnimatedSprite;
import game.SpriteCache;
import game.actor2.Movable;

import javax.microedition.lcdui.Graphics;

/**
 * Central effect manager — coordinates FlyingIcon and FloatingText pools.
 */
public class EffectManager {
    private static EffectManager instance;

    private FlyingIcon[] flyingPool;
    private FloatingText[] floatingPool;
    private AnimatedSprite flyingHigh;
    private AnimatedSprite flyingLow;
    private AnimatedSprite pulseHigh;
    private AnimatedSprite pulseLow;

    private EffectManager() {
        createPools();
    }

    public static EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }

    /**
     * Until this runs the sprite fields are null, and icons started with them draw nothing,
     * because FlyingIcon.draw skips a null view.
     */
    public void loadImages() {
        flyingHigh = SpriteCache.getTile(5007001);
        flyingLow = SpriteCache.getTile(5007002);
        pulseHigh = SpriteCache.getTile(5007003);
        pulseLow = SpriteCache.getTile(5007004);
    }

    private void createPools() {
        flyingPool = new FlyingIcon[15];
        for (int i = 0; i < flyingPool.length; ++i) {
            flyingPool[i] = new FlyingIcon();
        }
        floatingPool = new FloatingText[10];
        for (int i = 0; i < floatingPool.length; ++i) {
            floatingPool[i] = new FloatingText();
        }
    }

    /**
     * Builds new pools, so every effect that is running is dropped.
     */
    public void reset() {
        createPools();
    }

    public void addFloatingText(String text, int x, int y, int color, int outlineColor,
            int style) {
        FloatingText dt = (FloatingText) pickAvailable(floatingPool);
        dt.start(text, x, y, color, outlineColor, style);
    }

    public void addFlyingIcon(int icon, int x, int y, boolean reverse) {
        AnimatedSprite image = reverse ? flyingLow : flyingHigh;
        FlyingIcon ei = (FlyingIcon) pickAvailable(flyingPool);
        ei.start(image, icon, x, y, 0);
    }

    /**
     * addPulse shifts right by 30 when forward is set; addPulseAlt shifts left by 30 when reverse
     * is set. Both also speed up the icon's path.
     */
    public void addPulse(int icon, int x, int y, boolean forward) {
        int xOffset = forward ? 30 : -30;
        FlyingIcon ei = (FlyingIcon) pickAvailable(flyingPool);
        ei.start(pulseHigh, icon, x, y, xOffset);
        ei.setSpeed(15, 15);
    }

    public void addPulseAlt(int icon, int x, int y, boolean reverse) {
        int xOffset = reverse ? -30 : 30;
        FlyingIcon ei = (FlyingIcon) pickAvailable(flyingPool);
        ei.start(pulseLow, icon, x, y, xOffset);
        ei.setSpeed(15, 15);
    }

    /**
     * Texts are updated and painted before icons, so icons are drawn on top.
     */
    public void update() {
        for (int i = floatingPool.length; --i >= 0;) {
            floatingPool[i].update();
        }
        for (int i = flyingPool.length; --i >= 0;) {
            flyingPool[i].update();
        }
    }

    public void paint(Graphics g) {
        for (int i = floatingPool.length; --i >= 0;) {
            floatingPool[i].draw(g);
        }
        for (int i = flyingPool.length; --i >= 0;) {
            flyingPool[i].draw(g);
        }
    }

    /**
     * In these pools isActive() being true marks an idle entry, since start clears it and
     * finishing sets it again. When all entries are busy, slot 0 is restarted and its current
     * effect is cut short.
     */
    private Movable pickAvailable(Movable[] pool) {
        for (int i = 0; i < pool.length; ++i) {
            if (pool[i].isActive()) {
                return pool[i];
            }
        }
        return pool[0]; // pool exhausted — reuse first slot
    }
}
