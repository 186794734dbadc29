package game.hud;

import app.geometry.Point;
import app.ui.Rect;
import engine.core.lib.gfx.Converter;
import app.ui.TileSheet;
import a.a.c.c.ActionIds;
import a.a.c.b.GraphicsUtil;
import a.a.c.b.GameCanvas;
import a.a.c.b.ScreenConfig;
import engine.core.lib.text.TextLayout;
import engine.core.lib.text.StringTable;
import engine.core.lib.text.StyleData;
import engine.core.lib.text.TextRenderer;
import engine.core.lib.text.TextUtil;
import engine.core.lib.text.Typesetter;
import app.shape.Geometry;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Dialog panel state and layout/text helpers.
 * The singleton holds the bottom text band; the static helpers lay out, scroll and draw text panels.
 */
public class TextPanel {
    /**
     * Lazily created on the first getInstance call; there is no locking, so first use is expected
     * from a single thread.
     */
    private static TextPanel instance;
    private TextRenderer renderer;
    private static TextLayout layout;
    public TextRenderer panel;
    public static StringTable fontCache;
    public static Typesetter textFont;
    /**
     * Keyed by Panel identity; entries are only ever added, never removed, so every built layout
     * stays reachable.
     */
    private static Hashtable styleMap;
    private static Hashtable layoutMap;
    private byte step;

    private TextPanel() {
        renderer = new TextRenderer();
    }

    public static TextPanel getInstance() {
        if (instance == null) {
            instance = new TextPanel();
        }
        return instance;
    }

    static {
        styleMap = new Hashtable();
        layoutMap = new Hashtable();
        fontCache = new StringTable();
    }

    private static void putStyle(TextLayout layoutData, StyleData styleData) {
        styleMap.put(layoutData, styleData);
    }

    public static StyleData getStyle(TextLayout layoutData) {
        return (StyleData) styleMap.get(layoutData);
    }

    private static void putLayout(TextLayout layoutData, TextRenderer panelData) {
        layoutMap.put(layoutData, panelData);
    }

    public static TextRenderer getLayout(TextLayout layoutData) {
        return (TextRenderer) layoutMap.get(layoutData);
    }

    /**
     * Initialize fonts and the active dialog layout.
     * Flow: create the renderer, create the typesetter over the shared text cache and font, then build an empty panel.
     */
    public void init() {
        panel = new TextRenderer();
        // Separator bytes handed to the renderer; every setText call reuses the renderer built in
        // the constructor, not this one.
        byte[] separators = {-1, -2};
        panel.setSeparators(separators);
        Font font = GraphicsUtil.getFont();
        // Built over the shared fontCache, so pages loaded before or after init are visible to
        // every layout.
        textFont = new Typesetter(fontCache, font, 0, 2);
        // Empty starting layout so drawTitle can read a size before the first setText.
        layout = new TextLayout(textFont);
    }

    /**
     * Load one or more text-table pages into the shared text cache.
     * Flow: run `loadPage` over paired ids and strings.
     */
    public static void loadPages(int[] pageIds, String[] pages) {
        // Iterates over pages, so pageIds must be at least as long as pages or an index error is
        // thrown.
        int count = pages.length;
        for (int i = 0; i < count; i++) {
            loadPage(pageIds[i], pages[i]);
        }
    }

    /**
     * Load one text-table page into the shared text cache.
     * Flow: delegate directly to `StringTable`.
     */
    public static void loadPage(int pageId, String data) {
        fontCache.addPage(data, pageId);
    }

    /**
     * Load one direct text string into the shared text cache.
     * Flow: delegate directly to `StringTable`.
     */
    public static void loadText(String s1, String s2) {
        fontCache.addText(s1, s2);
    }

    /**
     * Join an array of lines with newline separators.
     * Flow: rebuild text from the line array through one reusable buffer.
     */
    public static String joinLines(String[] lines) {
        // Every line, including the last, gets a trailing newline; an empty array yields an empty
        // string.
        int count = lines.length;
        // The capacity is the line count, not the character count, so the buffer grows as lines
        // are appended.
        StringBuffer stringBuffer = new StringBuffer(count);
        for (int i = 0; i < count; i++) {
            stringBuffer.append(new StringBuffer().append(lines[i]).append("\n").toString());
        }
        return stringBuffer.toString();
    }

