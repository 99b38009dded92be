// Stand-in for Minecraft's TitleScreen: Singleplayer (opens the world "New World"), Multiplayer, Quit Game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        // Singleplayer opens a world named "New World" at once, where Minecraft first shows its
        // world selection screen.
        addRenderableWidget(Button.plain(Component.literal("Singleplayer"), b -> minecraft.openWorld("New World"), x, y, 200, 20));
        addRenderableWidget(Button.plain(Component.literal("Multiplayer"),
                b -> minecraft.setScreenAndShow(new JoinMultiplayerScreen(this)), x, y + 24, 200, 20));
        addRenderableWidget(Button.plain(Component.literal("Quit Game"), b -> minecraft.stop(), x, y + 72, 200, 20));
    }

    // The title screen stays open on Escape.
    @Override
    public void onClose() {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 30, 0xFFFFFFFF);
        graphics.text(font, "Minecraft 26.3 (stand-in)", 2, height - 10, 0xFFFFFFFF, true);
    }
}
