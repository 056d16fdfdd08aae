/*
 * Registers two Flutter channels for recording. The method channel starts the foreground recording
 * service and tells a running service to stop. The binary data channel is polled by Dart, and each
 * message is answered with audio from the service. Both handlers reach the service only through
 * MyAudioRecordService's static instance and recorder fields, so no recording data flows until the
 * service exists.
 */
package plugin;

import app.plugin.AudioDataSink;
import app.plugin.AudioRecorder;
import app.plugin.BasePlugin;

import android.app.Activity;
import android.content.Intent;

import com.talmetia.musiceditor.flutter.MyAudioRecordService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryCodec;
import io.flutter.plugin.common.MethodChannel;

/**
 * 录音：启动前台录音服务、停止录音，并把录音数据分块回传给 Flutter
 */
public class AudioPlugin extends BasePlugin {
    public void setupChannel(final Activity activity, final FlutterEngine flutterEngine) {
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), prefixChannelName("my_audio_record"));
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "startRecordService":
                    // Answers true as soon as the start is requested; the service starts later, so
                    // data requests made before it exists get an empty reply.
                    activity.startForegroundService(new Intent(activity, MyAudioRecordService.class));
                    result.success(true);
                    break;
                case "stopRecording":
                    MyAudioRecordService service = MyAudioRecordService.getInstance();
                    // Stopping with no running service still answers true.
                    if (service != null) {
                        service.stopRecording();
                    }
                    result.success(true);
                    break;
                default:
                    result.notImplemented();
            }
        });
        // Each request is answered with the next chunk of PCM; the first one starts the recording.
        BasicMessageChannel dataChannel = new BasicMessageChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                prefixChannelName("my_audio_record_data"), BinaryCodec.INSTANCE);
        dataChannel.setMessageHandler((message, reply) -> {
            MyAudioRecordService service = MyAudioRecordService.getInstance();
            AudioRecorder recorder = MyAudioRecordService.recorder;
            // With no service, an empty reply keeps the Dart side from waiting forever.
            if (service == null) {
                AudioDataSink.sendEmptyReply(reply);
            } else if (recorder == null) {
                // The first request after the service is up starts recording and hands its reply
                // to the service, so this handler doesn't answer it itself.
                service.startRecording(reply);
            } else {
                recorder.flushAudio(reply, false);
            }
        });
    }
}
