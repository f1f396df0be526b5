// Stand-in for the skills mod's ClientSkillDefinitionConfig: how a skill node looks (scale, frame, icon).
package net.midalix.skillsmod.client.config.skill;

import net.midalix.skillsmod.client.config.ClientFrameConfig;
import net.midalix.skillsmod.client.config.ClientIconConfig;

public record ClientSkillDefinitionConfig(float size, ClientFrameConfig frame, ClientIconConfig icon) {
}
