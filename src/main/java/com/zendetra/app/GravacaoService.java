/*
 * Schedules, captures, serves and exports recordings of an HLS live stream. marcar adds an entry
 * to a JSON list kept in SharedPreferences, arms an alarm and wakes the service. The service polls
 * that list every 10 s, starting one Gravador thread per entry whose time has come. Each Gravador
 * polls the remote playlist, saves new .ts segments into the entry's folder and rewrites a local
 * index.m3u8 after every segment, so servir can hand the recording to the WebView while it grows.
 * Entries move from marcada to gravando, then to pronta, erro or perdida. Every read-modify-write
 * of the list goes through LOCK, because the main thread, recorder threads and export threads all
 * update it. exportar later remuxes the saved segments into one MP4 in public storage.
 */
package com.zendetra.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Motor de gravação.
 *
 * GUARDAR ≠ EXPORTAR.
 *  • GUARDAR = capturar os segmentos HLS (.ts) + a playlist para a pasta privada
 *    da app (…/Gravacoes/), reproduzível no leitor interno.
 *  • EXPORTAR = juntar os segmentos e escrever o .mp4 na galeria/armazenamento
 *    público.
 */
public class GravacaoService extends Service {

    /**
     * One preferences file holds three keys: the recording list under "lista", the last stream URL
     * under "stream" and the reminder map under "lemb".
     */
    static final String PREF = "gravacoes";
    static final String HOST = "gravacoes.local";

    /** Pasta privada das gravações: o volume (interno ou cartão SD) com mais
     *  espaço livre. */
    static File base(Context c) {
        // maisLivre starts at -1, so the first non-null volume wins even with zero bytes free; a
        // volume with more space replaces it. Each recording stores its own absolute "dir" when it
        // is marked, so a later change of volume does not move existing recordings.
        File escolhida = null;
        long maisLivre = -1;
        try {
            File[] todos = c.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
            if (todos != null) for (File d : todos) {
                if (d == null) continue;
                d.mkdirs();
                long l = d.getUsableSpace();
                if (l > maisLivre) { maisLivre = l; escolhida = d; }
            }
        } catch (Exception ignore) {}
        // Falls back to internal storage when no external app directory is available or the lookup
        // throws.
        if (escolhida == null) escolhida = c.getFilesDir();
        File g = new File(escolhida, "Gravacoes");
        g.mkdirs();
        return g;
    }

    /** Espaço livre real na volume de armazenamento privado das gravações. */
    static long espacoLivre(Context c) {
        // A failure reports 0 bytes, which the recorder treats as below its 300 MB floor, so
        // recording stops.
        try { return base(c).getUsableSpace(); } catch (Exception e) { return 0; }
    }

    /**
     * Static lock shared by every thread in the process that touches the list. Java monitors are
     * reentrant, so mudar and marcar can call ler and guardar while already holding it.
     */
    static final Object LOCK = new Object();

    /* ─────────────────────────────────────────────────────────────────────
     * Registo persistente (SharedPreferences + JSON).
     * ───────────────────────────────────────────────────────────────────── */

    static JSONArray ler(Context c) {
        // Parses a fresh copy on every call, so callers never share objects. Missing or corrupt
        // JSON yields an empty list, and the next guardar would then overwrite the stored value.
        synchronized (LOCK) {
            try {
                return new JSONArray(c.getSharedPreferences(PREF, MODE_PRIVATE).getString("lista", "[]"));
            } catch (Exception e) { return new JSONArray(); }
        }
    }

    static void guardar(Context c, JSONArray a) {
        synchronized (LOCK) {
            // commit() writes synchronously, so a ler on another thread right afterwards sees this
            // version.
            c.getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("lista", a.toString()).commit();
        }
    }

