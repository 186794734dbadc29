/*
 * Keeps loaded sprite resources in static IntMaps by category: 1 holds frame images under
 * frameKey(id, variant), 2 holds SpriteData and 3 holds other images, both keyed by their raw id.
 * Each category has a front bank filled when fixed is true and a back bank that clearAll and
 * releaseSprite empty. The loaders read named entries from a PackFile and pass each result to
 * storeEntry, and every getter goes through fetchEntry, which tries the back bank first.
 */
package game;

import app.shape.Geometry;
import lib.engine.core.util.IntMap;
import lib.engine.core.io.PackEntry;
import lib.engine.core.io.PackFile;
import app.ui.AnimatedSprite;
import app.ui.SpriteData;
import a.a.c.g.SpriteImage;

import java.util.Vector;

/**
 * Cache for sprite images and frame data.
 * Two banks for persistent and temporary entries.
 */
public final class SpriteCache {

    // front bank stays loaded permanently
    private static IntMap frontBank1 = new IntMap();
    private static IntMap frontBank2 = new IntMap();
    private static IntMap frontBank3 = new IntMap();

    // back bank can be cleared
    private static IntMap backBank1 = new IntMap();
    private static IntMap backBank2 = new IntMap();
    private static IntMap backBank3 = new IntMap();

    /**
     * fixed chooses the front bank; a category outside 1..3 stores nothing, and a repeated key
     * replaces the earlier entry.
     */
    private static void storeEntry(Object data, byte cat, int key, boolean fixed) {
        // route to correct bank
        if (fixed) {
            switch (cat) {
                case 1: frontBank1.put(key, data); break;
                case 2: frontBank2.put(key, data); break;
                case 3: frontBank3.put(key, data); break;
            }
        } else {
            switch (cat) {
                case 1: backBank1.put(key, data); break;
                case 2: backBank2.put(key, data); break;
                case 3: backBank3.put(key, data); break;
            }
        }
    }

    /**
     * Because the back bank is searched first, a temporary entry hides a permanent one with the
     * same key. An unknown category returns null.
     */
    private static Object fetchEntry(byte cat, int key) {
        Object entry = null;
        switch (cat) {
            case 1:
                entry = backBank1.get(key);
                if (entry == null) {
                    entry = frontBank1.get(key);
                }
                break;
            case 2:
                entry = backBank2.get(key);
                if (entry == null) {
                    entry = frontBank2.get(key);
                }
                break;
            case 3:
                entry = backBank3.get(key);
                if (entry == null) {
                    entry = frontBank3.get(key);
                }
                break;
        }
        return entry;
    }

    /** Clears the back bank, keeps the front bank */
    public static void clearAll() {
        backBank1.clear();
        backBank2.clear();
        backBank3.clear();
    }

    /** Removes back bank entries for a specific sprite */
    public static void releaseSprite(int spriteId, int paletteId) {
        // Only category 1 uses frameKey, so palette id names the single frame variant to drop; the
        // other two banks are keyed by sprite id alone.
        backBank1.remove(frameKey(spriteId, paletteId));
        backBank2.remove(spriteId);
        backBank3.remove(spriteId);
    }

    /** Returns a drawable built from frame 0 and the sprite data */
    public static AnimatedSprite getTile(int mapId) {
        SpriteImage img = getFrameImage(mapId, 0);
        SpriteData seq = getSpriteData(mapId);

        // Returns null unless both the frame image and the sprite data are already cached.
        if (img == null || seq == null) {
            return null;
        }
        return new AnimatedSprite(img.getImage(), seq);
    }

    /** Returns a drawable built from a specific frame and the sprite data */
    public static AnimatedSprite getTileAt(int mapId, int frameId) {
        SpriteImage img = getFrameImage(mapId, frameId);
        SpriteData seq = getSpriteData(mapId);

        if (img == null || seq == null) {
            return null;
        }
        return new AnimatedSprite(img.getImage(), seq);
    }

    /** Fetches a sprite frame image */
    public static SpriteImage getFrameImage(int spriteId, int variant) {
        return (SpriteImage) fetchEntry((byte) 1, frameKey(spriteId, variant));
    }

    /** Fetches first frame of a sprite */
    public static SpriteImage getFirstFrame(int spriteId) {
        return (SpriteImage) fetchEntry((byte) 1, frameKey(spriteId, 0));
    }

    /** Fetches an image stored in category 3 */
    public static SpriteImage getMapImage(int drawId) {
        return (SpriteImage) fetchEntry((byte) 3, drawId);
    }

    /** Fetches frame sequence */
    public static SpriteData getSpriteData(int skinId) {
        return (SpriteData) fetchEntry((byte) 2, skinId);
    }

