// Stand-in for the skills mod's SkillsScreen: the active category and the square node hit check that
// SkillsScreenMixin shadows and injects into.
package net.midalix.skillsmod.client.gui;

import java.util.Optional;

import org.joml.Vector2i;

import net.midalix.skillsmod.client.config.skill.ClientSkillConfig;
import net.midalix.skillsmod.client.config.skill.ClientSkillDefinitionConfig;
import net.midalix.skillsmod.client.data.ClientCategoryData;

public class SkillsScreen {
	private Optional<ClientCategoryData> optActiveCategoryData;

	public SkillsScreen(Optional<ClientCategoryData> activeCategory) {
		this.optActiveCategoryData = activeCategory;
	}

	private boolean isInsideSkill(Vector2i mousePos, ClientSkillConfig skill, ClientSkillDefinitionConfig definition) {
		int half = Math.round(13f * definition.size());
		return mousePos.x >= skill.x() - half && mousePos.y >= skill.y() - half
				&& mousePos.x < skill.x() + half && mousePos.y < skill.y() + half;
	}
}
