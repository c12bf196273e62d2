/*
 * Callback run once the QR code image has been generated. It loads the image file at the stored
 * path into the notification's custom layout and sets that layout as both the collapsed and
 * expanded content of the ticket builder. It then re-posts under the service's ticket id, so the
 * earlier ticket notification is replaced, not duplicated. Every collaborator is handed in by the
 * service at construction.
 */
package net.caldetra.mea.services;

import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import net.caldetra.mea.R;
import net.caldetra.mea.image.ImageLoader;
import net.caldetra.mea.util.profile.QRCodeGenerator;

/**
 * Puts the generated QR code into the ticket notification views and re-posts the notification.
 */
class TicketQrNotificationListener implements QRCodeGenerator.QrCodeGeneratorListener {

    final NotificationCompat.Builder builder;
    final TicketService ticketService;
    final RemoteViews remoteViews;
    final String qrCodeImgPath;
    final NotificationManager notificationManager;

    TicketQrNotificationListener(TicketService service, RemoteViews views, String qrCodeIconFilepath, NotificationCompat.Builder ticketNotificationBuilder, NotificationManager manager) {
        ticketService = service;
        remoteViews = views;
        qrCodeImgPath = qrCodeIconFilepath;
        builder = ticketNotificationBuilder;
        notificationManager = manager;
    }

    @Override
    public void onQrCodeGenerated() {
        remoteViews.setImageViewBitmap(R.id.imageview, ImageLoader.loadBitmap(qrCodeImgPath));
        builder.setCustomContentView(remoteViews);
        builder.setCustomBigContentView(remoteViews);
        notificationManager.notify(TicketService.notificationTicketId, builder.build());
    }
}
