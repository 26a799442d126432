/*
 * A settings screen that shows a logout button only when the repository reports a logged-in user.
 * Tapping the button logs out, posts a LoginLogoutEvent on the default EventBus and closes the
 * screen. The companion's static reference is set in onCreate and cleared in onDestroy.
 */
package com.mivarex.forum.my

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import android.view.View
import android.widget.Button
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.events.LoginLogoutEvent
import com.mivarex.forum.utils.UpdateManager
import org.greenrobot.eventbus.EventBus

class SettingActivity: AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.setStatusbarTransparent(this)
        setContentView(R.layout.activity_setting)
        settingActivity = this
        setSupportActionBar(findViewById(R.id.loginToolbar))
        findViewById<Toolbar>(R.id.loginToolbar)
            .setNavigationOnClickListener {
                finish()
            }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.my_setting)
        val button= findViewById<Button>(R.id.logoutButton)
        var visiability = View.GONE
        // Login state is read once at creation, so the button does not change while the screen
        // stays open.
        if (App.forumRepository.isLoggedIn()) {
            visiability = View.VISIBLE
            findViewById<Button>(R.id.logoutButton).setOnClickListener {
                App.forumRepository.logout()
                // Posted after logout, so subscribers see the logged-out state.
                EventBus.getDefault().post(LoginLogoutEvent());
                finish()
            }
        }
        button.visibility = visiability
    }

    companion object {
        val TAG = "SettingActivity"
        /** The most recently created settings screen, or null when none is alive (the data sync closes it). */
        var settingActivity: SettingActivity? = null
    }

    override fun onDestroy() {
        UpdateManager.closeInstance()
        // The identity check keeps an older instance's destruction from clearing the reference to
        // a newer one.
        if (settingActivity === this) settingActivity = null
        super.onDestroy()
    }
}
