/*
 * Exercises AlrarioMessagingService by calling onNewToken and onMessageReceived directly on a
 * Robolectric-built service, then reading the notifications the shadow NotificationManager
 * recorded. The tests pin down how the push "type" picks a channel and category, and how title,
 * body and path fall back when blank or missing. They also check what extras the tap intent
 * carries for MainActivity, and how "ride_unavailable" takes back an earlier "new_ride"
 * notification.
 */
package com.alrario.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlrarioMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlrarioMessagingService service = Robolectric.setupService(AlrarioMessagingService.class);
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /** Delivers a data push as Firebase does: a RemoteMessage over a Bundle of key, value pairs. */
    private void push(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments alternate key then value. An odd count makes keysAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        // Calling onMessageReceived directly skips Firebase's delivery, so the service sees
        // exactly these pairs as the message data.
        service.onMessageReceived(new RemoteMessage(data));
    }

    private List<Notification> posted() {
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * The token is kept under "last_fcm_token" in the "alrario_native" preferences. A null token
     * is stored as an empty string instead of removing the key, so the null default of getString
     * never comes back.
     */
    @Test public void newTokenIsKeptAndNullBecomesEmpty() {
        service.onNewToken("token-1");
        assertEquals("token-1", app.getSharedPreferences("alrario_native", 0).getString("last_fcm_token", null));
        service.onNewToken(null);
        assertEquals("", app.getSharedPreferences("alrario_native", 0).getString("last_fcm_token", null));
    }

    @Test public void rideMessageIsPostedWithItsChannelCategoryIconAndTapIntent() {
        push("type", "ride_message", "rideId", "42", "campaignId", "c1", "path", "/rides/42/chat", "title", "Rider", "body", "Ya llegué");
        Notification notification = posted().get(0);
        assertEquals(AlrarioMessagingService.CHANNEL_MESSAGES, notification.getChannelId());
        assertEquals(Notification.CATEGORY_MESSAGE, notification.category);
        assertEquals("Rider", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ya llegué", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_alrario, notification.getSmallIcon().getResId());
        // The shadow of the PendingIntent gives back the intent it wraps. That intent must target
        // MainActivity, whose openPath reads "alrario_path", and the ride, campaign and type
        // fields must be copied from the push data under "alrario_"-prefixed names.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/rides/42/chat", tap.getStringExtra("alrario_path"));
        assertEquals("42", tap.getStringExtra("alrario_ride_id"));
        assertEquals("c1", tap.getStringExtra("alrario_campaign_id"));
        assertEquals("ride_message", tap.getStringExtra("alrario_push_type"));
    }

    @Test public void typeChoosesChannelAndBlankFieldsFallBack() {
        // A whitespace-only title and an empty body both count as blank and fall back to fixed
        // texts. A push without "path" opens "/login".
        push("type", "campaign", "campaignId", "promo-1", "title", "  ", "body", "");
        Notification campaign = posted().get(0);
        assertEquals(AlrarioMessagingService.CHANNEL_COMMUNICATIONS, campaign.getChannelId());
        assertEquals(Notification.CATEGORY_PROMO, campaign.category);
        assertEquals("MOTO YA", campaign.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tienes una actualización de servicio.", campaign.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/login", shadowOf(campaign.contentIntent).getSavedIntent().getStringExtra("alrario_path"));
        // Clearing first makes posted().get(0) the notification of the next push.
        manager.cancelAll();
        push("type", "ride_assigned", "rideId", "7");
        Notification other = posted().get(0);
        assertEquals(AlrarioMessagingService.CHANNEL_SERVICES, other.getChannelId());
        assertEquals(Notification.CATEGORY_TRANSPORT, other.category);
    }

    @Test public void rideUnavailableWithdrawsTheOfferAndNeedsARideId() {
        push("type", "new_ride", "rideId", "42");
        assertEquals(1, posted().size());
        // The same rideId, 42, cancels the offer posted for it, leaving no notifications.
        push("type", "ride_unavailable", "rideId", "42");
        assertTrue(posted().isEmpty());
        // Without a rideId nothing is withdrawn; instead a notification on the services channel is
        // expected.
        push("type", "ride_unavailable");
        assertEquals(AlrarioMessagingService.CHANNEL_SERVICES, posted().get(0).getChannelId());
    }
}