    public static void setColor(TextRenderer textRenderer, int n) {
        textRenderer.setColor(n);
    }

    public static void resetColor(TextRenderer panelData) {
        // Same seed value that configureLayout gives each new renderer, so both paths start a
        // renderer alike.
        setColor(panelData, 1300568);
    }

    /**
     * Draw a full-screen fill.
     * Flow: delegate directly to the area fill.
     */
    public static void drawFrame(Graphics graphics, int n, int n2) {
        fillArea(graphics, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, n, n2, true);
    }

    /**
     * Draw a rectangle-backed area.
     * Flow: unpack the rect and delegate to the area fill.
     */
    public static void drawArea(Graphics graphics, Rect rect, int n, int n2, boolean bl) {
        fillArea(graphics, rect.x, rect.y, rect.width, rect.height, n, n2, bl);
    }

    /**
     * Fill an area with the dialog fill style.
     * Flow: with alpha blending, fill through the blended color path; otherwise fill solid or draw every second row.
     */
    public static void fillArea(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6, boolean bl) {
        // The blended path ignores bl and always fills the whole area; striping applies only
        // without alpha blending.
        if (ScreenConfig.charFlag) {
            int n7 = Converter.withAlpha(Converter.toAlpha(n6), n5);
            GraphicsUtil.fillRect(graphics, n, n2, n3, n4, n7);
        } else {
            graphics.setColor(n5);
            if (bl) {
                graphics.fillRect(n, n2, n3, n4);
            } else {
                int n8 = n;
                // Inclusive right edge: x=10, width=20 draws from 10 to 29.
                int n9 = n8 + n3 - 1;
                int n10 = 0;
                // Striped fill: draw every second row
                while (n10 < n4) {
                    graphics.drawLine(n8, n2 + n10, n9, n2 + n10);
                    n10 += 2;
                }
            }
        }
    }

    public static void drawBevel(Graphics graphics, int n, int n2, int n3, int n4) {
        int n5 = 14145461;
        int n6 = 5658184;
        // Background fill with alpha 60 before the edge lines, so the lines sit on top of it.
        fillArea(graphics, n, n2, n3, n4, 0, 60, true);
        int n7 = n;
        int n8 = n + n3 - 1;
        int n9 = n2;
        int n10 = n2 + n4 - 1;
        // Inner lines lie two pixels inside the outer edges; an area under five pixels tall makes
        // them cross or overlap the outer lines.
        int n11 = n9 + 2;
        int n12 = n10 - 2;
        graphics.setColor(n5);
        graphics.drawLine(n7, n9, n8, n9);
        graphics.drawLine(n7, n10, n8, n10);
        graphics.setColor(n6);
        graphics.drawLine(n7, n11, n8, n11);
        graphics.drawLine(n7, n12, n8, n12);
    }

    /**
     * Draw a black band of the given width sweeping across the screen: progress 0 puts it just
     * left of the screen, 100 just right of it.
     */
    public static void drawCurtain(Graphics graphics, int n, int n2) {
        graphics.setColor(0);
        graphics.fillRect((ScreenConfig.screenWidth + n2) * n / 100 - n2, 0, n2, ScreenConfig.screenHeight);
    }

    /**
     * Center and draw the current loaded text band through the active text renderer.
     * Called: from `TextPanel.paint` after the bevel frame is drawn.
     */
    private void drawTitle(Graphics graphics, int n, int n2, int n3, int n4) {
        Point point = layout.getSize();
        int n5 = n + n3 / 2;
        // Vertical centring uses the static layout's height, which setText keeps in step with the
        // renderer's panel.
        int n6 = n2 + (n4 - point.y) / 2;
        // The x passed is the horizontal centre, matching anchor 17 for centred text.
        renderer.draw(graphics, n5, n6, 17, null);
    }

    /**
     * Draw the dialog/text panel at the current resolved bounds.
     * Flow: compute the current viewport rect, draw the bevel frame, then draw the active text band centered inside it.
     */
    public void paint(Graphics graphics) {
        Rect rect = bounds();
        drawBevel(graphics, rect.x, rect.y, rect.width, rect.height);
        drawTitle(graphics, rect.x, rect.y, rect.width, rect.height);
    }

