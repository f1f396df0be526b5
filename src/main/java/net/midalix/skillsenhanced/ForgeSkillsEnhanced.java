/*
 * Mod entry point that Forge constructs at load time. It registers the client config, gives the
 * hit-box settings suppliers that read that config, registers the editor network channel and
 * subscribes editor command registration to the Forge event bus.
 */
package net.midalix.skillsenhanced;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.midalix.skillsenhanced.client.SkillHitBoxSettings;
import net.midalix.skillsenhanced.network.SkillsEditorNetwork;
import net.midalix.skillsenhanced.server.EditorCommands;

@Mod(ForgeSkillsEnhanced.MOD_ID)
public final class ForgeSkillsEnhanced {
	public static final String MOD_ID = "midalix_skills_enhanced";

	public ForgeSkillsEnhanced() {
		ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ForgeClientConfig.SPEC);
		// Lambdas are passed rather than current values, so each read gets the setting as it is at
		// that moment and later config edits take effect without registering again.
		SkillHitBoxSettings.setEditorEnabled(() -> ForgeClientConfig.PIXEL_ACCURATE_HITBOXES_EDITOR.get());
		SkillHitBoxSettings.setSkillScreenEnabled(() -> ForgeClientConfig.PIXEL_ACCURATE_HITBOXES_SKILL_SCREEN.get());
		SkillHitBoxSettings.setEditorOverlayEnabled(() -> ForgeClientConfig.SHOW_HIT_BOXES.get());
		SkillsEditorNetwork.register();
		MinecraftForge.EVENT_BUS.addListener(EditorCommands::register);
	}
}
