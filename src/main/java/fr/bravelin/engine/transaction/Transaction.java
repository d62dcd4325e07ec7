/*
 * Pairs a transaction id with the millisecond time it was sent.
 */
package fr.bravelin.engine.transaction;

public record Transaction(int id, long sentMillis) {
}
