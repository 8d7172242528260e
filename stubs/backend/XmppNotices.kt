// Replacement of the app's backend for local runs and tests: its XMPP side, on the local XMPP server
// (tools/xmpp.sh). It creates the users' accounts by in-band registration and sends the notices as "admin".
package backend

import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.iqregister.AccountManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Localpart
import com.google.gson.Gson

class XmppNotices(private val domain: String, private val port: Int) : Notices {
    private val admin: XMPPTCPConnection by lazy {
        accountCreated(ADMIN, ADMIN_PASSWORD)
        connection().apply { connect().login(ADMIN, ADMIN_PASSWORD) }
    }

    private fun connection() = XMPPTCPConnection(
        XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(domain).setHost(domain).setPort(port)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
            .build()
    )

    /** Registers the account; one that exists already is kept. */
    override fun accountCreated(userName: String, password: String) {
        val c = connection().apply { connect() }
        try {
            AccountManager.getInstance(c).createAccount(Localpart.from(userName), password)
        } catch (e: XMPPException.XMPPErrorException) {
            // conflict: registered before
        } finally {
            c.disconnect()
        }
    }

    @Synchronized
    override fun notify(toUserName: String, type: String, title: String, detail: String) {
        val body = Gson().toJson(
            mapOf("type" to "notify", "notify_title" to title, "notify_detail" to detail, "notify_type" to type)
        )
        ChatManager.getInstanceFor(admin).chatWith(JidCreate.entityBareFrom("$toUserName@$domain")).send(body)
    }

    companion object {
        const val ADMIN = "admin"
        private const val ADMIN_PASSWORD = "admin-notices"
    }
}
