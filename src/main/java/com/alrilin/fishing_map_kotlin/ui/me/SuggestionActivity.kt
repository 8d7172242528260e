/*
 * Collects a suggestion and a contact from two text fields and sends both to the server. The
 * suggestion must be non-empty and at least 10 characters long. A loading popup covers the
 * request. On success, a notice is shown and the screen closes once it is acknowledged. On
 * failure, the server's own message is shown.
 */
package com.alrilin.fishing_map_kotlin.ui.me

import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.MsgDone
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.obriro.x.util.ResultVO
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

class SuggestionActivity : RxAppCompatActivity() {

    lateinit var loadingPopupView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suggestion)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        // The popup is built once and reused for every submit. Touching outside cannot close it,
        // so the user cannot dismiss it while a request is in flight.
        loadingPopupView = XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading()

        // Both fields are lateinit and are assigned here, before the click listener that reads
        // them in done() is attached.
        suggestion = findViewById(R.id.activity_suggestion_text)
        contact = findViewById(R.id.activity_suggestion_contact)
        findViewById<View>(R.id.activity_suggestion_done).setOnClickListener {
            done()
        }
    }

    lateinit var contact: EditText
    lateinit var suggestion: EditText

    fun done() {
        val suggestionText = suggestion.text.toString()
        if (Utils.isEmpty(suggestionText)) {
            Msg.show(this, "请填写意见/建议")
            return
        }
        // The empty check runs first so a blank field gets its own prompt. Length counts UTF-16
        // chars, so 9 Chinese characters are rejected and 10 pass.
        if (suggestionText.length < 10) {
            Msg.show(this, "为了我们更好了解您的问题，最少填写10个字")
            return
        }
        // The contact is not validated, so an empty string is sent as is under "contact".
        val emailOrPhone = contact.text.toString()
        // Shown before the request and dismissed first thing in the callback, whichever way the
        // result goes.
        loadingPopupView.show()
        SR().setActivity(this)
            .getApi(
                ApiClient.instance.service
                    .suggestion(
                        GMap<String, String>()
                        .add("rmk", suggestionText)
                        .add("contact", emailOrPhone)
                ),
                { vo: ResultVO ->
                    loadingPopupView.dismiss()
                    if (vo.isSuccess) {
                        // The activity finishes only when the notice's done callback fires, not
                        // right after submitting.
                        Msg.notice(this, "提交成功", object : MsgDone {
                            override fun done(dialog: DialogInterface?, msg: String?) {
                                finish()
                            }
                        })
                    }else {
                        Msg.show(this, vo.msg)
                    }
                })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate closes the screen.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
