/*
 * Runs the periodic background update check through JobScheduler and posts a notification when
 * refresh reports a newer release. schedule registers or cancels a persisted job according to the
 * "automatic" preference. onStartJob runs refresh on a worker thread and posts the results back to
 * the main thread, where the active field shows whether the job is still current before notifying
 * and calling jobFinished. onStopJob clears active and interrupts the worker, so late results are
 * dropped.
 */
package gr.fenvenex.filmo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public final class UpdateJobService extends JobService {
    private static final String CHANNEL = "filmo_updates";
    /**
     * Used as the job id, the PendingIntent request code and the notification id.
     */
    private static final int ID = 7_110;
    /**
     * active and worker are only touched on the main thread: in the JobService callbacks and in
     * the runnables posted here.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Thread worker;
    private JobParameters active;

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        boolean automatic = new UpdateChannel(context).preferences().getBoolean("automatic", true);
        if (!automatic) {
            scheduler.cancel(ID);
            return;
        }
        // A pending job is left as it is, so repeated calls don't restart its six-hour period with
        // its 30-minute flex.
        if (scheduler.getPendingJob(ID) != null) {
            return;
        }
        scheduler.schedule(new JobInfo.Builder(
            ID, new ComponentName(context, UpdateJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(TimeUnit.HOURS.toMillis(6), TimeUnit.MINUTES.toMillis(30))
            .setPersisted(true)
            .build());
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        active = parameters;
        // refresh(false) keeps the 30-minute window, so a job that runs soon after another check
        // uses the cached manifest.
        worker = new Thread(() -> {
            UpdateChannel channel = new UpdateChannel(this);
            UpdateRelease release = null;
            boolean failed = false;
            try {
                release = channel.refresh(false);
            } catch (Exception error) {
                // A failure sets reschedule, so jobFinished asks JobScheduler for a backoff retry.
                failed = true;
            }
            UpdateRelease offered = release;
            if (offered != null) {
                // Both runnables go to the same handler in order, so the notification comes before
                // jobFinished and is skipped once the job has been stopped.
                MAIN.post(() -> {
                    if (active == parameters) {
                        notifyAvailable(this, channel, offered);
                    }
                });
            }
            boolean reschedule = failed;
            MAIN.post(() -> {
                if (active != parameters) return;
                active = null;
                worker = null;
                jobFinished(parameters, reschedule);
            });
        }, "filmo-update-check");
        worker.start();
        // true tells JobScheduler that the work goes on in the background until jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        if (active == parameters) {
            active = null;
            if (worker != null) worker.interrupt();
            worker = null;
        }
        // true asks JobScheduler to run the stopped job again later.
        return true;
    }

    /**
     * Synchronized on the class, so the read and write of "notified" cannot interleave between
     * callers. Each early return leaves "notified" unchanged.
     */
    static synchronized void notifyAvailable(
        Context context, UpdateChannel channel, UpdateRelease release) {
        if (!channel.preferences().getBoolean("notifications", false)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (notifications == null || !notifications.areNotificationsEnabled()) {
            return;
        }
        // "notified" holds the highest code announced, so each version is announced once. Example:
        // stored 41 and release 42 notifies and stores 42; the next check with 42 returns here.
        if (channel.preferences().getInt("notified", 0) >= release.code) {
            return;
        }
        notifications.createNotificationChannel(new NotificationChannel(
            CHANNEL,
            "Ενημερώσεις Filmo",
            NotificationManager.IMPORTANCE_DEFAULT));
        // The channel is read back because the user may have turned it off, and re-creating it
        // does not restore its importance.
        NotificationChannel created = notifications.getNotificationChannel(CHANNEL);
        if (created == null || created.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return;
        }
        PendingIntent open = PendingIntent.getActivity(
            context, ID,
            new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notifications.notify(ID, new Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Διαθέσιμη ενημέρωση Filmo")
            .setContentText("Έκδοση " + release.version)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build());
        channel.preferences().edit().putInt("notified", release.code).apply();
    }
}
