package org.caltevik.traillink.work.manager

import android.content.Context
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.caltevik.traillink.work.worker.MyAccountWorker

object TrailLinkWorkManager {

    private const val PERIODIC_ACCOUNT_WORK = "periodic_my_account"
    private const val ONE_TIME_ACCOUNT_WORK = "one_time_my_account"

    /**
     * Refreshes the signed-in account twice a day; an already scheduled job is kept.
     */
    fun initializePeriodicWorkers(context: Context) {
        val request = PeriodicWorkRequest.Builder(MyAccountWorker::class.java, 12, TimeUnit.HOURS).build()
        workManager(context).enqueueUniquePeriodicWork(PERIODIC_ACCOUNT_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * Refreshes the signed-in account once, now; used right after a login.
     */
    fun initializeMyAccountOneTimeWorker(context: Context) {
        val request = OneTimeWorkRequest.Builder(MyAccountWorker::class.java).build()
        workManager(context).enqueueUniqueWork(ONE_TIME_ACCOUNT_WORK, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * WorkManager is normally initialized by the androidx.startup provider of the merged manifest;
     * where that did not run, it is initialized here with the default configuration.
     */
    private fun workManager(context: Context): WorkManager {
        return try {
            WorkManager.getInstance(context)
        } catch (e: IllegalStateException) {
            WorkManager.initialize(context.applicationContext, Configuration.Builder().build())
            WorkManager.getInstance(context)
        }
    }
}
