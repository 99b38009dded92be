/*
 * Draws a front or back view of a player from a 64×64 skin texture, using the standard skin layout
 * (the map is not read from the file). Each body part is cut from its region and scaled by an
 * integer factor, then drawn twice: first the base layer, then its overlay layer on top. When back
 * is true, the texture faces and the left and right arm and leg positions are swapped, because
 * from behind the figure's right side appears on the viewer's right.
 */
package cn.evnodex.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

final class SkinPreview {

    static void draw(GuiGraphicsExtractor g, Identifier skin, int cx, int y, int scale,
                     boolean slim, boolean back) {
        // Slim (3-texel) arms change both screen offsets and texture columns.
        int arm = slim ? 3 : 4;
        // Example: scale 2, classic arms, front view gives rightX = cx - 16 and leftX = cx + 8;
        // back view gives rightX = cx + 8 and leftX = cx - 16.
        int rightX = back ? cx + 4 * scale : cx - (4 + arm) * scale;
        int leftX = back ? cx - (4 + arm) * scale : cx + 4 * scale;
        int rightLegX = back ? cx : cx - 4 * scale;
        int leftLegX = back ? cx - 4 * scale : cx;
        // Head and hat are 8×8 and centred on cx; the back face sits 16 texels right of the front
        // face.
        part(g, skin, cx - 4 * scale, y, 8, 8, back ? 24 : 8, 8, scale); // head
        part(g, skin, cx - 4 * scale, y, 8, 8, back ? 56 : 40, 8, scale); // hat
        part(g, skin, cx - 4 * scale, y + 8 * scale, 8, 12, back ? 32 : 20, 20, scale); // body
        part(g, skin, cx - 4 * scale, y + 8 * scale, 8, 12, back ? 32 : 20, 36, scale); // jacket
        // Base arm at v=20, sleeve overlay at v=36; left limbs use v=52 rows.
        part(g, skin, rightX, y + 8 * scale, arm, 12, back ? slim ? 51 : 52 : 44, 20, scale);
        part(g, skin, rightX, y + 8 * scale, arm, 12, back ? slim ? 51 : 52 : 44, 36, scale);
        part(g, skin, leftX, y + 8 * scale, arm, 12, back ? slim ? 43 : 44 : 36, 52, scale);
        part(g, skin, leftX, y + 8 * scale, arm, 12, back ? slim ? 59 : 60 : 52, 52, scale);
        part(g, skin, rightLegX, y + 20 * scale, 4, 12, back ? 12 : 4, 20, scale);
        part(g, skin, rightLegX, y + 20 * scale, 4, 12, back ? 12 : 4, 36, scale);
        part(g, skin, leftLegX, y + 20 * scale, 4, 12, back ? 28 : 20, 52, scale);
        part(g, skin, leftLegX, y + 20 * scale, 4, 12, back ? 12 : 4, 52, scale);
    }

    /**
     * Scales a w×h texel region at (u, v) to a w·scale by h·scale screen rectangle.
     */
    private static void part(GuiGraphicsExtractor g, Identifier skin, int x, int y, int w, int h,
                             int u, int v, int scale) {
        UiTheme.textureRegion(g, skin, x, y, w * scale, h * scale, u, v, w, h, 64, 64);
    }

}
