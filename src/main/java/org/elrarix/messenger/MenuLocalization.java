/*
 * Chooses a localized menu title from ElraRixProduct.MENU_TITLES by id. It tries the current
 * locale's short name first, then its base language. Each code is normalized and shortened one "-"
 * part at a time, and defaultTitle is returned when nothing matches.
 */
package org.elrarix.messenger;

import java.util.Locale;

import org.telegram.messenger.LocaleController;

public abstract class MenuLocalization {
    /**
     * Codes are lowercased, underscores become hyphens, a "local-" prefix is dropped, and Chinese
     * variants become "zh-hant" or "zh-hans"; null becomes "", which title skips. For example,
     * "zh_TW" becomes "zh-hant" and "local-en_US" becomes "en-us".
     */
    private static String normalize(String value) {
        if (value == null) return "";
        String result = value.toLowerCase(Locale.ROOT).replace('_', '-');
        if (result.startsWith("local-")) result = result.substring(6);
        switch (result) {
            case "zh-tw":
            case "zh-hk":
            case "zh-mo":
            case "zhtw":
                return "zh-hant";
            case "zhcn":
            case "zh-cn":
            case "zh-sg":
            case "zh":
                return "zh-hans";
            default:
                return result;
        }
    }

    public static String title(int id, String defaultTitle, String shortName, String baseLangCode) {
        String[] languages = new String[] {shortName, baseLangCode};
        for (String language : languages) {
            String candidate = normalize(language);
            // Fall back from the full language tag to shorter prefixes, e.g. "zh-hant" to "zh".
            while (!candidate.isEmpty()) {
                for (ElraRixProduct.LocalizedTitle title : ElraRixProduct.MENU_TITLES) {
                    // Both sides are normalized, so a stored "zh_CN" matches the candidate
                    // "zh-hans". If "zh-hant" has no entry, the next pass tries "zh".
                    if (title.id == id && normalize(title.languageCode).equals(normalize(candidate))) return title.text;
                }
                int separator = candidate.lastIndexOf('-');
                if (separator < 0) break;
                candidate = candidate.substring(0, separator);
            }
        }
        return defaultTitle;
    }

    public static String title(int id, String defaultTitle) {
        LocaleController.LocaleInfo locale = LocaleController.getInstance().getCurrentLocaleInfo();
        // A null locale passes null codes, which normalize to "", so defaultTitle is returned.
        return title(id, defaultTitle, locale == null ? null : locale.shortName, locale == null ? null : locale.baseLangCode);
    }
}
