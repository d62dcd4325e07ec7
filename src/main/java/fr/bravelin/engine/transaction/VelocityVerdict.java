/*
 * Immutable record: a flagged bit, an int buffer and an applied fraction.
 */
package fr.bravelin.engine.transaction;

public record VelocityVerdict(
        boolean flagged,
        int buffer,
        double appliedFraction
) {
}
