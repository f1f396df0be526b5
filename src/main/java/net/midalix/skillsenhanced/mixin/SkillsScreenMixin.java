/*
 * Mixin that narrows the skill screen's isInsideSkill test for skill nodes. When
 * SkillHitBoxSettings.skillScreenEnabled() is true, it first rejects any point outside a square
 * around the skill. It then asks MidalixNodeHitTest whether the point misses the painted pixels
 * for the skill's current state, and rejects it if so; otherwise the original method decides.
 */
package net.midalix.skillsenhanced.mixin;

import java.util.Optional;

import net.midalix.skillsenhanced.client.MidalixNodeHitTest;
import net.midalix.skillsenhanced.client.SkillHitBoxSettings;
import net.midalix.skillsmod.api.Skill;
import net.midalix.skillsmod.client.config.skill.ClientSkillConfig;
import net.midalix.skillsmod.client.config.skill.ClientSkillDefinitionConfig;
import net.midalix.skillsmod.client.data.ClientCategoryData;
import net.midalix.skillsmod.client.gui.SkillsScreen;

import org.joml.Vector2i;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SkillsScreen.class, remap = false)
public class SkillsScreenMixin {
	/**
	 * Static, so the log line is written once per game session rather than once per screen or per
	 * call.
	 */
	private static boolean announced;

	@Shadow
	private Optional<ClientCategoryData> optActiveCategoryData;

	@Inject(
			method = "isInsideSkill(Lorg/joml/Vector2i;Lnet/midalix/skillsmod/client/config/skill/ClientSkillConfig;Lnet/midalix/skillsmod/client/config/skill/ClientSkillDefinitionConfig;)Z",
			at = @At("HEAD"),
			cancellable = true,
			remap = false
	)
	private void skillsEnhanced$shrinkToPaintedPixels(Vector2i mousePos, ClientSkillConfig skill, ClientSkillDefinitionConfig definition,
			CallbackInfoReturnable<Boolean> info) {
		if (!SkillHitBoxSettings.skillScreenEnabled()) {
			return;
		}
		if (!announced) {
			announced = true;
			LoggerFactory.getLogger("PufferfishSkillsEnhanced").info("Skill tree hit boxes are narrowed to painted pixels.");
		}
		// The square's half-width scales with the definition size. Size 1.0 gives 13, so x passes
		// from skill.x()-13 inclusive to skill.x()+13 exclusive, 26 pixels; size 1.5 gives
		// round(19.5) = 20.
		int radius = Math.round(13.0F * definition.size());
		if (mousePos.x < skill.x() - radius || mousePos.y < skill.y() - radius
				|| mousePos.x >= skill.x() + radius || mousePos.y >= skill.y() + radius) {
			info.setReturnValue(false);
			return;
		}
		// State is null when no category is active, and null is passed to the hit test as is.
		Skill.State state = optActiveCategoryData.map(data -> data.getSkillState(skill)).orElse(null);
		// When this check passes, no return value is set, so the original isInsideSkill still runs
		// and can still reject the point.
		if (MidalixNodeHitTest.outsidePaintedPixels(skill, definition, state, mousePos.x, mousePos.y)) {
			info.setReturnValue(false);
		}
	}
}
