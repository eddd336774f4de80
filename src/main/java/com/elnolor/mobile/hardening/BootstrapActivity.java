/*
 * Builds a message-and-retry screen in code, then runs activation on a background thread. The
 * thread reads the protected bundle's manifest, loads the stored key or else creates one by
 * attestation and stores it, activates the bundle, and zeroes the key. On success it hands the
 * launch intent's extras and data to the React screen and closes itself. Any exception shows an
 * error message and re-enables retry.
 */
package com.elnolor.mobile.hardening;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.attestation.BundleAttestor;
import app.attestation.ProtectedBundle;

import com.elnolor.mobile.ReactMainActivity;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Activates the protected bundle (cached key, else a fresh attestation), then opens the React
 * screen with the launch request's extras and data. On failure it shows a message and a retry
 * button.
 */
public final class BootstrapActivity extends Activity {
  private TextView message;
  private Button retry;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    message = new TextView(this);
    retry = new Button(this);
    retry.setText("重试");
    // Retry reruns the whole sequence, and activate disables the button first, so the button
    // cannot start a second run while one is in progress.
    retry.setOnClickListener(view -> activate());
    layout.addView(message);
    layout.addView(retry);
    setContentView(layout);
    activate();
  }

  private void activate() {
    message.setText("正在准备…");
    retry.setEnabled(false);
    Context context = getApplicationContext();
    new Thread(() -> {
      try {
        ProtectedBundle bundle = ProtectedBundle.INSTANCE;
        JSONObject manifest = bundle.readManifest(context);
        byte[] key = bundle.loadKey(context, manifest);
        if (key == null) {
          key = BundleAttestor.INSTANCE.createAttestation(context, manifest);
          bundle.storeKey(context, manifest, key);
        }
        try {
          bundle.activate(context, manifest, key);
        } finally {
          Arrays.fill(key, (byte) 0);
        }
        // Views may only be touched on the main thread, so both outcomes post their UI work there.
        runOnUiThread(this::openApp);
      } catch (Exception e) {
        runOnUiThread(() -> {
          message.setText("App 准备失败，请检查网络连接后重试。");
          retry.setEnabled(true);
        });
      }
    }).start();
  }

  private void openApp() {
    Intent intent = new Intent(this, ReactMainActivity.class);
    Bundle extras = getIntent().getExtras();
    // getExtras gives null when the launch carried none, and putExtras is skipped in that case;
    // setData copies the deep link, including null.
    if (extras != null) intent.putExtras(extras);
    intent.setData(getIntent().getData());
    startActivity(intent);
    finish();
  }
}