    public Rect bounds() {
        // The band is one quarter of the screen high; the same height is passed in so the offset
        // centres it.
        int n = computeOffset(ScreenConfig.screenHeight >> 2);
        return new Rect(0, n, ScreenConfig.screenWidth, ScreenConfig.screenHeight >> 2);
    }

    /**
     * Lay out and store the current text band.
     * Flow: reset the renderer value, lay out the text to the screen width minus a margin, attach it to the renderer and restart it.
     */
    public void setText(String s) {
        resetColor(renderer);
        // Eight-pixel margin on each side of the screen width.
        layout = textFont.layout(s, ScreenConfig.screenWidth - 16);
        renderer.setPanel(layout);
        // Restart follows setPanel so the new text starts from its beginning instead of the
        // previous renderer position.
        renderer.restart();
    }

    public int computeOffset(int n) {
        int n2 = ScreenConfig.screenHeight - 23;
        int n3 = 0;
        // Centres a band of height n in the screen height minus 23; for screen 320 and n 80,
        // (297-80)/2 = 108.
        return (n2 - n3 - n) / 2;
    }

    public void advanceStep() {
        // Cycles 0 through 9; isStepped is false on one tick out of ten.
        this.step++;
        if (this.step >= 10) {
            this.step = 0;
        }
    }

    public boolean isStepped() {
        return this.step > 0;
    }

    public static boolean chance(int n) {
        if (n <= 0) {
            return false;
        }
        // With n 100 or more this is always true, as long as random stays below 100.
        return Geometry.randomInt(0, 100) < n;
    }

    /**
     * Build one pre-layout panel and text pair.
     * Flow: construct a panel, normalize the raw text, and lay it out against the supplied width only.
     */
    private static TextLayout createLayout(String s, Rect rect) {
        // This Panel is discarded; the returned layout comes from the typesetter.
        new TextLayout(textFont);
        String normalizedText = TextUtil.normalize(s);
        return textFont.layout(normalizedText, rect.width);
    }

    /**
     * Create and store the style for one layout.
     * Flow: build a `StyleData`, attach a zero-origin copy of the rect, and choose the initial mode:
     * 2 when requested, 5 when the rect is at least as tall as the text, 1 otherwise.
     */
    private static void configureStyle(Rect rect, TextLayout panel, boolean bl) {
        StyleData styleData = new StyleData();
        styleData.attach(panel);
        Rect rect2 = new Rect();
        // Copy first, so zeroing the origin leaves the caller's rect unchanged.
        rect2.copyFrom(rect);
        // Style bounds are local; drawLayout adds the screen offset at draw time.
        rect2.x = 0;
        rect2.y = 0;
        styleData.setBounds(rect2);
        // Stored before the mode is set, so getStyle already returns this entry when setMode is
        // called.
        putStyle(panel, styleData);
        if (bl) {
            styleData.setMode((byte) 2);
        } else if (rect2.height >= panel.getTextHeight()) {
            styleData.setMode((byte) 5);
        } else {
            styleData.setMode((byte) 1);
        }
    }

    /**
     * Attach a renderer for one layout.
     * Flow: allocate a fresh renderer, seed it with the default value, apply the typeset layout, and map it to the layout.
     */
    private static void configureLayout(Rect rect, TextLayout panel) {
        TextRenderer renderer = new TextRenderer();
        renderer.setColor(1300568);
        renderer.setPanel(panel);
        putLayout(panel, renderer);
    }

    /**
     * Build one active panel and text pair.
     * Flow: create the layout-only state, then add the style and renderer state needed for draw and scroll.
     */
    public static TextLayout buildLayout(String s, Rect rect, boolean bl) {
        // Order matters: both configure steps key their map entries on the panel returned here.
        TextLayout panel = createLayout(s, rect);
        configureStyle(rect, panel, bl);
        configureLayout(rect, panel);
        return panel;
    }

    /**
     * Build a layout from one logical string-line array.
     * Flow: join the lines into one string, then delegate to the styled-layout builder.
     */
    public static TextLayout buildLayoutLines(String[] lines, Rect rect, byte style) {
        String text = joinLines(lines);
        return buildStyledLayout(text, rect, style);
    }

