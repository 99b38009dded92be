// Stand-in for Minecraft's DisconnectedScreen: the reason a connection ended, and a way back.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.plain(Component.literal("Back to Server List"), b -> onClose(), width / 2 - 100, height / 2 + 40, 200, 20));
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, height / 2 - 40, 0xFFAAAAAA);
        graphics.textWithWordWrap(font, reason, width / 2 - 150, height / 2 - 20, 300, 0xFFFFFFFF);
    }
}
