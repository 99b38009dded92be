/*
 * Turns any failure into a short Chinese message for the screens. describe first unwraps
 * CompletionException, ExecutionException and UncheckedIOException to the underlying cause. It
 * then sorts timeouts, interruptions, connection failures and TLS failures by type, and reports a
 * storage-paused ApiException with its retry delay. After that it looks the message up in the TEXT
 * table of service error codes and turns http_NNN codes into a generic HTTP message. Anything else
 * is returned unchanged.
 */
package cn.evnodex.client;

import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLException;

/** Turns failures into short Chinese text; unknown codes (some screens switch on them) and Chinese messages pass through. */
final class Errors {
    /**
     * Written only in the static initializer and only read afterwards; class initialization makes
     * the filled map visible to every thread.
     */
    private static final Map<String, String> TEXT = new HashMap<>();

    static {
        // Flat array alternating code and message, so it must have an even length; an odd length
        // would throw during class initialization, and with a duplicate code the later entry wins.
        String[] pairs = {
            "identity_required", "需要 mclink 身份，请登录或恢复身份",
            "invalid_device", "这台设备的登录已被撤销，请重新登录或恢复身份",
            "invalid_token", "身份凭证已失效，请重新登录或恢复身份",
            "game_name_taken", "游戏昵称已被占用",
            "game_name_mismatch", "游戏昵称与 mclink 身份不一致，请重新验证",
            "identity_changed", "mclink 身份已切换，请重新加入房间",
            "local_identity_unreadable", "本机身份文件无法读取，请登录或恢复身份",
            "invalid_identity_response", "身份服务返回的数据无效，请稍后重试",
            "invalid_guest_key", "访客身份密钥无效，请恢复身份",
            "invalid_game_name", "游戏昵称需为 3–16 位字母、数字或下划线",
            "identity_already_in_room", "此身份已在房间中，请先退出原连接",
            "invalid_credentials", "账号或密码错误",
            "account_taken", "该账号名已被注册",
            "account_already_registered", "当前身份已注册账号",
            "account_required", "当前身份尚未注册账号",
            "account_not_found", "未找到该 mclink 账号",
            "invalid_account", "账号需为 3–32 位字母、数字或下划线",
            "weak_password", "密码至少需要 10 位",
            "invalid_recovery_code", "恢复码无效",
            "invalid_pairing_code", "配对码无效或已过期",
            "device_not_found", "设备不存在或已撤销",
            "authorization_not_found", "授权请求已失效，请重新开始",
            "friend_self", "不能添加自己为好友",
            "request_not_found", "好友申请已处理或不存在",
            "invite_not_found", "邀请已失效",
            "invalid_password", "房间密码错误",
            "invalid_invite", "邀请码无效",
            "room_not_found", "房间已关闭或不存在",
            "room_access_denied", "没有此房间的访问权限，请重新加入",
            "room_banned", "你暂时被禁止进入此房间",
            "invalid_room_options", "房间设置无效，请检查名称、人数与可见范围",
            "sharing_disabled", "房间未开启这类分享",
            "invalid_manifest", "分享清单无效",
            "hash_mismatch", "上传的文件与清单不一致",
            "upload_incomplete", "必需文件尚未全部上传",
            "asset_not_found", "房间文件不存在或仍在上传",
            "range_not_satisfiable", "续传位置无效，请重试",
            "request_too_large", "上传内容过大",
            "storage_low", "服务器共享存储空间不足，请稍后重试",
            "node_request_failed", "服务器请求失败，请稍后重试",
            "invalid_response", "服务返回的数据无效，请稍后重试",
            "invalid_request", "请求无效，请更新 mclink 后重试",
            "not_found", "服务暂不支持此操作，请更新 mclink",
            "method_not_allowed", "服务暂不支持此操作，请更新 mclink",
            "invalid_skin", "皮肤文件无效",
            "skin_not_found", "这个身份还没有备份本地皮肤",
            "cancelled", "操作已取消",
            "character_world_invalid", "世界存档目录无效，无法管理角色",
            "character_world_changed", "世界已变化，请刷新后重试",
            "character_backup_failed", "角色备份失败，未做任何更改",
            "character_backup_missing", "找不到对应的角色备份",
            "character_backup_too_large", "角色数据过大，无法备份",
            "character_catalog_too_large", "角色过多，无法生成目录",
            "character_scan_budget_exceeded", "角色扫描超时，请稍后重试",
            "character_data_invalid", "角色数据文件已损坏",
            "character_data_missing", "找不到角色数据文件",
            "character_already_bound", "该角色已绑定其他账号",
            "character_player_online", "玩家仍在线，请先让其退出房间",
            "character_host_reserved", "房主角色不能绑定或切换",
            "character_singleplayer_conflict", "单人存档与玩家数据中的角色不同，请选择数据来源",
            "character_not_found", "角色或申请不存在，请刷新",
            "character_revision_changed", "角色列表已被他人更新，请刷新后重试",
            "invalid_character_action", "不支持的角色操作",
        };
        for (int i = 0; i < pairs.length; i += 2) TEXT.put(pairs[i], pairs[i + 1]);
    }

    private Errors() {
    }

    static String describe(Throwable error) {
        Throwable cause = error;
        // Stops at a wrapper whose cause is null, and that wrapper is then classified itself.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException
                || cause instanceof UncheckedIOException) && cause.getCause() != null)
            cause = cause.getCause();
        // Must come before the interruption check: SocketTimeoutException is a subclass of
        // InterruptedIOException and would otherwise read as a cancellation.
        if (cause instanceof HttpTimeoutException || cause instanceof SocketTimeoutException)
            return "连接超时，请检查网络后重试";
        if (cause instanceof InterruptedException || cause instanceof InterruptedIOException) return "操作已取消";
        if (cause instanceof ConnectException || cause instanceof UnknownHostException
                || cause instanceof NoRouteToHostException)
            return "无法连接 mclink 服务，请检查网络";
        if (cause instanceof SSLException) return "安全连接失败，请检查系统时间或网络代理";
        // Only a storage pause carries a wait; other ApiException messages go through the code
        // table below.
        if (cause instanceof ApiException api && api.storagePaused())
            return "服务器共享存储空间不足，请 " + api.retryAfterSeconds() + " 秒后重试";
        String message = cause.getMessage();
        // A missing or blank message falls back to the exception's simple class name, for example
        // NullPointerException.
        if (message == null || message.isBlank()) return cause.getClass().getSimpleName();
        String text = TEXT.get(message);
        if (text != null) return text;
        // Exactly three digits: "http_503" gives substring(5) = "503" in the text, while
        // "http_5031" falls through unchanged.
        if (message.matches("http_\\d{3}")) return "服务器返回错误（HTTP " + message.substring(5) + "），请稍后重试";
        // Unknown codes and messages that are already Chinese reach the caller as they are.
        return message;
    }
}
