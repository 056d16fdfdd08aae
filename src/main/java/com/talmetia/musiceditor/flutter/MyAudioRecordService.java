/*
 * Foreground service that records microphone audio on a background thread and streams it through
 * the recorder's data sink to a Flutter message reply. onStartCommand stores a weak reference to
 * the service and promotes it to the foreground; getInstance returns the service only from then
 * until onDestroy. The thread, the recorder and the instance are static, so one recording is
 * tracked per process. Every exit path of the thread ends in stopRecording, which stops the
 * service.
 */
package com.talmetia.musiceditor.flutter;

import res.IconRes;
import res.StringRes;

import app.plugin.AudioDataSink;
import app.plugin.AudioRecorder;
import app.plugin.PluginUtils;

import io.flutter.plugin.common.BasicMessageChannel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;

import java.lang.ref.WeakReference;

/// 录制过程是前台服务
public class MyAudioRecordService extends Service {
    /**
     * Used both when the channel is created and by the notification builder, so the two ids stay
     * equal.
     */
    public final String RECORD_CHANNEL_ID = "record_notification";

    /**
     * stopRecording and onDestroy interrupt this thread, and the thread clears the field itself
     * when its loop ends.
     */
    public static Thread recordingThread;

    public static void setRecordingThread(Thread recordingThread) {
        MyAudioRecordService.recordingThread = recordingThread;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Weak, so this static field does not keep a destroyed service alive; it is cleared in
     * onDestroy.
     */
    public static WeakReference<MyAudioRecordService> instance;

    public static MyAudioRecordService getInstance() {
        if (instance != null && instance.get() != null) {
            return instance.get();
        } else {
            return null;
        }
    }

    @Override
    public void onCreate() {
        PluginUtils.log("录音服务 onCreate()");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PluginUtils.log("录音服务  onStartCommand()");
        instance = new WeakReference<>(this);
        startForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        PluginUtils.log("录音服务  onDestroy()");
        // The interrupt makes the loop exit at its next isInterrupted check or during its sleep;
        // the thread then releases the recorder.
        if (recordingThread != null && recordingThread.isAlive()) {
            recordingThread.interrupt();
            recordingThread = null;
        }

        instance = null;
        super.onDestroy();
    }

    /**
     * Static, so the next start can see and release a recorder left over from an earlier thread.
     */
    public static AudioRecorder recorder;

    public void startRecording(BasicMessageChannel.Reply reply) {
        // A second start while a thread is running only stops the current recording and the
        // service, and answers empty; it starts nothing new.
        if (recordingThread != null && recordingThread.isAlive()) {
            PluginUtils.log("需要终止上一个录音线程，本次忽略");
            recordingThread.interrupt();
            recordingThread = null;
            AudioDataSink.sendEmptyReply(reply);
            stopRecording();
            return;
        }
        recordingThread = new Thread() {
            @Override
            public void run() {
                PluginUtils.log("录音线程已开始");
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                // If a recorder is still left over, this start only releases it, answers empty and
                // stops; the caller must start again.
                AudioRecorder previous = recorder;
                if (previous != null) {
                    PluginUtils.log("需要释放上一次录音资源，本次忽略");
                    previous.stopRecording();
                    // Cleared only if no other thread has put a different recorder in place
                    // meanwhile.
                    if(recorder == previous) recorder = null;
                    AudioDataSink.sendEmptyReply(reply);
                    stopRecording();
                    return;
                }

                AudioRecorder newRecorder;
                try {
                    // Any exception while creating the recorder ends this start: the reply is
                    // answered empty and the service stops.
                    newRecorder = new AudioRecorder(MyAudioRecordService.this);
                } catch (Exception e) {
                    PluginUtils.log("无录音权限：\n" + e.toString());
                    PluginUtils.log("录音线程已结束");
                    AudioDataSink.sendEmptyReply(reply);
                    stopRecording();
                    return;
                }
                recorder = newRecorder;
                newRecorder.dataSink.setReply(reply);

                // Runs until the thread is interrupted or readAudio returns zero or less. Each
                // pass waits 5 ms and then flushes the data that was read. An interrupt during the
                // sleep breaks out of the loop directly.
                while (!isInterrupted() && newRecorder.readAudio() > 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        break;
                    }
                    newRecorder.flushAudio(null, false);
                }
                newRecorder.stopRecording();
                if(recorder == newRecorder) recorder = null;
                // The handle is cleared first, so the stopRecording call below sees no live thread
                // and only stops the service.
                setRecordingThread(null);
                PluginUtils.log("录音线程已结束");
                stopRecording();
            }
        };
        recordingThread.start();
    }

    public void stopRecording() {
        // On the thread's early exits this interrupts the current thread, which only sets its flag
        // because the thread returns right after.
        if (recordingThread != null && recordingThread.isAlive()) {
            recordingThread.interrupt();
            recordingThread = null;
        }
        stopSelf();
    }

    public final void startForegroundNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String name = getString(StringRes.appName);
        // Creating a channel with an existing id adds no second channel, so repeated start
        // commands reuse it.
        NotificationChannel notificationChannel = new NotificationChannel(RECORD_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(notificationChannel);
        try {
            // On API 30 and later, the microphone foreground type is passed. If startForeground
            // fails, the error is only logged and the service runs on without foreground status.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(1, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(1, buildNotification());
            }
        } catch (Exception e) {
            PluginUtils.log("前台服务启动失败: \n" + e.toString());
        }
    }

    public final Notification buildNotification() {
        // Ongoing, so the notification cannot be swiped away while recording.
        Notification.Builder builder = new Notification.Builder(this)
                .setOngoing(true)
                .setSmallIcon(IconRes.smallIcon)
                .setContentTitle(getString(StringRes.appName))
                .setContentText(getString(StringRes.recordingText));
        //这条通知放入前台通道里
        // Without a channel id the notification would not show on API 26 and later.
        builder.setChannelId(RECORD_CHANNEL_ID);
        return builder.build();
    }
}
