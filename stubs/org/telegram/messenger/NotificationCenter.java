// Plain stand-in of the host app's NotificationCenter: observers per account, told on the posting thread.
package org.telegram.messenger;

import java.util.ArrayList;

public class NotificationCenter {
    public static final int ghostHistoryCleared = 1;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private static final NotificationCenter[] instances = new NotificationCenter[UserConfig.MAX_ACCOUNT_COUNT];
    private final int account;
    private final ArrayList<NotificationCenterDelegate> observers = new ArrayList<>();
    private final ArrayList<Integer> ids = new ArrayList<>();

    private NotificationCenter(int account) {
        this.account = account;
    }

    public static synchronized NotificationCenter getInstance(int account) {
        if (instances[account] == null) instances[account] = new NotificationCenter(account);
        return instances[account];
    }

    public synchronized void addObserver(NotificationCenterDelegate observer, int id) {
        // A second registration of the same observer and id is kept here, so that observer is told
        // twice; the app's NotificationCenter skips an observer already registered for the id.
        observers.add(observer);
        ids.add(id);
    }

    public synchronized void removeObserver(NotificationCenterDelegate observer, int id) {
        for (int i = observers.size() - 1; i >= 0; i--) {
            if (observers.get(i) == observer && ids.get(i) == id) {
                observers.remove(i);
                ids.remove(i);
            }
        }
    }

    public void postNotificationName(int id, Object... args) {
        ArrayList<NotificationCenterDelegate> targets = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < observers.size(); i++) if (ids.get(i) == id) targets.add(observers.get(i));
        }
        for (NotificationCenterDelegate observer : targets) observer.didReceivedNotification(id, account, args);
    }
}
