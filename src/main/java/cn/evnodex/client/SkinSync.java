package cn.evnodex.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * The own skin (a local PNG or the LittleSkin character's public skin; the game login skin is shown by the game itself)
 * as a preview texture, shared with the room this client hosts or joins; the other members' skins are fetched by hash.
 */
final class SkinSync {
    private static final Identifier PREVIEW = Identifier.fromNamespaceAndPath("mclink", "skin/own");
    private static final long POLL_NANOS = 10_000_000_000L;

    private record Skin(byte[] png, boolean slim, String sha256) {
    }

    /** The room being synced: as its host (host token) or as a guest (identity + access token). */
    private record Target(String roomId, String hostToken, String accessToken, String self) {
    }

    private static final AtomicBoolean BUSY = new AtomicBoolean();
    private static volatile Map<String, Skin> others = Map.of(); // player name → skin
    private static volatile Target target;
    private static volatile Skin own;
    private static volatile Identifier preview;
    private static volatile String ownError = "";
    private static volatile String state = "";
    private static volatile boolean resolve = true, publish, wanted;
    private static volatile int revision;
    private static volatile long next;

    private SkinSync() {
    }

    /** Reads the own skin when it is wanted and polls the room every 10 s, one worker at a time. */
    static void tick() {
        Target room = target;
        boolean due = room != null && System.nanoTime() - next >= 0;
        if ((due || resolve && (room != null || wanted)) && BUSY.compareAndSet(false, true))
            Thread.ofVirtual().start(() -> {
                try {
                    work(room);
                } finally {
                    BUSY.set(false);
                }
            });
    }

    static void startHosted(LobbyApi.HostedRoom room) {
        begin(new Target(room.id(), room.hostToken(), "", room.ownerId()));
    }

    static void startGuest(LobbyApi.Room room) {
        begin(new Target(room.id(), "", room.accessToken(), IdentityClient.userId()));
    }

    private static void begin(Target room) {
        others = Map.of();
        state = "正在同步…";
        publish = true;
        next = System.nanoTime();
        target = room;
    }

    /** Ends the room sync; a guest takes its skin back from the room (the host's room closes anyway). */
    static void stop() {
        Target old = target;
        target = null;
        others = Map.of();
        state = "";
        if (old != null && old.hostToken().isEmpty())
            Thread.ofVirtual().start(() -> {
                try {
                    LobbyApi.parseResponse(call(old, "DELETE", "/skins", null, HttpResponse.BodyHandlers.ofString()));
                } catch (Exception ignored) {
                }
            });
    }

    static String status() {
        if (target == null) return ownError.isEmpty() ? "未在房间中" : "未在房间中 · " + ownError;
        return state;
    }

    static Identifier previewTexture() {
        wanted = true;
        return preview;
    }

    /** Reads the saved source again: a local file at once (errors thrown), LittleSkin on the next tick. */
    static void refreshLocalNow() throws IOException, InterruptedException {
        int current = ++revision;
        ownError = "";
        if (SkinSettings.source() == SkinSettings.Source.LITTLE_SKIN) {
            resolve = true;
            return;
        }
        try {
            apply(read(), current);
        } catch (IOException error) {
            fail(error, current);
            throw error;
        }
    }

    /** Shares the own skin with the room again (reading it again first when that failed). */
    static void retryOwn() {
        if (own == null && !ownError.isEmpty()) resolve = true;
        publish = true;
        next = System.nanoTime();
    }

    static String checkOwnLittleSkin() throws Exception {
        Skin skin = littleSkin();
        return "LittleSkin 角色 " + IdentityClient.gameName() + " 的公开皮肤可读取（" + (skin.slim() ? "细手臂" : "宽手臂") + "）";
    }

    private static void work(Target room) {
        if (resolve) {
            resolve = false;
            int current = revision;
            try {
                apply(read(), current);
            } catch (Exception error) {
                fail(error, current);
            }
        }
        if (room == null || target != room) return;
        next = System.nanoTime() + POLL_NANOS;
        boolean off = SkinSettings.source() == SkinSettings.Source.OFF;
        try {
            if (publish) {
                publish = false;
                Skin skin = own;
                try {
                    LobbyApi.parseResponse(call(room, skin == null ? "DELETE" : "PUT", "/skins", skin,
                            HttpResponse.BodyHandlers.ofString()));
                } catch (Exception error) {
                    publish = true;
                    throw error;
                }
            }
            Map<String, Skin> fetched = off ? Map.of() : fetch(room);
            if (target != room) return;
            others = fetched;
            String mine = off ? "已关闭同步" : own != null ? "已分享我的皮肤"
                    : !ownError.isEmpty() ? ownError : "使用游戏登录皮肤（不经 mclink 分享）";
            state = off ? mine : mine + " · 已收到 " + fetched.size() + " 位成员的皮肤";
        } catch (Exception error) {
            if (target != room) return;
            if (error instanceof ApiException api && api.status() == 404) target = null; // the room is gone
            state = "同步失败：" + Errors.describe(error);
        }
    }

    /** The other members' skins, keeping those already fetched under the same hash. */
    private static Map<String, Skin> fetch(Target room) throws IOException, InterruptedException {
        Map<String, Skin> result = new HashMap<>();
        JsonObject list = LobbyApi.parseResponse(call(room, "GET", "/skins", null,
                HttpResponse.BodyHandlers.ofString()));
        for (JsonElement value : list.getAsJsonArray("skins")) {
            JsonObject entry = value.getAsJsonObject();
            String name = entry.get("playerName").getAsString(), sha = entry.get("sha256").getAsString();
            if (entry.get("userId").getAsString().equals(room.self()) || !sha.matches("[0-9a-f]{64}")) continue;
            Skin known = others.get(name);
            if (known == null || !known.sha256().equals(sha)) {
                HttpResponse<byte[]> png = call(room, "GET", "/skins/" + sha, null,
                        HttpResponse.BodyHandlers.ofByteArray());
                try {
                    if (png.statusCode() != 200) continue;
                    known = skin(png.body(), entry.get("model").getAsString().equals("slim"));
                    image(known.png()).close();
                    if (!known.sha256().equals(sha)) continue;
                } catch (IOException invalid) {
                    continue; // a broken skin is left out; the others still count
                }
            }
            result.put(name, known);
        }
        return Map.copyOf(result);
    }

    /** The own skin for the saved source; null for the game login skin and when sync is off. */
    private static Skin read() throws IOException, InterruptedException {
        return switch (SkinSettings.source()) {
            case LOCAL -> {
                Path file = Path.of(SkinSettings.localPath());
                SkinCloud.validateLocal(file);
                yield skin(Files.readAllBytes(file), SkinSettings.slim());
            }
            case LITTLE_SKIN -> littleSkin();
            case GAME, OFF -> null;
        };
    }

    /** The public skin of the LittleSkin character named like the game login, through LittleSkin's CSL API. */
    private static Skin littleSkin() throws IOException, InterruptedException {
        String name = IdentityClient.gameName();
        HttpResponse<String> found = get("https://littleskin.cn/csl/"
                + URLEncoder.encode(name, StandardCharsets.UTF_8) + ".json", HttpResponse.BodyHandlers.ofString());
        if (found.statusCode() == 404) throw new IOException("LittleSkin 没有名为 " + name + " 的角色");
        if (found.statusCode() != 200) throw new IOException("LittleSkin 查询失败：HTTP " + found.statusCode());
        String hash;
        boolean slim;
        try {
            JsonObject skins = JsonParser.parseString(found.body()).getAsJsonObject().getAsJsonObject("skins");
            slim = skins != null && skins.has("slim");
            hash = skins == null ? "" : slim ? skins.get("slim").getAsString()
                    : skins.has("default") ? skins.get("default").getAsString() : "";
        } catch (RuntimeException invalid) {
            throw new IOException("LittleSkin 返回的数据无效");
        }
        if (hash.isEmpty()) throw new IOException("LittleSkin 角色 " + name + " 没有公开皮肤");
        if (!hash.matches("[0-9a-fA-F]{8,128}")) throw new IOException("LittleSkin 返回的数据无效");
        HttpResponse<byte[]> texture = get("https://littleskin.cn/textures/" + hash,
                HttpResponse.BodyHandlers.ofByteArray());
        if (texture.statusCode() != 200) throw new IOException("LittleSkin 皮肤下载失败：HTTP " + texture.statusCode());
        image(texture.body()).close();
        return skin(texture.body(), slim);
    }

    private static void apply(Skin skin, int current) throws IOException {
        show(skin, skin == null ? null : image(skin.png()), current);
    }

    private static void fail(Exception error, int current) {
        if (current != revision) return;
        show(null, null, current);
        ownError = "皮肤读取失败：" + Errors.describe(error);
    }

    /** Takes this skin as the own one and shows it, unless the settings were saved again meanwhile. */
    private static void show(Skin skin, NativeImage image, int current) {
        if (current != revision) {
            if (image != null) image.close();
            return;
        }
        own = skin;
        publish = true;
        Minecraft client = Minecraft.getInstance();
        Runnable change = () -> {
            if (image == null) {
                client.getTextureManager().release(PREVIEW);
                preview = null;
            } else {
                client.getTextureManager().register(PREVIEW, new DynamicTexture(() -> "mclink own skin", image));
                preview = PREVIEW;
            }
        };
        if (client.isSameThread()) change.run();
        else client.execute(change);
    }

    private static Skin skin(byte[] png, boolean slim) {
        try {
            return new Skin(png, slim, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** The decoded skin; a legacy 64×32 one gets the 64×64 layout (its right arm and leg stand in for the left). */
    private static NativeImage image(byte[] png) throws IOException {
        if (png.length > 65536) throw new IOException("皮肤 PNG 不能超过 64 KiB");
        NativeImage image = NativeImage.read(png);
        if (image.getWidth() != 64 || image.getHeight() != 64 && image.getHeight() != 32) {
            image.close();
            throw new IOException("皮肤需要是 64×64 或 64×32 的 PNG");
        }
        if (image.getHeight() == 64) return image;
        NativeImage full = new NativeImage(64, 64, true);
        full.copyFrom(image);
        image.close();
        full.copyRect(0, 16, 16, 32, 16, 16, false, false);
        full.copyRect(40, 16, -8, 32, 16, 16, false, false);
        return full;
    }

    /** A room skin request as the host or a guest (LobbyApi's rule), with a PNG when given. */
    private static <T> HttpResponse<T> call(Target room, String method, String suffix, Skin skin,
                                            HttpResponse.BodyHandler<T> body) throws IOException, InterruptedException {
        HttpRequest.Builder request = LobbyApi.roomRequest(method, LobbyApi.path(room.roomId()) + suffix, null,
                room.hostToken(), room.accessToken()).timeout(Duration.ofSeconds(20));
        if (skin != null) request.method(method, HttpRequest.BodyPublishers.ofByteArray(skin.png()))
                .header("Content-Type", "image/png").header("X-Skin-Model", skin.slim() ? "slim" : "wide");
        return LobbyApi.HTTP.send(request.build(), body);
    }

    private static <T> HttpResponse<T> get(String url, HttpResponse.BodyHandler<T> body)
            throws IOException, InterruptedException {
        return LobbyApi.HTTP.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15)).GET().build(),
                body);
    }
}
