/*
 * Exercises GravacaoService through MainActivity.Ponte, making the same calls the site makes,
 * against a local HTTP server that plays a live HLS stream. The server offers a master list that
 * points at a media list of four 10-byte segments, plus an empty media list, and answers 404 for
 * anything else. The tests take the intent the app started from Robolectric's queue and start the
 * service with it by hand. They then poll the entries that lista() returns until the expected
 * state appears. Together they cover stream choice, scheduling and alarms, recording, resume and
 * failure states, deletion, export to a fake MediaStore, reminders and re-arming after boot.
 */
package com.zendetra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GravacaoServiceTest {

    Application app;
    MainActivity.Ponte ponte;
    ShadowAlarmManager alarmes;
    /** O stream ao vivo, em 127.0.0.1: caminho → conteúdo. */
    final Map<String, byte[]> rotas = new HashMap<>();
    HttpServer servidor;
    /**
     * Read once when the test object is built. Times passed to marcar and lembrar, and the
     * expected values, are offsets from it; 348 allows 2 s between it and the service's own clock.
     */
    long agora = System.currentTimeMillis();

    @Before public void preparar() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ponte = new MainActivity.Ponte(app);
        alarmes = shadowOf(app.getSystemService(AlarmManager.class));
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", t -> {
            byte[] b = rotas.get(t.getRequestURI().getPath());
            // A length of -1 makes HttpServer send no body, so unknown paths get an empty 404.
            t.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) t.getResponseBody().write(b);
            t.close();
        });
        servidor.start();
        rotas.put("/mestre.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nmedia.m3u8\n".getBytes());
        // Four segments of 2, 2, 1.5 and 2 s, with a discontinuity before c. A first recording
        // pass is expected to keep only b, c and d.
        rotas.put("/media.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\na.ts\n"
                + "#EXTINF:2.0,\nb.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:1.5,\nc.ts\n#EXTINF:2.0,\nd.ts\n").getBytes());
        // A valid list with no segments, used to reach the erro state.
        rotas.put("/vazia.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n".getBytes());
        for (String s : new String[]{"a", "b", "c", "d"}) rotas.put("/" + s + ".ts", new byte[10]);
    }

    @After public void parar() { servidor.stop(0); }

    String url(String caminho) { return "http://127.0.0.1:" + servidor.getAddress().getPort() + caminho; }

    /**
     * Polls up to 400 times, 50 ms apart, for about 20 s in all. Each round runs the main looper's
     * pending tasks, so work the service posts back to the main thread gets done. The final assert
     * fails the test if the condition never held.
     */
    static void esperar(BooleanSupplier feito) throws Exception {
        for (int i = 0; i < 400 && !feito.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(feito.getAsBoolean());
    }

    JSONObject entrada(String id) throws Exception {
        JSONArray a = new JSONArray(ponte.lista());
        for (int i = 0; i < a.length(); i++)
            if (id.equals(a.getJSONObject(i).getString("id"))) return a.getJSONObject(i);
        return null;
    }

    /**
     * Returns null instead of throwing when the entry is gone: entrada then gives null, and the
     * call on it throws inside the try. The polls at 411, 418 and 456 rely on this.
     */
    String campo(String id, String chave) {
        try { return entrada(id).optString(chave); } catch (Exception e) { return null; }
    }

    String estado(String id) { return campo(id, "estado"); }

    /** Arranca o serviço como o sistema o faria com o intent que a app lhe mandou. */
    ServiceController<GravacaoService> servico() {
        // Takes the oldest intent the app started and removes it from the queue, so each call uses
        // up one start.
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals(GravacaoService.class.getName(), it.getComponent().getClassName());
        // Uses startId 1; in the deletion test, PARAR later reaches this same controller with
        // startId 2.
        return Robolectric.buildService(GravacaoService.class, it).create().startCommand(0, 1);
    }

    @Test public void definirStreamGuardaSoEnderecosHttpQueMarcarUsa() throws Exception {
        // The rtmp address at 344 is expected to be ignored, which leaves the http one as the
        // stream marcar uses when its url is null.
        ponte.definirStream("http://127.0.0.1/direto.m3u8");
        ponte.definirStream("rtmp://outro/direto");
        JSONObject o = entrada(ponte.marcar(0, 0, "Agora", null));
        assertEquals("http://127.0.0.1/direto.m3u8", o.getString("url"));
        // Início 0 = agora; fim vazio = 1 h.
        assertEquals(agora, o.getLong("ini"), 2000);
        assertEquals(o.getLong("ini") + 3600000, o.getLong("fim"));
    }

    @Test public void marcarGuardaAEntradaArmaOAlarmeEAcordaOServico() throws Exception {
        long ini = agora + 3600000;
        String id = ponte.marcar(ini, ini + 10 * 3600000, "Jogo", url("/mestre.m3u8"));
        JSONObject o = entrada(id);
        assertEquals("marcada", o.getString("estado"));
        // A ten-hour request is expected to be cut to six hours after the start.
        assertEquals(ini + 6 * 3600000, o.getLong("fim"));
        ShadowAlarmManager.ScheduledAlarm al = alarmes.getNextScheduledAlarm();
        // The GRAV alarm is set 60000 ms, one minute, before the start.
        assertEquals(ini - 60000, al.getTriggerAtMs());
        // marcar also starts the service right away with VERIFICAR, before any alarm fires.
        assertEquals("VERIFICAR", shadowOf(app).getNextStartedService().getAction());
        // O alarme GRAV, ao disparar, acorda o serviço pelo AlarmeReceiver.
        Intent disparo = shadowOf(al.operation).getSavedIntent();
        assertEquals("GRAV", disparo.getAction());
        new AlarmeReceiver().onReceive(app, disparo);
        assertEquals("VERIFICAR", shadowOf(app).getNextStartedService().getAction());
    }

    @Test public void gravaOsSegmentosNovosDaListaMestreAtePronta() throws Exception {
        // Start 0 means now and the end is 2 s away, so recording begins at once and the entry
        // reaches pronta within esperar's limit.
        String id = ponte.marcar(0, agora + 2000, "Jogo", url("/mestre.m3u8"));
        ServiceController<GravacaoService> s = servico();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("● A gravar: Jogo", shadowOf(nm).getNotification(GravacaoService.NOTIF_ID)
                .extras.getString(Notification.EXTRA_TEXT));
        esperar(() -> "pronta".equals(estado(id)));
        JSONObject o = entrada(id);
        // Na primeira passagem só os três segmentos mais recentes.
        assertEquals(6, o.getLong("dur"));
        // Segments b, c and d last 2 + 1.5 + 2 = 5.5 s, which is stored as 6 in dur, and weigh 3 ×
        // 10 = 30 bytes.
        assertEquals(30, o.getLong("tam"));
        String lista = new String(Files.readAllBytes(new File(o.getString("dir"), "index.m3u8").toPath()));
        // The copies are renumbered from s00000. The local list keeps the discontinuity before c
        // and is closed with EXT-X-ENDLIST.
        assertTrue(lista, lista.endsWith("#EXTINF:2.0,\ns00000.ts\n#EXT-X-DISCONTINUITY\n"
                + "#EXTINF:1.5,\ns00001.ts\n#EXTINF:2.0,\ns00002.ts\n#EXT-X-ENDLIST\n"));
        assertFalse(new File(o.getString("dir"), "s00003.ts").exists());
        // Acabada a gravação, a verificação seguinte para o serviço.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    @Test public void semSegmentosDaErroPassadaFicaPerdidaEInterrompidaRetoma() throws Exception {
        String vazia = ponte.marcar(0, agora + 2000, "Vazia", url("/vazia.m3u8"));
        // This entry ended an hour ago and was never recorded, so it is expected to become perdida
        // with no attempt to record.
        String passada = ponte.marcar(agora - 7200000, agora - 3600000, "Passada", url("/media.m3u8"));
        String retomada = ponte.marcar(0, agora + 2000, "Retomada", url("/media.m3u8"));
        // Fakes an earlier, interrupted run of this recording: a 4 s list with one segment on
        // disk, and the entry set through mudar to gravando with dur 4.
        File dir = new File(entrada(retomada).getString("dir"));
        dir.mkdirs();
        Files.write(new File(dir, "index.m3u8").toPath(),
                "#EXTM3U\n#EXTINF:4.0,\ns00000.ts\n#EXT-X-ENDLIST\n".getBytes());
        GravacaoService.mudar(app, retomada, "estado", "gravando");
        GravacaoService.mudar(app, retomada, "dur", 4);
        servico();
        esperar(() -> "erro".equals(estado(vazia)) && "pronta".equals(estado(retomada)));
        assertEquals("perdida", estado(passada));
        // The 4 s already kept plus 5.5 s from b, c and d make 9.5, which is stored as 10.
        assertEquals(10, entrada(retomada).getLong("dur"));
        String lista = new String(Files.readAllBytes(new File(dir, "index.m3u8").toPath()));
        // New segments continue the numbering at s00001 after a discontinuity, so the old part
        // stays in the same list.
        assertTrue(lista, lista.contains("#EXTINF:4.0,\ns00000.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:2.0,\ns00001.ts\n"));
    }

    @Test public void apagarParaAGravacaoERemovePastaEntradaEAlarme() throws Exception {
        String aGravar = ponte.marcar(0, agora + 60000, "Longa", url("/media.m3u8"));
        // An end of 0 gives the default of one hour after the start.
        String futura = ponte.marcar(agora + 3600000, 0, "Futura", url("/media.m3u8"));
        // One alarm is expected to be pending before deletion; 422 checks that none remain once
        // both entries are gone.
        assertEquals(1, alarmes.getScheduledAlarms().size());
        ServiceController<GravacaoService> s = servico();
        // Waits until bytes are counted, so the recording thread is running when apagar is called.
        esperar(() -> !"0".equals(campo(aGravar, "tam")));
        File dir = new File(entrada(aGravar).getString("dir"));
        ponte.apagar(aGravar);
        ponte.apagar(futura);
        Intent it;
        // Drains every started intent. Only PARAR is passed to the running service, as startId 2;
        // the other actions are dropped.
        while ((it = shadowOf(app).getNextStartedService()) != null)
            if ("PARAR".equals(it.getAction())) s.withIntent(it).startCommand(0, 2);
        esperar(() -> "[]".equals(ponte.lista()));
        assertFalse(dir.exists());
        // The recording thread is named grav- plus the id, and it must have ended.
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("grav-" + aGravar)));
        assertTrue(alarmes.getScheduledAlarms().isEmpty());
    }

    /** Faz de MediaStore: guarda o vídeo inserido num ficheiro. */
    public static class Galeria extends ContentProvider {
        /**
         * These fields are static because Robolectric creates the provider itself; the test reads
         * back what the service gave it.
         */
        static ContentValues valores;
        static File video;
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri u, ContentValues v) { valores = v; return Uri.withAppendedPath(u, "1"); }
        /**
         * Merges a later update, such as is_pending 0, into the values saved by insert.
         */
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { valores.putAll(v); return 1; }
        @Override public ParcelFileDescriptor openFile(Uri u, String modo) throws java.io.FileNotFoundException {
            // Whatever the service writes into the new item lands in the temp file set at 441.
            return ParcelFileDescriptor.open(video, ParcelFileDescriptor.parseMode(modo));
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return "video/mp4"; }
    }

    @Test public void exportarJuntaOsSegmentosNumMp4NaGaleria() throws Exception {
        Galeria.video = File.createTempFile("video", ".mp4");
        // Registered under the authority media, so the MediaStore URIs the service uses reach
        // Galeria.
        Robolectric.setupContentProvider(Galeria.class, "media");
        String id = ponte.marcar(agora + 3600000, 0, "Jogo: A/B!", url("/media.m3u8"));
        File dir = new File(entrada(id).getString("dir"));
        dir.mkdirs();
        // Duas tramas ADTS, que o MP4 leva sem cabeçalho; um segmento ilegível fica de fora. (A
        // sombra do MediaExtractor só avança depois de ler, por isso só um segmento tem faixas.)
        byte[] adts = {(byte) 0xFF, (byte) 0xF1, 0x4C, (byte) 0x80, 0x01, 0x5F, (byte) 0xFC, 1, 2, 3,
                       (byte) 0xFF, (byte) 0xF1, 0x4C, (byte) 0x80, 0x01, 0x5F, (byte) 0xFC, 4, 5, 6};
        File f = new File(dir, "s00000.ts");
        Files.write(f.toPath(), adts);
        // One byte with no registered track: the unreadable segment that must be left out.
        Files.write(new File(dir, "s00001.ts").toPath(), new byte[1]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), adts);
        ponte.exportar(id);
        esperar(() -> "guardado".equals(campo(id, "exp")));
        // Only the six payload bytes reach the file, showing that the frame headers were dropped
        // and that s00001 added nothing.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, Files.readAllBytes(Galeria.video.toPath()));
        // The colon, slash and exclamation mark of the title are dropped, and the id makes each
        // name unique: "Jogo: A/B!" gives "Jogo AB", then the id and .mp4.
        assertEquals("Jogo AB " + id + ".mp4", Galeria.valores.getAsString("_display_name"));
        assertEquals("Movies/CanalExemplo", Galeria.valores.getAsString("relative_path"));
        // is_pending 0 shows that the insert was followed by an update once the file was written.
        assertEquals(0, (int) Galeria.valores.getAsInteger("is_pending"));
        // Sem segmentos, dá erro.
        String vazia = ponte.marcar(agora + 3600000, 0, "Vazia", url("/media.m3u8"));
        ponte.exportar(vazia);
        esperar(() -> "erro".equals(campo(vazia, "exp")));
    }

    @Test public void lembreteAvisaUmMinutoAntesEAbreODiretoOuCancelase() throws Exception {
        long ini = agora + 3600000;
        ponte.lembrar(ini, "Jornal");
        ShadowAlarmManager.ScheduledAlarm al = alarmes.peekNextScheduledAlarm();
        assertEquals(ini - 60000, al.getTriggerAtMs());
        new AlarmeReceiver().onReceive(app, shadowOf(al.operation).getSavedIntent());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<Notification> ns = shadowOf(nm).getAllNotifications();
        assertEquals(1, ns.size());
        assertEquals("programacao", ns.get(0).getChannelId());
        assertEquals("Daqui a 1 minuto: Jornal. Toca para assistir.",
                ns.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent abre = shadowOf(ns.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
        // Tapping the reminder opens MainActivity with abrir set to direto, which its start and
        // onNewIntent turn into the live section.
        assertEquals("direto", abre.getStringExtra("abrir"));
        ponte.cancelarLembrete(ini);
        assertTrue(alarmes.getScheduledAlarms().isEmpty());
        // Reminders live in the lemb preference as a JSON object keyed by start time; cancelling
        // the only one leaves an empty object.
        assertEquals("{}", app.getSharedPreferences(GravacaoService.PREF, Context.MODE_PRIVATE).getString("lemb", ""));
    }

    @Test public void depoisDoArranqueRearmaGravacoesELembretesFuturos() throws Exception {
        String id = ponte.marcar(agora + 3600000, 0, "Jogo", url("/media.m3u8"));
        ponte.lembrar(agora + 7200000, "Futuro");
        ponte.lembrar(agora - 7200000, "Passado");
        // Dropping every alarm plays out a reboot; after it, only the boot broadcast can bring
        // them back.
        ShadowAlarmManager.reset();
        // Drains the start intents that marcar left, so 500 sees only the one sent on boot.
        while (shadowOf(app).getNextStartedService() != null) {}

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Two alarms come back: one for the recording and one for the future reminder. The past
        // reminder gets none.
        assertEquals(2, alarmes.getScheduledAlarms().size());
        JSONObject l = new JSONObject(app.getSharedPreferences(GravacaoService.PREF, Context.MODE_PRIVATE).getString("lemb", ""));
        assertTrue(l.has(String.valueOf(agora + 7200000)));
        // A reminder whose time has passed is also removed from lemb.
        assertFalse(l.has(String.valueOf(agora - 7200000)));
        assertEquals("VERIFICAR", shadowOf(app).getNextStartedService().getAction());
        // Re-arming leaves a future recording in the marcada state.
        assertEquals("marcada", estado(id));
    }
}
