/*
 * Turns Firebase data messages into local notifications and stores refreshed push tokens. Each
 * message first makes sure the three channels exist, and its "type" field then decides the
 * outcome. "ride_unavailable" cancels an earlier ride notification. "ride_message" and "campaign"
 * go to the messages and news channels, and every other type goes to the services channel. One
 * hash yields both the notification id and the PendingIntent request code, so a repeat of the same
 * key replaces the earlier notification instead of stacking a new one.
 */
package com.alrario.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class AlrarioMessagingService extends FirebaseMessagingService {
    public static final String CHANNEL_SERVICES = "alrario_services";
    public static final String CHANNEL_MESSAGES = "alrario_messages";
    public static final String CHANNEL_COMMUNICATIONS = "alrario_communications";

    /**
     * Static, so it runs without a service instance; below API 26 there are no channels and it
     * returns at once.
     */
    public static void ensureServiceChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        NotificationChannel services = new NotificationChannel(
            CHANNEL_SERVICES,
            "MOTO YA · Servicios",
            NotificationManager.IMPORTANCE_HIGH
        );
        services.setDescription("Nuevos servicios, asignaciones y cambios operativos importantes.");
        services.enableVibration(true);
        manager.createNotificationChannel(services);

        NotificationChannel messages = new NotificationChannel(
            CHANNEL_MESSAGES,
            "MOTO YA · Mensajes",
            NotificationManager.IMPORTANCE_HIGH
        );
        messages.setDescription("Mensajes entre Cliente y Rider durante un servicio.");
        messages.enableVibration(true);
        manager.createNotificationChannel(messages);

        NotificationChannel communications = new NotificationChannel(
            CHANNEL_COMMUNICATIONS,
            "MOTO YA · Novedades",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        communications.setDescription("Noticias, avisos y promociones de MOTO YA.");
        communications.enableVibration(true);
        manager.createNotificationChannel(communications);
    }

    @Override public void onNewToken(String token) {
        super.onNewToken(token);
        SharedPreferences prefs = getSharedPreferences("alrario_native", MODE_PRIVATE);
        // Stored in the "alrario_native" preferences that the permission coordinator also uses; a
        // null token is saved as an empty string.
        prefs.edit().putString("last_fcm_token", token == null ? "" : token).apply();
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        ensureServiceChannel(this);
        Map<String, String> data = message.getData();
        // Every field passes through clean, so missing or blank values fall back to defaults and
        // the ids are never null, only possibly empty.
        String title = clean(data.get("title"), "MOTO YA");
        String body = clean(data.get("body"), "Tienes una actualización de servicio.");
        String path = clean(data.get("path"), "/login");
        String rideId = clean(data.get("rideId"), "");
        String campaignId = clean(data.get("campaignId"), "");
        String type = clean(data.get("type"), "general");

        // Retira el aviso de un servicio que ya no está disponible.
        if ("ride_unavailable".equals(type) && !rideId.isEmpty()) {
            // Rebuilds the id that a "new_ride" notification for the same ride received: type
            // "new_ride" with rideId "42" hashes "new_ride:42" in both places. A zero hash maps to
            // the same fixed id that notify uses.
            int cancelId = Math.abs(("new_ride:" + rideId).hashCode());
            NotificationManagerCompat.from(this).cancel(cancelId == 0 ? 8047 : cancelId);
            return;
        }

        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which receives these extras as
        // a new intent instead of a second copy being stacked.
        Intent intent = new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("alrario_path", path)
            .putExtra("alrario_ride_id", rideId)
            .putExtra("alrario_campaign_id", campaignId)
            .putExtra("alrario_push_type", type);

        // The key prefers rideId, then campaignId, then path. For example, type "campaign" with
        // campaignId "c7" and no ride hashes "campaign:c7". With FLAG_UPDATE_CURRENT, a later
        // message with the same key refreshes the extras of the existing PendingIntent.
        int requestCode = Math.abs((type + ":" + (rideId.isEmpty() ? (campaignId.isEmpty() ? path : campaignId) : rideId)).hashCode());
        PendingIntent pending = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        String channelId = "ride_message".equals(type)
            ? CHANNEL_MESSAGES
            : ("campaign".equals(type) ? CHANNEL_COMMUNICATIONS : CHANNEL_SERVICES);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_alrario)
            .setColor(Color.rgb(255, 104, 0))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory("ride_message".equals(type) ? NotificationCompat.CATEGORY_MESSAGE : ("campaign".equals(type) ? NotificationCompat.CATEGORY_PROMO : NotificationCompat.CATEGORY_TRANSPORT))
            .setAutoCancel(true)
            .setContentIntent(pending);

        try {
            // Uses the same zero substitution as the cancel path, so the two ids stay in step.
            NotificationManagerCompat.from(this).notify(requestCode == 0 ? 8047 : requestCode, builder.build());
        } catch (SecurityException ignored) {
            // Android 13+ puede rechazar avisos si el usuario aún no otorga permiso.
        }
    }

    /**
     * Only whitespace counts as blank: "  " yields the fallback, and " x " yields "x".
     */
    private String clean(String value, String fallback) {
        String cleaned = value == null ? "" : value.trim();
        return cleaned.isEmpty() ? fallback : cleaned;
    }
}
