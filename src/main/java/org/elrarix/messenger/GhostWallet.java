/*
 * Opens a configured menu app from the current fragment. External links go to the system browser.
 * Link-type apps and apps that need confirmation are passed back into the launch activity as a
 * view intent. Other apps are found with two chained server requests, first the bot username and
 * then the app short name, before a bot web view sheet is shown or an existing tab is reopened.
 * The static pending field holds the one lookup in flight, and each new open cancels it. Every
 * response runs on the UI thread and is checked with valid(), so a late result only closes the
 * loading dialog.
 */
package org.elrarix.messenger;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.bots.BotWebViewSheet;
import org.telegram.ui.bots.WebViewRequestProps;

public abstract class GhostWallet {
    /**
     * Holds one in-flight lookup. It records the fragment, activity, account and user id when
     * created, so that valid() can later tell whether any of them changed; requestId is
     * overwritten by each request, so cancel() always targets the current one.
     */
    private static final class Opening {
        private final ElraRixProduct.MenuApp menuApp;
        private final BaseFragment fragment;
        private final LaunchActivity activity;
        private final int account;
        private final long clientUserId;
        private final AlertDialog loading;
        private int requestId;
        private boolean cancelled;

        private Opening(BaseFragment fragment, ElraRixProduct.MenuApp menuApp) {
            this.menuApp = menuApp;
            this.fragment = fragment;
            // The cast depends on openMenuApp having already checked that the parent activity is a
            // LaunchActivity.
            this.activity = (LaunchActivity) fragment.getParentActivity();
            this.account = fragment.getCurrentAccount();
            this.clientUserId = UserConfig.getInstance(account).getClientUserId();
            this.loading = new AlertDialog(activity, 3);
            // If the user cancels the loading dialog, the running request is aborted through
            // cancel().
            loading.setOnCancelListener(dialog -> cancel());
        }

        // The opening is only usable while the fragment, activity and logged-in account are unchanged.
        private boolean valid() {
            // This is checked before start() and again in every response callback, because the
            // user can leave the screen or switch accounts while a request is in flight.
            return !cancelled
                    && !fragment.isFinished
                    && !fragment.isPaused()
                    && fragment.getParentActivity() == activity
                    && !activity.isFinishing()
                    && !activity.isDestroyed()
                    && fragment.getCurrentAccount() == account
                    && UserConfig.selectedAccount == account
                    && UserConfig.getInstance(account).isClientActivated()
                    && UserConfig.getInstance(account).getClientUserId() == clientUserId;
        }

        private void cancel() {
            // The flag is set first so that any response already queued for the UI thread fails
            // valid() and only cleans up.
            cancelled = true;
            ConnectionsManager.getInstance(account).cancelRequest(requestId, true);
            finish();
        }

        private void finish() {
            loading.dismiss();
            // The field is cleared only if it still points to this opening, so a late finish from
            // an older opening cannot drop a newer one.
            if (pending == this) pending = null;
        }

        private void fail() {
            Log.d("ElraRixMenu", "Menu app request failed validation or RPC");
            // The error bulletin is shown only if the screen is still usable; otherwise the
            // opening just cleans up.
            if (valid()) {
                BulletinFactory.of(fragment).createErrorBulletin(
                        LocaleController.getString(R.string.ErrorOccurred)).show();
            }
            finish();
        }

        private void start() {
            Log.d("ElraRixMenu", "Resolving configured menu app");
            // The dialog appears only if the username lookup takes longer than 300 ms.
            loading.showDelayed(300L);
            TLRPC.TL_contacts_resolveUsername request = new TLRPC.TL_contacts_resolveUsername();
            request.username = menuApp.botUsername;
            // The callback does not arrive on the UI thread, so all handling is posted there
            // before it touches dialogs, fragments or the pending field.
            requestId = ConnectionsManager.getInstance(account).sendRequest(request, (response, error) ->
                    AndroidUtilities.runOnUIThread(() -> {
                        if (!valid()) {
                            finish();
                        } else if (error != null || !(response instanceof TLRPC.TL_contacts_resolvedPeer)) {
                            fail();
                        } else {
                            TLRPC.TL_contacts_resolvedPeer resolved = (TLRPC.TL_contacts_resolvedPeer) response;
                            Log.d("ElraRixMenu", "Menu bot resolved");
                            TLRPC.User bot = null;
                            // Only a user that is the resolved peer, is a bot and still has the
                            // configured public username is accepted. If resolved.peer is null,
                            // nothing matches and the opening fails.
                            for (TLRPC.User user : resolved.users) {
                                if (resolved.peer != null
                                        && user.id == resolved.peer.user_id
                                        && user.bot
                                        && UserObject.hasPublicUsername(user, menuApp.botUsername)) {
                                    bot = user;
                                    break;
                                }
                            }
                            if (bot == null) {
                                fail();
                            } else {
                                MessagesController messages = MessagesController.getInstance(account);
                                String restrictionReason = messages.getRestrictionReason(bot.restriction_reason);
                                // A restricted bot gets the cannot-open alert instead of the
                                // generic error bulletin.
                                if (restrictionReason != null && !restrictionReason.isEmpty()) {
                                    finish();
                                    MessagesController.showCantOpenAlert(fragment, restrictionReason);
                                } else {
                                    // The resolved users are stored in the messages controller
                                    // before the app metadata is requested.
                                    messages.putUsers(resolved.users, false);
                                    loadApp(bot);
                                }
                            }
                        }
                    }));
        }

