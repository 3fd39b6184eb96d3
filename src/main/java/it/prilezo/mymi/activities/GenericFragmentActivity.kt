/*
 * Hosts a single fragment whose class arrives in the launching intent, builds it through its
 * no-argument constructor and passes it the intent's extras.
 */
package it.prilezo.mymi.activities

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import it.prilezo.mymi.R

class GenericFragmentActivity: FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic)

        // A missing EXTRA_FRAGMENT extra, or a class that is not a Fragment, makes these casts
        // throw.
        val fragmentClass = intent.getSerializableExtra("EXTRA_FRAGMENT") as Class<*>
        val fragment = fragmentClass.newInstance() as Fragment
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.tosFragment, fragment)
            commit()
        }
    }
}
