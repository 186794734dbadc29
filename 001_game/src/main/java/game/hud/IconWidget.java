package game.hud;

import app.ui.Rect;

/**
 * Simple HUD icon widget showing one drawable sequence.
 */
public class IconWidget extends Widget {
    public IconWidget(int n, int n2) {
        // Sprite id must be set before createView; if no view results, frame stays null and the
        // icon cannot be hit.
        data.setAll(n);
        createView();
        if (view != null) {
            view.setSequence(n2);
            frame = new Rect();
            frame = view.getFrameRect(0);
        }
    }
}
