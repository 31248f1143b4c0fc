/*
 * Handles Firebase messages by opening the notification body as a link when it is a Play Store app
 * page.
 */
package telsator.com.br.pdf.service;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PDFNotificationService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Data-only messages have no notification part and are ignored.
        if (remoteMessage.getNotification() != null) {
            String message = remoteMessage.getNotification().getBody();
            if (message != null && message.startsWith("https://play.google.com/store/apps/details?id=")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(message));
                // Needed because startActivity is called from a service, which has no activity
                // task to join.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }
}
