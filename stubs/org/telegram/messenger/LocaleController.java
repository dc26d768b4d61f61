// Plain stand-in of the host app's LocaleController: strings from resources, the locale from the app's configuration.
package org.telegram.messenger;

import java.util.Locale;

public class LocaleController {
    public static class LocaleInfo {
        public String shortName;
        public String baseLangCode;
    }

    private static final LocaleController instance = new LocaleController();

    public static LocaleController getInstance() {
        return instance;
    }

    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    /** zh_TW gives shortName "zh_tw" and baseLangCode "zh". */
    public LocaleInfo getCurrentLocaleInfo() {
        Locale locale = ApplicationLoader.applicationContext.getResources().getConfiguration().getLocales().get(0);
        LocaleInfo info = new LocaleInfo();
        info.shortName = locale.toString().toLowerCase(Locale.ROOT);
        info.baseLangCode = locale.getLanguage();
        return info;
    }
}
