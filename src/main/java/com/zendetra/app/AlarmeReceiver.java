/*
 * Routes broadcasts by intent action. A boot or quick-boot action calls GravacaoService.rearmar to
 * set the alarms again. A "GRAV" action calls GravacaoService.acordar. A "LEMB" action posts a
 * one-minute reminder that opens MainActivity with abrir set to "direto". Any other action, or a
 * missing one, is ignored.
 */
package com.zendetra.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// Recebe os disparos dos alarmes da programação (o aviso "LEMB" e a
// gravação "GRAV") e também o arranque do telemóvel, para rearmar os alarmes.
public class AlarmeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent i) {
        String acção = i.getAction();
        if (acção == null) return;

        if (acção.equals(Intent.ACTION_BOOT_COMPLETED)
                || acção.equals("android.intent.action.QUICKBOOT_POWERON")) {
            GravacaoService.rearmar(ctx);
            return;
        }

        if ("GRAV".equals(acção)) {
            GravacaoService.acordar(ctx);
            return;
        }

        if ("LEMB".equals(acção)) {
            // Aviso de 1 minuto antes do programa.
            String titulo = i.getStringExtra("t");
            // The channel has to exist before posting on Android 8 and above, or the notification
            // built on "programacao" below would not appear.
            MainActivity.criarCanal(ctx);
            Intent ao = new Intent(ctx, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("abrir", "direto");
            int flag = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Request code 2 keeps this PendingIntent apart from the one AlertasService makes with
            // code 0 for an identical intent, so FLAG_UPDATE_CURRENT on one never overwrites the
            // other.
            PendingIntent pi = PendingIntent.getActivity(ctx, 2, ao, flag);

            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(ctx, "programacao")
                    : new Notification.Builder(ctx);
            String texto = "Daqui a 1 minuto: " + (titulo != null ? titulo : "o teu programa")
                    + ". Toca para assistir.";
            b.setSmallIcon(R.drawable.ic_alerta)
                    .setContentTitle("⏰ Tudo pelo Kuduro TV")
                    .setContentText(texto)
                    .setStyle(new Notification.BigTextStyle().bigText(texto))
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            b.setColor(0xFFF5B942);
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Masking the current time with 0x7fffffff gives a non-negative id that changes every
            // millisecond, so each reminder is posted as a new notification rather than replacing
            // the previous one.
            if (nm != null) nm.notify((int) (System.currentTimeMillis() & 0x7fffffff), b.build());
        }
    }
}
