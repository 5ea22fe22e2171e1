package tri.gcon.ihs2020.Objects

/**
 * Plain class, not stored in Realm. The type field holds one of the companion constants.
 */
class NetworkingMessage {

    companion object {
        val PARTICIPANT = 0
        val INCOME = 1
        val OUTCOME = 2
        val MESSAGE = 3
    }

    var id: Int = 0              // ID chatu
    var type: Int = 0            // type viz companion object
    var firstname : String = ""
    var surname : String = ""
    var company : String = ""
    var country : String = ""
    var participation : String = ""
    /**
     * Both lateinit fields must be set before reading, or access throws.
     */
    lateinit var text: String    // text zpravy nebo root ID účasnika
    lateinit var time: String    // čas aktulaizace - odeslani nebo rpijmuti zpravy

}
