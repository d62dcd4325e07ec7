/*
 * Queue of sent transactions in send order. acknowledge removes and returns every entry from the
 * oldest through the acknowledged id, and enVol compares an id with the oldest pending one.
 */
package fr.bravelin.engine.transaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class PendingTransactions {

    private final Deque<Transaction> pending = new ArrayDeque<>();

    public void add(int id, long sentMillis) {
        pending.addLast(new Transaction(id, sentMillis));
    }

    // Ids decrease from oldest to newest, so the oldest pending entry holds the highest id.
    public List<Transaction> acknowledge(int pongId) {
        if (pending.isEmpty()) {
            return List.of();
        }
        int oldest = pending.peekFirst().id();
        int newest = pending.peekLast().id();
        // With pending ids 10, 9, 8, a pong of 9 resolves 10 and 9. A pong of 11 or 7 returns
        // empty and removes nothing.
        if (pongId > oldest || pongId < newest) {
            return List.of();
        }
        List<Transaction> resolved = new ArrayList<>();
        while (!pending.isEmpty() && pending.peekFirst().id() >= pongId) {
            resolved.add(pending.removeFirst());
        }
        return resolved;
    }

    public int size() {
        return pending.size();
    }

    public boolean isEmpty() {
        return pending.isEmpty();
    }

    /**
     * True for any id at or below the oldest pending id, without checking that the id is queued.
     */
    public boolean enVol(int id) {
        Transaction tete = pending.peekFirst();
        return tete != null && id <= tete.id();
    }
}
