/*
 * Builds a one-screen diagnostic UI in code, collects a device inventory on a background thread
 * and then posts it through CensusTransport. scan() gathers build data, screen size, memory,
 * storage, broadcast receivers for one action, AVC decoders and a TLS probe result into two forms:
 * a JSONObject (report) and readable text (localReport). When the scan succeeds it calls submit()
 * on its own. submit() serialises report, sends it on a second thread and shows the local text
 * followed by the outcome. The busy flag keeps scans and sends from overlapping, and results from
 * worker threads are posted back to the UI thread and dropped once the activity is finishing.
 */
package it.elralia.lab;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CensusActivity extends Activity {
    private Button run;
    private Button send;
    private ProgressBar progress;
    private TextView status;
    private TextView result;

    /**
     * Last complete inventory. It is null while a scan runs or after a failed scan, which keeps
     * submit() from sending and keeps the send button disabled.
     */
    private JSONObject report;
    /**
     * Text of the last scan, kept so that submit() can show it again above the send outcome.
     */
    private String localReport = "";
    /**
     * Changed only through setBusy(). It is true from the start of scan() or submit() until that
     * call's worker posts its result back.
     */
    private volatile boolean busy;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so the spacing does not scale with screen density.
        root.setPadding(24, 16, 24, 16);

        final TextView title = new TextView(this);
        title.setText("ELRALIA | CENSIMENTO B005");
        title.setTextSize(24);
        root.addView(title);

        final LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        run = new Button(this);
        run.setText("1  RIPETI DIAGNOSTICA");
        // A width of 0 with weight 1 gives each button an equal half of the row; the same holds
        // for the send button below.
        actions.addView(run, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        send = new Button(this);
        send.setText("2  RIPROVA INVIO");
        actions.addView(send, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(actions);

        status = new TextView(this);
        status.setTextSize(19);
        root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 3 matches the step values used: 0 while inventorying, 1 for the TLS check,
        // 2 when the inventory is done or sending, and 3 once a receipt is confirmed.
        progress.setMax(3);
        root.addView(progress);

        final ScrollView scroll = new ScrollView(this);
        result = new TextView(this);
        result.setTextSize(17);
        scroll.addView(result);
        // A height of 0 with weight 1 lets the scrolling result area fill all space left below the
        // bar.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        run.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { scan(); }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { submit(); }
        });
        run.requestFocus();
        // The first diagnostic starts at once, and a successful scan chains straight into
        // submit().
        scan();
    }

    /**
     * Posts a progress and status update to the UI thread, so worker threads may call it. In
     * indeterminate mode the step argument is ignored and the bar keeps its last position.
     */
    private void state(final int step, final String text, final boolean indeterminate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the update once the activity is finishing, so views are not touched after
                // the user has left.
                if (isFinishing()) return;
                progress.setIndeterminate(indeterminate);
                if (!indeterminate) progress.setProgress(step);
                status.setText(text);
            }
        });
    }

    /**
     * Touches views, so it must run on the UI thread. Send is enabled only when the activity is
     * idle and a report exists, so after a failed scan only the run button stays usable.
     */
    private void setBusy(final boolean value) {
        busy = value;
        run.setEnabled(!value);
        send.setEnabled(!value && report != null);
    }

    /**
     * Does nothing while busy. It clears report first, so the send button stays disabled and
     * submit() returns early until this scan finishes.
     */
    private void scan() {
        if (busy) return;
        report = null;
        setBusy(true);
        result.setText("");
        state(0, "1/3 — Inventario hardware", true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder b = new StringBuilder();
                // out collects the JSON report while b builds the display text in parallel. The
                // text uses raw Build values, while the JSON gets the safe() versions.
                JSONObject out = new JSONObject();
                try {
                    out.put("version", "B003");
                    // safe() turns null into an empty string and strips control characters before
                    // a value enters the JSON.
                    out.put("manufacturer", safe(Build.MANUFACTURER));
                    out.put("model", safe(Build.MODEL));
                    out.put("android", safe(Build.VERSION.RELEASE));
                    out.put("api", Build.VERSION.SDK_INT);
                    out.put("build", safe(Build.DISPLAY));
                    out.put("abi", safe(Build.CPU_ABI));
                    out.put("abi2", safe(Build.CPU_ABI2));
                    b.append("Produttore: ").append(Build.MANUFACTURER).append("\n")
                        .append("Modello: ").append(Build.MODEL).append("\n")
                        .append("Android: ").append(Build.VERSION.RELEASE)
                        .append(" / API ").append(Build.VERSION.SDK_INT).append("\n")
                        .append("Build: ").append(Build.DISPLAY).append("\n")
                        .append("ABI: ").append(Build.CPU_ABI).append(" / ").append(Build.CPU_ABI2).append("\n");

                    final DisplayMetrics dm = new DisplayMetrics();
                    // getRealMetrics reports the full display size, including areas taken by
                    // system bars.
                    getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                    out.put("width", dm.widthPixels);
                    out.put("height", dm.heightPixels);
                    b.append("Risoluzione: ").append(dm.widthPixels)
                        .append('x').append(dm.heightPixels).append('\n');

                    final ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
                    ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(mem);
                    // Dividing by 1048576 (1024 × 1024) gives whole MiB rounded down; for example,
                    // 2147483648 bytes gives 2048.
                    out.put("ramMiB", mem.totalMem / 1048576L);
                    out.put("ramFreeMiB", mem.availMem / 1048576L);
                    // Free space is measured on the filesystem that holds the app's private files
                    // directory.
                    final StatFs fs = new StatFs(getFilesDir().getAbsolutePath());
                    out.put("storageFreeMiB", fs.getAvailableBytes() / 1048576L);
                    b.append("RAM totale/libera MiB: ").append(mem.totalMem / 1048576L)
                        .append('/').append(mem.availMem / 1048576L).append('\n')
                        .append("Storage libero MiB: ").append(fs.getAvailableBytes() / 1048576L).append('\n');

                    final PackageManager pm = getPackageManager();
                    // Lists every receiver that declares this action. Each one is reported with
                    // whether its app is a system app, whether it is exported and enabled, and
                    // whether this app holds the permission it requires.
                    final List<ResolveInfo> receivers = pm.queryBroadcastReceivers(
                        new Intent("php.intent.action.UPDATE_APK"), 0);
                    final JSONArray receiverEntries = new JSONArray();
                    b.append("Receiver UPDATE_APK: ").append(receivers.size()).append('\n');
                    for (ResolveInfo r : receivers) {
                        final ActivityInfo info = r.activityInfo;
                        if (info == null) continue;
                        final boolean system = (info.applicationInfo.flags &
                            android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
                        // A receiver that requires no permission counts as permissionOK; otherwise
                        // this package must hold the permission it names.
                        final boolean permissionOk = info.permission == null ||
                            pm.checkPermission(info.permission, getPackageName()) ==
                                PackageManager.PERMISSION_GRANTED;
                        // A component counts as enabled only if both it and its whole application
                        // are enabled.
                        final boolean enabled = info.enabled && info.applicationInfo.enabled;
                        final String component = safe(info.packageName + "/" + info.name);
                        b.append(component).append(" | system=").append(system)
                            .append(" exported=").append(info.exported)
                            .append(" enabled=").append(enabled)
                            .append(" permissionOK=").append(permissionOk).append('\n');
                        // The JSON keeps at most 16 receivers, while the text lists all of them;
                        // this bounds the size of the report that is sent.
                        if (receiverEntries.length() < 16) {
                            final JSONObject o = new JSONObject();
                            o.put("component", component);
                            o.put("system", system);
                            o.put("exported", info.exported);
                            o.put("enabled", enabled);
                            o.put("permissionOK", permissionOk);
                            receiverEntries.put(o);
                        }
                    }
                    out.put("receivers", receiverEntries);
                    b.append("Receiver presente NON equivale a installazione provata.\n")
                        .append("Decoder AVC:\n");

                    final JSONArray codecs = new JSONArray();
                    // Checks every codec, skips encoders, and records each decoder that lists
                    // video/avc among its types. As with receivers, the JSON keeps at most 16
                    // names.
                    for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                        final MediaCodecInfo ci = MediaCodecList.getCodecInfoAt(i);
                        if (ci.isEncoder()) continue;
                        for (String type : ci.getSupportedTypes()) {
                            if ("video/avc".equalsIgnoreCase(type)) {
                                b.append(ci.getName()).append('\n');
                                if (codecs.length() < 16) codecs.put(safe(ci.getName()));
                            }
                        }
                    }
                    out.put("avc", codecs);

                    state(1, "2/3 — Verifica TLS e integrità A001", true);
                    String tls;
                    // A failed probe does not stop the inventory. The class of its exception or
                    // linkage error is recorded with tlsProbeOK set to false, and collection goes
                    // on.
                    try {
                        tls = ModernTls.probe(CensusActivity.this);
                        out.put("tlsProbeOK", true);
                        out.put("tlsProbe", safe(tls));
                    } catch (Exception e) {
                        tls = "NON VERIFICATO: " + e.getClass().getSimpleName();
                        out.put("tlsProbeOK", false);
                        out.put("tlsProbe", safe(tls));
                    } catch (LinkageError e) {
                        tls = "NON VERIFICATO: " + e.getClass().getSimpleName();
                        out.put("tlsProbeOK", false);
                        out.put("tlsProbe", safe(tls));
                    }
                    b.append("TLS moderno: ").append(tls).append('\n');
                } catch (Exception e) {
                    out = null;
                    b.append("Inventario incompleto: ").append(e.getClass().getSimpleName()).append('\n');
                } catch (LinkageError e) {
                    out = null;
                    b.append("API incompatibile: ").append(e.getClass().getSimpleName()).append('\n');
                }
                // This footer is added in every case, whether the scan succeeded or failed.
                b.append("Nessun comando di installazione. Invio automatico protetto; identità hardware non certificata.");
                final JSONObject finished = out;
                final String text = b.toString();
                // Results are applied on the UI thread. busy is cleared before submit() is called,
                // because submit() returns early while busy.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        report = finished;
                        localReport = text;
                        result.setText(text);
                        setBusy(false);
                        // A successful scan leaves the bar at 2, and a failed one resets it to 0.
                        state(finished == null ? 0 : 2,
                            finished == null ? "Inventario incompleto — ripetere diagnostica"
                                             : "2/3 completate — Invio automatico", false);
                        if (finished != null) submit();
                    }
                });
            }
        }).start();
    }

    private void submit() {
        // Reads report once before the checks, so a later scan that clears the field cannot change
        // what this call sends. The JSON string is made on the UI thread before the worker starts.
        final JSONObject current = report;
        if (busy || current == null) return;
        final String payload = current.toString();
        setBusy(true);
        state(2, "Invio protetto al server — attesa ricevuta", true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text;
                boolean ok = false;
                // Records the last stage reached inside identity and transport code, so a failure
                // message can say where the send stopped.
                final CensusTrace trace = new CensusTrace();
                try {
                    text = "CENSIMENTO RICEVUTO — " +
                        CensusTransport.send(CensusActivity.this, payload, trace);
                    ok = true;
                } catch (Exception e) {
                    // An exception gets both the trace description and a short label from
                    // safeError; a LinkageError gets only the trace.
                    text = "INVIO NON CONFERMATO — " + trace.describe(e) + " / " + CensusTransport.safeError(e);
                } catch (LinkageError e) {
                    text = "INVIO NON CONFERMATO — " + trace.describe(e);
                }
                final String message = text;
                final boolean success = ok;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        // Shows the stored inventory text followed by the outcome. The bar reaches
                        // 3 only when the receipt is confirmed.
                        result.setText(localReport + "\n\n" + message);
                        setBusy(false);
                        state(success ? 3 : 2, message, false);
                    }
                });
            }
        }).start();
    }

    /**
     * Replaces each control character, newlines and tabs included, with a space, then cuts the
     * result to 256 characters. For example, a 300-character value keeps its first 256.
     */
    private static String safe(final String value) {
        if (value == null) return "";
        final String clean = value.replaceAll("[\\p{Cntrl}]", " ");
        return clean.length() > 256 ? clean.substring(0, 256) : clean;
    }
}
