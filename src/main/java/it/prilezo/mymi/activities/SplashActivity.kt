/*
 * Sends launch to the main screen or the tutorial, depending on the stored tutorial flag.
 */
package it.prilezo.mymi.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.repo.UserStore

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UserStore.appContext = this
        UserStore.load()
        val activity =
            if (UserStore.tutorialDone) MainActivity::class.java else TutorialActivity::class.java
        startActivity(Intent(this, activity))

        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }
}
