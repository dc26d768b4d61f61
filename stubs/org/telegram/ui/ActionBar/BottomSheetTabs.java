// Plain stand-in of the host app's bottom-sheet tabs: the bot app sheets that are open.
package org.telegram.ui.ActionBar;

import java.util.ArrayList;

import org.telegram.ui.bots.BotWebViewSheet;
import org.telegram.ui.bots.WebViewRequestProps;

public class BottomSheetTabs {
    private final ArrayList<BotWebViewSheet> tabs = new ArrayList<>();

    public void add(BotWebViewSheet sheet) {
        tabs.add(sheet);
    }

    public void remove(BotWebViewSheet sheet) {
        tabs.remove(sheet);
    }

    /** Shows again and returns the open sheet of the same account, bot and app, or null. */
    public BotWebViewSheet tryReopenTab(WebViewRequestProps props) {
        for (BotWebViewSheet sheet : tabs) {
            if (sheet.props.sameApp(props)) {
                sheet.show();
                return sheet;
            }
        }
        return null;
    }
}
