/*
 * Abstract contract for a socket client covering connecting, disconnecting, channel subscription,
 * JSON publishing, language updates and listener registration.
 */
package faye

import org.json.JSONException
import org.json.JSONObject

abstract class BaseSocketClient {


    abstract fun setmConnectionListener(mConnectionListener: FayeClientListener)


    abstract fun isConnectedServer(): Boolean

    abstract fun setAgentListener(listener: FayeAgentListener)
    abstract fun connectServer()

    abstract fun subscribeChannel(channel: String)
    abstract fun updateLang(lang: String)
    abstract fun isOpened(): Boolean

    @Throws(JSONException::class)
    abstract fun publish(channel: String, data: JSONObject)
    abstract fun unsubscribeChannel(channel: String)

    abstract fun disconnectServer()

    abstract fun unsubscribeAll()

}
