package com.alrilin.fishing_map_kotlin.ui.me

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

/**
 * Shows the server's about text.
 */
class AboutActivity : RxAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val text = findViewById<TextView>(R.id.activity_about_text)
        SR().setActivity(this).getApi(ApiClient.instance.service.getAbout()) { vo ->
            if (vo.isSuccess) {
                text.text = vo.msg
            } else {
                Msg.show(this, vo.msg)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
