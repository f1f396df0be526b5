// Stand-in for the skills mod's Skill: only its State enum, which the hit test switches over.
package net.midalix.skillsmod.api;

public interface Skill {
	enum State {
		LOCKED,
		AVAILABLE,
		AFFORDABLE,
		UNLOCKED,
		EXCLUDED
	}
}
