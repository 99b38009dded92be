/*
 * Screens each incoming login on the integrated server before vanilla handles the hello packet.
 * EvnoDexClient.allowIncomingLogin judges the connection with the requested name, and a refusal
 * disconnects and cancels. For accepted logins, the GameProfile passed to startClientVerification
 * is replaced by what EvnoDexClient.verifiedIncomingProfile returns for the same connection.
 */
package cn.evnodex.client.mixin;

import cn.evnodex.client.EvnoDexClient;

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
public abstract class LoginGuardMixin {
 @Shadow @Final private Connection connection;
 @Shadow public abstract void disconnect(Component reason);
 /**
  * Cancelling at HEAD means none of the vanilla hello handling runs for a refused connection, so
  * startClientVerification is never reached.
  */
 @Inject(method="handleHello", at=@At("HEAD"), cancellable=true)
 private void mclink$rejectUnverified(ServerboundHelloPacket packet, CallbackInfo info) {
  if (!EvnoDexClient.allowIncomingLogin(connection, packet.name())) {
   disconnect(Component.literal("mclink：连接身份未验证或昵称与入房凭证不一致；同名联机请房主允许离线/第三方会话"));
   info.cancel();
  }
 }

 @ModifyArg(method="handleHello", at=@At(value="INVOKE", target="Lnet/minecraft/server/network/ServerLoginPacketListenerImpl;startClientVerification(Lcom/mojang/authlib/GameProfile;)V"), index=0)
 private GameProfile mclink$useVerifiedIdentity(GameProfile original) {
  return EvnoDexClient.verifiedIncomingProfile(this.connection, original);
 }
}
