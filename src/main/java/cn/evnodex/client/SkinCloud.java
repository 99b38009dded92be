package cn.evnodex.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;

final class SkinCloud {
    private SkinCloud() {
    }

    static void validateLocal(Path file) throws IOException {
        if (!Files.isRegularFile(file) || Files.size(file) > 65536) {
            throw new IOException("请选择有效且不超过 64 KiB 的皮肤 PNG");
        }
        byte[] image = Files.readAllBytes(file);
        // At least 24 bytes are needed: 8 signature, 4 chunk length, 4 chunk type, 4 width and 4
        // height. This keeps the reads at offsets 12 to 23 in range.
        if (image.length > 65536 || image.length < 24) throw new IOException("皮肤 PNG 大小无效");
        // PNG signature followed by the IHDR chunk type
        if (!Arrays.equals(Arrays.copyOfRange(image, 0, 8),
                new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'})
                || !Arrays.equals(Arrays.copyOfRange(image, 12, 16),
                new byte[]{'I', 'H', 'D', 'R'})) {
            throw new IOException("请选择 PNG 格式的皮肤");
        }
        ByteBuffer header = ByteBuffer.wrap(image);
        // ByteBuffer defaults to big-endian, which is how PNG stores IHDR width at offset 16 and
        // height at offset 20.
        int width = header.getInt(16), height = header.getInt(20);
        if (width != 64 || (height != 64 && height != 32)) {
            throw new IOException("皮肤需要是 64×64 或 64×32 的 PNG");
        }
        // The header only claims a size. Decoding confirms the whole file is a readable image with
        // those dimensions.
        try (NativeImage decoded = NativeImage.read(image)) {
            if (decoded.getWidth() != 64 || (decoded.getHeight() != 64 && decoded.getHeight() != 32)) {
                throw new IOException("皮肤需要是 64×64 或 64×32 的 PNG");
            }
        }
    }

    static void backupLocalSkin() throws IOException, InterruptedException {
        if (SkinSettings.source() != SkinSettings.Source.LOCAL) {
            throw new IOException("请先选择并保存本地 PNG 皮肤");
        }
        backupLocalSkin(Path.of(SkinSettings.localPath()), SkinSettings.slim());
    }

    /**
     * The bytes are read again after validation, so the size limits apply to exactly what is
     * uploaded.
     */
    static void backupLocalSkin(Path file, boolean slim) throws IOException, InterruptedException {
        validateLocal(file);
        if (!Files.isRegularFile(file)) throw new IOException("找不到本地皮肤文件");
        if (Files.size(file) > 65536) throw new IOException("皮肤 PNG 不能超过 64 KiB");
        byte[] image = Files.readAllBytes(file);
        if (image.length > 65536) throw new IOException("皮肤 PNG 不能超过 64 KiB");
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://lobby.example/v1/assets/skin"))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + IdentityClient.ensure())
                .header("Content-Type", "image/png")
                .header("X-Skin-Model", slim ? "slim" : "wide")
                .PUT(HttpRequest.BodyPublishers.ofByteArray(image))
                .build();
        HttpResponse<String> response = LobbyApi.HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Only 200 counts as success; any other status, including other 2xx codes, fails the
        // backup.
        if (response.statusCode() != 200) {
            throw new IOException("云端备份失败：HTTP " + response.statusCode());
        }
    }

    record Restored(Path path, boolean slim) {
    }

    static void restoreLocalSkin() throws IOException, InterruptedException {
        Restored restored = restoreDraft();
        SkinSettings.save(SkinSettings.Source.LOCAL, restored.path().toString(), restored.slim());
        SkinSync.refreshLocalNow();
    }

    static Restored restoreDraft() throws IOException, InterruptedException {
        JsonObject info = LobbyApi.send("GET", "/v1/assets/skin/info", null, IdentityClient.ensure());
        if (!info.get("exists").getAsBoolean()) throw new IOException("这个身份还没有备份本地皮肤");
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://lobby.example/v1/assets/skin"))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + IdentityClient.ensure())
                .GET().build();
        HttpResponse<byte[]> response = LobbyApi.HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        // A 404 between the info call and the download is reported the same way as a missing
        // backup.
        if (response.statusCode() == 404) throw new IOException("这个身份还没有备份本地皮肤");
        if (response.statusCode() != 200 || response.body().length > 65536) {
            throw new IOException("云端皮肤下载失败：HTTP " + response.statusCode());
        }
        if (response.body().length < 24) throw new IOException("云端皮肤文件不完整");
        try (NativeImage decoded = NativeImage.read(response.body())) {
            if (decoded.getWidth() != 64 || (decoded.getHeight() != 64 && decoded.getHeight() != 32)) {
                throw new IOException("云端皮肤尺寸无效");
            }
        }
        String hash;
        try {
            hash = HexFormat.of().formatHex(MessageDigest
                    .getInstance("SHA-256").digest(response.body()));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
        // This rejects a download whose content differs from the info fetched just before it.
        // HexFormat yields lowercase hex, so the stored hash must be lowercase to match.
        if (!hash.equals(info.get("sha256").getAsString())) {
            throw new IOException("云端皮肤已变化，请重试恢复");
        }
        // Every restore overwrites this same file.
        Path target = ManagedInstances.home().resolve("mclink-restored-skin.png");
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.createDirectories(target.getParent());
        // Writing to a temporary file and then moving it means the target never holds a partly
        // written skin.
        Files.write(temporary, response.body());
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        // The model is wide unless info explicitly says "slim".
        return new Restored(target,
                info.has("model") && info.get("model").getAsString().equals("slim"));
    }
}
