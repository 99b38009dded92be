// Stand-in for Mixin's CallbackInfoReturnable: a cancellable callback that can set the return value.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R value;

    public CallbackInfoReturnable(R value) {
        this.value = value;
    }

    public R getReturnValue() {
        return value;
    }

    // Setting the value cancels the target method, as in Mixin.
    public void setReturnValue(R value) {
        this.value = value;
        cancel();
    }
}
