/*
 * Pairs a sticker view with the index that FrameTouchListener.deselectOthers compares against a
 * touched view's tag.
 */
package unnamed;

import daily.tools.anniversaryvideo.maker.video.sticker.SingleFingerView;

public class StickerHolder {
    public SingleFingerView stickerView;

    public int index;

    public StickerHolder(SingleFingerView sticker, int position) {
        this.stickerView = sticker;
        this.index = position;
    }

}
