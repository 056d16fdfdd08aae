/*
 * Hosts the Flutter engine, registers the native method channels, and routes shared media and
 * activity results back to Dart. Launch and new intents both pass through handleIntent, which
 * hands a media Uri to ShareAvHelper. Three static PendingRequest slots each hold a Dart result
 * callback and its argument; onActivityResult answers the slot whose code matches and then empties
 * it. Pause and resume are published to AppLifecycleMonitor.
 */
package com.talmetia.musiceditor;

import app.plugin.AppLifecycleMonitor;
import plugin.AudioPlugin;
import app.plugin.DeviceInfoPlugin;
import app.plugin.DirPlugin;
import app.plugin.FilePlugin;
import app.plugin.LoginPayPlugin;
import app.plugin.MarketPlugin;
import app.plugin.MediaStoreChannel;
import app.plugin.RewardAdPlugin;
import app.plugin.ShareAvHelper;
import app.plugin.ShareChannel;
import app.plugin.TfLitePlugin;
import app.plugin.VibrateChannel;

import base.BaseActivity;

import io.flutter.plugin.common.MethodChannel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Static slot for one outstanding activity request. requestCode is fixed, while callback and
     * payload hold the current request and are cleared by reset, so each slot carries at most one
     * callback at a time.
     */
    public static class PendingRequest {
        public final int requestCode;
        public MethodChannel.Result callback;
        public Object payload;
        public PendingRequest(int code) { requestCode = code; }
        public void reset() { callback = null; payload = null; }
    }

    public static final PendingRequest PERMISSION_REQUEST = new PendingRequest(1);
    public static final PendingRequest STORAGE_REQUEST = new PendingRequest(2);
    public static final PendingRequest FILE_PICK_REQUEST = new PendingRequest(3);

    /** Forward the media URI of an ACTION_SEND stream or of the intent data. */
    public final void handleIntent(Intent intent) {
        // EXTRA_STREAM is read only for ACTION_SEND; any other action falls back to getData.
        Uri uri = null;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else {
            uri = intent.getData();
        }
        // Forwarding needs both a Uri and an engine; if either is missing, the intent is dropped.
        if (uri != null && getEngine() != null) {
            ShareAvHelper.shareAvFile(this, getEngine(), uri);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result is answered only when both callback and payload are set. The slot is reset
        // either way, so a later result with this code cannot reuse an old callback.
        if (requestCode == PERMISSION_REQUEST.requestCode) {
            if (PERMISSION_REQUEST.callback != null && PERMISSION_REQUEST.payload != null) {
                // The payload for this code must be a String[]; any other type throws
                // ClassCastException here.
                MediaStoreChannel.findMissingFiles(PERMISSION_REQUEST.callback,
                        (String[]) PERMISSION_REQUEST.payload);
            }
            PERMISSION_REQUEST.reset();

        } else if (requestCode == STORAGE_REQUEST.requestCode) {
            if (STORAGE_REQUEST.callback != null && STORAGE_REQUEST.payload != null) {
                MediaStoreChannel.findWritableFiles(STORAGE_REQUEST.callback,
                        (String[]) STORAGE_REQUEST.payload);
            }
            STORAGE_REQUEST.reset();

        } else if (requestCode == FILE_PICK_REQUEST.requestCode) {
            if (FILE_PICK_REQUEST.callback != null && FILE_PICK_REQUEST.payload != null) {
                List<Uri> uriList = new ArrayList<>();
                // For file picks, the payload is a tag, turned into text with toString and sent
                // back with the files.
                String tagText = FILE_PICK_REQUEST.payload.toString();

                // resultCode is not consulted, so a cancelled pick with null data still answers,
                // with an empty Uri array.
                if (data != null) {
                    // A multi-select result carries ClipData, so ClipData is tried before getData.
                    // Example: picking three files gives itemCount 3 and three Uris, kept in the
                    // same order.
                    if (data.getClipData() != null) {
                        int itemCount = data.getClipData().getItemCount();
                        for (int idx = 0; idx < itemCount; idx++) {
                            Uri item = data.getClipData().getItemAt(idx).getUri();
                            uriList.add(item);
                        }
                    } else if (data.getData() != null) {
                        uriList.add(data.getData());
                    }
                }

                FilePlugin.sendPickedFiles(this, FILE_PICK_REQUEST.callback, tagText,
                        uriList.toArray(new Uri[0]));
            }
            FILE_PICK_REQUEST.reset();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch intent is handled once here; later intents arrive through onNewIntent.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            handleIntent(launchIntent);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the shared lifecycle state paused; onResume sets it back to resumed.
        AppLifecycleMonitor.setState(AppLifecycleMonitor.LifecycleState.paused);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLifecycleMonitor.setState(AppLifecycleMonitor.LifecycleState.resumed);
    }


    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        // Each of the eleven plugins gets a fresh instance bound to this activity and the engine,
        // after the superclass has configured the engine.
        super.configureFlutterEngine(engine);
        new DirPlugin().setupFileSysChannel(this, engine);
        new FilePlugin().setupFileOpChannel(this, engine);
        new DeviceInfoPlugin().setupDeviceInfoChannel(this, engine);
        new MediaStoreChannel().setupChannel(this, engine);
        new AudioPlugin().setupChannel(this, engine);
        new LoginPayPlugin().setupLoginPayChannel(this, engine);
        new ShareChannel().setupChannel(this, engine);
        new VibrateChannel().setupChannel(this, engine);
        new MarketPlugin().setupMarketChannel(this, engine);
        new TfLitePlugin().setupTfLiteChannel(this, engine);
        new RewardAdPlugin().setupChannel(this, engine);
    }

}
