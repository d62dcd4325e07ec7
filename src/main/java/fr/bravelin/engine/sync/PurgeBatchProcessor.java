/*
 * Applies every directive of a sync response in order through the caller's applier, reports each
 * deletion count to the listener, and hands back the response cursor.
 */
package fr.bravelin.engine.sync;

import java.util.Optional;

public final class PurgeBatchProcessor {

    private PurgeBatchProcessor() {}

    @FunctionalInterface
    public interface DirectiveApplier {
        int apply(PurgeDirective directive) throws Exception;
    }

    @FunctionalInterface
    public interface AppliedListener {
        void onApplied(PurgeDirective directive, int deleted);
    }

    public static Optional<String> apply(PurgeSyncResponse response, DirectiveApplier applier,
                                     AppliedListener onApplied) throws Exception {
        // With no directives, even a cursor sent by the server is not returned.
        if (response.directives().isEmpty()) {
            return Optional.empty();
        }
        // An exception from the applier stops the loop, so later directives are skipped, the
        // listener has seen only the earlier ones, and no cursor is returned.
        for (PurgeDirective directive : response.directives()) {
            int deleted = applier.apply(directive);
            onApplied.onApplied(directive, deleted);
        }
        return Optional.ofNullable(response.cursor());
    }
}
