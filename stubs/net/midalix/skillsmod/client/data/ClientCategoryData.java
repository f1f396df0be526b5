// Stand-in for the skills mod's ClientCategoryData: the player's state of each skill in a category.
package net.midalix.skillsmod.client.data;

import java.util.Map;

import net.midalix.skillsmod.api.Skill;
import net.midalix.skillsmod.client.config.skill.ClientSkillConfig;

public class ClientCategoryData {
	private final Map<ClientSkillConfig, Skill.State> states;

	public ClientCategoryData(Map<ClientSkillConfig, Skill.State> states) {
		this.states = states;
	}

	public Skill.State getSkillState(ClientSkillConfig skill) {
		return states.get(skill);
	}
}
