/*
 * Uploads a hosted room's shared mods and visual resource packs to the lobby server and reports
 * progress through the host's share status text. retry runs the whole scan-and-share job on a
 * virtual thread, while start runs it on the caller's thread with lists the caller already
 * scanned. Both register the host in a shared set, so only one job per host runs at a time. Each
 * job publishes the manifests, uploads what the server does not already hold, and waits and starts
 * over whenever the server reports its storage paused.
 */
package cn.evnodex.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

final class RoomSharing {
    /**
     * Hosts whose share job is running. add returns false for a host already present, which is how
     * both entry points reject a second concurrent job, and each job removes its host in a finally
     * block.
     */
    private static final Set<HostTunnel> active = ConcurrentHashMap.newKeySet();

    private RoomSharing() {
    }

    static boolean busy(HostTunnel host) {
        return active.contains(host);
    }

    /**
     * The host is added to active on the calling thread before the worker starts, so a second call
     * made before the worker runs is already rejected. Any failure ends as a retryable status
     * message, including the check that the mods folder still matches what the game loaded.
     */
    static void retry(HostTunnel host) {
        if (host == null || host.isClosed() || !active.add(host)) return;
        host.setModShareStatus("正在核对分享文件…");
        Thread.ofVirtual().start(() -> {
            try {
                ModPolicy.refresh();
                if (!ModInstaller.runtimeFilesUnchanged())
                    throw new IOException("mods 目录已变动，请从 PCL 重开游戏并重新开房后更新清单");
                LobbyApi.HostedRoom room = host.room();
                // A list is scanned only when the room shares that kind; otherwise an empty list
                // is passed on.
                List<ModCatalog.LocalMod> mods = room.shareMods() ? ModCatalog.scanForShare() : List.of();
                List<ResourceCatalog.LocalResource> packs =
                        room.shareResources() ? ResourceCatalog.scanForShare() : List.of();
                shareWithStorageWait(host, mods, packs);
            } catch (Exception error) {
                host.setModShareStatus("分享失败，可重试：" + Errors.describe(error));
            } finally {
                active.remove(host);
            }
        });
    }

    /**
     * Runs the same job as retry, but on the caller's thread and with lists already scanned. It
     * returns at once if a job for this host is running.
     */
    static void start(HostTunnel host,
            List<ModCatalog.LocalMod> mods,
            List<ResourceCatalog.LocalResource> packs,
            Set<String> cachedMods, Set<String> cachedPacks) {
        if (!active.add(host)) return;
        try {
            shareWithStorageWait(host, mods, packs);
        } catch (Exception error) {
            host.setModShareStatus("分享失败，可重试：" + Errors.describe(error));
        } finally {
            active.remove(host);
        }
    }

    /**
     * Loops until the upload finishes or the host closes. Each attempt re-reads the room and
     * re-sends both manifests, so a retry after a storage pause starts from fresh server state.
     * Only a storage pause is retried; any other exception reaches the caller's status handler. If
     * the host closes during a wait, the method returns quietly.
     */
    private static void shareWithStorageWait(HostTunnel host,
            List<ModCatalog.LocalMod> mods,
            List<ResourceCatalog.LocalResource> packs) throws Exception {
        while (!host.isClosed()) {
            try {
                LobbyApi.HostedRoom room = host.room();
                // The returned sets hold SHA-256 values the server already has; upload skips those
                // files but still counts them as done.
                Set<String> cachedMods = room.shareMods() ? LobbyApi.setModManifest(room, mods) : Set.of();
                Set<String> cachedPacks =
                        room.shareResources() ? LobbyApi.setResourceManifest(room, packs) : Set.of();
                upload(host, mods, packs, cachedMods, cachedPacks);
                return;
            } catch (ApiException error) {
                if (!error.storagePaused()) throw error;
                // Waits at least 30 seconds plus 0 to 5 seconds of jitter: a hint of 10 gives 30
                // to 35 seconds, and a hint of 90 gives 90 to 95.
                int seconds = Math.max(30, error.retryAfterSeconds())
                        + ThreadLocalRandom.current().nextInt(6);
                host.setModShareStatus("服务器共享存储空间不足，正在清理闲置缓存；保留房间，稍后自动重试。可联系管理员查看磁盘诊断。");
                // Sleeps in one-second steps so that a closed host ends the wait within about a
                // second.
                for (int waited = 0; waited < seconds && !host.isClosed(); waited++)
                    Thread.sleep(1000);
            }
        }
    }

