/*
 * Holds one level's runtime object lists and builds them from a packed binary level. loadLevel
 * reads, in a fixed order, trigger records, zones, regions, two id tables and then ten map-object
 * sections, each into its own IntMap or vector. pushIdTables, pushLinks and resetAll collect the
 * sprite ids those objects need and pass them to SpriteCache. The per-frame update and draw
 * methods then walk the same vectors. The drawables vector is filled from several readers and
 * adders, so drawSorted can paint objects from different lists in one order by y. Static fields
 * keep one snapshot of chapter, section and hero values, which restoreState applies only while the
 * chapter and section still match.
 */
package game;

import a.a.c.b.ScreenConfig;
import app.ui.Rect;
import app.shape.Geometry;
import lib.engine.core.util.IntMap;
import lib.engine.core.io.PackEntry;
import lib.engine.core.io.PackFile;

import game.actor.Companion;
import game.actor2.Actor;
import game.actor2.BattleScene;
import game.data.BossType;
import game.data.DataManager;
import game.data.EnemyData;
import game.data.EnemyGroup;
import game.data.EnemyType;
import game.actor2.LevelScreen;
import game.actor2.Missile;
import game.hitbox.HitZone;
import game.hitbox.Region;
import game.hitbox.Trigger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Level {

	/**
	 * Holds FieldScene instances, as the casts in collectSizes, readActors and spawnActor require;
	 * getObject category 2 searches it and hasNoActors tests its size.
	 */
	public Vector actors;
	public Vector effects;
	public Vector topEffects;
	/**
	 * A fixed set of missiles filled by initEffectPool and reused by getPooledMissile;
	 * updateEffects updates it with updateAllKeep rather than updateAll.
	 */
	public Vector effectPool;
	/**
	 * Static guard for loadResources; nothing in this class clears it, so after the first call the
	 * loads are skipped for the life of the class.
	 */
	private static boolean loaded;
	/**
	 * Filled by readIds and null until then, so pushIdTables needs loadLevel to have run first.
	 */
	private int[] frameIds;
	private int[] tileIds;

	/**
	 * Keyed by Trigger.kind; fireTrigger looks ids up here.
	 */
	private IntMap triggers;
	/**
	 * Keyed by HitZone.level, and that same value is the trigger id that updateTriggers fires.
	 */
	private IntMap points;
	/**
	 * Keyed by Region.id and read through getLine.
	 */
	private IntMap lines;

	/**
	 * These map-object vectors are filled section by section in readAllSections; findObjectByType
	 * uses the same type codes as createSpriteByType to choose which vector to search.
	 */
	public Vector bombers;
	public Vector walls;
	public Vector guns;
	/**
	 * Set to true only by createWidget for category 5.
	 */
	public boolean hasBoss;
	private Vector pickups;
	private Vector cores;
	public Vector doors;
	private Vector switches;
	private Vector enemies;
	private Vector hazards;
	public Vector shots;
	public Vector blasts;
	public Vector widgets;
	public boolean hasHero;
	public boolean hasSecondHero;
	/**
	 * Depth-sorted draw list shared by the companion, interruptible map objects, shots and blasts;
	 * removeShotById removes shots from it too.
	 */
	private Vector drawables;
	/**
	 * Static snapshot written by saveState: the chapter and section it was taken in, and the
	 * hero's x, y, state and facing.
	 */
	private static byte savedChapter;
	private static byte savedSection;
	public Actor hero;
	private static short[] savedStats;

	{
		// Runs before any constructor body, so every list and map is non-null on a new Level.
		actors = new Vector();
		effects = new Vector();
		topEffects = new Vector();
		effectPool = new Vector();
		triggers = new IntMap();
		points = new IntMap();
		lines = new IntMap();
		bombers = new Vector();
		walls = new Vector();
		guns = new Vector();
		pickups = new Vector();
		cores = new Vector();
		doors = new Vector();
		switches = new Vector();
		enemies = new Vector();
		hazards = new Vector();
		shots = new Vector();
		blasts = new Vector();
		widgets = new Vector();
		hasBoss = false;
		drawables = new Vector();
	}

	/**
	 * Category 1 ignores type and id and returns the hero; category 3 returns the first widget
	 * whatever the id; category 6 passes type and id to findObjectByType; any other category
	 * yields null.
	 */
	public game.actor2.Actor getObject(int category, int type, int id) {
		Actor result = null;
		switch (category) {
		case 2:
			result = findById(actors, id);
			break;
		case 1:
			result = hero;
			break;
		case 12:
			result = findById(shots, id);
			break;
		case 13:
			result = findById(blasts, id);
			break;
		case 3:
			if (widgets.size() > 0) {
				result = (Actor) widgets.elementAt(0);
			}
			break;
		case 6:
			result = findObjectByType(type, id);
			break;
		}
		return result;
	}

	/**
	 * Each flag is followed in the stream by that hero's data only when it is true, so the read
	 * order must match the writer's. When both flags are set, hero ends up as the companion. A
	 * Companion is built even when the second flag is false, but it is then not kept.
	 */
	public void readState(DataInputStream input) throws Exception {
		this.hasHero = input.readBoolean();
		BattleScene battle = BattleScene.getInstance();
		if (this.hasHero) {
			battle.readSavedSlot(input);
			this.hero = battle;
		}
		this.hasSecondHero = input.readBoolean();
		Companion companion = new Companion();
		if (this.hasSecondHero) {
			companion.readExtra(input);
			this.drawables.addElement(companion);
			this.hero = companion;
		}
	}

	/**
	 * Returns {widths, heights}, where a FieldScene's EnemyType supplies minScore as width and
	 * maxScore as height, and it fills byId through addLinkValue. Only inactive scenes count, and
	 * a type with either value at or below zero is skipped. collectGroup adds its values without
	 * that check.
	 */
	private Vector[] collectSizes(IntMap byId) {
		Vector widths = new Vector();
		Vector heights = new Vector();
		int count = this.actors.size();
		for (int i = 0; i < count; ++i) {
			game.actor2.FieldScene scene = (game.actor2.FieldScene) this.actors.elementAt(i);
			if (scene.isActive()) {
				continue;
			}
			game.data.EnemyType type = scene.enemyData.enemyType;
			int width = type.minScore;
			int height = type.maxScore;
			if (width <= 0 || height <= 0) {
				continue;
			}
			this.addLinkValue(byId, type);
			Geometry.addValue(widths, width);
			Geometry.addValue(heights, height);
		}
		// With no chaser on the game screen, only the level's own actors contribute.
		game.actor.Chaser chaser = GameScreen.getInstance().chaser;
		if (chaser != null) {
			EnemyGroup group = DataManager.getEnemyGroup(chaser.enemyGroupId);
			this.collectGroup(widths, heights, byId, group);
			BossType boss = DataManager.getBossType(chaser.bossTypeId);
			if (boss != null) {
				// Each boss summon group id is looked up as an enemy group; collectGroup returns quietly
				// when a group is null.
				for (int i = 0; i < boss.summonGroupIds.length; ++i) {
					this.collectGroup(widths, heights, byId, DataManager.getEnemyGroup(boss.summonGroupIds[i]));
				}
			}
		}
		Vector[] result = new Vector[2];
		result[0] = widths;
		result[1] = heights;
		return result;
	}

	/**
	 * Each id in the group is resolved through DataManager and its type's values are added; the
	 * EnemyData returned is used without a null test.
	 */
	private void collectGroup(Vector widths, Vector heights, IntMap byId, EnemyGroup group) {
		if (group == null) {
			return;
		}
		for (int i = 0; i < group.groupIds.length; ++i) {
			EnemyData data = DataManager.getEnemyData(group.groupIds[i]);
			Geometry.addValue(widths, data.enemyType.minScore);
			Geometry.addValue(heights, data.enemyType.maxScore);
			this.addLinkValue(byId, data.enemyType);
		}
	}

	/**
	 * Groups typeFlag values under the type's minScore. Types with minScore 5 and flags 3 and 7
	 * give byId {5 -> {3, 7}}. A flag at or below zero adds nothing, and the inner map stores each
	 * link as both key and value so pushLinks can enumerate its keys.
	 */
	private void addLinkValue(IntMap byId, game.data.EnemyType type) {
		int key = type.minScore;
		short link = type.typeFlag;
		if (link <= 0) {
			return;
		}
		IntMap existing = (IntMap) byId.get(key);
		if (existing == null) {
			IntMap created = new IntMap();
			created.put(link, new Integer(link));
			byId.put(key, created);
		} else {
			existing.put(link, new Integer(link));
		}
	}

	/**
	 * A signed short count comes first. Each scene is marked inactive before its own readState,
	 * and inactive scenes are the ones collectSizes considers.
	 */
	public void readActors(DataInputStream input) throws Exception {
		int count = input.readShort();
		for (int i = 0; i < count; ++i) {
			game.actor2.FieldScene scene = new game.actor2.FieldScene();
			scene.setActive(false);
			scene.readState(input);
			this.actors.addElement(scene);
		}
	}

	/**
	 * typeId is cast to short, so values outside the short range wrap. onEnd runs before onDefeat,
	 * and then the scene joins actors.
	 */
	public game.actor2.FieldScene spawnActor(int mapId, int typeId) {
		game.actor2.FieldScene scene = new game.actor2.FieldScene();
		scene.loadMap(mapId);
		scene.createView();
		scene.data.level = (short) typeId;
		scene.onEnd();
		scene.onDefeat();
		this.actors.addElement(scene);
		return scene;
	}

	/**
	 * Builds links parallel to widths: links[i] holds the link keys stored under widths[i], or
	 * stays null when that width has none. With widths [5, 8] and byId {5 -> {3, 7}}, links is
	 * [{3, 7} in enumeration order, null]. Widths load as kind 1 with links, heights as kind 2
	 * without.
	 */
	public void pushLinks() {
		IntMap byId = new IntMap();
		Vector[] sizes = this.collectSizes(byId);
		int[] widths = Geometry.toIntArray(sizes[0]);
		int[][] links = new int[widths.length][];
		for (int i = 0; i < widths.length; ++i) {
			IntMap existing = (IntMap) byId.get(widths[i]);
			if (existing != null) {
				links[i] = new int[existing.size()];
				Enumeration keys = existing.keys();
				int idx = 0;
				while (keys.hasMoreElements()) {
					Integer id = (Integer) keys.nextElement();
					links[i][idx] = id.intValue();
					++idx;
				}
			}
		}
		SpriteCache.loadKind("/r7", widths, links, (byte) 1, false);
		SpriteCache.loadKind("/r7", Geometry.toIntArray(sizes[1]), null, (byte) 2, false);
	}

	/**
	 * Linear scan that returns the first actor whose data.index equals id, or null; it works on
	 * any vector of Actor.
	 */
	public game.actor2.Actor findById(Vector pool, int id) {
		int count = pool.size();
		for (int i = 0; i < count; ++i) {
			game.actor2.Actor actor = (Actor) pool.elementAt(i);
			if (actor.data.index == id) {
				return actor;
			}
		}
		return null;
	}

	/**
	 * Actors come before widgets in the result. An actor is included when its bounds intersect the
	 * area.
	 */
	public Vector filterByRegion(Rect area) {
		Vector result = new Vector();
		for (int i = 0; i < this.actors.size(); ++i) {
			game.actor2.Actor actor = (Actor) this.actors.elementAt(i);
			if (actor.getBounds().intersects(area)) {
				result.addElement(actor);
			}
		}
		for (int i = 0; i < this.widgets.size(); ++i) {
			game.actor2.Actor actor = (Actor) this.widgets.elementAt(i);
			if (actor.getBounds().intersects(area)) {
				result.addElement(actor);
			}
		}
		return result;
	}

	/**
	 * Adds nine missiles of kind 1100004 at 0,0, marked active; calling it again adds nine more.
	 * createMissile for that kind relies on this, because getPooledMissile reads element 0.
	 */
	public void initEffectPool() {
		for (int i = 0; i < 9; ++i) {
			game.actor2.Movable movable = game.actor2.Missile.create(1100004, 0, (byte) 3, 0, 0);
			movable.setActive(true);
			this.effectPool.addElement(movable);
		}
	}

	/**
	 * Returns the first pooled missile whose isActive is true, after resetting it to the new type
	 * and position; pooled missiles are never added to effects.
	 */
	private game.actor2.Missile getPooledMissile(byte type, int x, int y) {
		for (int i = 0; i < this.effectPool.size(); ++i) {
			game.actor2.Missile pooled = (game.actor2.Missile) this.effectPool.elementAt(i);
			if (!pooled.isActive()) {
				continue;
			}
			pooled.reset(type, x, y);
			return pooled;
		}
		// no free slot: reuse the first pooled missile
		game.actor2.Missile fallback = (game.actor2.Missile) this.effectPool.elementAt(0);
		fallback.reset(type, x, y);
		return fallback;
	}

	/**
	 * Kind 0 creates nothing. Kind 1100004 comes from the pool and ignores id. Every other kind is
	 * created inactive and appended to effects, since isGlobalType is always false.
	 */
	public game.actor2.Missile createMissile(int kind, int id, byte facing, int x, int y) {
		if (kind == 0) {
			return null;
		}
		if (kind == 1100004) {
			return this.getPooledMissile(facing, x, y);
		}
		game.actor2.Missile missile = game.actor2.Missile.create(kind, id, facing, x, y);
		missile.setActive(false);
		if (this.isGlobalType(kind)) {
			this.topEffects.addElement(missile);
		} else {
			this.effects.addElement(missile);
		}
		return missile;
	}

	/**
	 * Same as createMissile but built from an owner instead of a position, and with no pool path
	 * even for the pooled kind.
	 */
	public game.actor2.Missile createOwnedMissile(int kind, int id, byte facing, game.actor2.Actor owner) {
		if (kind == 0) {
			return null;
		}
		game.actor2.Missile missile = game.actor2.Missile.create(kind, id, facing, owner);
		missile.setActive(false);
		if (this.isGlobalType(kind)) {
			this.topEffects.addElement(missile);
		} else {
			this.effects.addElement(missile);
		}
		return missile;
	}

	public game.actor2.Missile findMissile(int kind, int id) {
		Vector pool;
		if (this.isGlobalType(kind)) {
			pool = this.topEffects;
		} else {
			pool = this.effects;
		}
		return this.findMissileIn(pool, kind, id);
	}

	/**
	 * Scans from the end, so the most recently added match wins. A missile matches when
	 * data.getX() equals kind and data.index equals id.
	 */
	private game.actor2.Missile findMissileIn(Vector pool, int kind, int id) {
		for (int i = pool.size() - 1; i >= 0; --i) {
			game.actor2.Missile missile = (game.actor2.Missile) pool.elementAt(i);
			if (missile.data.getX() == kind && missile.data.index == id) {
				return missile;
			}
		}
		return null;
	}

	private boolean isGlobalType(int kind) {
		// every missile kind goes to the regular effect layer
		return false;
	}

	public void updateEffects() {
		// Updates top effects, then regular effects, then the pool.
		game.actor2.Actor.updateAll(this.topEffects);
		game.actor2.Actor.updateAll(this.effects);
		game.actor2.Actor.updateAllKeep(this.effectPool);
	}

	public void drawTopEffects(Graphics g) {
		game.actor2.Actor.paintAll(g, this.topEffects);
	}

	public void drawEffects(Graphics g) {
		// The pool is painted first, so regular effects appear over pooled ones; drawSorted calls
		// this after the sorted objects.
		game.actor2.Actor.paintAll(g, this.effectPool);
		game.actor2.Actor.paintAll(g, this.effects);
	}

	/**
	 * The same twelve ids are loaded as kind 1 and kind 2, and Actor.sharedDrawable is taken from
	 * the cache afterwards, so tile 1100010 must be among them.
	 */
	public static void loadResources() {
		if (loaded) {
			return;
		}
		int[] ids = new int[] { 1100001, 1100002, 1100003, 1100004, 1100005, 1100007, 1100008, 1100009, 1100010, 1100011,
				1101001, 1101002 };
		SpriteCache.loadKind("/r10", ids, null, (byte) 1, true);
		SpriteCache.loadKind("/r10", ids, null, (byte) 2, true);
		game.actor2.Actor.sharedDrawable = SpriteCache.getTile(1100010);
		loaded = true;
	}

	/**
	 * State 2 is set only after createView has run.
	 */
	public static game.actor2.EventObject createEvent(int id) {
		game.actor2.EventObject event = new game.actor2.EventObject(id);
		event.createView();
		event.setState((byte) 2);
		return event;
	}

	/**
	 * Returns null when the package is unknown; otherwise the array has one event per id returned
	 * by getActiveIds, in that order.
	 */
	public static game.actor2.EventObject[] createEvents(int packageId) {
		game.data.PackageData pkg = DataManager.getPackageData(packageId);
		if (pkg != null) {
			int[] ids = pkg.getActiveIds();
			int count = ids.length;
			game.actor2.EventObject[] events = new game.actor2.EventObject[count];
			for (int i = 0; i < count; ++i) {
				events[i] = createEvent(ids[i]);
			}
			return events;
		}
		return null;
	}

	/**
	 * The read order below is the byte layout of a level entry. Any exception is printed and
	 * swallowed, which leaves the lists filled up to the failing section; the reader is closed
	 * only on success.
	 */
	public void loadLevel(String path) {
		try {
			PackFile pack = new PackFile("/r3");
			PackEntry entry = pack.getEntry(path);
			DataInputStream reader = new DataInputStream(new ByteArrayInputStream(entry.getData()));
			this.readTriggers(reader);
			this.readZones(reader);
			this.readLines(reader);
			this.readIds(reader);
			this.readAllSections(reader);
			reader.close();
			pack = null;
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	private void readTriggers(DataInputStream input) throws Exception {
		// readShort is signed, so a negative count reads no records.
		int count = input.readShort();
		for (int i = 0; i < count; ++i) {
			game.hitbox.Trigger trigger = new game.hitbox.Trigger();
			trigger.load(input);
			this.triggers.put(trigger.kind, trigger);
		}
	}

	private void readZones(DataInputStream input) throws Exception {
		int count = input.readShort();
		for (int i = 0; i < count; ++i) {
			game.hitbox.HitZone zone = new game.hitbox.HitZone();
			zone.load(input);
			// A later zone whose level matches an earlier one overwrites it in the map.
			this.points.put(zone.level, zone);
		}
	}

	private void readLines(DataInputStream input) throws Exception {
		int count = input.readShort();
		for (int i = 0; i < count; ++i) {
			game.hitbox.Region region = new game.hitbox.Region();
			region.load(input);
			this.lines.put(region.id, region);
		}
	}

	private void readIds(DataInputStream input) throws Exception {
		// A negative count throws NegativeArraySizeException here, which loadLevel catches.
		int count = input.readShort();
		this.frameIds = new int[count];
		for (int i = 0; i < count; ++i) {
			this.frameIds[i] = input.readInt();
		}
		count = input.readShort();
		this.tileIds = new int[count];
		for (int i = 0; i < count; ++i) {
			this.tileIds[i] = input.readInt();
		}
	}

	/**
	 * Each record starts with a short type id that chooses the class to build. An object joins
	 * pool only when visible2 or ScreenConfig.longFlag is set. It can still go to drawables when
	 * interruptible, even if it is not kept in pool.
	 */
	private void readObjects(DataInputStream input, Vector pool) throws Exception {
		int count = input.readShort();
		for (int i = 0; i < count; ++i) {
			game.hitbox.MapObject actor = createSpriteByType(input.readShort());
			actor.load(input);
			if (actor.visible2 || ScreenConfig.longFlag) {
				pool.addElement(actor);
			}
			if (actor.isInterruptible()) {
				this.drawables.addElement(actor);
			}
		}
	}

	/**
	 * Handles only the six type ids below; any other id yields null.
	 */
	private static game.hitbox.MapObject createSpriteByType(short typeId) {
		game.hitbox.MapObject sprite = null;
		switch (typeId) {
		case 45:
			sprite = new game.hitbox.TileArea();
			break;
		case 12:
			sprite = new game.hitbox.Gate();
			break;
		case 14:
			sprite = new game.hitbox.NamedEntity();
			break;
		case 9:
			sprite = new game.hitbox.Chest();
			break;
		case 22:
			sprite = new game.hitbox.Scroller();
			break;
		case 17:
			sprite = new game.hitbox.Lever();
			break;
		}
		return sprite;
	}

	/**
	 * Ten sections in file order. The third vector of the last group is thrown away, so those
	 * objects reach only drawables, and only when interruptible.
	 */
	private void readAllSections(DataInputStream input) throws Exception {
		this.readObjects(input, this.bombers);
		this.readObjects(input, this.walls);
		this.readObjects(input, this.guns);
		this.readGroups(input, this.pickups, this.doors, this.cores);
		this.readObjects(input, this.switches);
		this.readGroups(input, this.enemies, this.hazards, new Vector());
	}

	private void readGroups(DataInputStream input, Vector pool1, Vector pool2, Vector pool3) throws Exception {
		this.readObjects(input, pool1);
		this.readObjects(input, pool2);
		this.readObjects(input, pool3);
	}

	/**
	 * Resets every map-object list, then loads sprite ids for shots and blasts from "/r25" and
	 * calls onEnd on each of them.
	 */
	public void resetAll() {
		this.resetList(this.bombers);
		this.resetList(this.walls);
		this.resetList(this.guns);
		this.resetList(this.pickups);
		this.resetList(this.cores);
		this.resetList(this.doors);
		this.resetList(this.switches);
		this.resetList(this.enemies);
		this.resetList(this.hazards);
		this.pushSpriteIds(this.shots, "/r25");
		this.pushSpriteIds(this.blasts, "/r25");
		if (ScreenConfig.drawUnderMenu) {
		}
	}

	/**
	 * A visible2 object is restored; any other is reset and set back to its spriteId frame. onEnd
	 * then runs for each object.
	 */
	private void resetList(Vector pool) {
		int count = pool.size();
		for (int i = 0; i < count; ++i) {
			game.hitbox.MapObject sprite = (game.hitbox.MapObject) pool.elementAt(i);
			if (sprite.visible2) {
				sprite.restore();
			} else {
				sprite.reset();
				sprite.sprite.setFrame(sprite.spriteId);
			}
			sprite.onEnd();
		}
	}

	public void drawHazards(Graphics g) {
		game.actor2.Actor.paintVisible(g, this.hazards);
	}

	public void drawBackground(Graphics g) {
		// Enemies are painted first, then pickups, then bombers over them.
		game.actor2.Actor.paintVisible(g, this.enemies);
		game.actor2.Actor.paintVisible(g, this.pickups);
		game.actor2.Actor.paintVisible(g, this.bombers);
	}

	public void drawDoors(Graphics g) {
		game.actor2.Actor.paintVisible(g, this.doors);
	}

	public Region getLine(int id) {
		return (Region) this.lines.get(id);
	}

	public HitZone getPoint(int id) {
		return (HitZone) this.points.get(id);
	}

	/**
	 * Id 0 gives a fresh HitZone that is not stored in points; any other id can return null when
	 * no zone has that level.
	 */
	public HitZone getPointOrNew(int id) {
		HitZone point = null;
		if (id == 0) {
			point = new HitZone();
		} else {
			point = this.getPoint(id);
		}
		return point;
	}

	/**
	 * Types 17 and 45 search two vectors in turn; unlisted types return null.
	 */
	public game.actor2.Actor findObjectByType(int type, int id) {
		game.actor2.Actor result = null;
		switch (type) {
		case 17:
			result = findById(this.pickups, id);
			if (result == null) {
				result = findById(this.doors, id);
			}
			break;
		case 14:
			result = findById(this.guns, id);
			break;
		case 12:
			result = findById(this.walls, id);
			break;
		case 22:
			result = findById(this.switches, id);
			break;
		case 9:
			result = findById(this.bombers, id);
			break;
		case 45:
			result = findById(this.enemies, id);
			if (result == null) {
				result = findById(this.hazards, id);
			}
			break;
		}
		return result;
	}

	public void updateObjects() {
		// The first four lists are updated through updateAllAndCull, the rest through plain
		// updateAll.
		game.actor2.Actor.updateAllAndCull(this.pickups);
		game.actor2.Actor.updateAllAndCull(this.doors);
		game.actor2.Actor.updateAllAndCull(this.cores);
		game.actor2.Actor.updateAllAndCull(this.bombers);
		game.actor2.Actor.updateAll(this.walls);
		game.actor2.Actor.updateAll(this.guns);
		game.actor2.Actor.updateAll(this.enemies);
		game.actor2.Actor.updateAll(this.hazards);
		game.actor2.Actor.updateAll(this.blasts);
		game.actor2.Actor.updateAll(this.shots);
	}

	/**
	 * An unknown trigger id fires nothing.
	 */
	public boolean fireTrigger(int id) {
		// When the trigger exists, the result is whatever its fireAll returns.
		Trigger flag = (Trigger) this.triggers.get(id);
		if (flag != null) {
			return flag.fireAll();
		}
		return false;
	}

	/**
	 * Both id tables are loaded twice, as kind 1 and kind 2, from the same pack.
	 */
	public void pushIdTables() {
		SpriteCache.loadKind("/r9", this.frameIds, null, (byte) 1, false);
		SpriteCache.loadKind("/r9", this.frameIds, null, (byte) 2, false);
		SpriteCache.loadKind("/r9", this.tileIds, null, (byte) 1, false);
		SpriteCache.loadKind("/r9", this.tileIds, null, (byte) 2, false);
	}

	/**
	 * Each Walker is appended to both drawables and shots, so removal has to touch both.
	 */
	public void readShots(DataInputStream input) throws Exception {
		int count = input.readShort();
		for (int i = 0; i < count; ++i) {
			game.actor.Walker shot = new game.actor.Walker();
			shot.readFromStream(input);
			this.drawables.addElement(shot);
			this.shots.addElement(shot);
		}
	}

	/**
	 * Each Chaser is appended to both drawables and blasts.
	 */
	public void readBlasts(DataInputStream input) throws Exception {
		int count = input.readShort();
		for (int i = 0; i < count; ++i) {
			game.actor.Chaser blast = new game.actor.Chaser();
			blast.readFromStream(input);
			this.drawables.addElement(blast);
			this.blasts.addElement(blast);
		}
	}

	/**
	 * data.getX() values are loaded as kind 1 and data.getY() values as kind 2. onEnd runs on
	 * every object only after both loads.
	 */
	private void pushSpriteIds(Vector pool, String pack) {
		Vector spriteIds = new Vector();
		Vector frameIds = new Vector();
		for (int i = 0; i < pool.size(); ++i) {
			game.actor.Walker shot = (game.actor.Walker) pool.elementAt(i);
			Geometry.addValue(spriteIds, shot.data.getX());
			Geometry.addValue(frameIds, shot.data.getY());
		}
		SpriteCache.loadKind(pack, Geometry.toIntArray(spriteIds), null, (byte) 1, false);
		SpriteCache.loadKind(pack, Geometry.toIntArray(frameIds), null, (byte) 2, false);
		for (int i = 0; i < pool.size(); ++i) {
			game.actor.Walker shot = (game.actor.Walker) pool.elementAt(i);
			shot.onEnd();
		}
	}

	/**
	 * The sprite is loaded on demand when the cache lacks it. shotId is truncated to short, so it
	 * must fit the range of data.index for removeShotById to find it.
	 */
	public void addShot(int shotId, int spriteId, int px, int py) {
		game.actor.Walker shot = new game.actor.Walker();
		if (SpriteCache.getTile(spriteId) == null) {
			SpriteCache.loadAll("/r25", new int[] { spriteId }, null, false);
		}
		shot.data.index = (short) shotId;
		shot.data.setAll(spriteId);
		shot.setHome(px, py);
		shot.onEnd();
		this.shots.addElement(shot);
		this.drawables.addElement(shot);
	}

	public void removeShotById(int shotId) {
		int count = this.shots.size();
		// The pre-decrement starts at size-1, and the break removes only the last shot with a
		// matching id.
		while (--count >= 0) {
			game.actor.Walker shot = (game.actor.Walker) this.shots.elementAt(count);
			if (shotId == shot.data.index) {
				this.shots.removeElement(shot);
				this.drawables.removeElement(shot);
				break;
			}
		}
	}

	/**
	 * Returns the first shot, in list order, whose isNear accepts the target and hit type.
	 */
	public game.actor.Walker findShot(game.actor2.Actor target, int hitType) {
		for (int i = 0; i < this.shots.size(); ++i) {
			game.actor.Walker shot = (game.actor.Walker) this.shots.elementAt(i);
			if (shot.isNear(target, hitType)) {
				return shot;
			}
		}
		return null;
	}

	/**
	 * Unknown categories return null before any loading. setup must run before the loads, because
	 * widget.info.spriteId comes from it.
	 */
	public game.actor2.Battle createWidget(int categoryId, int slot) {
		game.actor2.Battle widget = null;
		switch (categoryId) {
		case 1:
			widget = new game.actor2.ShopScene();
			break;
		case 4:
			widget = new game.actor2.CaveScene();
			break;
		case 3:
			widget = new game.actor2.BossScene();
			break;
		case 5:
			widget = new LevelScreen();
			this.hasBoss = true;
			break;
		case 2:
			widget = new game.actor2.EndingScene();
			break;
		}
		if (widget == null) {
			return null;
		}
		widget.setup(categoryId, slot);
		SpriteCache.loadKind("/r8", new int[] { widget.info.spriteId }, null, (byte) 1, false);
		SpriteCache.loadKind("/r8", new int[] { widget.info.spriteId }, null, (byte) 2, false);
		widget.onEnd();
		this.widgets.addElement(widget);
		return widget;
	}

	public void drawSorted(Graphics g) {
		// Each row is {index into drawables, y}; sorting on column 1 orders the rows by y while
		// keeping the link back to the object. Objects outside the view are skipped, and effects
		// are painted last, over everything.
		int[][] rows = new int[this.drawables.size()][2];
		for (int i = 0; i < rows.length; ++i) {
			game.actor2.Actor actor = (Actor) this.drawables.elementAt(i);
			rows[i][0] = i;
			rows[i][1] = actor.getY();
		}
		Geometry.sortRows(rows, 1, true);
		for (int i = 0; i < rows.length; ++i) {
			int actorIdx = rows[i][0];
			game.actor2.Actor actor = (Actor) this.drawables.elementAt(actorIdx);
			if (actor.isInView()) {
				actor.draw(g);
			}
		}
		this.drawEffects(g);
	}

	/**
	 * Drops the hero snapshot, so restoreState stops moving the hero; savedChapter and
	 * savedSection are kept.
	 */
	public void clearCaches() {
		savedStats = null;
		game.actor.Chaser.clearStates();
		game.hitbox.Chest.clearCache();
		game.hitbox.NamedEntity.clearCache();
		game.actor.Walker.clearStates();
	}

	/**
	 * Needs hero to be set. Position, state and facing are cast to short.
	 */
	public void saveState() {
		savedChapter = GameScreen.getInstance().chapter;
		savedSection = GameScreen.getInstance().section;
		for (int i = 0; i < this.blasts.size(); ++i) {
			game.actor.Chaser enemy = (game.actor.Chaser) this.blasts.elementAt(i);
			enemy.saveState();
		}
		for (int i = 0; i < this.bombers.size(); ++i) {
			game.hitbox.Chest prop = (game.hitbox.Chest) this.bombers.elementAt(i);
			prop.saveItem();
		}
		for (int i = 0; i < this.guns.size(); ++i) {
			game.hitbox.NamedEntity gun = (game.hitbox.NamedEntity) this.guns.elementAt(i);
			gun.saveState();
		}
		for (int i = 0; i < this.shots.size(); ++i) {
			game.actor.Walker shot = (game.actor.Walker) this.shots.elementAt(i);
			shot.saveState();
		}
		savedStats = new short[4];
		savedStats[0] = (short) this.hero.getX();
		savedStats[1] = (short) this.hero.getY();
		savedStats[2] = (short) this.hero.getState();
		savedStats[3] = (short) this.hero.getFacing();
	}

	public void restoreState() {
		// A snapshot from another chapter or section is ignored entirely.
		if (savedChapter != GameScreen.getInstance().chapter) {
			return;
		}
		if (savedSection != GameScreen.getInstance().section) {
			return;
		}
		for (int i = 0; i < this.blasts.size(); ++i) {
			game.actor.Chaser enemy = (game.actor.Chaser) this.blasts.elementAt(i);
			enemy.restoreState();
		}
		for (int i = 0; i < this.bombers.size(); ++i) {
			game.hitbox.Chest prop = (game.hitbox.Chest) this.bombers.elementAt(i);
			prop.restoreItem();
		}
		for (int i = 0; i < this.guns.size(); ++i) {
			game.hitbox.NamedEntity gun = (game.hitbox.NamedEntity) this.guns.elementAt(i);
			gun.restoreState();
		}
		for (int i = 0; i < this.shots.size(); ++i) {
			game.actor.Walker shot = (game.actor.Walker) this.shots.elementAt(i);
			shot.restoreState();
		}
		// Null before the first saveState and after clearCaches, in which case the hero keeps its
		// place.
		if (savedStats != null) {
			this.hero.setPosition(savedStats[0], savedStats[1]);
			this.hero.setStateAndFacing((byte) savedStats[2], (byte) savedStats[3]);
		}
	}

	/**
	 * A zone the hero enters fires the flag of its id once; it fires again only after the hero has
	 * left it.
	 */
	public void updateTriggers() {
		Enumeration zones = this.points.elements();
		while (zones.hasMoreElements()) {
			HitZone zone = (HitZone) zones.nextElement();
			// The zone is suspended before the trigger fires, and it resumes only once
			// missesWhileSuspended reports the hero outside.
			if (zone.overlaps(this.hero)) {
				zone.suspend();
				this.fireTrigger(zone.level);
			} else if (zone.missesWhileSuspended(this.hero)) {
				zone.resume();
			}
		}
	}

	/**
	 * True only when both actors and widgets are empty.
	 */
	public boolean hasNoObjects() {
		if (!this.hasNoActors()) {
			return false;
		}
		if (this.widgets.size() > 0) {
			return false;
		}
		return true;
	}

	public boolean hasNoActors() {
		return this.actors.size() == 0;
	}

	/**
	 * Shots start, then blasts, then the hero; hero must already be set.
	 */
	public void updateAll() {
		this.updateList(this.shots);
		this.updateList(this.blasts);
		this.hero.onStart();
	}

	private void updateList(Vector pool) {
		for (int i = 0; i < pool.size(); ++i) {
			game.actor2.Actor actor = (Actor) pool.elementAt(i);
			actor.onStart();
		}
	}
}
