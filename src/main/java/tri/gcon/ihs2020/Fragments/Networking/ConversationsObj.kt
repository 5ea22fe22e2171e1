/*
 * Holds one list row for ConversationsAdapter. Its type selects CONVERSATION (0, the default) or
 * MESSAGE (1) rendering.
 */
package tri.gcon.ihs2020.Fragments.Networking

class ConversationsObj() {
    var name : String = ""
    var id : String = ""
    var message : String = ""
    var new_message : Boolean = false
    var type : Int = 0

    constructor(type : Int) : this() {
        this.type = type
    }

    // View types used by ConversationsAdapter
    companion object {
        val CONVERSATION : Int = 0
        var MESSAGE : Int = 1
            private set
    }
}
