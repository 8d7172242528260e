// Replacement of the app's backend for local runs and tests: the hook to its XMPP side (notices to users).
package backend

/**
 * What the backend tells the XMPP side. The default does nothing; an XMPP stand-in can set
 * BackendServer.notices to create the accounts and deliver the notices
 * ({"type":"notify", notify_title, notify_detail, notify_type} from "admin").
 */
interface Notices {
    /** A user registered; userName is the mobile phone. */
    fun accountCreated(userName: String, password: String) {}

    /** type is one of the app's NotifyType values (reloadPointShare, sharePointChanged, ...). */
    fun notify(toUserName: String, type: String, title: String, detail: String) {}
}
