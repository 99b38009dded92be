/*
 * Shows a list of options as buttons, marks the entry at index selected with a check and primary
 * style, and hands the clicked index to select, while cancel returns to parent. Choosing does not
 * close the screen, so the callback must navigate.
 */
package cn.evnodex.client;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ChoiceScreen extends MclinkScreen {
    private final Screen parent;
    private final List<String> options;
    private final int selected;
    private final IntConsumer select;

    ChoiceScreen(Screen parent, String title, List<String> options, int selected, IntConsumer select) {
        super(Component.literal(title));
        this.parent = parent;
        this.options = options;
        this.selected = selected;
        this.select = select;
    }

    @Override
    protected void init() {
        int w = Math.min(300, width - 32), x = (width - w) / 2;
        // Shares the space below the title among the options, clamped to 20..26 pixels: height 255
        // with 5 options gives 32, cut to 26, and with 10 options gives 16, raised to 20. Each
        // button is 3 pixels shorter than its row to leave a gap.
        int h = Math.min(26, Math.max(20, (height - 95) / Math.max(1, options.size())));
        for (int i = 0; i < options.size(); i++) {
            int choice = i;
            MclinkButton b = MclinkButton.create(Component.literal((i == selected ? "✓ " : "") + options.get(i)), button -> select.accept(choice))
                    .bounds(x, 43 + i * h, w, h - 3).build();
            if (i == selected) b.primary();
            addRenderableWidget(b);
        }
        addRenderableWidget(MclinkButton.create(Component.literal("取消"), b -> onClose()).bounds(x, height - 31, w, 22).build());
    }

    @Override
    public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        g.centeredText(font, title, width / 2, 14, -1182214);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