    /**
     * Build one styled layout from raw text.
     * Flow: delegate to `buildLayout`, override the style mode, and restart the cached renderer.
     */
    public static TextLayout buildStyledLayout(String s, Rect rect, byte style) {
        TextLayout panel = buildLayout(s, rect, false);
        // Replaces the mode configureStyle chose from the text height.
        getStyle(panel).setMode(style);
        getLayout(panel).restart();
        return panel;
    }

    private static void applyOffset(TextLayout panel, int n, boolean bl) {
        StyleData styleData = getStyle(panel);
        // In non-centre mode, a settled style first switches to mode 3 before scrolling.
        if (!bl && styleData.isSettled()) {
            styleData.setMode((byte) 3);
        }
        styleData.scroll(n, bl);
    }

    /**
     * Apply keypad scrolling to the active style.
     * Flow: adjust the delta by -2 for up or +4 for down, then dispatch the offset update in drag mode.
     */
    public static void applyShift(TextLayout panel, int n) {
        // Keypad adjustments are uneven: up adds -2, down adds +4, on top of the caller's delta;
        // UP wins when both are held.
        int n2 = -2;
        int n3 = 4;
        if (GameCanvas.inputHandler.isHeld(ActionIds.UP)) {
            n += n2;
        } else if (GameCanvas.inputHandler.isHeld(ActionIds.DOWN)) {
            n += n3;
        }
        applyOffset(panel, n, false);
    }

    /**
     * Apply the centered scroll update to the active style.
     * Flow: if the laid-out text exceeds the viewport, take -4 for up or +4 for down; otherwise use zero. Then dispatch the offset update in center mode.
     */
    public static void applyCentering(TextLayout panel) {
        int n = 0;
        int n2 = -4;
        int n3 = 4;
        // Text that fits never scrolls with the keys; the delta passed on stays 0.
        if (isOverflowing(panel)) {
            if (GameCanvas.inputHandler.isHeld(ActionIds.UP)) {
                n = n2;
            } else if (GameCanvas.inputHandler.isHeld(ActionIds.DOWN)) {
                n = n3;
            }
        }
        applyOffset(panel, n, true);
    }

    public static boolean hasTextAbove(TextLayout panel) {
        return getStyle(panel).hasTextAbove();
    }

    public static boolean hasTextBelow(TextLayout panel) {
        return getStyle(panel).hasTextBelow();
    }

    /**
     * Check whether the laid-out text is taller than the current viewport.
     * Flow: compare the style's bounds height against the laid-out text height.
     */
    public static boolean isOverflowing(TextLayout panel) {
        StyleData styleData = getStyle(panel);
        return styleData.getBounds().height < styleData.getPanel().getTextHeight();
    }

    /**
     * Render one resolved panel/text pair clipped to its style bounds.
     * Parameters: graphics context, text panel to render, x offset, y offset.
     */
    public static void drawLayout(Graphics graphics, TextLayout layoutData, int n, int n2) {
        StyleData styleData = getStyle(layoutData);
        // Copy so the stored bounds are not shifted by the offsets.
        Rect rect = new Rect(styleData.getBounds());
        rect.x += n;
        rect.y += n2;
        int n3 = rect.centerX();
        // The text y comes from the scroll offset, not from rect.y, so only n2 moves it.
        int n4 = styleData.getOffset() + n2;
        TextRenderer panelData = getLayout(layoutData);
        // Clip saved and restored around the draw so the caller's clip survives.
        GraphicsUtil.pushClip(graphics);
        GraphicsUtil.setClipRect(graphics, rect);
        panelData.draw(graphics, n3, n4, 17, rect);
        GraphicsUtil.popClip(graphics);
    }

    /**
     * Render one page indicator through the footer.
     * Flow: pack the supplied counts into a small array, then delegate to the footer.
     */
    public static void drawPages(Graphics graphics, TileSheet footerData, int n, int n2, int n3, int n4) {
        if (footerData == null) {
            return;
        }
        // Fixed order: n2, then 10, then n, as the footer expects.
        int[] values = new int[]{n2, 10, n};
        footerData.drawCells(graphics, values, n3, n4, 0, 17);
    }
}
