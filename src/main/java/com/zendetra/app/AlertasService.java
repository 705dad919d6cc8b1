/*
 * Turns each incoming Firebase message into a local notification and resubscribes to the topics
 * when the token changes. onMessageReceived takes the title and text from the notification block,
 * or else from the "titulo" and "texto" data keys, and may download an image. It then posts on the
 * "programacao" channel that MainActivity.criarCanal sets up. onNewToken subscribes again to every
 * topic in MainActivity.TOPICOS.
 */
package com.zendetra.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;

// Recebe cada notificação do Firebase e mostra-a no telemóvel,
// com imagem grande quando vier uma.
public class AlertasService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage mensagem) {
        String titulo = "Tudo pelo Kuduro TV";
        String texto = "";
        Uri imagemUri = null;

        if (mensagem.getNotification() != null) {
            // Mensagem com bloco "notification".
            if (mensagem.getNotification().getTitle() != null) {
                titulo = mensagem.getNotification().getTitle();
            }
            if (mensagem.getNotification().getBody() != null) {
                texto = mensagem.getNotification().getBody();
            }
            // Only messages with a notification block can carry an image, so data-only messages
            // leave imagemUri null and always get the text-only style.
            imagemUri = mensagem.getNotification().getImageUrl();
        } else if (mensagem.getData() != null) {
            // Mensagem só com "dados", sem bloco "notification".
            if (mensagem.getData().get("titulo") != null) titulo = mensagem.getData().get("titulo");
            if (mensagem.getData().get("texto") != null)  texto = mensagem.getData().get("texto");
        }
        // A message with no body, or an empty one, is dropped without any notification, even when
        // it has a title.
        if (texto.isEmpty()) return;

        // Descarrega a imagem (se vier) para mostrar grande.
        Bitmap foto = null;
        // The download runs inline on the message thread, with 6 s to connect and 8 s per read.
        // Any failure leaves foto null, and the style below then falls back to BigTextStyle.
        try {
            if (imagemUri != null) {
                HttpURLConnection conexao =
                        (HttpURLConnection) new URL(imagemUri.toString()).openConnection();
                conexao.setConnectTimeout(6000);
                conexao.setReadTimeout(8000);
                try { foto = BitmapFactory.decodeStream(conexao.getInputStream()); }
                finally { conexao.disconnect(); }
            }
        } catch (Exception semImagem) {
            // Se falhar a imagem, o aviso fica só com texto.
        }

        MainActivity.criarCanal(this);

        // Ao tocar, a app abre com abrir = "direto".
        Intent ao = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("abrir", "direto");
        int flag = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE : 0);
        // With request code 0 and FLAG_UPDATE_CURRENT, every alert reuses one PendingIntent,
        // refreshed each time with this intent's extras.
        PendingIntent pi = PendingIntent.getActivity(this, 0, ao, flag);

        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, "programacao")
                : new Notification.Builder(this);

        // With a picture, the expanded view shows the image with the text as summary, and the same
        // bitmap becomes the large icon. Without one, it shows the full text.
        b.setSmallIcon(R.drawable.ic_alerta)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(foto != null
                    ? new Notification.BigPictureStyle().bigPicture(foto).setSummaryText(texto)
                    : new Notification.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                .setContentIntent(pi);
        b.setColor(0xFFF5B942);
        if (foto != null) b.setLargeIcon(foto);

        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify((int) (System.currentTimeMillis() & 0x7fffffff), b.build());
    }

    /**
     * Runs whenever Firebase issues a new token. Any exception thrown while subscribing ends the
     * loop silently.
     */
    @Override
    public void onNewToken(String token) {
        // Volta a subscrever todos os tópicos com o novo token.
        try {
            for (String t : MainActivity.TOPICOS) {
                FirebaseMessaging.getInstance().subscribeToTopic(t);
            }
        } catch (Exception ignorar) {}
    }
}
