// Stand-in for blaze3d's NativeImage: a decoded PNG (through ImageIO) with its size.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    // A blank (transparent) image.
    public NativeImage(int width, int height, boolean clear) {
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    public static NativeImage read(byte[] png) throws IOException {
        boolean signature = png.length > 8 && (png[0] & 0xff) == 0x89 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G';
        BufferedImage image = signature ? ImageIO.read(new ByteArrayInputStream(png)) : null;
        if (image == null) throw new IOException("Bad PNG image");
        return new NativeImage(image);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    // Copies the other image's pixels into the top-left corner.
    public void copyFrom(NativeImage other) {
        int w = Math.min(getWidth(), other.getWidth()), h = Math.min(getHeight(), other.getHeight());
        image.setRGB(0, 0, w, h, other.image.getRGB(0, 0, w, h, null, 0, w), 0, w);
    }

    // Copies the w x h region at (x, y) to (x + dx, y + dy), mirrored as asked.
    public void copyRect(int x, int y, int dx, int dy, int w, int h, boolean mirrorX, boolean mirrorY) {
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                image.setRGB(x + dx + (mirrorX ? w - 1 - i : i), y + dy + (mirrorY ? h - 1 - j : j),
                        image.getRGB(x + i, y + j));
    }

    @Override
    public void close() {}
}
