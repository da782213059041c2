/*
 * Hooks the end of every living entity's setItemSlot so that PigCannonSync.onPigSaddleChanged
 * learns each new saddle stack written to a pig.
 */
package codes.kaeden.pigcannonsync.mixin;

import codes.kaeden.pigcannonsync.PigCannonSync;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class LivingEntityMixin {
    @Inject(method = "setItemSlot", at = @At("RETURN"))
    private void pigCannonSync$afterSetItemSlot(EquipmentSlot slot, ItemStack stack, CallbackInfo ci) {
        // The cast through Object lets the compiler accept the pig test; other slots and non-pig
        // entities are ignored.
        if (((Object)this instanceof Pig pig) && slot == EquipmentSlot.SADDLE) {
            PigCannonSync.onPigSaddleChanged(pig, stack);
        }
    }
}
