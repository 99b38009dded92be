/*
 * A cancellable waiting screen for one join step, showing its message and the elapsed seconds
 * until closed, which returns to the parent screen. The worker thread may be attached after the
 * screen opens, so worker() and onClose() share the cancelled flag and the interrupt reaches the
 * worker whichever comes first.
 */
package cn.evnodex.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Shows a join step while its worker runs; cancel interrupts the worker, whose later results no longer apply here. */
final class PreparationScreen extends MclinkScreen {
    private final Screen parent;
    private final String message;
    private final long started = System.currentTimeMillis();
    private Thread worker;
    private boolean cancelled;

    PreparationScreen(Screen parent, String message) {
        super(Component.literal("正在准备"));
        this.parent = parent;
        this.message = message;
    }

    void worker(Thread worker) {
        this.worker = worker;
        // Cancel came before the worker was attached, so the late thread is interrupted at once.
        if (cancelled) worker.interrupt();
    }

    @Override protected void init() {
        int w = Math.min(400, width - 32);
        addRenderableWidget(MclinkButton.create(Component.literal("取消"), b -> onClose())
                .bounds((width - w) / 2, height - 38, w, 22).build());
    }

    @Override public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
        super.extractContent(g, mx, my, p);
        int w = Math.min(400, width - 32), x = (width - w) / 2;
        g.text(font, "MCLINK / 准备中", x + 24, 12, UiTheme.ACCENT, true);
        g.textWithWordWrap(font, Component.literal(message), x, Math.max(50, height / 2 - 24), w, UiTheme.TEXT);
        // Integer division: 1999 ms shows as 1 second.
        g.text(font, "已用时 " + (System.currentTimeMillis() - started) / 1000 + " 秒 · 可随时取消",
                x, Math.max(80, height / 2 + 6), UiTheme.MUTED, false);
    }

    @Override public void onClose() {
        cancelled = true;
        // With no worker attached yet, worker() interrupts it later.
        if (worker != null) worker.interrupt();
        minecraft.setScreenAndShow(parent);
    }
}
