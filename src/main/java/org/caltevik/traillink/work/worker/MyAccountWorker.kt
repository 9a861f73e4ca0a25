/*
 * Runs as a WorkManager job: opens the default Realm, finds the signed-in user through the user
 * repository, then refreshes the account before its trail relations, closing the Realm on each way
 * out.
 */
package org.caltevik.traillink.work.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.realm.Realm
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.repository.RepositoryFactory

/**
 * Refreshes the signed-in account and its trail relations from the server; does nothing when
 * nobody is signed in.
 */
class MyAccountWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val realm = Realm.getDefaultInstance()
        try {
            val user = RepositoryFactory.user.currentUser(realm) ?: return Result.success()
            val acctId = user.id
            ClientFactory.user.getCurrentAccountSync(realm, user.authToken, user.authTokenSecret)
            ClientFactory.user.getTrailsForAccountSync(realm, acctId)
            return Result.success()
        } catch (e: Throwable) {
            // Anything thrown by either client makes WorkManager run the job again later.
            return Result.retry()
        } finally {
            realm.close()
        }
    }
}
