package org.elrarix.messenger;

import java.util.function.Consumer;

/**
 * Passes each scanned Plan to autoApply for the fixed account f$0.
 */
public final class AutoApplyConsumer implements Consumer {
    public final int f$0;

    public AutoApplyConsumer(int i) {
        this.f$0 = i;
    }

    public final void accept(Object obj) {
        GhostStorage.autoApply(this.f$0, (GhostStorage.Plan) obj);
    }
}