        private void loadApp(TLRPC.User bot) {
            Log.d("ElraRixMenu", "Loading menu app metadata");
            TLRPC.TL_inputBotAppShortName app = new TLRPC.TL_inputBotAppShortName();
            app.bot_id = MessagesController.getInstance(account).getInputUser(bot);
            app.short_name = menuApp.shortName;
            TLRPC.TL_messages_getBotApp request = new TLRPC.TL_messages_getBotApp();
            request.app = app;
            // The new id replaces the username request's id, so a cancel now aborts the app
            // lookup.
            requestId = ConnectionsManager.getInstance(account).sendRequest(request, (response, error) ->
                    AndroidUtilities.runOnUIThread(() -> {
                        if (!valid()) {
                            finish();
                        } else if (error != null || !(response instanceof TLRPC.TL_messages_botApp)) {
                            fail();
                        } else {
                            TLRPC.BotApp botApp = ((TLRPC.TL_messages_botApp) response).app;
                            Log.d("ElraRixMenu", "Menu app metadata received; canonical name=" + (botApp == null ? "(missing)" : botApp.short_name));
                            // Short names are compared without regard to case, so a configured
                            // "Wallet" accepts a server "wallet", while a missing app or a
                            // different name fails.
                            if (botApp == null || !menuApp.shortName.equalsIgnoreCase(botApp.short_name)) {
                                fail();
                            } else {
                                // The dialog is dismissed and pending is cleared before the sheet
                                // opens, so a later open does not try to cancel a finished lookup.
                                finish();
                                WebViewRequestProps props = WebViewRequestProps.of(
                                        account,
                                        bot.id,
                                        bot.id,
                                        null,
                                        null,
                                        3,
                                        0,
                                        0L,
                                        false,
                                        botApp,
                                        false,
                                        null,
                                        bot,
                                        0,
                                        false,
                                        false
                                );
                                // If the bottom sheet tabs can reopen a matching tab, that tab is
                                // reused and no new sheet is created.
                                if (activity.getBottomSheetTabs() != null
                                        && activity.getBottomSheetTabs().tryReopenTab(props) != null) {
                                    return;
                                }
                                BotWebViewSheet sheet = new BotWebViewSheet(
                                        activity,
                                        fragment.getResourceProvider()
                                );
                                sheet.setDefaultFullsize(true);
                                sheet.setNeedsContext(false);
                                sheet.setParentActivity(activity);
                                sheet.requestWebView(fragment, props);
                                sheet.show();
                                Log.d("ElraRixMenu", "Menu app sheet shown");
                            }
                        }
                    }));
        }

    }

    /**
     * The single lookup in flight across all fragments. It is set only in openMenuApp and cleared
     * by finish() of that same opening.
     */
    private static Opening pending;

    /**
     * A user counts as the hidden menu bot when one of its public usernames is "wallet".
     */
    public static boolean isHiddenMenuBot(TLRPC.User user) {
        return UserObject.hasPublicUsername(user, "wallet");
    }

    /**
     * Entry point. It rejects unusable input, cancels any earlier lookup, then chooses the
     * browser, intent or lookup path by type.
     */
    public static void openMenuApp(BaseFragment fragment, ElraRixProduct.MenuApp menuApp) {
        // Only apps from the product's own configuration may be opened.
        boolean known = menuApp == ElraRixProduct.WALLET_APP;
        // Apps are compared by identity, so an equal object that is not one of the configured
        // instances is rejected.
        for (ElraRixProduct.MenuApp item : ElraRixProduct.MENU_APPS) {
            known |= menuApp == item;
        }
        if (menuApp == null || !menuApp.enabled || fragment == null || fragment.isFinished
                || fragment.isPaused() || !(fragment.getParentActivity() instanceof LaunchActivity)
                || !known) {
            return;
        }
        int account = fragment.getCurrentAccount();
        // Opening is allowed only for the activated account that is currently selected.
        if (!UserConfig.getInstance(account).isClientActivated() || account != UserConfig.selectedAccount) {
            return;
        }
        LaunchActivity activity = (LaunchActivity) fragment.getParentActivity();
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // The earlier lookup is cancelled before any branch, so even opening a browser link aborts
        // it.
        if (pending != null) pending.cancel();
        // Type 2 is an external link opened in the system browser.
        if (menuApp.type == 2) {
            Browser.openUrlInSystemBrowser(activity, menuApp.url);
            return;
        }
        // Type 1, or apps that need confirmation, go through the regular link handling.
        if (menuApp.type == 1 || menuApp.confirmOnOpen) {
            // The intent is aimed at LaunchActivity, carries the account, and is delivered
            // straight to onNewIntent instead of being started.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(menuApp.url));
            intent.setClass(activity, LaunchActivity.class);
            intent.putExtra("currentAccount", account);
            // A type 0 app reaches this branch only when it needs confirmation; it is then flagged
            // with "force_not_internal_apps".
            if (menuApp.type == 0) {
                intent.putExtra("force_not_internal_apps", true);
            }
            activity.onNewIntent(intent);
            return;
        }
        Opening opening = new Opening(fragment, menuApp);
        // The opening becomes pending only if it is valid at once; otherwise nothing is shown and
        // no request is sent.
        if (opening.valid()) {
            pending = opening;
            opening.start();
        }
    }

}
