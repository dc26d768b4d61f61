package org.elrarix.messenger;

/**
 * The product's menu configuration: the apps the menu opens and their localized titles.
 */
public final class ElraRixProduct {
    private ElraRixProduct() {}

    /**
     * type 0 is a Mini App opened through its bot, 1 a link handled by the app and 2 a link opened
     * in the system browser. confirmOnOpen sends a Mini App through the app's link handling, which
     * asks before opening it.
     */
    public static final class MenuApp {
        public final boolean enabled;
        public final int type;
        public final String url;
        public final String botUsername;
        public final String shortName;
        public final boolean confirmOnOpen;

        MenuApp(boolean enabled, int type, String url, String botUsername, String shortName, boolean confirmOnOpen) {
            this.enabled = enabled;
            this.type = type;
            this.url = url;
            this.botUsername = botUsername;
            this.shortName = shortName;
            this.confirmOnOpen = confirmOnOpen;
        }
    }

    public static final class LocalizedTitle {
        public final int id;
        public final String languageCode;
        public final String text;

        LocalizedTitle(int id, String languageCode, String text) {
            this.id = id;
            this.languageCode = languageCode;
            this.text = text;
        }
    }

    /**
     * The wallet Mini App of the bot with the public username "wallet".
     */
    public static final MenuApp WALLET_APP = new MenuApp(true, 0, "https://t.me/wallet/start", "wallet", "start", false);

    /**
     * The menu's apps; a menu entry's id is its index here.
     */
    public static final MenuApp[] MENU_APPS = {
        WALLET_APP,
        new MenuApp(true, 0, "https://t.me/wallet/start?startapp=menu", "wallet", "start", true),
        new MenuApp(true, 1, "https://t.me/wallet", "wallet", null, false),
        new MenuApp(true, 2, "https://telegram.org/faq", null, null, false),
    };

    public static final LocalizedTitle[] MENU_TITLES = {
        new LocalizedTitle(0, "en", "Wallet"),
        new LocalizedTitle(0, "zh-hans", "钱包"),
        new LocalizedTitle(0, "zh-hant", "錢包"),
        new LocalizedTitle(1, "en", "Wallet (ask first)"),
        new LocalizedTitle(1, "zh-hans", "钱包（先确认）"),
        new LocalizedTitle(1, "zh-hant", "錢包（先確認）"),
        new LocalizedTitle(2, "en", "Wallet chat"),
        new LocalizedTitle(2, "zh-hans", "钱包聊天"),
        new LocalizedTitle(2, "zh-hant", "錢包聊天"),
        new LocalizedTitle(3, "en", "Help"),
        new LocalizedTitle(3, "zh-hans", "帮助"),
        new LocalizedTitle(3, "zh-hant", "幫助"),
    };
}
