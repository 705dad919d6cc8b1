/*
 * The app's start. Opens the channel's site in a WebView with JavaScript on, hands the site's calls
 * to GravacaoService through the "App" JavaScript interface, and answers the requests for
 * gravacoes.local with GravacaoService.servir. criarCanal sets up the "programacao" channel that
 * AlarmeReceiver and AlertasService post on, and every topic in TOPICOS is subscribed. An intent
 * with abrir = "direto" opens the site's live section, at start and when already open.
 */
package com.zendetra.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends Activity {

    /** Tópicos de notificações push a que a app se subscreve. */
    static final String[] TOPICOS = {"todos", "programacao"};

    private WebView web;

    /** Cria o canal "programacao" dos avisos (Android 8 e acima). */
    static void criarCanal(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(new NotificationChannel("programacao",
                "Programação", NotificationManager.IMPORTANCE_HIGH));
    }

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        criarCanal(this);
        FirebaseApp.initializeApp(this);
        try {
            for (String t : TOPICOS) FirebaseMessaging.getInstance().subscribeToTopic(t);
        } catch (Exception ignorar) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Ponte(this), "App");
        web.setWebViewClient(new WebViewClient() {
            // As gravações servem-se daqui; o resto segue para a rede.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, String url) {
                Uri u = Uri.parse(url);
                return GravacaoService.HOST.equals(u.getHost())
                        ? GravacaoService.servir(MainActivity.this, u) : null;
            }
        });
        setContentView(web);
        web.loadUrl(getString(R.string.site) + (direto(getIntent()) ? "#direto" : ""));
    }

    /** Os avisos abrem a app já aberta com SINGLE_TOP / CLEAR_TOP. */
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        if (direto(i)) web.loadUrl(getString(R.string.site) + "#direto");
    }

    static boolean direto(Intent i) {
        return "direto".equals(i.getStringExtra("abrir"));
    }

    /** O que o site chama: window.App.marcar(...), App.lista(), ... */
    static class Ponte {
        final Context c;

        Ponte(Context c) { this.c = c.getApplicationContext(); }

        @JavascriptInterface
        public String marcar(long ini, long fim, String titulo, String url) {
            return GravacaoService.marcar(c, ini, fim, titulo, url);
        }

        @JavascriptInterface
        public String lista() { return GravacaoService.ler(c).toString(); }

        @JavascriptInterface
        public boolean apagar(String id) { return GravacaoService.apagar(c, id); }

        @JavascriptInterface
        public void exportar(String id) { GravacaoService.exportar(c, id); }

        @JavascriptInterface
        public void lembrar(long ini, String titulo) { GravacaoService.lembrar(c, ini, titulo); }

        @JavascriptInterface
        public void cancelarLembrete(long ini) { GravacaoService.cancelarLembrete(c, ini); }

        @JavascriptInterface
        public void definirStream(String url) { GravacaoService.definirStream(c, url); }
    }
}
