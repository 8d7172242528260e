/*
 * Sends the typed text as a one-to-one XMPP chat message over the shared connection held in
 * SmackService. The send button set up in onCreate calls sendMessage. It does nothing on empty
 * text or on a missing, disconnected or unauthenticated connection, and otherwise sends the text
 * to a fixed address.
 */
package com.alrilin.fishing_map_kotlin.ui.im

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.service.SmackService
import com.alrilin.fishing_map_kotlin.utils.Utils
import org.jivesoftware.smack.chat2.ChatManager
import org.jxmpp.jid.impl.JidCreate

class MessageWithActivity : AppCompatActivity() {

    var chatManager: ChatManager? = null

    lateinit var input: EditText
    lateinit var send: Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_with)

        input = findViewById(R.id.activity_message_with_input)
        send = findViewById(R.id.activity_message_with_send)
        send.setOnClickListener {
            sendMessage()
        }
    }

    private fun sendMessage() {
        val message: String = input.text.toString()
        if (Utils.isEmpty(message)) {
            return
        }

        // Both guards must pass before anything is sent. A connection that is up but not yet
        // authenticated also returns, with no message shown to the user.
        if (SmackService.xmppConnection == null || !SmackService.xmppConnection!!.isConnected) {
            return
        }
        if (SmackService.xmppConnection == null || !SmackService.xmppConnection!!.isAuthenticated) {
            return
        }

        chatManager = ChatManager.getInstanceFor(SmackService.xmppConnection!!)
        // The recipient never changes: it is a fixed local part joined to G.G_OPENFIRE_SERVER.
        val jid = JidCreate.entityBareFrom("10000000000@" + G.G_OPENFIRE_SERVER)
        val chat = chatManager?.chatWith(jid)
        chat?.send(message)

    }
}
