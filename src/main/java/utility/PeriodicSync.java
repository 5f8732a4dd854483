/*
 * WorkManager worker that runs one send-and-receive pass through
 * Global.Controller().TryToSendRecive() and reports success once that call returns, so WorkManager
 * never retries the work after a returned failure.
 */
package utility;

import Controller.Global;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PeriodicSync extends Worker {

    public PeriodicSync(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Global.Controller().TryToSendRecive();
        return Result.success();
    }
}
