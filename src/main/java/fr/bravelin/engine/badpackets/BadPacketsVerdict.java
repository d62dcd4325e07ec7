package fr.bravelin.engine.badpackets;

/** Verdict d'un invariant : violé ou non, avec la raison. */
public record BadPacketsVerdict(boolean violated, String reason) {
	/** Paquet valide. */
	static final BadPacketsVerdict OK = new BadPacketsVerdict(false, "");
}
