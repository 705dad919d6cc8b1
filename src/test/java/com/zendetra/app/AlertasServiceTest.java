/*
 * Checks the push-message handler under Robolectric. A message with a notification block and an
 * image, and a data message with a title and text, each post one notification. A data message
 * without text posts nothing. A new token queues the subscriptions in MainActivity.TOPICOS again.
 * Firebase keeps its app and its topic store in static fields, so limparFirebase runs after each
 * test here and in MainActivityTest, and esperarTopicos polls the queue through
 * GravacaoServiceTest.esperar.
 */
package com.zendetra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertasServiceTest {

    /**
     * A new service is built for each test, because JUnit makes a new instance of the class for
     * every test method; notifications from one test never show up in another test's avisos().
     */
    AlertasService servico = Robolectric.setupService(AlertasService.class);

    @After public void limpar() throws Exception { limparFirebase(); }

    /** O Firebase guarda a app e a fila dos tópicos em campos estáticos, que os testes partilham. */
    static void limparFirebase() throws Exception {
        FirebaseApp.clearInstancesForTest();
        Field f = Class.forName("com.google.firebase.messaging.TopicsStore")
                .getDeclaredField("topicsStoreWeakReference");
        f.setAccessible(true);
        // Nulling the static cache makes the next test build a new topics store, instead of
        // reusing one tied to an earlier test's context and preferences.
        f.set(null, null);
    }

    /** Cada subscrição fica na fila do Firebase, já que não há Play services que respondam. */
    static void esperarTopicos(Context c) throws Exception {
        GravacaoServiceTest.esperar(() -> {
            // The queue is one string in these preferences, and each pending subscription shows in
            // it as "S!" plus the topic; the wait ends only when every topic of TOPICOS is
            // present.
            String fila = c.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                    .getString("topic_operation_queue", "");
            for (String t : MainActivity.TOPICOS) if (!fila.contains("S!" + t)) return false;
            return true;
        });
    }

    List<Notification> avisos() {
        return shadowOf(servico.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void mostraTituloETextoDoBlocoNotificacaoOuDosDadosComImagem() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back at 183 to build the image
        // address.
        HttpServer imagem = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        imagem.createContext("/foto.png", t -> {
            t.sendResponseHeaders(200, png.size());
            t.getResponseBody().write(png.toByteArray());
            t.close();
        });
        imagem.start();
        Bundle b = new Bundle();
        // Setting gcm.n.e to "1" makes RemoteMessage treat the gcm.n.* keys as its notification
        // block, unlike the data-only messages built at 186 and 188.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "Golo!");
        b.putString("gcm.n.body", "Vê em direto");
        b.putString("gcm.n.image", "http://127.0.0.1:" + imagem.getAddress().getPort() + "/foto.png");
        servico.onMessageReceived(new RemoteMessage(b));
        // The server stops right after the call, so the picture asserted at 195 must have been
        // fetched before onMessageReceived returned.
        imagem.stop(0);
        servico.onMessageReceived(new RemoteMessage.Builder("x").addData("titulo", "Hoje")
                .addData("texto", "Novo programa").build());
        // A data message with a title but no texto; the count of two at 191 expects it to post
        // nothing.
        servico.onMessageReceived(new RemoteMessage.Builder("x").addData("titulo", "Vazio").build());

        List<Notification> ns = avisos();
        assertEquals(2, ns.size());
        // The test does not assume any post order: it picks the notification titled Golo!, and the
        // other one must be the data message.
        Notification n = ns.get(0).extras.getString(Notification.EXTRA_TITLE).equals("Golo!") ? ns.get(0) : ns.get(1);
        Notification d = n == ns.get(0) ? ns.get(1) : ns.get(0);
        assertEquals("Vê em direto", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Hoje", d.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Novo programa", d.extras.getString(Notification.EXTRA_TEXT));
        assertNull(d.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("programacao", d.getChannelId());
        assertEquals("direto", shadowOf(d.contentIntent).getSavedIntent().getStringExtra("abrir"));
    }

    @Test public void novoTokenSubscreveOsTopicosDeNovo() throws Exception {
        // onNewToken needs the default FirebaseApp to exist; the wait then passes once both topics
        // are queued again.
        FirebaseApp.initializeApp(servico);
        servico.onNewToken("novo");
        esperarTopicos(servico);
    }
}
