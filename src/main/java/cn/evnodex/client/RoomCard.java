/*
 * Button that draws one lobby room as a card with a title line, a meta line and, on tall cards, a
 * description. The title carries favorite and official markers, with availability status
 * right-aligned beside it. The meta line lists version, loader and category, shared mod and
 * resource counts, and password and verification flags, next to a latency column. Selection and
 * latency are set from outside and read on every draw, and a press runs the handler supplied at
 * construction.
 */
package cn.evnodex.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class RoomCard extends Button {
    private final LobbyApi.Room room;
    private final boolean online;
    private final boolean favorite;
    /**
     * -1 means measuring, -2 means unmeasurable, and any other value is a round-trip time in
     * milliseconds.
     */
    private int latency = -1;
    private boolean selected;

    void setSelected(boolean selected) { this.selected = selected; }

    RoomCard(int x, int y, int width, int height, LobbyApi.Room room, boolean online, boolean favorite,
             OnPress press) {
        // The room name is the button message, and narration uses the default message text.
        super(x, y, width, height, Component.literal(room.name()), press, source -> source.get());
        this.room = room;
        this.online = online;
        this.favorite = favorite;
        setTooltip(Tooltip.create(Component.literal(room.name() + "\n"
            + room.description() + "\n" + LobbyApi.joinLabel(room, online))));
    }

    void setLatency(int latency) { this.latency = latency; }
    String roomId() { return room.id(); }

    @Override protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A card is idle only when it is neither selected nor hovered or focused; any of those
        // lightens the fill, and only selection changes the border to the accent color.
        int x = getX(), y = getY(), w = getWidth(), h = getHeight(); boolean idle = !selected && !isHoveredOrFocused();
        UiTheme.card(graphics, x, y, w, h, idle ? UiTheme.PANEL : 0xFF203754, selected ? UiTheme.ACCENT : UiTheme.LINE);
        Font font = Minecraft.getInstance().font;
        // Keep a small gap between the variable-width title and the fixed right-side status.
        String title = (favorite ? "★  " : "") + (LobbyApi.official(room) ? "◆ 官方 · " : "") + room.name();
        String status = LobbyApi.availability(room, online);
        int statusWidth = font.width(status);
        // The title budget of w - statusWidth - 36 keeps 12 px margins on both sides plus a gap;
        // with w = 300 and a 40 px status it gets 224 px.
        graphics.text(font, UiText.fit(font, title, w - statusWidth - 36), x + 12, y + 7,
            online ? 0xFFF6FBFC : 0xFFB5C1CA, true);
        graphics.text(font, status, x + w - statusWidth - 12, y + 7,
            LobbyApi.full(room) || room.status().equals("preparing") ? UiTheme.WARN :
                online ? UiTheme.GOOD : UiTheme.MUTED, false);
        // The shared mod and resource counts come from LobbyApi.summary on every draw, once for
        // each kind the room shares.
        String meta = "MC " + room.gameVersion() + " / " + room.loader() + "  ·  "
            + room.category() + (room.shareMods()
            ? " · 模组 " + LobbyApi.summary(room.id()).mods() : "")
            + (room.shareResources() ? " · 资源 " +
                LobbyApi.summary(room.id()).resources() : "")
            + (room.passwordProtected() ? "  ·  密码" : "")
            + (room.secureIdentity() ? "  ·  验证" : "");
        // Offline rooms ignore the latency value and show only preparing or unmeasurable; online
        // rooms map the -1 and -2 sentinels to text.
        String latencyText = !online ? (room.status().equals("preparing") ? "等待资源" : "暂不可测") :
            latency == -1 ? "测速中" : latency == -2 ? "暂不可测" : "≈ " + latency + " ms";
        // The latency column is min(85, w / 3) wide: 85 px at w = 300 and 60 px at w = 180, and
        // its text starts 12 px inside that column.
        int latencyRight = x + w - Math.min(85, w / 3);
        graphics.text(font, UiText.fit(font, latencyText, Math.min(85, w / 3)), latencyRight - 12, y + 22,
            latency > 200 ? UiTheme.WARN : UiTheme.MUTED, false);
        graphics.text(font, UiText.fit(font, meta, w - Math.min(85, w / 3) - 32), x + 12, y + 22, UiTheme.MUTED, false);
        // The description line needs a third text row, which only fits when the card is at least
        // 48 px tall.
        if (h >= 48) {
            String description = room.description().isBlank() ? "暂无玩法介绍" : room.description();
            graphics.text(font, UiText.fit(font, description, w - 24), x + 12, y + 35, UiTheme.MUTED, false);
        }
    }

    /**
     * Shortens to length - 1 characters plus an ellipsis, so ("abcdef", 4) gives "abc…"; length
     * must be at least 1 whenever value is longer than length.
     */
    private static String trim(String value, int length) {
        return value.length() > length ? value.substring(0, length - 1) + "…" : value;
    }
}
