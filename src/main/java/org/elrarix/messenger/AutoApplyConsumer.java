package org.elrarix.messenger;

import java.util.function.Consumer;

/**
 * Passes each scanned Plan to autoApply for the fixed account.
 */
public final class AutoApplyConsumer implements Consumer<GhostStorage.Plan> {
    public final int account;

    public AutoApplyConsumer(int account) {
        this.account = account;
    }

    public final void accept(GhostStorage.Plan plan) {
        GhostStorage.autoApply(this.account, plan);
    }
}