    /**
     * Uploads in a fixed order: required mods, then the call that completes the mod upload, then
     * recommended mods, then resource packs. A failed required mod aborts the whole job, while a
     * failed recommended mod or pack only adds a warning. A storage pause is always rethrown so
     * the outer loop can wait and start over.
     */
    private static void upload(HostTunnel host,
            List<ModCatalog.LocalMod> mods,
            List<ResourceCatalog.LocalResource> packs, Set<String> cachedMods, Set<String> cachedPacks)
            throws Exception {
        LobbyApi.HostedRoom room = host.room();
        // One counter runs across all phases, so one required mod, one recommended mod and one
        // pack show 1/3, 2/3 and 3/3.
        int count = mods.size() + packs.size();
        int done = 0;
        long total = mods.stream().mapToLong(ModCatalog.LocalMod::size).sum()
                + packs.stream().mapToLong(ResourceCatalog.LocalResource::size).sum();
        long bytes = 0;
        ArrayList<String> warnings = new ArrayList<>();
        if (room.shareMods()) {
            for (ModCatalog.LocalMod mod : mods) {
                if (!SharePolicy.mode(mod.id()).equals("required")) continue;
                if (host.isClosed()) return;
                done++;
                host.setModShareStatus("必需模组 " + done + "/" + count + " · " + mod.name());
                if (!cachedMods.contains(mod.sha256())) LobbyApi.uploadMod(room, mod);
                bytes += mod.size();
            }
            if (host.isClosed()) return;
            // Reached only once every required mod has uploaded or was already cached, because a
            // required failure throws before this point.
            LobbyApi.completeModUpload(room);
            for (ModCatalog.LocalMod mod : mods) {
                if (SharePolicy.mode(mod.id()).equals("required")) continue;
                if (host.isClosed()) return;
                done++;
                host.setModShareStatus("推荐模组 " + done + "/" + count + " · " + mod.name());
                try {
                    if (!cachedMods.contains(mod.sha256())) LobbyApi.uploadMod(room, mod);
                    bytes += mod.size();
                } catch (Exception error) {
                    if (error instanceof ApiException pause && pause.storagePaused()) throw pause;
                    warnings.add(mod.name() + "：" + Errors.describe(error));
                }
            }
        }
        if (room.shareResources()) {
            // Any failed pack leaves complete false, and the resource upload is then not marked
            // complete.
            boolean complete = true;
            for (ResourceCatalog.LocalResource pack : packs) {
                if (host.isClosed()) return;
                done++;
                host.setModShareStatus("视觉包 " + done + "/" + count + " · " + pack.name());
                try {
                    if (!cachedPacks.contains(pack.sha256())) LobbyApi.uploadResource(room, pack);
                    bytes += pack.size();
                } catch (Exception error) {
                    if (error instanceof ApiException pause && pause.storagePaused()) throw pause;
                    complete = false;
                    warnings.add(pack.name() + "：" + Errors.describe(error));
                }
            }
            if (host.isClosed()) return;
            if (complete) LobbyApi.completeResourceUpload(room);
        }
        // Only the first warning is shown, together with the count of all failures.
        if (!warnings.isEmpty()) {
            host.setModShareStatus("必需模组已就绪 · " + warnings.size()
                    + " 个可选文件上传失败，可重试 · " + warnings.getFirst());
            return;
        }
        host.setModShareStatus("分享已就绪 · 模组 " + mods.size()
                + " · 资源包 " + packs.size()
                + " · 跳过 " + ShareDiagnostics.rows().size() + " 项（工具 → 分享策略查看原因）");
    }
}
