/*
 * Plain support message holder; reading id, text or time before assignment throws.
 */
package tri.gcon.ihs2020.Objects

class SupportMessage {

    lateinit var id: String
    lateinit var text: String
    lateinit var time: String
    var type = 0
    var timeStamp: String? = null
    var sender_id: String? = null
}
