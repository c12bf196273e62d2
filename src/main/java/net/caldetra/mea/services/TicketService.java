/*
 * Shows the user's event ticket as a lock-screen notification while the ticket is valid, and
 * removes it once the device is unlocked. The constructor loads the current convention's ticket
 * and the logged-in user's ids. It then builds two runnables that poll on one handler every second
 * and hand over to each other: one waits for a locked screen inside the validity window and posts
 * the notification, the other waits for unlock and cancels it. onStartCommand restarts this loop,
 * and onDestroy stops it and clears the notification. On Android N and later, a QR code is
 * generated and attached through the listener.
 */
package net.caldetra.mea.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.manager.MeaSystemNotificationManager;
import net.caldetra.mea.database.customQueries.TicketQueries;
import net.caldetra.mea.image.ImageLoader;
import net.caldetra.mea.model.greenDao.Ticket;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.util.ThreadFactory;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.profile.QRCodeGenerator;
import net.caldetra.mea.view.activities.CustomSchemeHandler;

public class TicketService extends Service {

    public static final String ticketAction = "MEA-TicketAction";
    private static final String TAG = TicketService.class.getSimpleName();
    /**
     * Shared with the QR listener, so posting and cancelling under this one id means each new post
     * replaces the previous ticket notification.
     */
    static final int notificationTicketId = 123456789;

    private String userTicketId;
    private String userId;

    private Ticket ticket;

    //Note: Handler is running in the same thread as this service
    private Handler handler;
    private Runnable creationRunnable;
    private Runnable deleteRunnable;

    public TicketService() {
        // The ticket is read before the login check, and the user's ids are taken from the
        // session, so a service created during a guest session fails with IllegalStateException
        // instead of starting.
        ticket = new TicketQueries().getTicketConfiguration(GlobalPreferences.getInstance().getCurrentConventionString());

        if (!SessionController.getInstance().isLoggedIn()) {
            throw new IllegalStateException("Try to generate ticket notification during guest session");
        }

        userTicketId = SessionController.getInstance().getLoginData().getProfile().getPersonTicket();
        userId = SessionController.getInstance().getLoginData().getProfile().getMemberId();

        // The no-argument Handler binds to the looper of the thread constructing the service, so
        // every post below runs on that thread.
        handler = new Handler();

        creationRunnable = new Runnable() {
            @Override
            public void run() {
                // Polls once per second until the screen is locked within the ticket window. After
                // posting, it hands over to the delete poll so the notification is not rebuilt
                // every second. Example: with a valid ticket, locking at 10:00:00.3 gives a post
                // within about a second, and the checks for unlock begin after that.
                if (shouldDisplayLockScreenTicket()) {
                    generateLockScreenTicket();
                    handler.postDelayed(deleteRunnable, 1000);
                } else {
                    handler.postDelayed(creationRunnable, 1000);
                }
            }
        };

        deleteRunnable = new Runnable() {
            @Override
            public void run() {
                // Keeps the notification while the screen is locked. The first check after unlock
                // cancels it and switches back to waiting for the next lock.
                if (!Utils.isScreenLocked(getApplicationContext())) {
                    removeTicketNotification();
                    handler.postDelayed(creationRunnable, 1000);
                } else {
                    handler.postDelayed(deleteRunnable, 1000);
                }
            }
        };
    }

    /**
     * Returns true only when all three hold: the screen is locked, the current time is strictly
     * between start and end, and a usable ticket id exists. Example: with start 1000 and end 2000,
     * now 1500 shows the ticket, but now 1000 or 2000 does not. A missing start or end also hides
     * it.
     */
    private boolean shouldDisplayLockScreenTicket() {

        long currentTs = System.currentTimeMillis();
        boolean displayTicket = true;

        if (!Utils.isScreenLocked(getApplicationContext())) {
            displayTicket = false;
        } else if(ticket.getStart() == null || ticket.getEnd() == null || ticket.getStart() >= currentTs || ticket.getEnd() <= currentTs) {
            displayTicket = false;
        } else if(userTicketId == null || userTicketId.equals("null") || userTicketId.trim().isEmpty()) {
            displayTicket = false;
        }

        return displayTicket;
    }

    private void generateLockScreenTicket() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;

        Intent intent = new Intent(getApplicationContext(), CustomSchemeHandler.class);
        intent.setAction(ticketAction);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // intent on every post.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = L.get("features//ticket//navigation//nav_item_title");

        builder = new NotificationCompat.Builder(getApplicationContext())
                .setSound(MeaSystemNotificationManager.sAlarmSound)
                .setSmallIcon(R.drawable.ic_star_circle_white_24dp)
                .setColor(MeaColor.getInstance().getCorporateLinkColor())
                .setGroupSummary(false)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentText(userTicketId)
                .setContentTitle(title)
                .setLights(Color.BLUE, 1000, 1000)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.app_icon))
                .setVibrate(new long[]{0, 500})
                .setContentIntent(contentIntent);


        //Make it persisting if able
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            builder.setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // Ongoing keeps the user from swiping the notification away, so it stays until
        // removeTicketNotification cancels it.
        builder.setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // the QR code of the check-in identifier, as on the ticket screen, in the custom views
            String qrContent = ticket.getCheckInIdentifier().equals("person_id") ? userId : userTicketId;
            // The file name ends in the encoded content, so each identifier gets its own cached
            // image path, which the listener later reads back.
            String qrCodeImgPath = AppSettings.rootDir + "/CashedPictures/" + "/" + "qrcode_" + qrContent;
            // The listener shares this builder and manager, so when the code is ready it adds the
            // custom views and re-posts under the same id.
            new QRCodeGenerator(new TicketQrNotificationListener(this, new RemoteViews(getPackageName(), R.layout.notification_ticket), qrCodeImgPath, builder, notificationManager))
                    .generate(null, new ImageLoader(), qrCodeImgPath, qrContent);
        }

        // Posts the plain notification now. Any QR version posted by the listener replaces it
        // because the id is the same.
        notificationManager.notify(notificationTicketId, builder.build());
    }

    public void removeTicketNotification() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationTicketId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Thread thread = new ThreadFactory(TAG, Thread.NORM_PRIORITY, true).newThread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare throws if the thread already has a looper, hence the check.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                // The post goes to the handler's own looper, whichever thread makes it. A second
                // start replaces the running loop instead of adding one.
                handler.removeCallbacks(creationRunnable);
                handler.removeCallbacks(deleteRunnable);
                handler.postDelayed(creationRunnable, 500);
            }
        });

        thread.run();

        return START_NOT_STICKY; //After onDestroy(); the service should not be resumed
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed before cancelling so that a pending runnable cannot post the
        // notification again after it is cleared.
        handler.removeCallbacks(creationRunnable);
        handler.removeCallbacks(deleteRunnable);
        removeTicketNotification();
        super.onDestroy();
    }
}
