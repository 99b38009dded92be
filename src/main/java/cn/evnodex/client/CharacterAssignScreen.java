/*
 * Screen that binds an old character UUID to a mclink account. The user enters an account name or
 * ID; lookup asks the manage endpoint for that account and its current binding, and review and
 * confirm then send an assign request whose result goes to the parent screen. Network calls run on
 * virtual threads and hand their results back through minecraft.execute. generation lets late
 * lookup replies be discarded after a timeout, a close or a newer lookup. busy disables the
 * widgets, and mutating marks the assign call, during which closing and the timeout are both
 * suppressed. Every state change rebuilds the widgets from these fields.
 */
package cn.evnodex.client;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class CharacterAssignScreen extends MclinkScreen {
  private final CharacterManageScreen parent;
  private final String roomId;
  private final String host;
  private final String uuid;
  private final String source;
  private final int revision;
  /**
   * Keeps the typed text across rebuildWidgets, since init creates a new EditBox each time.
   */
  private String value = "";
  private String message = "\u8f93\u5165 mclink \u767b\u5f55\u8d26\u53f7\u540d\u6216 ID\uff0c\u6838\u5bf9\u5f52\u5c5e\u540e\u7ed1\u5b9a";
  private JsonObject account;
  private JsonObject binding;
  private boolean busy;
  private boolean mutating;
  /**
   * Incremented to invalidate in-flight lookups; each callback compares it with the value it
   * captured.
   */
  private int generation;
  /**
   * nanoTime by which a lookup must finish; tick checks it.
   */
  private long deadline;
  private Thread reader;

  CharacterAssignScreen(CharacterManageScreen parent, String roomId, String host,
      JsonObject row, int revision) {
    super(Component.literal("\u7ed1\u5b9a\u65e7\u89d2\u8272\u5230\u8d26\u53f7"));
    this.parent = parent;
    this.roomId = roomId;
    this.host = host;
    // stringOf yields "" when a key is missing or JSON null, so uuid and source may be blank.
    this.uuid = stringOf(row, "character_uuid");
    this.source = stringOf(row, "source");
    this.revision = revision;
  }

  private static String stringOf(JsonObject row, String key) {
    return row != null && row.has(key) && !row.get(key).isJsonNull()
        ? row.get(key).getAsString() : "";
  }

  /**
   * Caps the width at 540 and keeps a 16 px margin on each side: a 400-wide screen gives 368.
   */
  private int contentWidth() { return Math.min(540, width - 32); }
  private int contentX() { return (width - contentWidth()) / 2; }
  /**
   * The active state is fixed from busy at build time, so buttons only change state when widgets
   * are rebuilt.
   */
  private MclinkButton button(String label, int x, int y, int width, Runnable task) {
    MclinkButton result = addRenderableWidget(MclinkButton.create(Component.literal(label),
        b -> task.run()).bounds(x, y, width, 22).build());
    result.active = !busy;
    return result;
  }

  @Override protected void init() {
    int x = contentX();
    int w = contentWidth();
    int half = (w - 8) / 2;
    EditBox input = new EditBox(font, x, 44, w, 20,
        Component.literal("mclink \u8d26\u53f7"));
    input.setMaxLength(36);
    input.setValue(value);
    input.setHint(Component.literal("\u767b\u5f55\u8d26\u53f7\u540d / \u5b8c\u6574\u8d26\u53f7 ID"));
    input.setEditable(!busy);
    // Editing clears the looked-up account so that binding is disabled until a lookup matches the
    // new text.
    input.setResponder(text -> { value = text; account = null; binding = null;
      message = "\u8f93\u5165\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u67e5\u627e\u8d26\u53f7"; });
    addRenderableWidget(input);
    button("\u67e5\u627e\u8d26\u53f7", x, 71, half, this::lookup);
    // The widgets are rebuilt before the lookup so the input shows the filled-in ID; lookup then
    // rebuilds again with busy set.
    MclinkButton mine = button("\u586b\u5199\u6211\u7684\u8d26\u53f7 ID", x + half + 8, 71, half,
        () -> { value = IdentityClient.userId(); account = null; binding = null;
          rebuildWidgets(); lookup(); });
    mine.active = !busy && !IdentityClient.userId().isBlank();
    String target = "\u65e7\u89d2\u8272\uff1a" + uuid;
    MclinkButton old = button(target, x, 99, w,
        () -> minecraft.keyboardHandler.setClipboard(uuid));
    old.setTooltip(Tooltip.create(Component.literal(target)));
    // The account row appears only after a successful lookup. Its tooltip shows the bound
    // character, or the user ID when there is no binding.
    if (account != null) {
      String text = "\u8d26\u53f7\uff1a" + (
          stringOf(account, "account_name").isBlank()
              ? "\u672a\u6ce8\u518c\u767b\u5f55\u540d" : stringOf(account, "account_name"))
          + " \u00b7 \u6635\u79f0\uff1a" + stringOf(account, "game_name");
      MclinkButton who = button(text, x, 127, w,
          () -> minecraft.keyboardHandler.setClipboard(stringOf(account, "user_id")));
      who.setTooltip(Tooltip.create(Component.literal("\u5b8c\u6574\u8d26\u53f7 ID\uff1a"
          + stringOf(account, "user_id")
          + "\n\u5f53\u524d\u89d2\u8272\uff1a"
          + (binding == null ? stringOf(account, "user_id")
          : stringOf(binding, "character_uuid")))));
    }
    MclinkButton accept = button("\u6838\u5bf9\u540e\u65ad\u5f00\u5e76\u7ed1\u5b9a", x, height - 61,
        half, this::review);
    accept.primary(); accept.active = !busy && account != null;
    // During a lookup this button cancels it, and during an assign it is disabled.
    button(busy && !mutating ? "\u53d6\u6d88\u67e5\u627e\u5e76\u8fd4\u56de"
            : "\u8fd4\u56de", x + half + 8, height - 61, half, this::onClose)
        .active = !mutating;
  }

  private void lookup() {
    // Does nothing while busy or when the input is blank, so pressing the button twice starts only
    // one request.
    if (busy || value.isBlank()) return;
    busy = true; account = null; binding = null; message = "\u6b63\u5728\u6838\u5bf9\u8d26\u53f7\u2026";
    // The reply is applied only if generation still equals this request number.
    int request = ++generation;
    deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    JsonObject body = new JsonObject();
    body.addProperty("action", "lookup_account");
    body.addProperty("account", value.trim());
    body.addProperty("revision", revision);
    rebuildWidgets();
    reader = Thread.ofVirtual().start(() -> {
      try {
        JsonObject result = CharacterApi.manage(roomId, host, "POST", "", body);
        minecraft.execute(() -> {
          if (request != generation) return;
          busy = false; reader = null;
          account = result.getAsJsonObject("account");
          // A JSON null binding is stored as null, which makes the tooltip fall back to the user
          // ID.
          binding = result.get("binding").isJsonNull() ? null : result.getAsJsonObject("binding");
          message = "\u8bf7\u6838\u5bf9\u8d26\u53f7 ID \u4e0e\u89d2\u8272 UUID\uff1b\u7ed1\u5b9a\u524d\u5148\u5907\u4efd\uff0c\u5b8c\u6210\u540e\u91cd\u65b0\u52a0\u5165";
          if (minecraft.gui.screen() == this) rebuildWidgets();
        });
      } catch (Exception error) { minecraft.execute(() -> {
        if (request != generation) return; busy = false; reader = null;
        message = Errors.describe(error); if (minecraft.gui.screen() == this) rebuildWidgets(); }); }
    });
  }

  /**
   * The deep copy fixes the account that was reviewed, so clearing account later by typing does
   * not change what confirm sends. A "conflict" source first asks the user to pick one through
   * CharacterSourceScreen.
   */
  private void review() {
      if (busy || account == null) return;
      JsonObject verified = account.deepCopy();
      if (source.equals("conflict")) {
          minecraft.setScreenAndShow(new CharacterSourceScreen(this,
              choice -> confirm(verified, choice)));
      } else confirm(verified, source);
  }

  private void confirm(JsonObject verified, String choice) {
    String text = "\u786e\u8ba4\u65e7\u89d2\u8272\u5c5e\u4e8e\u6b64\u8d26\u53f7\u3002\u5c06\u65ad\u5f00\u76f8\u5173\u73a9\u5bb6\uff0c\u7b49\u5f85\u4fdd\u5b58\u540e\u5907\u4efd\u53cc\u65b9\u89d2\u8272\uff0c\u518d\u7ed1\u5b9a\u539f UUID\u3002\u5b8c\u6210\u540e\u8bf7\u4ece\u5927\u5385\u91cd\u65b0\u52a0\u5165\u3002\u539f\u89d2\u8272 OP \u4e0e\u6a21\u7ec4\u6743\u9650\u9700\u6838\u5bf9\u3002"
        + "\n\u8d26\u53f7\uff1a"
        + stringOf(verified, "account_name") + "\n\u8d26\u53f7 ID\uff1a" + stringOf(verified, "user_id")
        + "\n\u65e7\u89d2\u8272 UUID\uff1a" + uuid;
    // The assign body is built inside the confirm callback, so nothing is sent unless the user
    // accepts.
    minecraft.setScreenAndShow(new ConfirmActionScreen(this, text, () -> {
      JsonObject body = new JsonObject();
      body.addProperty("action", "assign");
      body.addProperty("revision", revision);
      body.addProperty("userId", stringOf(verified, "user_id"));
      body.addProperty("uuid", uuid);
      body.addProperty("source", choice);
      body.addProperty("disconnect", true);
      // mutating blocks onClose and the tick timeout until the server replies.
      busy = true; mutating = true; message = "\u6b63\u5728\u65ad\u5f00\u76f8\u5173\u73a9\u5bb6\u3001\u4fdd\u5b58\u5e76\u5907\u4efd\u89d2\u8272\u2026";
      rebuildWidgets();
      Thread.ofVirtual().start(() -> {
        try {
          JsonObject result = CharacterApi.manage(roomId, host, "POST", "", body);
          // No generation check here, because nothing invalidates an assign; the result reaches
          // the parent only if this screen is still shown.
          minecraft.execute(() -> { busy = false; mutating = false;
            if (minecraft.gui.screen() == this) parent.assignmentDone(result); });
        } catch (Exception error) { minecraft.execute(() -> { busy = false; mutating = false;
          // After a failure the account is cleared, so a new lookup is needed before trying again.
          account = null; message = Errors.describe(error)
              + "\uff1b\u8bf7\u8fd4\u56de\u5237\u65b0\u6838\u5bf9\u7ed3\u679c"; if (minecraft.gui.screen() == this) rebuildWidgets(); }); }
      });
    }));
  }

  @Override public void tick() {
    super.tick();
    // Only lookups time out: after 20 s the generation is bumped so a late reply is dropped, the
    // reader is interrupted and the buttons come back.
    if (busy && !mutating && System.nanoTime() > deadline) {
      generation++; if (reader != null) reader.interrupt(); reader = null;
      busy = false; message = "\u8bfb\u53d6\u8d85\u65f6\uff0c\u8bf7\u91cd\u65b0\u67e5\u627e\u8d26\u53f7"; rebuildWidgets();
    }
  }

  @Override public void extractContent(GuiGraphicsExtractor g, int mx, int my, float p) {
    super.extractContent(g, mx, my, p); int x = contentX(); int w = contentWidth();
    g.text(font, "MCLINK / \u7ed1\u5b9a\u65e7\u89d2\u8272", x + 24, 12, UiTheme.TEXT, true);
    // The account ID line is drawn only when height > 275 and the message only when height >= 237,
    // which keeps them clear of the buttons on short screens.
    if (height > 275 && account != null) g.text(font, UiText.fit(font, "\u8d26\u53f7 ID\uff1a" + stringOf(account, "user_id"), w), x, 159, UiTheme.TEXT, false);
    if (height >= 237) g.text(font, UiText.fit(font, message, w), x, height - 81, UiTheme.WARN, false);
  }

  @Override public void onClose() {
    // Ignored while an assign is running; otherwise any pending lookup is invalidated and
    // interrupted before returning to the parent.
    if (mutating) return;
    generation++; if (reader != null) reader.interrupt();
    minecraft.setScreenAndShow(parent);
  }
}
