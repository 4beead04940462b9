/*
 * Gives notifications one look: a small icon and colour found by resource name, no large artwork,
 * and a revision marker in the extras. decorate applies this to a builder. normalizeNotifications
 * scans active notifications on API 24+, asks needsRefresh, rebuilds each stale one with
 * recoverBuilder and reposts it under the same tag and id with only-alert-once, so the refresh
 * makes no sound. Media transport notifications keep their artwork but still get icon and colour.
 */
package com.brivevo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public final class AppIdentity {
    private AppIdentity() {}
    /**
     * getIdentifier returns 0 when no drawable has this name.
     */
    public static int notificationIcon(Context c){return c.getResources().getIdentifier("ic_prayer_notification","drawable",c.getPackageName());}
    public static int notificationColor(Context c){return c.getResources().getColor(c.getResources().getIdentifier("brivevo_icon_symbol","color",c.getPackageName()),c.getTheme());}
    public static Notification.Builder decorate(Context context, Notification.Builder builder) {
        // Artwork is cleared through the setter and the extras, since a recovered builder keeps
        // its old extras.
        builder.setLargeIcon((Bitmap) null);
        Bundle extras = builder.getExtras();
        extras.remove(Notification.EXTRA_LARGE_ICON);
        extras.remove(Notification.EXTRA_LARGE_ICON_BIG);
        extras.putString("brivevo.officialIconRevision", FIXED);
        return builder.setExtras(extras)
                .setSmallIcon(notificationIcon(context))
                .setColor(notificationColor(context));
    }

    private static final String REVISION = "brivevo.officialIconRevision";
    private static final String FIXED = "official-system-only-v2";

    // Audio retains its large album art, but every non-media notification
    // must carry the app-logo revision and no artwork.
    static boolean needsRefresh(boolean media, boolean markedRevision,
                                boolean hasLargeIcon, boolean rightSmall, boolean rightColor) {
        // A media notification with the wrong colour needs a refresh; a non-media one with the
        // right icon and colour still does if unmarked or showing artwork.
        return !rightSmall || !rightColor || (!media && (!markedRevision || hasLargeIcon));
    }

    private static boolean sameIcon(Notification n, int resource) {
        // getResId throws for icons not backed by a resource; that counts as a mismatch.
        try { return n.getSmallIcon()!=null && n.getSmallIcon().getResId()==resource; }
        catch (Exception ignored) { return false; }
    }

    private static boolean hasArtwork(Notification n) {
        return n.getLargeIcon()!=null || n.largeIcon!=null ||
                (n.extras!=null && (n.extras.get(Notification.EXTRA_LARGE_ICON)!=null ||
                n.extras.get(Notification.EXTRA_LARGE_ICON_BIG)!=null));
    }

    public static void normalizeNotifications(Context context) {
        if (Build.VERSION.SDK_INT < 24) return;
        try {
            NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            int color=notificationColor(context), icon=notificationIcon(context);
            for (StatusBarNotification status : manager.getActiveNotifications()) {
                try {
                    Notification current=status.getNotification();
                    // Media means transport category plus an attached media session in the extras.
                    boolean media=Notification.CATEGORY_TRANSPORT.equals(current.category)&&current.extras!=null&&current.extras.containsKey(Notification.EXTRA_MEDIA_SESSION);
                    boolean marked=current.extras!=null&&FIXED.equals(current.extras.getString(REVISION));
                    if (needsRefresh(media,marked,hasArtwork(current),sameIcon(current,icon),current.color==color)) {
                        Notification.Builder builder=Notification.Builder.recoverBuilder(context,current).setSmallIcon(icon).setColor(color).setOnlyAlertOnce(true);
                        if (!media) decorate(context,builder);
                        manager.notify(status.getTag(),status.getId(),builder.build());
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }
}
