package com.example.perjoda.ui.printers;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.example.perjoda.R;
import com.example.perjoda.printing.EscPos;
import com.example.perjoda.printing.LabelRenderer;
import com.example.perjoda.printing.ThermalPrinter;
import com.example.perjoda.ui.common.BrandLoaderView;
import com.example.perjoda.ui.common.SystemBars;
import com.example.perjoda.ui.common.Ui;
import com.example.perjoda.ui.printer.PrinterSetupActivity;
import com.example.perjoda.util.PrinterStore;
import com.example.perjoda.util.ServerConfig;
import com.example.perjoda.util.SessionGuard;
import com.example.perjoda.util.TokenStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Prints a thermal printer's 40 x 20 mm label. The label is rendered with {@link LabelRenderer}
 * and can be printed two ways:
 *
 * <ul>
 *   <li><b>Bluetooth</b> - {@link com.example.perjoda.printing.ThermalPrinter} writes the
 *       rasterised label over ESC/POS to the remembered printer.
 *   <li><b>System dialog</b> - the label URL is loaded in a {@link WebView} carrying the bearer
 *       token and handed to {@link PrintManager}.
 * </ul>
 *
 * <p>Reached from the list action sheet, or opened after saving a new printer ({@link
 * #EXTRA_AUTO_PRINT}).
 */
public class LabelPrintActivity extends AppCompatActivity {

  /**
   * The printer row travels as a JSON string; onCreate closes the screen if it cannot be parsed.
   */
  public static final String EXTRA_PRINTER_JSON = "printer_json";
  public static final String EXTRA_AUTO_PRINT = "auto_print";

  /** Media size handed to {@link PrintManager} for the 40 x 20 mm label stock (in mils). */
  private static final PrintAttributes.MediaSize LABEL_40x20 =
      new PrintAttributes.MediaSize("PERJODA_LABEL_40x20", "Label 40 x 20 mm", 1575, 787);

  private int printerId;
  private String code;
  private Bitmap labelBitmap;
  /** Set when setup was opened from a print attempt; the label prints on return if a printer is remembered. */
  private boolean pendingAutoPrint;

  private BrandLoaderView loader;
  private WebView systemPrintWeb;
  private MaterialButton printButton;
  private ThermalPrinter printer;
  private ThermalPrinter.Listener printerListener;
  private boolean printing;

  public static Intent intent(Context c, JSONObject row, boolean autoPrint) {
    return new Intent(c, LabelPrintActivity.class)
        .putExtra(EXTRA_PRINTER_JSON, row.toString())
        .putExtra(EXTRA_AUTO_PRINT, autoPrint);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This check runs before any layout is set. On a lost session the rest of onCreate never runs
    // and printer stays null, which is why onResume and onDestroy test for null.
    if (!TokenStore.isLoggedIn(this)) {
      SessionGuard.signOut(this, null);
      return;
    }
    SystemBars.edgeToEdge(this, false, !SystemBars.isNightMode(this));
    setContentView(R.layout.activity_label_print);
    SystemBars.padSplit(findViewById(R.id.label_root), findViewById(R.id.label_header));

    JSONObject row;
    try {
      // Any exception while reading the extra, such as malformed JSON, ends the screen instead of
      // showing an empty label.
      row = new JSONObject(getIntent().getStringExtra(EXTRA_PRINTER_JSON));
    } catch (Exception e) {
      finish();
      return;
    }
    printerId = row.optInt("id");
    // Fallback when the row has no code or a JSON null: id 42 gives "TP-000042". Locale.US keeps
    // the digits ASCII.
    code = row.isNull("code") ? String.format(Locale.US, "TP-%06d", printerId) : row.optString("code");

    ((TextView) findViewById(R.id.header_title)).setText(R.string.label_title);
    TextView sub = findViewById(R.id.header_subtitle);
    sub.setText(code);
    sub.setVisibility(View.VISIBLE);
    findViewById(R.id.header_back).setOnClickListener(v -> finish());

    // The printed bitmap and the preview are both rendered from the same label.
    LabelRenderer.Label label = new LabelRenderer.Label();
    String org = TokenStore.organizationName(this);
    // An empty organisation name leaves label.company as the Label was constructed.
    if (!org.isEmpty()) label.company = org;
    label.code = code;
    label.mac = str(row, "mac_address");
    label.deviceId = str(row, "device_id");
    label.model = str(row, "model");
    String busNumber = str(row, "bus_number");
    // The bus line appears only when a bus number is present, e.g. "12 · AB123".
    label.busLabel = busNumber.isEmpty() ? null : busNumber + " \u00b7 " + str(row, "plate_number");

    // Rendered once here and reused for every Bluetooth print, including retries.
    labelBitmap = LabelRenderer.render(label);
    BitmapDrawable preview = new BitmapDrawable(getResources(), LabelRenderer.preview(label));
    preview.setFilterBitmap(true);
    ((ImageView) findViewById(R.id.label_preview)).setImageDrawable(preview);

    printButton = findViewById(R.id.label_print);
    loader = BrandLoaderView.attach(this, findViewById(R.id.label_header), getString(R.string.label_printing));
    printButton.setOnClickListener(v -> printBluetooth());
    findViewById(R.id.label_other).setOnClickListener(v -> printWithSystemDialog());
    findViewById(R.id.label_printer_card).setOnClickListener(v -> openSetup(false));

    // Keeps the printer card in step with the connection state.
    printer = ThermalPrinter.getInstance(this);
    printerListener =
        new ThermalPrinter.Listener() {
          @Override
          public void onStatusChanged(ThermalPrinter.State state, String name) {
            renderPrinterStatus(state, name);
          }

          @Override
          public void onLog(String message, String level) {}
        };
    printer.addListener(printerListener);

    // Opened with auto print: print straight away, but only on first creation.
    if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_AUTO_PRINT, false)) {
      printBluetooth();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (printer == null) return;
    // Reconnects on every return to the screen, but only to a remembered printer.
    if (!printer.isConnected() && printer.hasRememberedPrinter()) {
      printer.ensureConnected();
    }
    // The flag is cleared before printing so a later resume cannot print again. If setup comes
    // back without a remembered printer, the flag stays set until a later resume finds one.
    if (pendingAutoPrint && printer.hasRememberedPrinter()) {
      // Back from setup that was opened by a print attempt: finish the print.
      pendingAutoPrint = false;
      printBluetooth();
    }
  }

  /** Keeps the printer card saying what is actually true about this phone right now. */
  private void renderPrinterStatus(ThermalPrinter.State state, String name) {
    boolean connected = state == ThermalPrinter.State.CONNECTED;
    // An auto-reconnect in progress counts as connecting even when the state says otherwise.
    boolean connecting = state == ThermalPrinter.State.CONNECTING || printer.isAutoReconnecting();
    // Name fallback: the reported name, then the last stored name, then the generic name.
    if (name == null) name = PrinterStore.getLastName(this);

    TextView title = findViewById(R.id.label_printer_name);
    TextView detail = findViewById(R.id.label_printer_detail);
    // A live connection with no remembered printer still shows its status rather than "no
    // printer".
    if (!printer.hasRememberedPrinter() && !connected) {
      title.setText(R.string.label_no_printer_title);
      detail.setText(R.string.printer_none_detail);
    } else {
      title.setText(
          getString(
              R.string.label_printer_status,
              name == null ? getString(R.string.printer_generic_name) : name));
      detail.setText(
          connected ? R.string.printer_ready : connecting ? R.string.printer_reconnecting : R.string.printer_none_detail);
    }
    tintTile(connected ? R.color.pill_success_fg : connecting ? R.color.pill_warning_fg : R.color.perjoda_muted);
  }

  /** Tints the printer tile background and icon with the given colour. */
  private void tintTile(int colorRes) {
    int tint = ContextCompat.getColor(this, colorRes);
    // Alpha 38 of 255 is about 15% opacity, so the tile is a faint wash of the icon colour.
    ViewCompat.setBackgroundTintList(
        findViewById(R.id.label_printer_tile),
        ColorStateList.valueOf(ColorUtils.setAlphaComponent(tint, 38)));
    ImageView icon = findViewById(R.id.label_printer_icon);
    icon.setImageResource(R.drawable.ic_print);
    icon.setImageTintList(ColorStateList.valueOf(tint));
  }

  /** Sends the label to the paired Bluetooth printer. */
  private void printBluetooth() {
    // Blocks double taps and keeps the auto print from overlapping a button press.
    if (printing) return;
    // Same condition as the "no printer" card in renderPrinterStatus.
    if (!printer.hasRememberedPrinter() && !printer.isConnected()) {
      // No printer yet - offer to open setup, printing once it is connected.
      new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_PERJODA_Dialog)
          .setTitle(R.string.label_no_printer_title)
          .setMessage(R.string.label_no_printer_body)
          .setNegativeButton(R.string.action_cancel, null)
          .setPositiveButton(R.string.label_open_setup, (d, w) -> openSetup(true))
          .show();
      return;
    }

    setPrinting(true);
    printer.print(
        EscPos.image(labelBitmap, 3),
        (ok, message) -> {
          // The result can arrive after the screen has closed. Then nothing in the UI is touched.
          if (isFinishing() || isDestroyed()) return;
          setPrinting(false);
          // On failure, the printer's own message is shown unchanged.
          Ui.snack(findViewById(R.id.label_root), ok ? getString(R.string.label_printed) : message);
        });
  }

  /** Opens printer setup, remembering whether this print was what asked it open. */
  private void openSetup(boolean printWhenConnected) {
    // The printer card passes false, which also cancels a print left pending by an earlier setup
    // visit.
    pendingAutoPrint = printWhenConnected;
    startActivity(new Intent(this, PrinterSetupActivity.class)
        .putExtra(PrinterSetupActivity.EXTRA_RETURN_WHEN_CONNECTED, printWhenConnected));
  }

  /** Claims the print button for the work in hand: busy, disabled and unable to be pressed twice. */
  private void setPrinting(boolean printing) {
    this.printing = printing;
    printButton.setEnabled(!printing);
    printButton.setText(printing ? R.string.label_printing : R.string.label_print_bluetooth);
    // Resource 0 removes the icon while the label text reads "printing".
    printButton.setIconResource(printing ? 0 : R.drawable.ic_print);
    loader.setLoading(printing);
  }

  /** Prints through the system print dialog, using the server-rendered label loaded in a WebView. */
  private void printWithSystemDialog() {
    PrintManager pm = getSystemService(PrintManager.class);
    if (pm == null) {
      Ui.snack(findViewById(R.id.label_root), getString(R.string.label_print_unavailable));
      return;
    }
    // Only one WebView is kept. Starting again destroys the previous one along with any print it
    // had not yet handed over.
    if (systemPrintWeb != null) systemPrintWeb.destroy();
    systemPrintWeb = new WebView(this);
    systemPrintWeb.getSettings().setJavaScriptEnabled(true);
    systemPrintWeb.setWebViewClient(
        new WebViewClient() {
          // Per client, so each new WebView starts without a failure.
          private boolean failed;

          @Override
          public void onReceivedHttpError(
              WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Only the main document's status decides whether there is anything to print.
            if (!request.isForMainFrame()) return;
            failed = true;
            int code = response.getStatusCode();
            // 401 and 423 end the session; anything else gets a message instead of a print job.
            if (code == 401 || code == 423) {
              SessionGuard.signOut(
                  LabelPrintActivity.this,
                  getString(code == 423 ? R.string.session_locked : R.string.session_ended));
            } else {
              Ui.snack(
                  findViewById(R.id.label_root),
                  getString(code == 403 ? R.string.action_no_access : R.string.label_failed));
            }
          }

          @Override
          public void onPageFinished(WebView view, String url) {
            // onPageFinished still fires after an HTTP error page loads, so the flag stops an
            // error page from being printed.
            if (failed) return;
            // Short delay after loading before the page is handed to the print dialog.
            findViewById(R.id.label_root).postDelayed(
                () -> {
                  if (isFinishing() || isDestroyed()) return;
                  // e.g. "TP-000042 label".
                  String jobName = code + " label";
                  // Sizes are in mils: 1575 mils ≈ 40.0 mm and 787 mils ≈ 20.0 mm. There are no
                  // margins and the output is monochrome to match the label stock.
                  pm.print(
                      jobName,
                      view.createPrintDocumentAdapter(jobName),
                      new PrintAttributes.Builder()
                          .setMediaSize(LABEL_40x20)
                          .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                          .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                          .build());
                },
                400);
          }
        });
    // The base URL is expected to end with "/" because the path is appended directly.
    String url = ServerConfig.getBaseUrl(this) + "api/portal/printers/label.php?id=" + printerId;
    // WebView sends these extra headers only with this main request, not with resources the page
    // loads itself.
    systemPrintWeb.loadUrl(url, Collections.singletonMap("Authorization", "Bearer " + TokenStore.getToken(this)));
  }

  private static String str(JSONObject o, String key) {
    // A missing key and an explicit JSON null both become "".
    return o.isNull(key) ? "" : o.optString(key, "");
  }

  @Override
  protected void onDestroy() {
    // Nothing should call back into a dead screen; the printer instance itself is shared.
    if (printer != null && printerListener != null) printer.removeListener(printerListener);
    // The print WebView is released with the screen.
    if (systemPrintWeb != null) systemPrintWeb.destroy();
    super.onDestroy();
  }
}