    /** Loads a single sprite resource */
    public static final void loadSingle(String mediaPath, int spriteId, int[] variants, byte cat, boolean fixed) {
        // The single id and its variant list are wrapped into one-element arrays so loadKind can
        // handle them.
        int[] ids = {spriteId};
        int[][] varList = null;
        if (variants != null) {
            varList = new int[1][];
            varList[0] = variants;
        }
        loadKind(mediaPath, ids, varList, cat, fixed);
    }

    /** Loads all resources for a sprite (images and frames) */
    public static final void loadAll(String mediaPath, int[] spriteIds, int[][] variants, boolean fixed) {
        // Loads images, then frame data, each through a separate PackFile; category 3 is not
        // loaded here.
        loadKind(mediaPath, spriteIds, variants, (byte) 1, fixed);
        loadKind(mediaPath, spriteIds, variants, (byte) 2, fixed);
    }

    /** Loads a specific resource type */
    public static final void loadKind(String mediaPath, int[] spriteIds, int[][] variants, byte cat, boolean fixed) {
        // An empty id array returns before any PackFile is opened.
        if (spriteIds.length <= 0) {
            return;
        }

        PackFile pack = new PackFile(mediaPath);
        PackEntry[] files = null;
        SpriteImage img = null;

        // resolve source files
        int count = spriteIds.length;
        String[] fileNames = new String[count];
        // Entry names are the id plus an extension: sprite 12 gives "12.sprite" for category 2 and
        // "12.png" otherwise.
        String ext = (cat == 2) ? ".sprite" : ".png";

        for (int x = 0; x < count; x++) {
            fileNames[x] = String.valueOf(spriteIds[x]) + ext;
        }

        // files[z] is used as the entry for spriteIds[z], so the returned array is read in the
        // same order as fileNames.
        files = pack.getEntries(fileNames);
        IntMap skinMap = new IntMap();

        // Palettes are read only for frame images, since only category 1 makes variants.
        if (variants != null && cat == 1) {
            loadPalettes(variants, skinMap);
        }

        for (int z = 0; z < count; z++) {
            switch (cat) {
                case 1:
                    // With no variant list the plain image is stored under variant 0.
                    if (variants == null || variants[z] == null) {
                        img = files[z].getImage();
                        storeEntry(img, (byte) 1, frameKey(spriteIds[z], 0), fixed);
                    } else {
                        for (int s = 0; s < variants[z].length; s++) {
                            int key = variants[z][s];
                            int idx = frameKey(spriteIds[z], key);

                            // Variant 0 is never loaded as a palette, so it and any id with no
                            // palette entry get the plain image.
                            PackEntry src = (PackEntry) skinMap.get(key);
                            if (src == null) {
                                img = files[z].getImage();
                            } else {
                                img = files[z].getImage(src);
                            }
                            storeEntry(img, (byte) 1, idx, fixed);
                        }
                    }
                    break;
                case 2:
                    SpriteData frames = new SpriteData(files[z].getData());
                    storeEntry(frames, (byte) 2, spriteIds[z], fixed);
                    break;
                case 3:
                    img = files[z].getImage();
                    storeEntry(img, (byte) 3, spriteIds[z], fixed);
                    break;
            }
        }
    }

    /** Loads palettes for palette shifting */
    private static void loadPalettes(int[][] variants, IntMap skinMap) {
        if (variants == null) {
            return;
        }

        // get unique palette ids
        PackFile pal = new PackFile("/r26");
        Vector seen = new Vector();

        for (int x = 0; x < variants.length; x++) {
            if (variants[x] != null) {
                for (int y = 0; y < variants[x].length; y++) {
                    if (variants[x][y] != 0) {
                        Geometry.addValue(seen, variants[x][y]);
                    }
                }
            }
        }

        // With no non-zero variant ids the palette pack is never read, and skinMap stays empty.
        int[] ids = Geometry.toIntArray(seen);
        if (ids.length == 0) {
            return;
        }

        // prepare file names
        String[] sources = new String[ids.length];
        for (int s = 0; s < sources.length; s++) {
            sources[s] = String.valueOf(ids[s]) + ".plte";
        }

        // load and assign
        PackEntry[] stops = pal.getEntries(sources);
        for (int i = 0; i < stops.length; i++) {
            // stops[i] is paired with ids[i], so entries must come back in request order.
            skinMap.put(ids[i], stops[i]);
        }
    }

    // cache key for sprite frames
    private static final int frameKey(int id, int variant) {
        // Sprite 12 with variant 3 gives 12003; keys stay distinct only while variant is in
        // 0..999, since (1, 1000) and (2, 0) both give 2000.
        return id * 1000 + variant;
    }
}
