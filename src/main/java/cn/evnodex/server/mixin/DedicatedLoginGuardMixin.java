/*
 * Mixin on the server login listener that screens each login at its hello packet. At the head of
 * `handleHello` it asks `OfficialServer.allows` about the remote address and name; a refusal
 * disconnects the client and cancels the rest of the vanilla handler. A login that passes then has
 * the `GameProfile` given to `startClientVerification` swapped for whatever
 * `OfficialServer.profile` returns for the same address.
 */
package cn.evnodex.server.mixin;

import cn.evnodex.server.OfficialServer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class DedicatedLoginGuardMixin {
    @Shadow @Final private Connection connection;
    @Shadow public abstract void disconnect(Component reason);

    @Inject(method = "handleHello", at = @At("HEAD"), cancellable = true)
    private void mclink$verify(ServerboundHelloPacket packet, CallbackInfo info) {
        // Cancelling after `disconnect` stops the vanilla hello handling, so a refused client
        // never reaches profile verification.
        if (!OfficialServer.allows(connection.getRemoteAddress(), packet.name())) {
            disconnect(Component.literal("mclink：请从大厅加入此服务器，连接身份未通过验证"));
            info.cancel();
        }
    }

    /**
     * Index 0 is the only argument of `startClientVerification`, so only logins that were not
     * cancelled above get their profile replaced.
     */
    @ModifyArg(method = "handleHello", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerLoginPacketListenerImpl;startClientVerification(Lcom/mojang/authlib/GameProfile;)V"), index = 0)
    private GameProfile mclink$profile(GameProfile original) {
        return OfficialServer.profile(connection.getRemoteAddress(), original);
    }
}
