// Stand-in for Minecraft's PauseScreen: Back to Game, and leaving the world or server.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

/**
 * Only two buttons, where Minecraft's game menu also offers options, advancements, statistics and
 * opening the world to LAN.
 */
public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 102;
        int y = height / 4 + 8;
        addRenderableWidget(Button.plain(Component.literal("Back to Game"), b -> onClose(), x, y, 204, 20));
        boolean local = minecraft.getSingleplayerServer() != null;
        addRenderableWidget(Button.plain(Component.literal(local ? "Save and Quit to Title" : "Disconnect"),
                b -> minecraft.disconnect(local ? new TitleScreen() : new JoinMultiplayerScreen(new TitleScreen()), false),
                x, y + 96, 204, 20));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 40, 0xFFFFFFFF);
    }
}
