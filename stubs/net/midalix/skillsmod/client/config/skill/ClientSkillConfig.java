// Stand-in for the skills mod's ClientSkillConfig: a skill node placed at (x, y) in the tree.
package net.midalix.skillsmod.client.config.skill;

public record ClientSkillConfig(int x, int y) {
}
