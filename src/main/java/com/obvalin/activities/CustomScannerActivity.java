/*
 * Offers barcode capture through a live ZXing scanner view, plus a manual entry field. A
 * CaptureManager is set up from the launching intent, starts decoding, and receives the activity's
 * resume, pause, destroy and save-state calls so the scanner follows the activity lifecycle. Typed
 * text is returned under "SCAN_RESULT" when Done is pressed. The Done button shows only while the
 * field has text. Close and back both finish with RESULT_OK and no scan value.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Utils;

public class CustomScannerActivity extends Activity implements View.OnClickListener, TextWatcher {
    private DecoratedBarcodeView barcodeScannerView;
    private Button btnDone;
    private CaptureManager capture;
    private EditText etBarcode;
    private final int iClose = R.id.llClose;
    private final int iDone = R.id.btnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);
        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        this.etBarcode = (EditText) this.findViewById(R.id.etBarcode);
        this.etBarcode.addTextChangedListener(this);
        this.btnDone = (Button) this.findViewById(R.id.btnDone);
        this.etBarcode.setHint(Restring.getString(this, R.string.enter_manually_here));
        this.btnDone.setText(Restring.getString(this, R.string.ok_text));
        this.capture = new CaptureManager(this, this.barcodeScannerView);
        // initializeFromIntent reads the scan options and any saved state, and must run before
        // decode starts the capture.
        this.capture.initializeFromIntent(getIntent(), savedInstanceState);
        this.capture.decode();
        // Close and Done share this activity as their listener, and onClick tells them apart by
        // view id.
        Utils.setOnClickListener(this, this.findViewById(R.id.llClose), this.btnDone);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanner is resumed after super.onResume and paused after super.onPause, so the
        // camera follows the activity's own visible state.
        this.capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the first chance at each key, and only unhandled keys reach the
        // default handling.
        return this.barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.btnDone) {
            if (id == R.id.llClose) {
                performBackAction();
            }
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The value is sent exactly as typed, with no trimming, so a field holding only spaces
            // returns spaces.
            bundle.putString("SCAN_RESULT", etBarcode.getText().toString());
            intent.putExtras(bundle);
            setResult(-1, intent);
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Typing "123" shows Done; deleting back to "" hides it again.
        this.btnDone.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    private void performBackAction() {
        // This returns RESULT_OK with an empty intent, so a caller detects a cancel only by the
        // missing SCAN_RESULT extra.
        setResult(-1, new Intent());
        finish();
    }
}
