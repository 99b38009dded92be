// Stand-in for Minecraft's Screen: keeps its widgets, (re)builds them in init() and fires ScreenEvents.AFTER_INIT.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    // Fabric fires AFTER_INIT on every (re)build, so the buttons mods add come back too.
    protected void rebuildWidgets() {
        widgets.clear();
        setFocused(null);
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    // The live list: what Screens.getWidgets returns and mods add to.
    public List<AbstractWidget> widgets() {
        return widgets;
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    protected void setInitialFocus(AbstractWidget widget) {
        setFocused(widget);
    }

    public void tick() {}

    public void removed() {}

    // Files dropped onto the window.
    public void onFilesDrop(List<Path> files) {}

    // Escape closes the screen (the launcher's "esc").
    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    /**
     * Always false here, where Minecraft hands the scroll to the child widget under the pointer.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : List.copyOf(widgets)) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    /**
     * Both draw nothing here, unlike Minecraft's panorama and blur.
     */
    protected void extractPanorama(GuiGraphicsExtractor graphics, float partialTick) {}

    protected void extractBlurredBackground(GuiGraphicsExtractor graphics) {}
}
