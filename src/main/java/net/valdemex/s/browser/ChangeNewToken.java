package net.valdemex.s.browser;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.util.AppUtil;

public class ChangeNewToken extends JobService {

    /**
     * Runs when the Firebase token fetch completes. A failed fetch is only logged, so the stored
     * token stays as it is. AppUtil.changeToken runs only when the stored and fetched tokens
     * differ.
     */
    private static void onTokenFetched(String myToken, Context context, Task<String> task) {
        if(!task.isSuccessful()){
            AppUtil.PrintLogInfo("changeToken get failed" + task.getException());
            return;
        }

        String token = task.getResult();

        if(!myToken.equals(token)){
            AppUtil.changeToken(context);
        }
    }

    private boolean checkToken(JobParameters params) {

        Context context = getApplicationContext();

        int period_time = AppUtil.checkTokenPeriod(context);
        // 1209600 (=2주) 보다 클 경우에는 바로 토큰 변경 진행
        String myToken = AppUtil.GetSharedPreferences(context, "my_token");

        if(period_time > 1209600) {
            try {
                AppUtil.changeToken(context);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            jobFinished(params, false);
        } else  {
            // getToken is asynchronous, so the comparison runs in the listener after this method
            // has returned, and the job ends there.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        onTokenFetched(myToken, context, task);
                        jobFinished(params, false);
                    });
        }

        // Returning true tells JobScheduler that work may still be running after onStartJob
        // returns; jobFinished ends the job.
        return true;
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        return checkToken(params);

    }

    @Override
    public boolean onStopJob(JobParameters params) {

        // Returning true asks the system to reschedule the job if it is stopped early.
        return true;
    }
}
