/*
 * Lets a player's explicit personal permissions raise, but never lower, the permission set the
 * integrated server reports for a profile.
 */
package cn.evnodex.client.mixin;

import cn.evnodex.client.PersonalGamePermissions;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(IntegratedServer.class)
abstract class PersonalPermissionsMixin {
 /**
  * Injecting at RETURN lets vanilla compute its set first, and the two are compared by level id.
  * An explicit id 3 over vanilla id 0 wins, an explicit id 1 under vanilla id 4 leaves vanilla's
  * result, and a null explicit set changes nothing.
  */
 @Inject(method="getProfilePermissions(Lnet/minecraft/server/players/NameAndId;)Lnet/minecraft/server/permissions/LevelBasedPermissionSet;", at=@At("RETURN"), cancellable=true)
 private void mclink$personalPermissions(NameAndId profile, CallbackInfoReturnable<LevelBasedPermissionSet> callback) {
  var permissions = PersonalGamePermissions.explicitPermissions((IntegratedServer) (Object) this, profile);
  if (permissions != null && permissions.level().id() > callback.getReturnValue().level().id()) {
   callback.setReturnValue(permissions);
  }
 }
}
