/*
 * Applies a room size from EvnoDexClient to the server player list. A positive hostedPlayerLimit
 * replaces getMaxPlayers and refuses logins once that many players are online; zero or below
 * leaves vanilla behaviour.
 */
package cn.evnodex.client.mixin;

import cn.evnodex.client.EvnoDexClient;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class PlayerLimitMixin {
 @Shadow public abstract int getPlayerCount();
 @Inject(method="getMaxPlayers", at=@At("HEAD"), cancellable=true)
 private void mclink$limit(CallbackInfoReturnable<Integer> result) {
  int limit = EvnoDexClient.hostedPlayerLimit(this);
  if (limit > 0) result.setReturnValue(limit);
 }
 /**
  * A non-null Component refuses the login with that text. With a limit of 4 and 4 players online,
  * the next player is refused here, before the vanilla login checks run.
  */
 @Inject(method="canPlayerLogin", at=@At("HEAD"), cancellable=true)
 private void mclink$full(SocketAddress address, NameAndId profile, CallbackInfoReturnable<Component> result) {
  int limit = EvnoDexClient.hostedPlayerLimit(this);
  if (limit > 0 && getPlayerCount() >= limit) result.setReturnValue(Component.literal("mclink：房间人数已满，请稍后重试"));
 }
}