    /**
     * Rewrites the whole list even when no entry matches, and updates every entry carrying that
     * id. The recorder calls this twice per saved segment, so each call costs a full parse and
     * serialise.
     */
    static void mudar(Context c, String id, String campo, Object valor) {
        synchronized (LOCK) {
            JSONArray a = ler(c);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && id.equals(o.optString("id"))) {
                    try { o.put(campo, valor); } catch (Exception ignore) {}
                }
            }
            guardar(c, a);
        }
    }

    /**
     * Not locked and returns a detached copy. Changing the returned object does not persist; use
     * mudar for that.
     */
    static JSONObject achar(Context c, String id) {
        JSONArray a = ler(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) return o;
        }
        return null;
    }

    /** O URL do stream deve estar disponível mesmo sem estarmos dentro da app. */
    static String streamGuardado(Context c) {
        // Returns an empty string when no stream was ever saved.
        return c.getSharedPreferences(PREF, MODE_PRIVATE).getString("stream", "");
    }

    static void definirStream(Context c, String url) {
        // Values that do not start with "http" are ignored silently, so the previous URL stays.
        if (url != null && url.startsWith("http")) {
            c.getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("stream", url).apply();
        }
    }

    /* ───────────────────────── Marcar / apagar ───────────────────────── */

    /** Marca uma gravação. ini/fim em epoch ms. Devolve o id. */
    static String marcar(Context c, long ini, long fim, String titulo, String url) {
        // Without a usable URL the saved stream is used, which can be an empty string.
        if (url == null || !url.startsWith("http")) url = streamGuardado(c);
        long agora = System.currentTimeMillis();
        // Normalises the window. A start of 0 means now, and an end at or before the start gives
        // one hour. Anything longer is cut to six hours; for example, a start at 10:00 with an end
        // at 18:00 is stored as 10:00 to 16:00.
        if (ini <= 0) ini = agora;
        if (fim <= ini) fim = ini + 60 * 60 * 1000L;
        if (fim - ini > 6 * 60 * 60 * 1000L) fim = ini + 6 * 60 * 60 * 1000L; // máx 6 h

        // The id is the start time formatted to the second, plus "_" and the current time's
        // milliseconds (0–999). It only contains letters, digits and underscores, which servir's
        // path check requires.
        String id = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(ini))
                + "_" + (agora % 1000);
        // The folder is fixed now from base() and stored in the entry; it is only created when
        // recording begins.
        File dir = new File(base(c), id);

        try {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("t", titulo == null ? "Gravação" : titulo);
            o.put("ini", ini);
            o.put("fim", fim);
            o.put("url", url);
            o.put("dir", dir.getAbsolutePath());
            o.put("estado", "marcada"); // marcada | gravando | pronta | erro | perdida
            o.put("dur", 0);            // segundos capturados
            o.put("tam", 0);            // bytes
            o.put("criado", agora);
            // Read, append and write happen under one lock, so two concurrent marks cannot drop
            // each other's entry.
            synchronized (LOCK) {
                JSONArray a = ler(c);
                a.put(o);
                guardar(c, a);
            }
        } catch (Exception ignore) {}

        // The alarm is skipped when its time has already passed; the acordar call makes the
        // service check the list straight away.
        armarGravacao(c, id, ini);
        acordar(c);
        return id;
    }

    /** Apaga uma gravação. Para-a a meio e liberta o espaço. Devolve imediatamente. */
    static boolean apagar(Context c, String id) {
        // Pede ao serviço que pare o motor; a pasta e o registo só são removidos
        // depois de ele largar os ficheiros.
        Intent it = new Intent(c, GravacaoService.class).setAction("PARAR")
                .putExtra("id", id).putExtra("apagar", true);
        // If the service cannot be started, the entry and folder are removed at once without
        // waiting for a recorder.
        try { c.startService(it); } catch (Exception e) { apagarJa(c, id); }
        // Always reports true; the actual removal may still be pending on the service.
        return true;
    }

    /** Remove de vez: ficheiros + registo. Chamado depois de o motor parar. */
    static void apagarJa(Context c, String id) {
        // The folder path comes from the stored entry, so it is removed before the entry that
        // names it.
        JSONObject o = achar(c, id);
        if (o != null) apagarPasta(new File(o.optString("dir")));
        synchronized (LOCK) {
            JSONArray a = ler(c), n = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject x = a.optJSONObject(i);
                if (x != null && !id.equals(x.optString("id"))) n.put(x);
            }
            guardar(c, n);
        }
        // Rebuilds the same GRAV PendingIntent identity so any pending start alarm for this id is
        // dropped.
        cancelarAlarme(c, "GRAV", id);
    }

    static void apagarPasta(File f) {
        if (f == null || !f.exists()) return;
        File[] fs = f.listFiles();
        // Recurses into subfolders because File.delete only removes empty directories.
        if (fs != null) for (File x : fs) { if (x.isDirectory()) apagarPasta(x); else x.delete(); }
        f.delete();
    }

    /* ───────────────────────── Alarmes ───────────────────────────────── */

    /** Acorda o serviço (em primeiro plano a partir do Android 8). */
    static void acordar(Context c) {
        // onStartCommand only distinguishes PARAR, so this action simply leads to verificar.
        Intent it = new Intent(c, GravacaoService.class).setAction("VERIFICAR");
        try {
            // On API 26+ a service started this way must call startForeground quickly, which
            // onStartCommand does first through primeiroPlano.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(it);
            else c.startService(it);
        } catch (Exception e) {
            // If the foreground start throws, a plain start is tried; its failure is ignored.
            try { c.startService(it); } catch (Exception ignore) {}
        }
    }

    /**
     * The PendingIntent identity is the action tipo plus the request code hash of tipo+chave. The
     * same pair always yields a matching PendingIntent, so FLAG_UPDATE_CURRENT replaces its extras
     * and cancelarAlarme can find it.
     */
    static PendingIntent pi(Context c, String tipo, String chave, Intent extra) {
        Intent it = extra != null ? extra : new Intent();
        it.setClass(c, AlarmeReceiver.class).setAction(tipo).putExtra("chave", chave);
        int fl = PendingIntent.FLAG_UPDATE_CURRENT;
        // API 23+ requires or allows an explicit mutability flag; these intents are never modified
        // by the receiver side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) fl |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(c, (tipo + chave).hashCode(), it, fl);
    }

    /**
     * Chooses the most precise wake-up alarm the platform allows, all in wall-clock RTC_WAKEUP
     * time.
     */
    static void armar(Context c, long quando, PendingIntent p) {
        AlarmManager am = (AlarmManager) c.getSystemService(ALARM_SERVICE);
        if (am == null) return;
        try {
            // On API 31+ without exact-alarm permission, an inexact alarm that still fires in idle
            // mode is used, so the start may come late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // Sem permissão de alarme exato: fica aproximado.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, p);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, p);
            } else {
                am.setExact(AlarmManager.RTC_WAKEUP, quando, p);
            }
        } catch (Exception e) {
            // Any exception from the precise calls drops to a plain set(); a failure there is
            // ignored, leaving only the service's own polling.
            try { am.set(AlarmManager.RTC_WAKEUP, quando, p); } catch (Exception ignore) {}
        }
    }

    static void cancelarAlarme(Context c, String tipo, String chave) {
        AlarmManager am = (AlarmManager) c.getSystemService(ALARM_SERVICE);
        // Extras do not take part in PendingIntent matching, so a fresh one without extras still
        // cancels the armed alarm.
        if (am != null) { try { am.cancel(pi(c, tipo, chave, null)); } catch (Exception ignore) {} }
    }

    /** Marca o alarme que arranca a captura 1 min antes do início. */
    static void armarGravacao(Context c, String id, long ini) {
        // The alarm fires one minute before the start; for example, a start at 20:00:00 gives
        // 19:59:00. When that moment is already past, nothing is armed.
        long quando = ini - 60 * 1000L;
        if (quando > System.currentTimeMillis())
            armar(c, quando, pi(c, "GRAV", id, null));
    }

    /** Marca o lembrete de 1 min antes do início. */
    static void lembrar(Context c, long ini, String titulo) {
        try {
            // Reminders persist as a JSON object from the start time in ms, as a string, to the
            // title. A second reminder for the same start overwrites the title.
            JSONObject l = new JSONObject(c.getSharedPreferences(PREF, MODE_PRIVATE).getString("lemb", "{}"));
            l.put(String.valueOf(ini), titulo);
            c.getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("lemb", l.toString()).apply();
        } catch (Exception ignore) {}
        // A past reminder time is saved but not armed; rearmar later drops it.
        long quando = ini - 60 * 1000L;
        if (quando > System.currentTimeMillis())
            armar(c, quando, pi(c, "LEMB", String.valueOf(ini),
                    new Intent().putExtra("t", titulo).putExtra("ini", ini)));
    }

    /**
     * Removes the saved reminder and its alarm; a missing key is simply a no-op.
     */
    static void cancelarLembrete(Context c, long ini) {
        try {
            JSONObject l = new JSONObject(c.getSharedPreferences(PREF, MODE_PRIVATE).getString("lemb", "{}"));
            l.remove(String.valueOf(ini));
            c.getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("lemb", l.toString()).apply();
        } catch (Exception ignore) {}
        cancelarAlarme(c, "LEMB", String.valueOf(ini));
    }

    /** Rearma os alarmes das gravações marcadas e dos lembretes guardados. */
    static void rearmar(Context c) {
        // Re-arms start alarms for every marcada entry. It wakes the service when something is
        // marked or still recording with its end in the future.
        long agora = System.currentTimeMillis();
        JSONArray a = ler(c);
        boolean pend = false;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            String e = o.optString("estado");
            if ("marcada".equals(e)) { armarGravacao(c, o.optString("id"), o.optLong("ini")); pend = true; }
            // A gravando entry whose end has passed is left for verificar to close.
            if ("gravando".equals(e) && o.optLong("fim") > agora) pend = true;
        }
        // lembretes
        try {
            JSONObject l = new JSONObject(c.getSharedPreferences(PREF, MODE_PRIVATE).getString("lemb", "{}"));
            JSONArray ks = l.names();
            if (ks != null) for (int i = 0; i < ks.length(); i++) {
                // A non-numeric key throws here, which abandons the loop and skips the final
                // write.
                long ini = Long.parseLong(ks.getString(i));
                // Each future reminder is re-armed through lembrar, which also rewrites "lemb".
                // Past ones are removed from the map before the final write.
                if (ini > agora) lembrar(c, ini, l.optString(ks.getString(i)));
                else l.remove(ks.getString(i));
            }
            c.getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("lemb", l.toString()).apply();
        } catch (Exception ignore) {}
        if (pend) acordar(c);
    }

    /* ════════════════════════════════ SERVIÇO ═════════════════════════ */

    static final int NOTIF_ID = 4401;
    /**
     * Notification channel id, created on demand in notif.
     */
    static final String CANAL = "gravacoes";

    /**
     * The main-thread handler runs verificar, so ativos is only touched from the main thread and
     * needs no lock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Running recorders by recording id; an entry exists only while its thread was started by this
     * service instance.
     */
    private final Map<String, Gravador> ativos = new HashMap<>();
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    /**
     * Start-only service; binding is not supported.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent it, int flags, int startId) {
        // Goes to the foreground before any other work, which startForegroundService callers rely
        // on.
        primeiroPlano();
        // A null intent arrives when START_STICKY restarts the service; it goes straight to
        // verificar.
        String acao = it != null ? it.getAction() : null;
        if ("PARAR".equals(acao)) {
            String id = it.getStringExtra("id");
            if (id != null) {
                // Moving the stored end to now makes verificar treat a still-marked entry as
                // perdida. A running recorder keeps its own copied end, so it is stopped through
                // parar instead.
                try { mudar(this, id, "fim", System.currentTimeMillis()); } catch (Exception ignore) {}
                final Gravador g = ativos.remove(id);
                // The recorder finishes its current step, then writes the final playlist and state
                // itself.
                if (g != null) g.parar = true;
                else {
                    // Sem motor ativo: fecha o estado de uma gravação que ficou
                    // marcada como "gravando".
                    JSONObject o = achar(this, id);
                    // With no recorder, an entry stuck in gravando is closed as pronta if any
                    // seconds were captured, otherwise erro.
                    if (o != null && "gravando".equals(o.optString("estado")))
                        mudar(this, id, "estado", o.optLong("dur") > 0 ? "pronta" : "erro");
                }
                if (it.getBooleanExtra("apagar", false)) {
                    // A pasta só some DEPOIS de o motor largar o ficheiro.
                    // Deletion runs off the main thread. It waits up to 8 s for the recorder
                    // thread to release its files, then deletes whether or not the thread has
                    // finished.
                    new Thread(new Runnable() {
                        public void run() {
                            try { if (g != null && g.thread != null) g.thread.join(8000); } catch (Exception ignore) {}
                            apagarJa(GravacaoService.this, id);
                        }
                    }).start();
                }
            }
        }
        // Runs for every start, including PARAR, so the notification and stop decision update
        // immediately.
        verificar();
        // Asks the system to recreate the service after it is killed, with a null intent.
        return START_STICKY;
    }

    /**
     * Builds the persistent notification; the low-importance channel is created only the first
     * time.
     */
    private Notification notif(String txt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null && nm.getNotificationChannel(CANAL) == null)
                nm.createNotificationChannel(new NotificationChannel(CANAL,
                        "Gravações", NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification opens MainActivity, reusing it when it is already on top.
        Intent abrir = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int fl = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) fl |= PendingIntent.FLAG_IMMUTABLE;
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CANAL) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_alerta)
         .setContentTitle("Canal Exemplo — Gravações")
         .setContentText(txt)
         .setOngoing(true)
         .setContentIntent(PendingIntent.getActivity(this, 1, abrir, fl));
        return b.build();
    }

    /**
     * API 29+ needs a declared foreground type, and dataSync is used here. Failures are ignored,
     * so the service may continue without foreground status.
     */
    private void primeiroPlano() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NOTIF_ID, notif("A preparar…"),
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else
                startForeground(NOTIF_ID, notif("A preparar…"));
        } catch (Exception ignore) {}
    }

    /**
     * Periodic re-check, reposted every 10 s by verificar itself.
     */
    private final Runnable ciclo = new Runnable() { public void run() { verificar(); } };

    /** Lê o registo: arranca as gravações cuja hora chegou e espera pelas outras. */
    private void verificar() {
        // Clears any pending run, so calls from onStartCommand do not create parallel polling
        // loops.
        handler.removeCallbacks(ciclo);
        long agora = System.currentTimeMillis();
        JSONArray a = ler(this);
        int marcadas = 0;
        String aGravar = null;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id"), e = o.optString("estado");
            long ini = o.optLong("ini"), fim = o.optLong("fim");
            // Marked entries are lost once their end passes. They start from 20 s before the
            // start; with the 10 s poll, a start at 20:00:00 begins between 19:59:40 and about
            // 19:59:50.
            if ("marcada".equals(e)) {
                if (agora > fim) mudar(this, id, "estado", "perdida");
                else if (agora >= ini - 20000) {
                    // Arranca até 20 s antes do início.
                    comecar(o); aGravar = o.optString("t");
                } else marcadas++;
            } else if ("gravando".equals(e)) {
                Gravador g = ativos.get(id);
                // A recorder counts as alive only while its thread runs; a finished thread whose
                // entry still says gravando falls into the restart branch.
                if (g != null && g.thread.isAlive()) { aGravar = o.optString("t"); }
                else {
                    // O motor parou a meio: recomeça enquanto ainda houver tempo;
                    // os segmentos já gravados mantêm-se.
                    ativos.remove(id);
                    if (agora < fim) { comecar(o); aGravar = o.optString("t"); }
                    else mudar(this, id, "estado", "pronta");
                }
            } else ativos.remove(id); // acabada (pronta, erro ou perdida): o motor já não conta
        }
        // Nothing running and nothing waiting: release locks, drop the notification and stop.
        if (ativos.isEmpty() && marcadas == 0) {
            soltar(); try { stopForeground(true); } catch (Exception ignore) {}
            stopSelf(); return;
        }
        // Wake and Wi-Fi locks are held only while at least one recorder runs, not while merely
        // waiting.
        if (!ativos.isEmpty()) prender(); else soltar();

        // Shows the title of one active recording, or the count of waiting ones, for example "2
        // gravações marcadas".
        String txt = aGravar != null ? "● A gravar: " + aGravar
                : marcadas + (marcadas == 1 ? " gravação marcada" : " gravações marcadas");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) try { nm.notify(NOTIF_ID, notif(txt)); } catch (Exception ignore) {}
        // Keeps polling so starts, losses and dead threads are noticed even without alarms.
        handler.postDelayed(ciclo, 10000);
    }

    /**
     * Starts at most one recorder per id. The state is set to gravando before the thread starts,
     * so later polls take the recorder branch.
     */
    private void comecar(JSONObject o) {
        String id = o.optString("id");
        if (ativos.containsKey(id)) return;
        mudar(this, id, "estado", "gravando");
        Gravador g = new Gravador(this, o);
        ativos.put(id, g);
        // The thread is set before start() so verificar can always call thread.isAlive on this
        // recorder.
        g.thread = new Thread(g, "grav-" + id);
        g.thread.start();
    }

    /**
     * Keeps the CPU and Wi-Fi awake while recording; both locks are created lazily and reused.
     */
    private void prender() {
        try {
            if (wakeLock == null) wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "atitude:grav");
            // The 7-hour timeout exceeds the 6-hour recording cap, so a missed release cannot hold
            // the lock indefinitely.
            if (!wakeLock.isHeld()) wakeLock.acquire(7 * 3600 * 1000L);
            if (wifiLock == null) {
                WifiManager w = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // Uses the application context to obtain the Wi-Fi service.
                if (w != null) wifiLock = w.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "atitude:grav");
            }
            if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        } catch (Exception ignore) {}
    }
    /**
     * Releases only locks currently held, so repeated calls are harmless.
     */
    private void soltar() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignore) {}
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Exception ignore) {}
    }

    /**
     * Called when the foreground service reaches its time limit: every recorder is told to stop,
     * then the service ends.
     */
    @Override public void onTimeout(int id, int fg) {
        for (Gravador g : ativos.values()) g.parar = true;
        soltar(); stopSelf();
    }
    /**
     * Signals every recorder to stop; the threads still write their final playlist and state after
     * the service is gone.
     */
    @Override public void onDestroy() {
        handler.removeCallbacks(ciclo);
        for (Gravador g : ativos.values()) g.parar = true;
        soltar(); super.onDestroy();
    }

    /* ════════════════════════ GRAVADOR (um por gravação) ═══════════════ */

    static class Gravador implements Runnable {
        /**
         * Holds the application context, so the thread does not keep the service alive.
         */
        final Context context;
        /**
         * url0 is the stored stream URL; it may be a master playlist, which run replaces with its
         * first variant.
         */
        final String id, url0;
        /**
         * Copied once at construction, so later changes to the stored end do not affect this
         * thread.
         */
        final long fim;
        final File dir;
        /**
         * Written by the main thread and read by the recording thread, hence volatile.
         */
        volatile boolean parar = false;
        Thread thread;

        /**
         * Insertion order lets the oldest URIs be dropped first when trimming.
         */
        final LinkedHashSet<String> vistos = new LinkedHashSet<>(); // URIs já guardados
        /**
         * Accumulates the playlist body (EXTINF, file name and discontinuity lines) that
         * escreverLista wraps with a header.
         */
        final StringBuilder entradas = new StringBuilder();
        /**
         * Numbers the next segment file and decides between pronta and erro at the end.
         */
        int segmentCount = 0;
        /**
         * Only ever grows, so the local header covers the longest segment seen.
         */
        int targetDuration = 6;

        /**
         * dur and tam start from stored totals, so a resumed recording keeps counting from where
         * it stopped.
         */
        double dur = 0;
        long tam = 0;

        Gravador(Context c, JSONObject o) {
            this.context = c.getApplicationContext();
            this.id = o.optString("id");
            this.url0 = o.optString("url");
            this.fim = o.optLong("fim");
            this.dir = new File(o.optString("dir"));
            this.dur = o.optDouble("dur", 0);
            this.tam = o.optLong("tam", 0);
        }

        /**
         * Downloads the whole body into memory. Any status other than 200 throws, and the
         * connection is always closed.
         */
        static byte[] get(String u) throws Exception {
            HttpURLConnection k = (HttpURLConnection) new URL(u).openConnection();
            k.setConnectTimeout(10000);
            k.setReadTimeout(20000);
            k.setRequestProperty("User-Agent", "CanalExemplo-Gravador");
            try {
                if (k.getResponseCode() != 200) throw new Exception("http " + k.getResponseCode());
                InputStream in = k.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[65536]; int r;
                while ((r = in.read(b)) > 0) out.write(b, 0, r);
                in.close();
                return out.toByteArray();
            } finally { k.disconnect(); }
        }

        /**
         * Resolves a possibly relative URI against the playlist URL; on failure the text is
         * returned as is.
         */
        static String resolver(String base, String rel) {
            try { return new URL(new URL(base), rel).toString(); }
            catch (Exception e) { return rel; }
        }

        /** Reescreve a playlist local: é assim que a gravação se REPRODUZ. */
        void escreverLista(boolean acabou) {
            // Builds the full playlist each time. MEDIA-SEQUENCE stays 0 because entries are never
            // dropped. While recording it is an EVENT list; the final call marks it VOD and adds
            // ENDLIST so players know it is complete.
            try {
                String s = "#EXTM3U\n#EXT-X-VERSION:3\n"
                         + "#EXT-X-TARGETDURATION:" + targetDuration + "\n"
                         + "#EXT-X-MEDIA-SEQUENCE:0\n"
                         + "#EXT-X-PLAYLIST-TYPE:" + (acabou ? "VOD" : "EVENT") + "\n"
                         + entradas.toString()
                         + (acabou ? "#EXT-X-ENDLIST\n" : "");
                // Writes to index.tmp first, then renames it over index.m3u8, so a reader sees
                // either the old or the new full file.
                File t = new File(dir, "index.tmp");
                FileOutputStream o = new FileOutputStream(t);
                o.write(s.getBytes("UTF-8")); o.close();
                t.renameTo(new File(dir, "index.m3u8"));
            } catch (Exception ignore) {}
        }

        /** Continua uma gravação interrompida: recupera as entradas da playlist
         *  já escrita e marca uma descontinuidade. */
        void retomar() {
            // Without a previous playlist there is nothing to resume, and numbering starts at
            // s00000.ts.
            File l = new File(dir, "index.m3u8");
            if (!l.exists()) return;
            try {
                // Reads the whole file; the length is cast to int, since playlists are small text
                // files.
                byte[] b = new byte[(int) l.length()];
                FileInputStream in = new FileInputStream(l);
                int r, p = 0;
                while (p < b.length && (r = in.read(b, p, b.length - p)) > 0) p += r;
                in.close();
                // Copies every line from the first EXTINF or DISCONTINUITY onward, skipping the
                // header, blank lines and ENDLIST. Each file-name line counts as a segment; for
                // example, five saved files make the next one s00005.ts.
                boolean corpo = false;
                for (String ln : new String(b, "UTF-8").split("\n")) {
                    if (ln.startsWith("#EXTINF") || ln.startsWith("#EXT-X-DISCONTINUITY")) corpo = true;
                    if (corpo && !ln.startsWith("#EXT-X-ENDLIST") && !ln.isEmpty()) {
                        entradas.append(ln).append("\n");
                        if (!ln.startsWith("#")) segmentCount++;
                    }
                }
                // Marks the gap between the old and the new capture, so players reset their
                // decoders there.
                entradas.append("#EXT-X-DISCONTINUITY\n");
            } catch (Exception ignore) {}
        }

        /**
         * Polls the remote playlist until told to stop or until the end time, saving each new
         * segment and rewriting the local playlist after it.
         */
        public void run() {
            dir.mkdirs();
            retomar();
            String lista = url0;
            boolean primeira = true;
            boolean quebra = false; // houve um buraco → marca descontinuidade
            int erros = 0;

            while (!parar && System.currentTimeMillis() < fim) {
                try {
                    // A timestamp parameter is appended on each request to defeat caching, using
                    // "&" when the URL already has a query.
                    String txt = new String(get(lista + (lista.contains("?") ? "&" : "?")
                            + "_g=" + System.currentTimeMillis()), "UTF-8");

                    // A master playlist is swapped for the URI following its first STREAM-INF
                    // line. The loop continues without sleeping, and primeira stays true for the
                    // real media playlist.
                    if (txt.contains("#EXT-X-STREAM-INF")) {
                        String[] ls = txt.split("\n"); boolean prox = false;
                        for (String ln : ls) {
                            ln = ln.trim();
                            if (ln.startsWith("#EXT-X-STREAM-INF")) prox = true;
                            else if (prox && !ln.isEmpty() && !ln.startsWith("#")) {
                                lista = resolver(lista, ln); break;
                            }
                        }
                        continue;
                    }

                    // Lista + duração de cada segmento, para entrar na playlist
                    // local com a mesma duração que o original.
                    List<String[]> segs = new ArrayList<>(); // {uri, dur, discont}
                    // d carries the last EXTINF duration and desc the last discontinuity flag;
                    // both attach to the next URI line.
                    double d = 0; boolean desc = false;
                    for (String ln : txt.split("\n")) {
                        ln = ln.trim();
                        if (ln.startsWith("#EXT-X-TARGETDURATION:")) {
                            // 22 is the length of "#EXT-X-TARGETDURATION:"; the larger of the
                            // current and remote values is kept.
                            try { targetDuration = Math.max(targetDuration,
                                    Integer.parseInt(ln.substring(22).trim())); } catch (Exception ignore) {}
                        } else if (ln.startsWith("#EXTINF:")) {
                            // 8 is the length of "#EXTINF:"; for example, "#EXTINF:6.006,title"
                            // gives 6.006. An unparsable value falls back to targetDuration.
                            try { d = Double.parseDouble(ln.substring(8).split(",")[0]); }
                            catch (Exception e) { d = targetDuration; }
                        } else if (ln.startsWith("#EXT-X-DISCONTINUITY")) {
                            desc = true;
                        } else if (!ln.isEmpty() && !ln.startsWith("#")) {
                            // Each entry is {URI as written, duration as text, "1" or "0" for a
                            // discontinuity before it}.
                            segs.add(new String[]{ln, String.valueOf(d), desc ? "1" : "0"});
                            desc = false;
                        }
                    }

                    // Primeira passagem: começa pelos três segmentos mais recentes;
                    // os anteriores ficam marcados como vistos.
                    int desde = 0;
                    // On the first media fetch only the last three segments are saved; for
                    // example, with 10 listed, indices 0–6 are just marked as seen and 7–9 are
                    // downloaded.
                    if (primeira) {
                        desde = Math.max(0, segs.size() - 3);
                        for (int i = 0; i < desde; i++) vistos.add(segs.get(i)[0]);
                    }
                    primeira = false;

                    for (int i = desde; i < segs.size() && !parar; i++) {
                        String[] s = segs.get(i);
                        // Deduplication uses the URI text exactly as written in the remote
                        // playlist, not the resolved URL.
                        if (vistos.contains(s[0])) continue;

                        // Free space is checked before every download; below 300 MB, a warning is
                        // stored and the recording ends normally.
                        if (espacoLivre(context) < 300L * 1024 * 1024) {
                            // Menos de 300 MB: para limpo.
                            mudar(context, id, "aviso", "sem espaço");
                            parar = true; break;
                        }

                        byte[] dados = get(resolver(lista, s[0]));
                        // Zero-padded names (for example s00012.ts) keep alphabetical order equal
                        // to capture order, which exportar relies on when sorting.
                        String nome = String.format(Locale.US, "s%05d.ts", segmentCount);
                        FileOutputStream o = new FileOutputStream(new File(dir, nome));
                        o.write(dados); o.close();

                        // A discontinuity is written when the source marks one or when an earlier
                        // failure may have skipped segments.
                        if ("1".equals(s[2]) || quebra) entradas.append("#EXT-X-DISCONTINUITY\n");
                        quebra = false;
                        entradas.append("#EXTINF:").append(s[1]).append(",\n")
                                .append(nome).append("\n");
                        segmentCount++;
                        // dur sums the remote EXTINF durations, not measured media time.
                        dur += Double.parseDouble(s[1]);
                        tam += dados.length;
                        vistos.add(s[0]);
                        while (vistos.size() > 600) vistos.remove(vistos.iterator().next());

                        // The playlist and stored totals are refreshed after every segment, so
                        // playback can follow live and a crash keeps everything saved so far.
                        escreverLista(false); // reprodução ao vivo, e sobrevive a quedas
                        mudar(context, id, "dur", Math.round(dur));
                        mudar(context, id, "tam", tam);
                    }
                    // A successful pass resets the failure count used for back-off.
                    erros = 0;
                    // Polls at half the target duration, never below 1.5 s; for example, a target
                    // of 6 gives 3000 ms and a target of 2 gives 1500 ms.
                    Thread.sleep(Math.max(1500, targetDuration * 500L));
                } catch (Exception e) {
                    // Falha: repete com espera crescente (máx. 15 s).
                    erros++; quebra = true;
                    try { Thread.sleep(Math.min(3000L * erros, 15000L)); } catch (Exception ignore) {}
                }
            }

            // Runs on every exit, whether stopped, out of space or timed out, so the saved
            // playlist is always closed.
            escreverLista(true);
            mudar(context, id, "dur", Math.round(dur));
            mudar(context, id, "tam", tam);
            // The final state is written only if the entry still exists; it is pronta when any
            // segment was ever saved, including resumed ones.
            if (achar(context, id) != null) mudar(context, id, "estado", segmentCount > 0 ? "pronta" : "erro");
        }
    }

    /* ════════════════════════ SERVIDOR HTTP INTERNO ═══════════════════
     * As gravações servem-se pelo interceptor do próprio WebView, no domínio
     * gravacoes.local.
     * ───────────────────────────────────────────────────────────────────── */

    /** Usado pelo WebViewClient para responder aos pedidos de gravacoes.local. */
    static android.webkit.WebResourceResponse servir(Context c, Uri u) {
        // Answers WebView requests for recordings with CORS open and caching disabled.
        Map<String, String> hd = new HashMap<>();
        hd.put("Access-Control-Allow-Origin", "*");
        // Sem cache: a playlist cresce enquanto a gravação decorre.
        hd.put("Cache-Control", "no-cache");
        try {
            List<String> p = u.getPathSegments(); // [id, ficheiro]
            // Only a two-segment path such as /<id>/index.m3u8 or /<id>/s00003.ts is served. Both
            // parts must be letters, digits and underscores, with .m3u8 or .ts, and the folder
            // comes from the stored entry, not the request.
            if (p.size() == 2 && p.get(0).matches("[A-Za-z0-9_]+")
                    && p.get(1).matches("[A-Za-z0-9_]+\\.(m3u8|ts)")) {
                JSONObject o = achar(c, p.get(0));
                if (o != null) {
                    File f = new File(o.optString("dir"), p.get(1));
                    if (f.exists()) {
                        String mime = p.get(1).endsWith(".m3u8")
                                ? "application/vnd.apple.mpegurl" : "video/mp2t";
                        // The WebView takes the open stream and reads the file as it exists at
                        // that moment.
                        return new android.webkit.WebResourceResponse(mime, null,
                                200, "OK", hd, new FileInputStream(f));
                    }
                }
            }
        } catch (Exception ignore) {}
        // Unknown ids, missing files, bad paths and any exception all give an empty 404.
        return new android.webkit.WebResourceResponse("text/plain", null, 404, "Not Found",
                hd, new ByteArrayInputStream(new byte[0]));
    }

    /* ═══════════════════════════════════════════════════════════════════
     * EXPORTAÇÃO PARA MP4
     * ═════════════════════════════════════════════════════════════════ */

    static final Set<String> exportando =
            Collections.synchronizedSet(new HashSet<String>());

    /**
     * Junta os segmentos TS num único MP4 e escreve-o em “Movies/CanalExemplo”.
     */
    static void exportar(Context contexto, final String id) {
        // Export keeps only the application context, because the work outlives the caller.
        final Context c = contexto.getApplicationContext();
        // The set's add returns false while an export for this id is running, so duplicate
        // requests are dropped.
        if (!exportando.add(id)) return;
        new Thread(new Runnable() { public void run() {
            // If the first status write throws, the id is freed so a later export can run, and the
            // error ends the thread.
            try {
                mudar(c, id, "exp", "a guardar");
            } catch (Throwable e) {
                exportando.remove(id);
                throw e;
            }
            Uri uri = null; android.os.ParcelFileDescriptor pfd = null;
            MediaMuxer mx = null; File out = null; MediaExtractor ex = null;
            try {
                // An unknown id returns early; the finally block still frees the guard.
                JSONObject o = achar(c, id);
                if (o == null) return;
                File[] segs = new File(o.optString("dir")).listFiles();
                if (segs == null) throw new Exception("sem ficheiros");
                List<File> lista = new ArrayList<>();
                // Only .ts files are used. Sorting File objects from one folder orders them by
                // name, which matches capture order because of zero padding.
                for (File f : segs) if (f.getName().endsWith(".ts")) lista.add(f);
                File[] arr = lista.toArray(new File[0]);
                Arrays.sort(arr);
                if (arr.length == 0) throw new Exception("vazia");

                // Keeps letters, digits, spaces, underscores and hyphens, with at most 50
                // characters; for example, "Jogo: A/B!" becomes "Jogo AB", followed by " ", the id
                // and ".mp4".
                String nome = o.optString("t", "Gravacao").replaceAll("[^A-Za-z0-9 _-]", "").trim();
                if (nome.isEmpty()) nome = "Gravacao";
                if (nome.length() > 50) nome = nome.substring(0, 50);
                nome += " " + id + ".mp4";

                // On API 29+ the video is inserted into MediaStore as pending, so galleries hide
                // it until IS_PENDING is cleared at the end.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.MediaColumns.DISPLAY_NAME, nome);
                    v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                    v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_MOVIES + "/CanalExemplo");
                    v.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    uri = c.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
                    if (uri == null) throw new Exception("sem galeria");
                    pfd = c.getContentResolver().openFileDescriptor(uri, "rw");
                    mx = new MediaMuxer(pfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } else {
                    // Before API 29, the file is written directly into the public Movies folder
                    // and scanned afterwards.
                    File d = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MOVIES), "CanalExemplo");
                    d.mkdirs();
                    out = new File(d, nome);
                    mx = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                }

                // Durações de cada segmento, lidas do index.m3u8.
                Map<String, Double> durs = new HashMap<>();
                try {
                    File lm = new File(o.optString("dir"), "index.m3u8");
                    if (lm.exists()) {
                        java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(lm));
                        String ln; double dd = 0;
                        while ((ln = br.readLine()) != null) {
                            ln = ln.trim();
                            if (ln.startsWith("#EXTINF:")) { try { dd = Double.parseDouble(ln.substring(8).split(",")[0]); } catch (Exception e) { dd = 0; } }
                            else if (!ln.isEmpty() && !ln.startsWith("#")) { durs.put(ln, dd); dd = 0; }
                        }
                        br.close();
                    }
                } catch (Exception ignore) {}

                // tv and ta are muxer track indices. temChave records whether a video keyframe has
                // been written. acc is the time offset in µs for the current file, and ultV and
                // ultA are the last video and audio timestamps.
                int tv = -1, ta = -1; boolean iniciado = false, temChave = false;
                long acc = 0, ultV = -1, ultA = -1;
                // One 4 MiB buffer is reused for every sample read.
                ByteBuffer buf = ByteBuffer.allocate(4 << 20);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Decided once from the first audio sample found and then applied to every file.
                // The ADTS parameters default to 44.1 kHz, two channels and AAC LC.
                Boolean adts = null; // se o áudio vem em ADTS (AAC-in-TS) → remuxar para AAC cru
                int aRate = 44100, aSfi = 4, aCh = 2, aProf = 1;

                for (File f : arr) {
                    // base becomes the smallest sample time in this file, so its timestamps can be
                    // rebased to zero and shifted by acc.
                    long base = Long.MAX_VALUE; long fimMax = 0;
                    ex = new MediaExtractor();
                    try { ex.setDataSource(f.getAbsolutePath()); }
                    catch (Exception e) { ex.release(); continue; }
                    int iv = -1, ia = -1;
                    // Only the first video and the first audio track of each file are used.
                    for (int i = 0; i < ex.getTrackCount(); i++) {
                        MediaFormat fm = ex.getTrackFormat(i);
                        String mime = fm.getString(MediaFormat.KEY_MIME);
                        if (mime == null) continue;
                        if (mime.startsWith("video/") && iv < 0) iv = i;
                        else if (mime.startsWith("audio/") && ia < 0) ia = i;
                    }
                    if (iv >= 0) ex.selectTrack(iv);
                    if (ia >= 0) ex.selectTrack(ia);

                    // 1ª passagem: base + deteção ADTS
                    while (ex.getSampleTrackIndex() >= 0) {
                        long t = ex.getSampleTime(); if (t >= 0 && t < base) base = t;
                        if (adts == null && ex.getSampleTrackIndex() == ia) {
                            int sz = ex.readSampleData(buf, 0);
                            // An ADTS header starts with 12 set bits. Profile, sampling-frequency
                            // index and channel configuration are then read from bytes 2–3,
                            // following the ADTS header layout.
                            if (sz > 7 && (buf.get(0) & 0xFF) == 0xFF && (buf.get(1) & 0xF0) == 0xF0) {
                                adts = true;
                                aProf = (buf.get(2) & 0xFF) >> 6;
                                aSfi  = (buf.get(2) & 0x3C) >> 2;
                                aCh   = ((buf.get(2) & 0x01) << 2) | ((buf.get(3) & 0xFF) >> 6);
                                // An index beyond the table leaves aRate unchanged; a channel
                                // value of 0 is treated as stereo.
                                int[] SR = {96000,88200,64000,48000,44100,32000,24000,22050,16000,12000,11025,8000,7350};
                                if (aSfi < SR.length) aRate = SR[aSfi];
                                if (aCh < 1) aCh = 2;
                            } else adts = false;
                        }
                        if (!ex.advance()) break;
                    }
                    ex.release();
                    // A file with no readable samples is skipped.
                    if (base == Long.MAX_VALUE) continue;
                    // The first extractor was consumed by the scan, so the file is reopened and
                    // the tracks reselected for copying.
                    ex = new MediaExtractor();
                    try { ex.setDataSource(f.getAbsolutePath()); }
                    catch (Exception e) { ex.release(); continue; }
                    if (iv >= 0) ex.selectTrack(iv);
                    if (ia >= 0) ex.selectTrack(ia);

                    // Tracks are added only from the first usable file, since MediaMuxer needs
                    // every track before start(). Later files are written into the same indices.
                    if (!iniciado) {
                        if (iv >= 0) tv = mx.addTrack(ex.getTrackFormat(iv));
                        if (ia >= 0) {
                            MediaFormat fa = ex.getTrackFormat(ia);
                            if (Boolean.TRUE.equals(adts)) {
                                // The ADTS profile is the AAC object type minus one. The two
                                // config bytes pack the object type, frequency index and channels;
                                // for example, type 2, index 4 and 2 channels give 0x12 0x10.
                                int ot = aProf + 1;
                                fa = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, aRate, aCh);
                                byte[] asc = new byte[]{(byte)((ot << 3) | (aSfi >> 1)), (byte)(((aSfi & 1) << 7) | (aCh << 3))};
                                fa.setByteBuffer("csd-0", ByteBuffer.wrap(asc));
                                fa.setInteger(MediaFormat.KEY_AAC_PROFILE, ot);
                            }
                            ta = mx.addTrack(fa);
                        }
                        // A file with neither usable track does not start the muxer; the next file
                        // gets the chance.
                        if (tv < 0 && ta < 0) { ex.release(); continue; }
                        mx.start(); iniciado = true;
                    }

                    while (true) {
                        int ti = ex.getSampleTrackIndex(); if (ti < 0) break;
                        boolean ehV = (ti == iv);
                        int dst = ehV ? tv : (ti == ia ? ta : -1);
                        boolean chave = (ex.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        // Video before the first keyframe is dropped, so the MP4 starts at a
                        // decodable frame; audio is not held back.
                        if (ehV && !temChave && !chave) { ex.advance(); continue; }
                        // An ADTS sample can hold several frames. Each one is written without its
                        // header, and its time is offset by 1024 samples per frame; at 48000 Hz
                        // that is about 21333 µs per frame.
                        if (dst >= 0 && !ehV && Boolean.TRUE.equals(adts)) {
                            int sz = ex.readSampleData(buf, 0); if (sz < 0) break;
                            long t0 = acc + Math.max(0, ex.getSampleTime() - base);
                            int pos = 0, k = 0;
                            while (pos + 7 <= sz) {
                                if ((buf.get(pos) & 0xFF) == 0xFF && (buf.get(pos + 1) & 0xF0) == 0xF0) {
                                    // The header is 7 bytes when protection_absent is set,
                                    // otherwise 9 bytes including the CRC.
                                    int hl = (buf.get(pos + 1) & 0x01) == 1 ? 7 : 9;
                                    // The 13-bit frame length spans bytes 3–5 and includes the
                                    // header.
                                    int fl = ((buf.get(pos + 3) & 0x03) << 11) | ((buf.get(pos + 4) & 0xFF) << 3) | ((buf.get(pos + 5) & 0xE0) >> 5);
                                    // Splitting stops at a frame that is impossible or runs past
                                    // the sample.
                                    if (fl <= hl || pos + fl > sz) break;
                                    long tt = t0 + (k * 1024L * 1000000L / aRate);
                                    // Audio timestamps are forced to rise strictly, each at least
                                    // 1 µs after the previous one.
                                    if (tt <= ultA) tt = ultA + 1; ultA = tt;
                                    if (tt > fimMax) fimMax = tt;
                                    info.set(pos + hl, fl - hl, tt, 0);
                                    mx.writeSampleData(dst, buf, info);
                                    pos += fl; k++;
                                } else pos++;
                            }
                        } else if (dst >= 0) {
                            // Other samples are copied whole, with rebased timestamps.
                            int sz = ex.readSampleData(buf, 0); if (sz < 0) break;
                            long tt = acc + Math.max(0, ex.getSampleTime() - base);
                            // Video times are not forced to rise, since frames may arrive out of
                            // display order; only the maximum is tracked.
                            if (ehV) { temChave = true; if (tt > ultV) ultV = tt; }
                            else { if (tt <= ultA) tt = ultA + 1; ultA = tt; }
                            if (tt > fimMax) fimMax = tt;
                            // Only video keeps the keyframe flag; audio samples are written with
                            // no flags.
                            info.set(0, sz, tt, (ehV && chave) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                            mx.writeSampleData(dst, buf, info);
                        }
                        if (!ex.advance()) break;
                    }
                    ex.release();

                    // The next file starts after this segment's playlist duration, or 40 ms after
                    // its last sample if that is later; for example, acc 0 with EXTINF 6.0 and a
                    // last sample at 6,010,000 µs gives 6,050,000.
                    Double dd = durs.get(f.getName());
                    long durUs = (dd != null && dd > 0) ? Math.round(dd * 1_000_000) : 0;
                    long adv = acc + durUs;
                    if (fimMax + 40_000 > adv) adv = fimMax + 40_000;
                    acc = adv;
                }
                // No file produced any track, so nothing was written.
                if (!iniciado) throw new Exception("sem video");
                // stop() finalises the MP4 and must come before the descriptor is closed and the
                // entry published.
                mx.stop(); mx.release(); mx = null;
                if (pfd != null) { pfd.close(); pfd = null; }
                if (uri != null) {
                    ContentValues done = new ContentValues();
                    // Clearing IS_PENDING makes the finished video visible in the gallery.
                    done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    c.getContentResolver().update(uri, done, null, null);
                }
                // The direct file path is registered with the media scanner so galleries list it.
                if (out != null) MediaScannerConnection.scanFile(c, new String[]{out.getAbsolutePath()}, new String[]{"video/mp4"}, null);
                mudar(c, id, "exp", "guardado");
            } catch (Throwable e) {
                if (mx != null) try { mx.release(); } catch (Exception ig) {}
                if (ex != null) try { ex.release(); } catch (Exception ig) {}
                if (pfd != null) try { pfd.close(); } catch (Exception ig) {}
                if (uri != null) try { c.getContentResolver().delete(uri, null, null); } catch (Exception ig) {}
                if (out != null) out.delete();
                mudar(c, id, "exp", "erro");
            } finally {
                // Always frees the guard, so the same recording can be exported again.
                exportando.remove(id);
            }
        }}).start();
    }
}
