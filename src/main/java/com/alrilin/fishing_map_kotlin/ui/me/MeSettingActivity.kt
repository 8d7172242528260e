/*
 * Settings screen whose one action reports the combined size of two map cache directories and,
 * after the user confirms, empties both of them. The action bar's up button closes the screen.
 */
package com.alrilin.fishing_map_kotlin.ui.me

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.FileUtils
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.R
import com.lxj.xpopup.XPopup

class MeSettingActivity : AppCompatActivity() {

    companion object {
        const val TAG = "MeSettingActivity"
    }

    lateinit var clearMapCache: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_me_setting)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }

        clearMapCache = findViewById(R.id.activity_me_setting_clear_map_cache)
        clearMapCache.setOnClickListener {
            // The size is measured on each click, so it reflects what is in both directories at
            // that moment.
            val length: Long = FileUtils.getLength(G.G_PATH_MAP_CACHE) + FileUtils.getLength(G.G_PATH_MAP_CACHE_GMAP)
            // Integer division truncates to whole megabytes: 1,572,864 bytes shows as 1M, and
            // anything under 1,048,576 bytes shows as 0M.
            XPopup.Builder(this).asConfirm("提示", "缓存大小:" + length / 1024 / 1024 + "M,是否清除所有地图缓存?",
                {
                    // Runs only when the user confirms. deleteAllInDir removes the contents of
                    // each directory but leaves the directories themselves in place.
                    FileUtils.deleteAllInDir(G.G_PATH_MAP_CACHE)
                    FileUtils.deleteAllInDir(G.G_PATH_MAP_CACHE_GMAP)
                }).show()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                return true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

}
