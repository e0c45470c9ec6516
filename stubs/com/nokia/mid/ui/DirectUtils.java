// Stands in for the Nokia UI API (com.nokia.mid.ui), a device API that no package registry
// serves. Written from this game's calls: the DirectGraphics it hands out draws on the plain
// MIDP 2 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {
        private static final int FLIP_HORIZONTAL = 8192;
        private static final int FLIP_VERTICAL = 16384;
        /** Sprite transforms by clockwise quarter turns, without and with a mirror first. */
        private static final int[] TURNS = {
            Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270
        };
        private static final int[] MIRROR_TURNS = {
            Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_MIRROR_ROT270
        };

        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int turns = clockwiseTurns(manipulation);
            int transform = isMirrored(manipulation) ? MIRROR_TURNS[turns] : TURNS[turns];
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            // format is always 4444 (ARGB, 4 bits each) in this game
            int turns = clockwiseTurns(manipulation);
            boolean mirror = isMirrored(manipulation);
            int outW = (turns & 1) == 0 ? width : height;
            int outH = (turns & 1) == 0 ? height : width;
            int[] argb = new int[width * height];
            for (int sy = 0; sy < height; sy++) {
                for (int sx = 0; sx < width; sx++) {
                    int p = pixels[offset + sy * scanlength + sx] & 0xFFFF;
                    int a = transparency ? ((p >> 12) & 0xF) * 17 : 255;
                    int r = ((p >> 8) & 0xF) * 17;
                    int gr = ((p >> 4) & 0xF) * 17;
                    int b = (p & 0xF) * 17;
                    // mirror first, then turn clockwise, as the Sprite transforms do
                    int mx = mirror ? width - 1 - sx : sx;
                    int dx;
                    int dy;
                    switch (turns) {
                        case 1:
                            dx = height - 1 - sy;
                            dy = mx;
                            break;
                        case 2:
                            dx = width - 1 - mx;
                            dy = height - 1 - sy;
                            break;
                        case 3:
                            dx = sy;
                            dy = width - 1 - mx;
                            break;
                        default:
                            dx = mx;
                            dy = sy;
                    }
                    argb[dy * outW + dx] = a << 24 | r << 16 | gr << 8 | b;
                }
            }
            g.drawRGB(argb, 0, outW, x, y, outW, outH, true);
        }

        /**
         * A horizontal flip is a mirror; a vertical flip is a mirror turned 180 degrees, so both
         * flips together are no mirror at all.
         */
        private static boolean isMirrored(int manipulation) {
            return ((manipulation & FLIP_HORIZONTAL) != 0) != ((manipulation & FLIP_VERTICAL) != 0);
        }

        /**
         * Flips are applied before the counter-clockwise rotation of the manipulation.
         */
        private static int clockwiseTurns(int manipulation) {
            int degrees = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
            int turns = (4 - degrees / 90 % 4) % 4;
            if ((manipulation & FLIP_VERTICAL) != 0) {
                turns = (turns + 2) % 4;
            }
            return turns;
        }
    }
}
