/*
 * Builds MainActivity under Robolectric and checks what onCreate sets up: the WebView's address,
 * JavaScript, the App bridge, the request interceptor, the notification channel, the permission
 * request and the topic subscriptions. It also checks that recordings are served from their folder
 * under gravacoes.local, with 404 for any other path. A last test shows that abrir=direto opens
 * the live section both at start and on a new intent to a running activity.
 */
package com.zendetra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * onCreate starts Firebase, whose static state would otherwise leak into the next test.
     */
    @After public void limpar() throws Exception { AlertasServiceTest.limparFirebase(); }

    static WebView web(MainActivity a) {
        // setContentView(web) makes the WebView the only child of the content frame.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void arrancaComOSiteAPonteOInterceptorOCanalEOsTopicos() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = web(a);
        // The test build is expected to resolve R.string.site to this address, with no fragment
        // added for a plain launch.
        assertEquals("http://127.0.0.1:8000/", shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(w).getJavascriptInterface("App") instanceof MainActivity.Ponte);
        // Hosts other than gravacoes.local get null, so the WebView loads them from the network.
        assertNull(w.getWebViewClient().shouldInterceptRequest(w, "http://127.0.0.1:8000/a.js"));
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel("programacao"));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        AlertasServiceTest.esperarTopicos(a);
    }

    @Test public void oWebViewTocaAsGravacoesDaPastaEDa404AoResto() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = web(a);
        // A null url with no stream set still creates an entry; its folder is then filled by hand.
        String id = GravacaoService.marcar(a, System.currentTimeMillis() + 3600000, 0, "Jogo", null);
        File dir = new File(GravacaoService.achar(a, id).getString("dir"));
        dir.mkdirs();
        Files.write(new File(dir, "index.m3u8").toPath(), "#EXTM3U\n".getBytes());
        Files.write(new File(dir, "s00000.ts").toPath(), new byte[]{7, 7});
        WebResourceResponse r = w.getWebViewClient()
                .shouldInterceptRequest(w, "http://gravacoes.local/" + id + "/index.m3u8");
        assertEquals(200, r.getStatusCode());
        // Playlists are served with the HLS MIME type and segments as video/mp2t.
        assertEquals("application/vnd.apple.mpegurl", r.getMimeType());
        assertEquals("#EXTM3U\n", new String(r.getData().readAllBytes()));
        r = w.getWebViewClient().shouldInterceptRequest(w, "http://gravacoes.local/" + id + "/s00000.ts");
        assertEquals("video/mp2t", r.getMimeType());
        assertArrayEquals(new byte[]{7, 7}, r.getData().readAllBytes());
        // An unknown id, a missing segment, a file type outside the recording and a path that
        // climbs out with .. each get a 404 with an empty body. Because the response is not null,
        // the WebView never sends these requests to the network.
        for (String mau : new String[]{"x/index.m3u8", id + "/s00001.ts", id + "/a.mp4", id + "/../" + id + "/index.m3u8"}) {
            r = w.getWebViewClient().shouldInterceptRequest(w, "http://gravacoes.local/" + mau);
            assertEquals(mau, 404, r.getStatusCode());
            assertEquals(0, r.getData().available());
        }
    }

    @Test public void abrirDiretoAbreADiretoNoArranqueENumNovoIntent() {
        Intent direto = new Intent().putExtra("abrir", "direto");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(direto).setClassName("com.zendetra.app", MainActivity.class.getName())).setup();
        assertEquals("http://127.0.0.1:8000/#direto", shadowOf(web(c.get())).getLastLoadedUrl());
        // A second activity starts without the extra and then gets the intent while running, as a
        // tap on a notification does.
        c = Robolectric.buildActivity(MainActivity.class).setup();
        c.newIntent(direto);
        assertEquals("http://127.0.0.1:8000/#direto", shadowOf(web(c.get())).getLastLoadedUrl());
    }
}
